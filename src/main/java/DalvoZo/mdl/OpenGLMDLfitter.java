/*
 * Fits a model face mesh to a textured 3D object by optimising a 2D warp, affine plus an optional
 * control grid, of each model vertex's location in the object's texture image. At each warped
 * location the object's rasterised XYZ point map gives a 3D position, and an OpenGL triangle warp
 * resamples the object's image into the model's texture layout. func scores these samples against
 * a morphable-model reconstruction, and a final call with warpParameterisation set writes the
 * result into modelObj. buildModel repeats this leave-one-out over many objects across five
 * passes. Static fields are shared by all fitters and must be set before update.
 */
package DalvoZo.mdl;

import Facemorph.DelaunayTriangle;
import Facemorph.FloatImage;
import Facemorph.GridWarp2D;
import Facemorph.MultiscaleInterpolate;
import Facemorph.PCA;
import Facemorph.PCI;
import Facemorph.Powell;
import Facemorph.Vector3;
import Facemorph.aam.OpenGLwarp;

import DalvoZo.BSplineOcTree;
import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.math.Triangle;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Fits an MDL to a face image
 */
public class OpenGLMDLfitter extends Powell implements LineSearch.Function {
    /**
     * The object being fitted: its texture-space point map fills samples and activeMask, and its
     * image is the source that warp2D resamples.
     */
    ObjectGeometry obj;
    /**
     * The model mesh being placed on obj. Its vertices are index-aligned with parameterisation and
     * used, and a committing call to func replaces its vertices and texture.
     */
    ObjectGeometry modelObj;
    /**
     * Morphable-model reconstruction that func compares the samples against; set by reconstruct,
     * or assigned directly by callers that set full.
     */
    ObjectGeometry reconObj;

    /**
     * Useful scratch object
     */
    ObjectGeometry tmp = new ObjectGeometry();

    /**
     * Weighting factors for the shape/texture and warp error terms
     */
    double shapeError = 1.0;
    double colourError = 1.0;
    double shapeParamError = 1.0;
    double colourParamError = 1.0;

    /**
     * The shape and colour params
     */
    double[] shapeParam;
    /**
     * Colour coefficients from reconstruct, narrowed from the double result of analyseColourLS
     * because pci.reconstruct takes floats.
     */
    float[] colourParam;

    /**
     * Should the shape-texture coupling be split up at function (or model) scale
     */
    boolean split;

    /**
     * Should the optimisation warp the parameterisation?
     */
    boolean warpParameterisation = false;

    /**
     * Full or partial reconstruction (assumes the shape and texture projections vanish outside active region)
     */
    public static boolean full = false;

    /**
     * Global warping using a grid
     */
    public static boolean gridOn = false;
    /**
     * Grid cells per side when gridOn is set. The warp then has (gridSize + 3) squared control
     * points, each with an x and a y offset, so gridSize 2 gives 25 points and 50 parameters after
     * the six affine ones. convertParams divides by it, so it must be nonzero whenever grid
     * parameters exist.
     */
    public static int gridSize = 0;


    /**
     * Parameterization of model
     */
    ArrayList<Point2D.Double> parameterisation;

    /**
     * XYZ samples of current model
     */
    FloatImage[] samples;

    /**
     * Mask showing which pixels are active
     */
    FloatImage activeMask;
    /**
     * activeMask carried through warp2D into the model's texture layout, thresholded at 0.9 and
     * eroded twice; it limits the colour fit and, in buildModel, is multiplied into MMactiveMask.
     */
    FloatImage warpedActiveMask;

    /**
     * Global warping using a grid
     */
    GridWarp2D warp;

    /**
     * The current morphable model
     */
    MorphableModel mm;

    /**
     * Shared counter used only to give debug files in tmp distinct names; each func evaluation and
     * the parameter-file constructor advance it.
     */
    static int funcCount = 0;

    /**
     * One OpenGL warp shared by every fitter. Constructors and update dispose and destroy the
     * previous one before setUpWarp creates a new one for the current pair of images.
     */
    static OpenGLwarp warp2D;

    /**
     * Current model image and objects source and target triangle vertices
     */
    BufferedImage bimg1;
    /**
     * obj's image with activeMask set as its alpha; it is the warp source, and its width scales
     * the grid offsets in convertParams.
     */
    BufferedImage bimg2;
    /**
     * Per vertex, the warped location in obj's image; func overwrites each entry on every
     * evaluation before passing the list to warp2D.
     */
    Vector<Point2D.Float> sourcePoints;
    /**
     * Per vertex, the fixed pixel location in bimg1 of the model's texture coordinate, with v
     * flipped to rows.
     */
    Vector<Point2D.Float> targetPoints;

    /**
     * Per model vertex, true when its location lands where activeMask is exactly 1. func rebuilds
     * it on each call and may then intersect it with MMused.
     */
    ArrayList<Boolean> used;

    /**
     * Pixels valid in the current morphable model's texture: buildModel starts it as 1 over the
     * whole mean model image and multiplies in each contributing object's warpedActiveMask.
     */
    static FloatImage MMactiveMask;
    /**
     * Vertices valid in the current morphable model, the logical AND of the used flags of the
     * objects it was built from.
     */
    static ArrayList<Boolean> MMused;

    /**
     * Selects funcFull (true) or funcSingle (false) inside func.
     */
    boolean optFull = true;

    /**
     * Line search parameters
     */
    double delta;
    /**
     * startPoint, direction and delta define the line that evaluate walks along; they must be
     * assigned before evaluate is called.
     */
    double[] startPoint;
    double[] direction;

    /**
     * Initialise using mean.
     *
     * @param obj object to be fitted
     */
    public OpenGLMDLfitter(ObjectGeometry obj) {
        // Sets only obj, the point map and a parameterisation taken from obj's own texture
        // coordinates; modelObj and reconObj are left for the caller to assign.
        this.obj = obj;
        createPointMap(obj);

        // store the parameterisation
        parameterisation = new ArrayList<>();
        Vector<TexCoord2f> coords = obj.getTexCoords();
        int w = obj.getImage().getWidth();
        int h = obj.getImage().getHeight();
        for (int i = 0; i < coords.size(); i++) {
            TexCoord2f t = coords.get(i);
            // Texture v runs upward while pixel rows run downward, hence 1 - t.y: in a 512 by 512
            // image, (0.25, 0.75) maps to (128, 128).
            Point2D.Double p = new Point2D.Double(w * t.x, h * (1.0 - t.y));
            parameterisation.add(p);
        }
    }

    /**
     * Non auto initialisation, reading the parameterisation from a file.
     *
     * @param obj       the image to be fitted
     * @param modelObj  the model
     * @param paramFile the parameterisation file
     */
    public OpenGLMDLfitter(ObjectGeometry obj, ObjectGeometry modelObj, String paramFile) {
        // Loads a saved parameterisation instead of fitting one. Order matters: createPointMap
        // provides activeMask, which getActive and setUpWarp read, and modelObj and the
        // parameterisation must both exist before getActive indexes the model's vertices into
        // them.
        this.obj = obj;
        createPointMap(obj);

        activeMask.write("tmp" + File.separator + "active" + funcCount + ".fimg");

        this.modelObj = modelObj;

        readParameters(paramFile);
        used = getActive();

        // warp2D is static, so an earlier fitter's OpenGL resources are released before setUpWarp
        // replaces them.
        if (warp2D != null) {
            warp2D.dispose();
            warp2D.destroy();
        }
        setUpWarp();

        // write interpolated alpha
        FloatImage[] warped = warp2D.getResult(true);
        // warped holds the resampled R, G and B channels and, at index 3, the alpha carried over
        // from activeMask.
        warped[3].write("tmp" + File.separator + "interpolatedAlpha" + funcCount + ".fimg");

        //write image
        BufferedImage bimg;
        bimg = FloatImage.reconvertImage(warped[0], warped[1], warped[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("tmp" + File.separator + "warped" + funcCount + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // fix alpha (threshold and set to 1)
        thresholdAndSet(warped[3], 0.9f);

        // Two erosions after the 0.9 threshold pull the mask in from the blended border, so edge
        // pixels are not treated as valid data.
        warped[3] = warped[3].erodeMask();
        warped[3] = warped[3].erodeMask();

        // mask out the inactive region
        warped[0].multiply(warped[3]);
        warped[1].multiply(warped[3]);
        warped[2].multiply(warped[3]);

        // write masked image
        bimg = FloatImage.reconvertImage(warped[0], warped[1], warped[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("tmp" + File.separator + "divided" + funcCount + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set the model image
        modelObj.setTexture(bimg);
        // The kept mask later limits colour analysis in reconstruct and, through buildModel,
        // MMactiveMask.
        warpedActiveMask = warped[3];
        // Advances the shared counter so the next fitter's debug files do not overwrite these.
        funcCount++;
    }

    /**
     * Automatically initialises the model.
     *
     * @param obj   the object to be fitted
     * @param model the model to fit the object with
     * @param split whether the automatic shape adaptation is split
     */
    public OpenGLMDLfitter(ObjectGeometry obj, ObjectGeometry model, boolean split) {
        this.obj = obj;
        createPointMap(obj);
        this.split = split;

        modelObj = new ObjectGeometry();
        modelObj.copy(model);

        // autoAdaptShape returns several coordinate lists; only the one at index 3 is used, as the
        // pixel location in obj's image of each model vertex.
        ArrayList[] coords = modelObj.autoAdaptShape(obj, split);
        parameterisation = coords[3];

        used = getActive();

        BufferedImage bimg = obj.getImage();
        // This 8 by 8 grid warp is replaced inside setUpWarp by a 1 by 1 or gridSize grid.
        warp = new GridWarp2D(8, 8, bimg.getWidth(), bimg.getHeight());

        if (warp2D != null) {
            warp2D.dispose();
            warp2D.destroy();
        }
        setUpWarp();

        FloatImage[] warped = warp2D.getResult(true);
        warped[3].write("tmp" + File.separator + "interpolatedAlpha" + funcCount + ".fimg");

        BufferedImage bimg3 = FloatImage.reconvertImage(warped[0], warped[1], warped[2]);
        try {
            ImageIO.write(bimg3, "jpeg", new File("tmp" + File.separator + "warped" + funcCount + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // fix alpha (threshold and set to 1)
        thresholdAndSet(warped[3], 0.9f);

        warped[3] = warped[3].erodeMask();
        warped[3] = warped[3].erodeMask();

        // mask out the inactive region
        warped[0].multiply(warped[3]);
        warped[1].multiply(warped[3]);
        warped[2].multiply(warped[3]);

        // write masked image
        bimg3 = FloatImage.reconvertImage(warped[0], warped[1], warped[2]);
        try {
            ImageIO.write(bimg3, "jpeg", new File("tmp" + File.separator + "divided" + funcCount + ".jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        modelObj.setTexture(bimg3);
        warpedActiveMask = warped[3];
    }

    /**
     * Converts from the optimiser params to the actual params
     * MAGIC NUMBERS IN HERE NEED TO BE LOOKED AT
     */
    public double[] convertParams(double[] params) {
        // Returns a new array and leaves the input unchanged; 0.5 in each of the first six entries
        // gives the identity affine.
        double[] newParams = new double[params.length];

        // first affine row: scale, shear, translation
        newParams[0] = 1.0 + (params[0] - 0.5) * 0.01;
        newParams[1] = (params[1] - 0.5) * 0.01;
        newParams[2] = (params[2] - 0.5) * 1.0;

        // second affine row: scale, shear, translation
        newParams[4] = 1.0 + (params[4] - 0.5) * 0.01;
        // The second row's shear is at index 3 and its scale at index 4, so the diagonal sits at 0
        // and 4 as in a row-major 2 by 3 matrix.
        newParams[3] = (params[3] - 0.5) * 0.01;
        newParams[5] = (params[5] - 0.5) * 1.0;

        // grid offsets, in units of half a grid cell
        for (int i = 6; i < params.length; i++) {
            // Grid values carry no 0.5 offset, so zero means no displacement; with a 512-pixel
            // wide image and gridSize 4, each unit is 64 pixels.
            newParams[i] = (params[i]) * bimg2.getWidth() / (2 * gridSize);
        }
        return newParams;
    }

    /**
     * Set the triangulation for the 2D warp from one face model to another
     */
    public void setWarpTriangulation(ObjectGeometry model) {
        // Copies each mesh triangle's vertex and texture-coordinate indices into the form warp2D
        // takes; vertex indices follow the per-vertex order of sourcePoints and targetPoints built
        // in setUpWarp.
        Vector<Triangle> triangles = model.getTriangles();
        // One slot longer than the triangle list; the last slot gets a first vertex index of -1
        // instead of a real vertex, setting it apart from the mesh triangles.
        DelaunayTriangle[] tess = new DelaunayTriangle[triangles.size() + 1];
        int i = 0;

        for (Triangle t : triangles) {
            tess[i] = new DelaunayTriangle();
            for (int k = 0; k < 3; k++) {
                tess[i].v[k] = t.vertices[k];
                tess[i].t[k] = t.texCoords[k];
            }
            i++;
        }
        tess[i] = new DelaunayTriangle();
        tess[i].v[0] = -1;
        warp2D.setTriangulation(tess);
    }


    /**
     * Returns a boolean array indicating which points are set by the image
     */
    public ArrayList<Boolean> getActive() {
        // Flags each model vertex whose parameterisation point falls on a fully covered pixel of
        // obj's activeMask. Needs activeMask, modelObj and parameterisation set, with at least as
        // many parameterisation entries as model vertices.
        Vector<Point3f> vertices = modelObj.getVertices();
        ArrayList<Boolean> used = new ArrayList<Boolean>();

        for (int i = 0; i < vertices.size(); i++) {
            Point2D.Double p = parameterisation.get(i);

            float samp = activeMask.sample((float) p.x, (float) p.y);
            // add nearest boolean
            if (samp == 1.0f) {
                used.add(true);
            } else {
                used.add(false);
            }
        }
        return used;
    }

    /**
     * Reconstruct an image given shape and colour params
     */
    public void reconstruct() throws IOException {
        // Projects the current fit onto the morphable model to produce reconObj, the target func
        // measures against. update calls it only when full is false, and it needs mm set.
        PCI pci = mm.getPCI();

        ArrayList<Boolean> usedPoints = new ArrayList<Boolean>();
        for (int i = 0; i < used.size(); i++) {
            // Only vertices valid both in this fit and in the model constrain the shape analysis.
            usedPoints.add(used.get(i) && MMused.get(i));
        }
        shapeParam = mm.analyse(modelObj, usedPoints, true, false);

        reconObj = mm.reconstruct(shapeParam);

        // colour
        FloatImage mask = warpedActiveMask.copy();
        mask.multiply(MMactiveMask);
        double[] colourParamD = mm.analyseColourLS(modelObj.getFloatImage(), mask);

        colourParam = new float[colourParamD.length];
        for (int i = 0; i < colourParam.length; i++) colourParam[i] = (float) colourParamD[i];

        FloatImage[] recon = pci.reconstruct(colourParam);
        reconObj.setTexture(recon);

        reconObj.write("tmp" + File.separator + "recon" + funcCount + ".obj",
                "tmp" + File.separator + "recon" + funcCount + ".jpg");

    }

//-------------------------------------------------------------------------

    /**
     * Set up stuff if image warp is used
     */
    public void setUpWarp() {
        // Builds the image warp for the current modelObj and parameterisation. Callers release any
        // previous warp2D first, since this overwrites the static field.
        bimg1 = modelObj.getImage();
        bimg2 = obj.getImage();

        // The image warp to use
        sourcePoints = new Vector<Point2D.Float>();
        targetPoints = new Vector<Point2D.Float>();
        Vector<TexCoord2f> texCoords = modelObj.getTexCoords();

        // Both point lists are filled in vertex order, so index i in sourcePoints and targetPoints
        // refers to the same model vertex.
        for (int i = 0; i < parameterisation.size(); i++) {
            Point2D.Double p = parameterisation.get(i);
            sourcePoints.add(new Point2D.Float((float) p.x, (float) p.y));

            TexCoord2f t = texCoords.get(i);
            // targetPoints are model texture pixels and stay fixed, while func moves sourcePoints
            // on every evaluation.
            targetPoints.add(new Point2D.Float(t.x * bimg1.getWidth(), (1 - t.y) * bimg1.getHeight()));
        }

        // activeMask becomes the alpha of obj's image, so the warp carries coverage along with
        // colour and getResult's channel 3 shows which model pixels have data.
        bimg2 = OpenGLwarp.setAlpha(bimg2, activeMask);
        FloatImage alpha = OpenGLwarp.getAlpha(bimg2);
        alpha.write("tmp" + File.separator + "alpha" + funcCount + ".fimg");

        // The output has bimg1's size, the model texture, while the source image is obj's.
        warp2D = new OpenGLwarp(bimg1.getWidth(), bimg1.getHeight(), bimg2, sourcePoints, targetPoints);
        setWarpTriangulation(modelObj);

        // tmp takes modelObj's mesh so func can place sampled vertices on it and normalise them
        // against reconObj without touching modelObj.
        tmp.copy(modelObj);

        // Without the grid a 1 by 1 grid is created, and funcSingle and funcFull then set only its
        // affine part.
        if (!gridOn) {
            warp = new GridWarp2D(1, 1, bimg2.getWidth(), bimg2.getHeight());
        } else {
            warp = new GridWarp2D(gridSize, gridSize, bimg2.getWidth(), bimg2.getHeight());
        }

    }

    /**
     * Multiscale colour extrapolation into non-active region
     */
    public static FloatImage colourInterpolate(ObjectGeometry obj, FloatImage alpha) {
        // Fills colour outside the alpha region from the colours inside it, one
        // MultiscaleInterpolate per channel, writing the results into the arrays returned by
        // obj.getFloatImage().
        FloatImage[] colours = obj.getFloatImage();

        MultiscaleInterpolate red = new MultiscaleInterpolate(colours[0].getWidth(), colours[0].getHeight());
        MultiscaleInterpolate green = new MultiscaleInterpolate(colours[0].getWidth(), colours[0].getHeight());
        MultiscaleInterpolate blue = new MultiscaleInterpolate(colours[0].getWidth(), colours[0].getHeight());

        // Each channel gets a fresh copy of alpha, since interpolate receives the mask object
        // itself; the mask returned is the copy used for blue.
        FloatImage mask = alpha.copy();
        red.interpolate(mask, colours[0]);
        mask = alpha.copy();
        green.interpolate(mask, colours[1]);
        mask = alpha.copy();
        blue.interpolate(mask, colours[2]);

        for (int j = 0; j < colours[0].getHeight(); j++) {
            for (int i = 0; i < colours[0].getWidth(); i++) {
                // All three interpolators are sized from channel 0, so set_nocheck stays in bounds
                // as long as the three channels share one size.
                colours[0].set_nocheck(i, j, red.get(i, j));
                colours[1].set_nocheck(i, j, green.get(i, j));
                colours[2].set_nocheck(i, j, blue.get(i, j));
            }
        }
        return mask;
    }

    /**
     * Thresholds interpolated alpha region
     */
    public static void threshold(FloatImage mask, float val) {
        // Zeroes entries below val and leaves the rest unchanged: with val 0.9, 0.5 becomes 0 and
        // 0.95 stays 0.95.
        float[] data = mask.getData();
        for (int i = 0; i < data.length; i++)
            if (data[i] < val) {
                data[i] = 0.0f;
            }
    }

    /**
     * Thresholds interpolated alpha region and sets active region to value 1.0.
     * Should really use in place multiply to get nice defused edges.
     */
    public static void thresholdAndSet(FloatImage mask, float val) {
        // Makes the mask binary in place: with val 0.9, 0.89 becomes 0 and anything from 0.9 up
        // becomes 1, so multiplying by it keeps or drops whole pixels and its dot product with
        // itself counts the kept ones.
        float[] data = mask.getData();
        for (int i = 0; i < data.length; i++)
            if (data[i] < val) {
                data[i] = 0.0f;
            } else {
                data[i] = 1.0f;
            }
    }

    /**
     * Interpolates the vertices of obj that are not marked as used from the
     * displacements of the used ones, using a b-spline octree
     */
    public static void shapeInterpolate(ObjectGeometry obj,
                                        ObjectGeometry modelObj, ArrayList<Boolean> used) {
        // Align the two sets of points using only the boolean used to select the point subset
        Matrix4d m = obj.getRigidBodyMatrix(modelObj, used);
        // obj is moved into modelObj's frame using only the used vertices, so the displacements
        // below are measured in one frame; the inverse at the end restores obj's placement.
        obj.transform(m);

        Point3d lower, upper;

        // The octree volume is modelObj's bounding box enlarged by 10 percent per axis around it:
        // an x extent of 100 gives xmax 110 and lower.x 5.5 below the box minimum.
        lower = new Point3d(modelObj.getBoxMin());
        upper = new Point3d(modelObj.getBoxMax());

        // boundaries of volume data
        double xmax = upper.x - lower.x;
        double ymax = upper.y - lower.y;
        double zmax = upper.z - lower.z;

        xmax *= 1.1;
        ymax *= 1.1;
        zmax *= 1.1;

        lower.x -= 0.05 * xmax;
        lower.y -= 0.05 * ymax;
        lower.z -= 0.05 * zmax;

        upper.x += 0.05 * xmax;
        upper.y += 0.05 * ymax;
        upper.z += 0.05 * zmax;

        // create and initialise the b-spline octree
        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);
        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();
        // the used points are the constraints

        Vector<Point3f> vertices = modelObj.getVertices();
        Vector<Point3f> vertices2 = obj.getVertices();
        int count = 0;
        double e = 0;
        for (int i = 0; i < vertices.size(); i++) {
            if (used.get(i)) {
                Point3f P = vertices.get(i);
                Point3f Q = vertices2.get(i);

                // Each constraint is the displacement from the model vertex to the aligned object
                // vertex.
                Vector3d R = new Vector3d(Q.x - P.x, Q.y - P.y, Q.z - P.z);
                // the point used for interpolation must be in positive octant
                Point3d c = new Point3d(P);
                // Shifting by lower puts constraint coordinates inside the volume: in the example
                // above they run from 5.5 to 105.5, within the 110-wide range.
                c.sub(new Vector3d(lower));
                coords.add(c);
                shifts.add(R);
            }
        }

        // Calculate interp coefficients.
        int maxLevels = 8;
        long time = System.currentTimeMillis();
        // The octree is fitted to the used displacements with up to maxLevels levels.
        bspt.calculateInterpConstraints(maxLevels, coords, shifts);

        time = System.currentTimeMillis() - time;

        time = System.currentTimeMillis();

        for (int i = 0; i < vertices.size(); i++) {
            if (!used.get(i)) {
                // Vertices not constrained by the image get the model position plus the
                // interpolated displacement, shifted into and back out of the octree frame; used
                // vertices keep their aligned object positions.
                Point3d p = new Point3d(vertices.elementAt(i));

                p.sub(lower);

                Vector3d u = bspt.bsplineinterp(p);

                p.add(u);
                p.add(lower);
                vertices2.setElementAt(new Point3f(p), i);
            }
        }
        // Undo the alignment
        m.invert();
        obj.transform(m);
    }

//-------------------------------------------------------------------------
    // optimisation stuff

    /**
     * Measure how good a particular set of parameters are
     *
     * @param params the warp parameters to measure
     * @return the error
     */
    public double func(double[] params) {
        // update, getGradient, gradientSearch, evaluate and onIteration all reach the error
        // through here, so optFull picks the error for every optimiser in this class.
        if (optFull) {
            return funcFull(params);
        } else {
            return funcSingle(params);
        }
    }

    /**
     * Measure how good a particular set of parameters are
     *
     * @param params the warp parameters to measure
     * @return the error
     */
    public double funcSingle(double[] params) {
        // Scores params by an ncc-based colour mismatch between the warped image and reconObj's
        // texture plus the mean squared distance of sampled 3D points from reconObj's vertices.
        // With warpParameterisation set it instead commits the warp into parameterisation and
        // modelObj and returns 0, unless fewer than three vertices are sampled.
        double error = 0;

        params = convertParams(params);

        // get new positions of points
        warp.setAffine(new Vector3((float) params[0], (float) params[1], (float) params[2]), new Vector3((float) params[3], (float) params[4], (float) params[5]));

        // Grid offsets are read in row-major order from index 6, two per control point; gridSize 2
        // reads (2 + 3) squared = 25 pairs, indices 6 to 55.
        if (gridOn) {
            int k = 6;
            for (int y = 0; y < gridSize + 3; y++) {
                for (int x = 0; x < gridSize + 3; x++) {
                    warp.setGridValue(x, y, params[k], params[k + 1]);
                    k += 2;
                }
            }
        }

        // sample
        Vector<Point3f> vertices = modelObj.getVertices();
        Vector<Point3f> sampleVertices = new Vector<Point3f>();

        used = new ArrayList<Boolean>();
        int count = 0;
        // for each vertex
        for (int i = 0; i < vertices.size(); i++) {
            // get point in image
            Point2D.Double p = parameterisation.get(i);
            // q is where the current warp sends this vertex's location in obj's image.
            Point2D.Double q = warp.get(p.x, p.y);
            // p is the list's own point object, so assigning it changes parameterisation itself;
            // this is how a committing call makes the warp permanent, and later warps start from
            // the new locations.
            if (warpParameterisation) {
                p.x = q.x;
                p.y = q.y;
            }
            sourcePoints.set(i, new Point2D.Float((float) q.x, (float) q.y));

            // look up nearest boolean
            float samp = activeMask.sample((float) q.x, (float) q.y);
            // add nearest 3D point
            if (samp == 1.0f) {
                // Only fully active locations read 3D positions from the point map; others get an
                // origin placeholder flagged false, keeping sampleVertices index-aligned with the
                // model's vertices.
                float x = samples[0].sample((float) q.x, (float) q.y);
                float y = samples[1].sample((float) q.x, (float) q.y);
                float z = samples[2].sample((float) q.x, (float) q.y);

                Point3f P = new Point3f(x, y, z);
                sampleVertices.add(P);
                count++;
                used.add(true);
            } else {
                sampleVertices.add(new Point3f());
                used.add(false);
            }
        }
        // Fewer than three sampled points return 1e40, steering the optimiser away, and the warp
        // is not rendered.
        if (count < 3) return 1e40;

        // warp2D renders obj's image at the new source points into the model texture layout;
        // channel 3 of the result is the warped alpha.
        warp2D.setPoints(sourcePoints, targetPoints);
        FloatImage[] warped = warp2D.getResult(true);

        // tmp now holds the sampled positions on modelObj's mesh, ready to be normalised against
        // reconObj.
        tmp.setVertices(sampleVertices);

        if (warpParameterisation) {

            // The warped image becomes the model texture before its alpha channel is thresholded
            // below.
            modelObj.setTexture(warped);
            // fix alpha (threshold and set to 1)
            thresholdAndSet(warped[3], 0.9f);

            warped[3] = warped[3].erodeMask();
            warped[3] = warped[3].erodeMask();

            warpedActiveMask = warped[3];

            try {
                warp2D.setDrawTriangulation(true);
                FloatImage[] warped2 = warp2D.getResult(true);
                warp2D.setDrawTriangulation(false);
                BufferedImage wImg = FloatImage.reconvertImage(warped2[0], warped2[1], warped2[2]);
                ImageIO.write(wImg, "jpeg", new File("tmp" + File.separator + "triangles" + funcCount + ".jpg"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Unsampled vertices keep the origin placeholder in modelObj here.
            modelObj.setVertices(sampleVertices);
        } else {

            FloatImage[] recon = reconObj.getFloatImage();

            // Alpha is binarised, eroded and restricted to pixels valid in the model, so colour is
            // compared only where both this image and the model have data.
            thresholdAndSet(warped[3], 0.9f);
            warped[3] = warped[3].erodeMask();
            warped[3] = warped[3].erodeMask();

            warped[3].multiply(MMactiveMask);

            // For a 0/1 mask the dot product with itself counts the ones, so 1200 kept pixels give
            // 1200.
            int nonZeroCount = (int) warped[3].dotProduct(warped[3]);
            System.out.println("nonZeroCount = " + nonZeroCount);
            if (nonZeroCount == 0) {

                try {
                    warp2D.setDrawTriangulation(true);
                    FloatImage[] warped2 = warp2D.getResult(true);
                    warp2D.setDrawTriangulation(false);
                    BufferedImage wImg = FloatImage.reconvertImage(warped2[0], warped2[1], warped2[2]);
                    ImageIO.write(wImg, "jpeg", new File("tmp" + File.separator + "trianglesNZ" + funcCount + ".jpg"));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {

                for (int k = 0; k < 3; k++) {
                    // Each channel adds colourError times 1 minus its ncc score within the mask; a
                    // score of 1 adds nothing and 0.8 adds 0.2 times colourError.
                    error += colourError * (1.0f - warped[k].ncc(recon[k], warped[3]));
                }
            }
            count = 0;
            for (int l = 0; l < used.size(); l++) {
                // used is narrowed to vertices also valid in the model, and count becomes the
                // divisor of the shape term.
                used.set(l, used.get(l) && MMused.get(l));
                if (used.get(l)) count++;
            }
            System.out.println("used.count = " + count);

            // The sampled points in tmp are normalised against reconObj over the used vertices
            // only, so origin placeholders take no part, before distances are measured.
            tmp.rigidBodyNormalise(reconObj, used);
            Vector<Point3f> reconVertices = reconObj.getVertices();

            // With no usable vertex a fixed 1.0 stands in for the shape term.
            if (count == 0) {
                error += 1.0;
            } else {
                for (int i = 0; i < vertices.size(); i++) {

                    if (used.get(i)) {
                        Point3f p = sampleVertices.get(i);
                        Point3f q = reconVertices.get(i);
                        float dx = p.x - q.x;
                        float dy = p.y - q.y;
                        float dz = p.z - q.z;
                        // shapeError times the mean squared distance: two used vertices at squared
                        // distances 4 and 6 with shapeError 0.5 add 0.5 × 10 / 2 = 2.5.
                        error += shapeError * (dx * dx + dy * dy + dz * dz) / count;
                    }
                }
            }
        }
        // Each evaluation gets fresh debug file names.
        funcCount++;

        return error;
    }

    /**
     * Measure how good a particular set of parameters are
     *
     * @param params the warp parameters to measure
     * @return the error
     */
    public double funcFull(double[] params) {
        // Same warp, sampling and shape term as funcSingle; in the committing case it also fills
        // vertices the image does not supply from a model fit, and in the scoring case it first
        // subtracts reconObj's colours from the warped image.
        double error = 0;

        params = convertParams(params);

        // get new positions of points
        warp.setAffine(new Vector3((float) params[0], (float) params[1], (float) params[2]), new Vector3((float) params[3], (float) params[4], (float) params[5]));

        if (gridOn) {
            int k = 6;
            for (int y = 0; y < gridSize + 3; y++) {
                for (int x = 0; x < gridSize + 3; x++) {
                    warp.setGridValue(x, y, params[k], params[k + 1]);
                    k += 2;
                }
            }
        }

        // sample
        Vector<Point3f> vertices = modelObj.getVertices();
        Vector<Point3f> sampleVertices = new Vector<Point3f>();

        used = new ArrayList<Boolean>();
        int count = 0;
        // for each vertex
        for (int i = 0; i < vertices.size(); i++) {
            // get point in image
            Point2D.Double p = parameterisation.get(i);
            Point2D.Double q = warp.get(p.x, p.y);
            if (warpParameterisation) {
                p.x = q.x;
                p.y = q.y;
            }
            sourcePoints.set(i, new Point2D.Float((float) q.x, (float) q.y));

            // look up nearest boolean
            float samp = activeMask.sample((float) q.x, (float) q.y);
            // add nearest 3D point
            if (samp == 1.0f) {
                float x = samples[0].sample((float) q.x, (float) q.y);
                float y = samples[1].sample((float) q.x, (float) q.y);
                float z = samples[2].sample((float) q.x, (float) q.y);

                Point3f P = new Point3f(x, y, z);
                sampleVertices.add(P);
                count++;
                used.add(true);
            } else {
                sampleVertices.add(new Point3f());
                used.add(false);
            }
        }
        if (count < 3) return 1e40;

        warp2D.setPoints(sourcePoints, targetPoints);
        FloatImage[] warped = warp2D.getResult(true);

        tmp.setVertices(sampleVertices);

        if (warpParameterisation) {
            //write alpha
            warped[3].write("tmp" + File.separator + "alpha" + funcCount + ".fimg");

            modelObj.setTexture(warped);
            // fix alpha (threshold and set to 1)
            thresholdAndSet(warped[3], 0.9f);

            warped[3] = warped[3].erodeMask();
            warped[3] = warped[3].erodeMask();

            warpedActiveMask = warped[3];

            // fill the points not supplied by the samples from the model fit
            double[] shapeParams = mm.analyse(tmp, used, true, true);

            // One x, y, z triple is read per unsampled vertex, in vertex order, starting at the
            // index equal to the number of mm's shape covariances; this needs mm set.
            int m = mm.getShapeCovariances().length;
            for (int k = 0; k < sampleVertices.size(); k++) {
                if (used.get(k)) {
                } else {
                    double x = shapeParams[m++];
                    double y = shapeParams[m++];
                    double z = shapeParams[m++];
                    sampleVertices.set(k, new Point3f((float) x, (float) y, (float) z));
                }
            }
            try {
                warp2D.setDrawTriangulation(true);
                FloatImage[] warped2 = warp2D.getResult(true);
                warp2D.setDrawTriangulation(false);
                BufferedImage wImg = FloatImage.reconvertImage(warped2[0], warped2[1], warped2[2]);
                ImageIO.write(wImg, "jpeg", new File("tmp" + File.separator + "triangles" + funcCount + ".jpg"));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            modelObj.setVertices(sampleVertices);
        } else {
            // The subtraction below leaves the warped channels holding the residual against the
            // model texture.
            FloatImage[] recon = reconObj.getFloatImage();

            // subtract model from warped image
            for (int i = 0; i < 3; i++) warped[i].subtract(recon[i]);

            thresholdAndSet(warped[3], 0.9f);
            warped[3] = warped[3].erodeMask();
            warped[3] = warped[3].erodeMask();

            warped[3].multiply(MMactiveMask);

            int nonZeroCount = (int) warped[3].dotProduct(warped[3]);
            System.out.println("nonZeroCount = " + nonZeroCount);
            if (nonZeroCount == 0) {

                try {
                    warp2D.setDrawTriangulation(true);
                    FloatImage[] warped2 = warp2D.getResult(true);
                    warp2D.setDrawTriangulation(false);
                    BufferedImage wImg = FloatImage.reconvertImage(warped2[0], warped2[1], warped2[2]);
                    ImageIO.write(wImg, "jpeg", new File("tmp" + File.separator + "trianglesNZ" + funcCount + ".jpg"));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {

                for (int k = 0; k < 3; k++) {
                }
            }
            count = 0;
            for (int l = 0; l < used.size(); l++) {
                used.set(l, used.get(l) && MMused.get(l));
                if (used.get(l)) count++;
            }
            System.out.println("used.count = " + count);
            tmp.rigidBodyNormalise(reconObj, used);
            Vector<Point3f> reconVertices = reconObj.getVertices();

            // As in funcSingle, an empty used set costs a fixed 1.0 and otherwise the shape term
            // is shapeError times the mean squared distance over used vertices.
            if (count == 0) {
                error += 1.0;
            } else {
                for (int i = 0; i < vertices.size(); i++) {

                    if (used.get(i)) {
                        Point3f p = sampleVertices.get(i);
                        Point3f q = reconVertices.get(i);
                        float dx = p.x - q.x;
                        float dy = p.y - q.y;
                        float dz = p.z - q.z;
                        error += shapeError * (dx * dx + dy * dy + dz * dz) / count;
                    }
                }
            }
        }
        funcCount++;

        return error;
    }

    // measure error at each iteration
    public void onIteration(double[] params) {
        // Each call is a full evaluation, with its effects on used, sourcePoints and funcCount.
        double error = func(params);
        System.out.println("error = " + error);
    }

//-------------------------------------------------------------------------

    /**
     * Builds the XYZ sample images and the active mask for the object
     */
    public void createPointMap(ObjectGeometry obj) {
        // Splits createPMap's four images into the X, Y, Z samples and the coverage mask; must run
        // before getActive, setUpWarp or func, which read them.
        FloatImage[] samplesAndAlpha = createPMap(obj);

        samples = new FloatImage[3];
        for (int k = 0; k < 3; k++) samples[k] = samplesAndAlpha[k];

        activeMask = samplesAndAlpha[3];
    }

    /**
     * Creates a fimg pointmap from the supplied object
     */
    public static FloatImage[] createPMap(ObjectGeometry obj) {
        // Rasterises the mesh into texture space at the texture's resolution: each triangle's
        // pixels take its corners' x, y and z in three images, and a fourth image takes 1 where a
        // triangle covers.
        FloatImage[] samplesAndAlpha = new FloatImage[4];
        FloatImage[] texture = obj.getFloatImage();
        int w = texture[0].getWidth();
        int h = texture[0].getHeight();

        FloatImage activeMask = new FloatImage(w, h);
        for (int i = 0; i < 3; i++) samplesAndAlpha[i] = new FloatImage(w, h);

        // join up set
        Vector<Triangle> triangles = obj.getTriangles();
        Vector<TexCoord2f> texCoords = obj.getTexCoords();
        Vector<Point3f> vertices = obj.getVertices();

        for (int i = 0; i < triangles.size(); i++) {
            // Four points close the polygon by repeating the first corner.
            Point2D.Float[] points = new Point2D.Float[4];
            float[] xvals = new float[4];
            float[] yvals = new float[4];
            float[] zvals = new float[4];
            float[] tvals = new float[4];

            // fill polygon co-ordinates
            Triangle t = triangles.get(i);
            for (int v = 0; v < 3; v++) {
                TexCoord2f tc = texCoords.get(t.texCoords[v]);
                Point3f vert = vertices.get(t.vertices[v]);
                // Texture coordinates become pixels with v flipped, as in the first constructor.
                points[v] = new Point2D.Float(tc.x * w, (1.0f - tc.y) * h);
                xvals[v] = vert.x;
                yvals[v] = vert.y;
                zvals[v] = vert.z;
                tvals[v] = 1.0f;
            }
            // fill last point
            points[3] = points[0];
            xvals[3] = xvals[0];
            yvals[3] = yvals[0];
            zvals[3] = zvals[0];
            tvals[3] = tvals[0];

            // fill triangle
            samplesAndAlpha[0].fillPolygon(points, xvals);
            samplesAndAlpha[1].fillPolygon(points, yvals);
            samplesAndAlpha[2].fillPolygon(points, zvals);
            activeMask.fillPolygon(points, tvals);
        }
        // Eroding removes a border from the coverage mask, so getActive and func, which require
        // exactly 1, skip the mesh's outermost pixels.
        activeMask = activeMask.erodeMask();
        samplesAndAlpha[3] = activeMask;
        return samplesAndAlpha;
    }

    /**
     * Creates an fimg pointmap from the supplied object
     */
    public static FloatImage[] createNMap(ObjectGeometry obj) {
        // Rasterises like createPMap: channels 0 to 2 take the corner values of the list held in
        // normals and channel 3 the eroded coverage.
        FloatImage[] samplesAndAlpha = new FloatImage[4];
        FloatImage[] texture = obj.getFloatImage();
        int w = texture[0].getWidth();
        int h = texture[0].getHeight();

        FloatImage activeMask = new FloatImage(w, h);
        for (int i = 0; i < 3; i++) samplesAndAlpha[i] = new FloatImage(w, h);

        // join up set
        Vector<Triangle> triangles = obj.getTriangles();
        Vector<TexCoord2f> texCoords = obj.getTexCoords();
        Vector<Point3f> normals = obj.getVertices();

        for (int i = 0; i < triangles.size(); i++) {
            Point2D.Float[] points = new Point2D.Float[4];
            float[] xvals = new float[4];
            float[] yvals = new float[4];
            float[] zvals = new float[4];
            float[] tvals = new float[4];

            // fill polygon co-ordinates
            Triangle t = triangles.get(i);
            for (int v = 0; v < 3; v++) {
                TexCoord2f tc = texCoords.get(t.texCoords[v]);
                Point3f vert = normals.get(t.vertices[v]);
                points[v] = new Point2D.Float(tc.x * w, (1.0f - tc.y) * h);
                xvals[v] = vert.x;
                yvals[v] = vert.y;
                zvals[v] = vert.z;
                tvals[v] = 1.0f;
            }
            // fill last point
            points[3] = points[0];
            xvals[3] = xvals[0];
            yvals[3] = yvals[0];
            zvals[3] = zvals[0];
            tvals[3] = tvals[0];

            // fill triangle
            samplesAndAlpha[0].fillPolygon(points, xvals);
            samplesAndAlpha[1].fillPolygon(points, yvals);
            samplesAndAlpha[2].fillPolygon(points, zvals);
            activeMask.fillPolygon(points, tvals);
        }
        activeMask = activeMask.erodeMask();
        samplesAndAlpha[3] = activeMask;
        return samplesAndAlpha;
    }

    /**
     * Writes out the pointmap generated so far
     */
    public void writePointMap(String fileRoot) {
        // File names are fileRoot plus a suffix: a root of tmp/face gives tmp/faceX.fimg,
        // tmp/faceY.fimg, tmp/faceZ.fimg and tmp/faceMask.fimg.
        samples[0].write(fileRoot + "X.fimg");
        samples[1].write(fileRoot + "Y.fimg");
        samples[2].write(fileRoot + "Z.fimg");
        activeMask.write(fileRoot + "Mask.fimg");
    }

    /**
     * Writes out the parameterisation
     */
    public void writeParameters(String filename) {
        try {
            FileWriter fw = new FileWriter(filename);
            PrintWriter pw = new PrintWriter(fw);

            // Writes the layout readParameters reads: a //count comment, the count, a //vertices
            // comment, then one x y line per vertex, such as 128.0 128.0.
            pw.println("//count\n" + (parameterisation.size())
                    + "\n//vertices"
            );

            for (int i = 0; i < parameterisation.size(); i++) {
                Point2D.Double p = parameterisation.get(i);
                pw.println("" + p.x + " " + p.y);
            }

            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in a parameterisation or corres file
     */
    public void readParameters(String filename) {
        try (FileReader fis = new FileReader(filename)) {

            StreamTokenizer st = new StreamTokenizer(fis);
            // Comment lines are skipped, so a file from writeParameters reads as the count
            // followed by x y pairs.
            st.slashSlashComments(true);
            st.parseNumbers();

            st.nextToken();
            // The first number is the point count; parameterisation is replaced by a new list of
            // that many points.
            int count = (int) st.nval;

            // read vertex info
            parameterisation = new ArrayList<Point2D.Double>();
            for (int i = 0; i < count; i++) {
                double x = PCA.readDouble(st);
                double y = PCA.readDouble(st);

                Point2D.Double p = new Point2D.Double(x, y);
                parameterisation.add(p);
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits this object against mm: rebuilds the warp, reconstructs reconObj unless full is set,
     * optimises warp parameters with spsa from the identity, then commits the result. Returns the
     * error of the fitted parameters measured before the commit; mm may be null only when full is
     * set and optFull is false.
     */
    public double update(MorphableModel mm) throws IOException {
        this.mm = mm;

        // set up the data for the warp
        if (warp2D != null) {
            warp2D.dispose();
            warp2D.destroy();
        }
        setUpWarp();

        if (!full) reconstruct();

        double[] powellParams;
        if (gridOn) {
            // Grid entries start at zero, meaning no displacement; with gridSize 4 there are 6 +
            // 49 × 2 = 104 parameters.
            powellParams = new double[6 + (gridSize + 3) * (gridSize + 3) * 2];
        } else {
            powellParams = new double[6];
        }
        // affine default: scale=1,angle=0,trans=0
        for (int i = 0; i < 6; i++) {
            powellParams[i] = 0.5;
        }

        double[][] dir = new double[powellParams.length][powellParams.length];
        for (int i = 0; i < powellParams.length; i++) {
            dir[i][i] = 1.0;
        }

        int[] iter = new int[1];
        double[] fret = new double[1];

        double ftol = 1e-5;

        long starttime = System.currentTimeMillis();
        // spsa, inherited from Powell, starts from powellParams, and the next lines evaluate
        // powellParams as the fitted point.
        spsa(powellParams, 10.0, 1.0, 1.0, 0.602, 0.101, 1.0e-6, 1000);
        long endtime = System.currentTimeMillis();
        float time = (endtime - starttime) / 1000f;
        System.out.println("Fitting time " + time);
        // This evaluation's value is what update returns.
        fret[0] = func(powellParams);

        //write image
        warpParameterisation = true;
        func(powellParams);
        warpParameterisation = false;

        // The model reference is dropped, so each call must pass the model it fits against.
        this.mm = null;
        return fret[0];

    }

    /**
     * Forward differences, one parameter at a time: each entry is (current - f(params + delta_i))
     * / delta_i, the negated slope, so positive entries point downhill; with current 10 and a
     * stepped value of 9 at step 1, the entry is 1. params is stepped and restored in place, and
     * current must equal func(params).
     */
    public double[] getGradient(double[] params, double[] delta, double current) {
        double[] gradient = new double[params.length];

        System.out.print("\ndeltas = ");
        for (int i = 0; i < delta.length; i++) {
            System.out.print(delta[i] + ", ");
        }
        System.out.print("\n");
        System.out.print("current = " + current + "\nvals = ");
        for (int i = 0; i < params.length; i++) {
            params[i] += delta[i];
            double val = func(params);
            System.out.print(val + ", ");
            gradient[i] = (current - val) / delta[i];
            params[i] -= delta[i];
        }
        System.out.print("\ngradient = ");
        for (int i = 0; i < params.length; i++) {
            System.out.print(gradient[i] + ", ");
        }
        System.out.print("\n");
        return gradient;
    }

    /**
     * Searches along the normalised gradient by repeated parabolic steps, changing params and
     * gradient in place and returning the last accepted value; initVal must equal func(params).
     */
    public double gradientSearch(double[] params, double[] gradient, double[] delta, double initVal, double eps) {
        double gradientDelta = 0.0;
        double gradientLength = 0.0;
        for (int k = 0; k < delta.length; k++) {
            gradientLength += gradient[k] * gradient[k];
        }
        gradientLength = Math.sqrt(gradientLength);
        for (int k = 0; k < delta.length; k++) {
            gradient[k] /= gradientLength;
        }
        for (int k = 0; k < delta.length; k++) {
            // The starting step is the absolute projection of the per-parameter deltas onto the
            // unit direction: a direction (0.6, 0.8) with deltas (1, 1) gives 1.4.
            gradientDelta -= gradient[k] * delta[k];
        }
        gradientDelta = Math.abs(gradientDelta);

        boolean increased = false;
        double old, min;
        double val0 = initVal, val1, val2;
        do {
            increased = false;
            old = val0;
            // 1st lookahead
            for (int k = 0; k < gradient.length; k++) params[k] += gradientDelta * gradient[k];
            // Values are taken at 0, 1 and 2 steps along the direction, and params is left at 2
            // steps.
            val1 = func(params);
            // 2nd lookahead
            for (int k = 0; k < gradient.length; k++) params[k] += gradientDelta * gradient[k];
            val2 = func(params);

            // fit a parabola through the three values and move to its minimum
            double c = val0;
            // For f(t) = a t² + b t + c through (0, val0), (1, val1), (2, val2): val0 = 4, val1 =
            // 1, val2 = 0 give a = 1, b = -4 and the minimum at t = 2.
            double a = 0.5 * (val2 - 2 * val1 + val0);
            double b = val1 - a - c;

            min = -b / (2 * a);

            // Moves from 2 steps to min steps along the direction; in the example params stays
            // where it is.
            for (int k = 0; k < gradient.length; k++) params[k] += (min - 2) * gradientDelta * gradient[k];
            val0 = func(params);
            // If the parabola's minimum is worse than the start, params returns to the start and
            // the loop repeats with half the step, whatever the change in value.
            if (val0 > old) {
                increased = true;
                val0 = old;
                for (int k = 0; k < gradient.length; k++) params[k] -= min * gradientDelta * gradient[k];
            }
            // Halving each pass shrinks the probes until an accepted step changes the value by no
            // more than eps.
            gradientDelta /= 2;
        } while (increased || Math.abs(val0 - old) > eps);

        return val0;
    }

    /**
     * Like update, but minimises by repeated finite-difference gradients and linmin line searches
     * from Powell, starting at the identity with every difference step 1.0. It appends start and
     * end errors to tmp/error.txt and commits the result as update does.
     */
    public void updateGradient(MorphableModel mm) throws IOException {
        this.mm = mm;

        // set up the data for the warp
        if (warp2D != null) {
            warp2D.dispose();
            warp2D.destroy();
        }
        setUpWarp();

        if (!full) reconstruct();

        double[] powellParams;
        if (gridOn) {
            powellParams = new double[6 + (gridSize + 3) * (gridSize + 3) * 2];
        } else {
            powellParams = new double[6];
        }
        // affine default: scale=1,angle=0,trans=0
        for (int i = 0; i < 6; i++) {
            powellParams[i] = 0.5;
        }

        double[] delta = new double[powellParams.length];
        for (int i = 0; i < 6; i++) delta[i] = 1.0;
        for (int i = 6; i < powellParams.length; i++) delta[i] = 1.0;

        double ftol = 1e-5;

        long starttime = System.currentTimeMillis();

        double val = func(powellParams);
        double start = val;
        System.out.println("Initial error " + val);
        double[] fret = new double[1];
        fret[0] = val;
        double mag, old;
        try {
            do {
                old = val;
                double[] gradient = getGradient(powellParams, delta, val);
                mag = 0;
                for (int k = 0; k < gradient.length; k++) mag += gradient[k] * gradient[k];
                mag = Math.sqrt(mag);
                // getGradient's entries are negated slopes, so dividing by -mag gives a unit
                // vector along the slope itself; linmin searches along that line and puts the new
                // value in fret.
                for (int k = 0; k < gradient.length; k++) gradient[k] /= -mag;
                linmin(powellParams, gradient, powellParams.length, fret);
                // The loop stops once a line search lowers the error by a relative amount within
                // ftol: from 1.0 to 0.999995, 2 × 0.000005 = 0.00001 does not exceed 0.00001 ×
                // 1.999995, so it stops.
                val = fret[0];
            } while (2.0 * (old - fret[0]) > ftol * (Math.abs(old) + Math.abs(fret[0])) + 1e-20);

        } catch (Exception e) {
            // An exception ends the search but not the method; the error file and the commit below
            // still run with the current parameters.
            e.printStackTrace();
        }

        long endtime = System.currentTimeMillis();
        float time = (endtime - starttime) / 1000f;

        System.out.println("error(func) = " + val);
        System.out.println("Fitting time " + time);

        try {
            FileOutputStream errorOS = new FileOutputStream("tmp" + File.separator + "error.txt", true);
            PrintStream ps = new PrintStream(errorOS);
            ps.println("start = " + start);
            ps.println("end = " + val);
            ps.flush();
            ps.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //write image
        warpParameterisation = true;
        func(powellParams);
        warpParameterisation = false;
        this.mm = null;
    }

//-------------------------------------------------------------------------

    /**
     * Iteratively build a model from an array of ObjectGeometrys
     *
     * @param objects A vector of the objects to model
     * @param model   The base model to use
     * @param modObjs Optional initial models, used with their saved parameterisations
     * @return a MorphableModel with shape/colour covariances etc.
     */
    public static MorphableModel buildModel(ArrayList<ObjectGeometry> objects,
                                            ObjectGeometry model, ArrayList<ObjectGeometry> modObjs) throws IOException {
        // Fitters are kept in object order; later passes look them up by the same index.
        ArrayList<OpenGLMDLfitter> data = new ArrayList<OpenGLMDLfitter>();

        Vector<Vector<Point3f>> shapeData = new Vector<Vector<Point3f>>();
        FloatImage[] avImg = new FloatImage[3];
        for (int j = 0; j < 3; j++) avImg[j] = new FloatImage();

        MorphableModel mm = new MorphableModel();

        // Set up the initial estimate of the error thresholds
        FloatImage[] modelFimg = model.getFloatImage();
        // colourError is one over pixel count times 256 squared, 1/(65536 × 65536) for a 256 by
        // 256 texture; shapeError is one over the mean radius about the centre times the vertex
        // count.
        double colourError = 1.0 / (modelFimg[0].getWidth() * modelFimg[0].getHeight() * 256.0 * 256.0);
        double shapeError = 1.0 / (model.getMeanRadius(model.getCentre()) * model.getVertices().size());

        int i = 0;
        for (ObjectGeometry obj : objects) {
            OpenGLMDLfitter mdl;
            if (modObjs == null) {
                // Without initial models the fitter adapts the base model automatically; with
                // them, object i is paired with modObjs entry i and the parameter file a run
                // without modObjs wrote for it.
                mdl = new OpenGLMDLfitter(obj, model, false);
            } else {
                mdl = new OpenGLMDLfitter(obj, modObjs.get(i), "tmp" + File.separator + "initial_params" + i + ".txt");
            }
            mdl.colourError = colourError;
            mdl.shapeError = shapeError;

            data.add(mdl);

            ObjectGeometry o;
            o = mdl.modelObj;

            // Each fitted model is aligned to the base model so all of them share one frame before
            // averaging.
            o.rigidBodyNormalise(model);
            if (modObjs == null) {
                o.write("tmp" + File.separator + "initial" + i + ".obj",
                        "tmp" + File.separator + "initial" + i + ".jpg");
                mdl.writeParameters("tmp" + File.separator + "initial_params" + i + ".txt");
            }

            // incremental average
            if (i == 0) {
                // The first object seeds mm and later ones join its running average.
                mm.copy(o);
            } else {
                mm.addToAverage(o, false);
            }

            shapeData.add(o.getVertices());

            // add image to average
            FloatImage[] tex = o.getFloatImage();
            for (int j = 0; j < 3; j++) avImg[j].addToAverage(tex[j], i);

            i++;
        }

        // set model to average
        model = new ObjectGeometry();
        // The mean of the first fits becomes the reference every later fit is normalised against.
        model.copy(mm);

        // Pass 0 optimises only the affine part; after each pass the grid is switched on and
        // doubled, so passes 1 to 4 use 2, 4, 8 and 16 cells per side.
        gridSize = 1;
        gridOn = false;

        // five refinement passes, doubling the grid size after each
        for (int j = 0; j < 5; j++) {
            for (int k = 0; k < objects.size(); k++) {
                System.out.println("Object " + k + ", iteration " + j);

                try {
                    FileOutputStream errorOS = new FileOutputStream("tmp" + File.separator + "error.txt", true);
                    PrintStream ps = new PrintStream(errorOS);
                    ps.println("Object " + k + ", iteration " + j);
                    ps.flush();
                    ps.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Leave-one-out: object k is refitted against a model built from every other
                // object, so its own fit does not pull the model toward itself.
                OpenGLMDLfitter mdl = data.get(k);

                int n = 0;
                shapeData = new Vector<Vector<Point3f>>();
                ArrayList<FloatImage[]> imgs = new ArrayList<FloatImage[]>();

                // The previous model's components are dropped before new ones are built from the
                // other objects.
                mm.setShapeComponents((Vector3f[][]) null);
                mm.setPCI(null);
                System.gc();

                BufferedImage mmImg = model.getImage();

                // MMactiveMask starts as 1 over the whole mean model image; multiplying in each
                // other object's warpedActiveMask below leaves only pixels valid in all of them.
                MMactiveMask = new FloatImage(mmImg.getWidth(), mmImg.getHeight());
                Point2D.Float[] pts = new Point2D.Float[4];
                pts[0] = new Point2D.Float(0, 0);
                pts[1] = new Point2D.Float(mmImg.getWidth(), 0);
                pts[2] = new Point2D.Float(mmImg.getWidth(), mmImg.getHeight());
                pts[3] = new Point2D.Float(0, mmImg.getHeight());
                MMactiveMask.fillPolygon(pts, 1.0f, 1.0f);

                // MMused starts all true, one flag per vertex, and is narrowed the same way by
                // each other object's used flags.
                MMused = new ArrayList<Boolean>();
                for (int l = 0; l < mdl.used.size(); l++) {
                    MMused.add(true);
                }

                for (int m = 0; m < objects.size(); m++) {
                    // build the model from all the other objects
                    if (m != k) {
                        OpenGLMDLfitter mdl2 = data.get(m);
                        ObjectGeometry o = mdl2.modelObj;

                        // set MM activemask to intersection of all warpedactivemasks
                        MMactiveMask.multiply(mdl2.warpedActiveMask);
                        // Each contributing object is realigned to the mean before entering the
                        // model.
                        o.rigidBodyNormalise(model);
                        for (int l = 0; l < MMused.size(); l++) {
                            // MMused is intersected with the used flags of each other object,
                            // mdl2, that goes into the model.
                            MMused.set(l, MMused.get(l) && mdl2.used.get(l));
                        }

                        // incremental model
                        if (n == 0) {
                            mm.copy(o);
                        } else {
                            mm.addToAverage(o, false);
                        }

                        shapeData.add(o.getVertices());

                        // colour image
                        FloatImage[] tex = o.getFloatImage();
                        for (int x = 0; x < 3; x++) avImg[x].addToAverage(tex[x], n);
                        imgs.add(tex);

                        n++;

                    }
                }
                // Shape components come from the other objects' vertices over the shared used
                // vertices, colour components from their textures within MMactiveMask.
                mm.shapePCA(shapeData, MMused, false);
                PCI pci = new PCI();
                pci.buildFloatImage(imgs, MMactiveMask, 0.95);
                mm.setPCI(pci);

                // Refits object k, changing its modelObj and parameterisation, so later
                // leave-one-out models include this new fit.
                mdl.update(mm);
                ObjectGeometry o = mdl.modelObj;

                o.write("tmp" + File.separator + "inter_" + j + "_" + k + ".obj",
                        "tmp" + File.separator + "inter_" + j + "_" + k + ".jpg");
                mdl.writeParameters("tmp" + File.separator + "inter_params_" + j + "_" + k + ".txt");

            }
            gridOn = true;
            gridSize *= 2;
        }

        // mm is returned as last built, from every object except the final one of pass 4.
        return mm;
    }

    /**
     * Reads a list of object file names, resolved against the list file's directory, and loads
     * each with a texture of the same name ending in jpg; objects whose read fails are left out.
     */
    public static ArrayList<ObjectGeometry> readOGs(String listfile) {
        ArrayList<ObjectGeometry> ogs = new ArrayList<ObjectGeometry>();
        try (FileInputStream fis = new FileInputStream(listfile)) {

            File f;
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            f = new File(listfile).getAbsoluteFile();
            String directory = f.getParent() + File.separatorChar;
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // Making _, \ and / word characters lets a bare path read as one token; quoted names
            // are accepted too.
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.nextToken();

            // Tokens that are neither words nor quoted strings are skipped; since StreamTokenizer
            // parses numbers by default, a name starting with a digit must be quoted.
            while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    // set up vertices
                    ObjectGeometry target = new ObjectGeometry();

                    String objfile = directory + st.sval;
                    int length = objfile.length();
                    // The last three characters become jpg, so dir/a.obj is paired with dir/a.jpg.
                    String texfile = objfile.substring(0, length - 3) + "jpg";
                    System.out.println("Reading " + objfile);
                    if (target.read(objfile, texfile)) {
                        System.out.println("Adding " + objfile + " to list");
                        ogs.add(target);
                    }
                }
                st.nextToken();
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ogs;
    }

    public static void main(String[] args) throws FileNotFoundException, IOException {
        testFull(args);
    }

    /**
     * Expects the object list, the base model, the shape output path, the colour output path and
     * optionally a list of initial models; with five arguments initial parameters are read from
     * tmp/initial_params files.
     */
    public static void testFull(String[] args) throws FileNotFoundException, IOException {
        if (args.length != 4 && args.length != 5) {
            System.out.println("Error 4 or 5 args required, found " + args.length);
            return;
        }

        ArrayList<ObjectGeometry> ogs = readOGs(args[0]);
        ArrayList<ObjectGeometry> modOgs = null;

        if (args.length == 5) {
            modOgs = readOGs(args[4]);
        }

        ObjectGeometry model = new ObjectGeometry();
        model.read(args[1], ObjectGeometry.getImgFile(args[1]));

        // build the model
        MorphableModel mm = OpenGLMDLfitter.buildModel(ogs, model, modOgs);

        //shape
        mm.writeShapeComponents(args[2]);
        // colour
        PCI pci = mm.getPCI();
        pci.write(args[3]);
    }

    /**
     * Checks that the warp fit can undo a known distortion: the object's own mask and active
     * vertices serve as the model's valid region, a random warp is committed into the
     * parameterisation, then two update rounds, affine only and then with a 2 by 2 grid, run
     * funcSingle without a morphable model.
     */
    public static void testWarping(String[] args) throws FileNotFoundException, IOException {

        ObjectGeometry model = new ObjectGeometry();
        model.read(args[1], ObjectGeometry.getImgFile(args[1]));

        ObjectGeometry obj = new ObjectGeometry();
        obj.read(args[1], ObjectGeometry.getImgFile(args[1]));

        ObjectGeometry reconObj = new ObjectGeometry();
        reconObj.read(args[1], ObjectGeometry.getImgFile(args[1]));

        // MDL setup -----------------------------------------------------

        // Initialise MDL
        OpenGLMDLfitter fitter = new OpenGLMDLfitter(obj);
        fitter.modelObj = model;
        fitter.reconObj = reconObj;

        // Set up the initial estimate of the error thresholds
        FloatImage[] modelFimg = model.getFloatImage();
        fitter.colourError = 1.0 / (modelFimg[0].getWidth() * modelFimg[0].getHeight() * 256.0 * 256.0);
        fitter.shapeError = 1.0 / (model.getMeanRadius(model.getCentre()) * model.getVertices().size());

        // With warpParameterisation set, the next two func calls commit: first the identity, then
        // the random parameters.
        fitter.warpParameterisation = true;
        fitter.optFull = false;
        // full makes update skip reconstruct, which would need a model; reconObj is the object
        // read above.
        full = true;

        gridOn = true;
        gridSize = 2;

        double[] powellParams;
        if (gridOn) {
            powellParams = new double[6 + (gridSize + 3) * (gridSize + 3) * 2];
        } else {
            powellParams = new double[6];
        }

        // affine default: scale=1,angle=0,trans=0
        for (int i = 0; i < 6; i++) {
            powellParams[i] = 0.5;
        }

        // set up the data for the warp

        double[] delta = new double[powellParams.length];
        for (int i = 0; i < 6; i++) delta[i] = 1.0;
        for (int i = 6; i < powellParams.length; i++) delta[i] = 1;

        fitter.setUpWarp();
        fitter.used = fitter.getActive();

        MMactiveMask = fitter.activeMask;
        MMused = fitter.getActive();

        // At 0.5 affine values and zero grid values the warp is the identity, so this commit
        // resamples the texture without moving any point.
        fitter.func(powellParams);

        // Affine entries vary by up to ±10 around 0.5, ±20 for translations; through convertParams
        // that is a scale or shear change of up to 0.1 and a shift of up to 20 pixels.
        powellParams[0] = 0.5 + 20 * (Math.random() - 0.5);
        powellParams[1] = 0.5 + 20 * (Math.random() - 0.5);
        powellParams[2] = 0.5 + 40 * (Math.random() - 0.5);
        powellParams[3] = 0.5 + 20 * (Math.random() - 0.5);
        powellParams[4] = 0.5 + 20 * (Math.random() - 0.5);
        powellParams[5] = 0.5 + 40 * (Math.random() - 0.5);

        for (int i = 6; i < powellParams.length; i++) {
            // Grid entries vary by up to ±0.25 units; with gridSize 2 and a 512-pixel wide image
            // that is up to 32 pixels.
            powellParams[i] = 0.5 * (Math.random() - 0.5);
        }

        System.out.println("Original params");
        for (int i = 0; i < powellParams.length; i++) {
            System.out.print(powellParams[i] + ", ");
        }
        System.out.println("");

        // used is refreshed from the current parameterisation before the distorting commit.
        fitter.used = fitter.getActive();
        fitter.func(powellParams);

        // Later calls score instead of committing until update's final call.
        fitter.warpParameterisation = false;

        gridOn = false;
        gridSize = 1;
        fitter.modelObj.write("tmp" + File.separator +
                "result-init.obj", "tmp" + File.separator + "result-init" + ".jpg");
        for (int i = 0; i < 2; i++) {
            fitter.update(null);

            fitter.modelObj.write("tmp" + File.separator + "result" + i + ".obj",
                    "tmp" + File.separator + "result" + i + ".jpg");
            gridOn = true;
            gridSize *= 2;
        }

    }

    /**
     * Fits one object, args[1], to a model, args[0], from a saved parameterisation, args[2], over
     * four update rounds, affine only and then grids of 2, 4 and 8, writing each round's modelObj
     * to tmp.
     */
    public static void testFitting(String[] args) throws FileNotFoundException, IOException {

        ObjectGeometry model = new ObjectGeometry();
        model.read(args[0], ObjectGeometry.getImgFile(args[0]));

        ObjectGeometry obj = new ObjectGeometry();
        obj.read(args[1], ObjectGeometry.getImgFile(args[1]));

        ObjectGeometry reconObj = new ObjectGeometry();
        reconObj.read(args[0], ObjectGeometry.getImgFile(args[0]));

        // MDL setup

        // Initialise MDL
        OpenGLMDLfitter fitter = new OpenGLMDLfitter(obj, model, args[2]);
        // modFitter only rasterises the model's own point map to supply MMactiveMask and MMused;
        // its modelObj must be set before getActive, which reads that object's vertices.
        OpenGLMDLfitter modFitter = new OpenGLMDLfitter(model);

        modFitter.modelObj = model;

        fitter.reconObj = reconObj;

        // Set up the initial estimate of the error thresholds
        fitter.colourError = 1.0 / 3;
        // With a mean squared radius of 100, shapeError is 0.1.
        fitter.shapeError = 1.0 / Math.sqrt(model.getMeanRadiusSquared(model.getCentre()));

        fitter.warpParameterisation = true;
        fitter.optFull = false;
        full = true;

        MMactiveMask = modFitter.activeMask;
        MMused = modFitter.getActive();

        // The flag set above is cleared before any func call, so evaluations here score rather
        // than commit until update's final call.
        fitter.warpParameterisation = false;

        gridOn = false;
        gridSize = 1;

        fitter.modelObj.write("tmp" + File.separator +
                "result-init.obj", "tmp" + File.separator + "result-init" + ".jpg");

        for (int i = 0; i < 4; i++) {
            fitter.update(null);
            gridOn = true;
            gridSize *= 2;
            // gridOn and gridSize already hold the next round's settings, but the files contain
            // the model from the update just finished.
            fitter.modelObj.write("tmp" + File.separator + "result" + i + ".obj",
                    "tmp" + File.separator + "result" + i + ".jpg");
        }
    }

    /**
     * Evaluate the function at the next point
     */
    @Override
    public double[] evaluate(double s) {
        // Returns the value at startPoint + s·direction and a forward-difference slope over a
        // further step of delta: with delta 0.01, f = 2.0 and 1.99 one step on, the slope is (1.99
        // - 2.0) / 0.01 = -1.
        double[] p = new double[startPoint.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = startPoint[i] + direction[i] * s;
        }
        double f = func(p);
        for (int i = 0; i < p.length; i++) {
            p[i] = startPoint[i] + direction[i] * (s + this.delta);
        }
        double fp = func(p);
        double[] res = {f, (fp - f) / this.delta};

        return res;

    }
}

package DalvoZo.mdl;

import Facemorph.FloatImage;
import Facemorph.GridWarp2D;
import Facemorph.MultiscaleWarp;
import Facemorph.PCI;
import Facemorph.Powell;
import Facemorph.PowellException;
import Facemorph.Vector3;

import DalvoZo.BSplineOcTree;
import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.math.Triangle;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class MDLfitter extends Powell{

    ObjectGeometry obj;
    ObjectGeometry modelObj;
    ObjectGeometry reconObj;

    double shapeError = 1.0;
    double colourError = 1.0;

    double shapeParamError = 1.0;
    double colourParamError = 1.0;

    double[] shapeParam;
    float[] colourParam;

    boolean split;

    public static boolean full = false;

    ArrayList<Point2D.Double> parameterisation;

    FloatImage[] samples;
    FloatImage activeMask;
    FloatImage warpedActiveMask;

    GridWarp2D warp;

    MorphableModel mm;

    static int funcCount = 0;

    public MDLfitter(ObjectGeometry obj){

        this.obj = obj;
        createPointMap(obj);
    }

    public MDLfitter(ObjectGeometry obj, ObjectGeometry modelObj, String paramFile){
        this.obj = obj;
        createPointMap(obj);

        this.modelObj = modelObj;

        //read the parameterisation of the model object
        readParameters(paramFile);

        BufferedImage bimg = obj.getImage();
        warp = new GridWarp2D(8, 8, bimg.getWidth(), bimg.getHeight());
    }

    /** Converts the normalised parameter range derived by powell back to sensible bounds */
    public double[] convertParams(double[] params) {
        double[] newParams = new double[params.length];

        // Powell searches every parameter around 0.5, so 0.5 maps to the identity affine warp:
        // scale 1, shear 0, shift 0. For example 0.6 gives a scale of 1.001 and a shift of 0.1
        // pixel; the small factors keep each step a slight warp.
        newParams[0] = 1 + (params[0]-0.5)*0.01 ;
        newParams[1] = (params[1]-0.5)*0.01 ;
        newParams[2] = (params[2]-0.5)*1.0 ;

        newParams[4] = 1 + (params[4]-0.5)*0.01 ;
        newParams[3] = (params[3]-0.5)*0.01;
        newParams[5] = (params[5]-0.5)*1.0;

        return newParams;
    }

    /** Generates a new parameterised coordinate for each vertex in the morphable model */
    public void warpParameterisation(double[] params) {

        //convert the parameters to sensible bounds
        params = convertParams(params);

        warp.setAffine(new Vector3((float)params[0], (float)params[1], (float)params[2]),
                    new Vector3((float)params[3], (float)params[4], (float)params[5]));

        Point3d lower = new Point3d(modelObj.getBoxMin());
        Point3d upper = new Point3d(modelObj.getBoxMax());
        System.out.println("Lower = "+lower);
        System.out.println("Upper = "+upper);

        //scale the values to allow some "slippage"
        double xmax = (upper.x-lower.x)*1.1;
        // The box is widened by 10% and its lower corner moved out by 5% of that width, so
        // vertices shifted slightly outside the original bounds stay inside the octree domain.
        double ymax = (upper.y-lower.y)*1.1;
        double zmax = (upper.z-lower.z)*1.1;
        lower.x -= xmax*0.05;
        lower.y -= ymax*0.05;
        lower.z -= zmax*0.05;
        System.out.println("Max = "+xmax+", "+ymax+", "+zmax);

        upper.x += xmax*0.05;
        upper.y += ymax*0.05;
        upper.z += zmax*0.05;
        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

        BufferedImage bimg1 = modelObj.getImage();
        BufferedImage bimg2 = obj.getImage();
        MultiscaleWarp warp2D = new MultiscaleWarp(bimg1.getWidth(), bimg1.getHeight(),
                                                   bimg2.getWidth(), bimg2.getHeight());
        ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
        ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();

        Vector<Point3f> vertices = modelObj.getVertices();
        Vector<TexCoord2f> texCoords = modelObj.getTexCoords();

        //place constraints on the 2D plane and the 3D space
        Vector<Boolean> used = new Vector<Boolean>();
        int count = 0;
        double e = 0;
        for (int i=0; i<vertices.size(); i++) {
            Point2D.Double p = parameterisation.get(i);
            Point2D.Double q = warp.get(p.x, p.y);
            // The warped coordinate is stored back into the parameterisation, so writeParameters
            // records the fitted layout and a later update starts from it.
            p.x = q.x;
            p.y = q.y;
            coords2Din.add(new TexCoord2f((float)q.x/bimg2.getWidth(), 1.0f-(float)q.y/bimg2.getHeight()));
            coords2Dout.add(texCoords.get(i));

            // sample the target surface position at the warped coordinate
            Point3f P = vertices.get(i);
            float samp = activeMask.sample((float)q.x,(float)q.y);
            if (samp==1.0f) {
                float x = samples[0].sample((float)q.x,(float)q.y);
                float y = samples[1].sample((float)q.x,(float)q.y);
                float z = samples[2].sample((float)q.x,(float)q.y);
                Vector3f Q = new Vector3f(x-P.x, y-P.y, z-P.z);
                Point3f c = new Point3f(P);
                c.sub(new Vector3f(lower));
                coords.add(new Point3d(c));
                shifts.add(new Vector3d(Q));
                count++;
                used.add(true);
            } else {
                used.add(false);
            }
        }

        int maxLevels = 8;
        bspt.calculateInterpConstraints(maxLevels, coords, shifts);

        // now we use the tree to apply the shifts to our vertices
        for (int i=0; i<vertices.size(); i++) {
            Point3d p = new Point3d(vertices.elementAt(i));

            p.sub(lower);
            Vector3d u = bspt.bsplineinterp(p);
            p.add(u);
            p.add(lower);
            vertices.setElementAt(new Point3f(p), i);
        }

        //Apply the mesh warp to the texture in 2D
        warp2D.interpolate(coords2Dout, coords2Din, false);
        BufferedImage img = warp2D.warpImage(bimg2);

        //set the new texture
        modelObj.setTexture(img);
    }

    /** Calculates the shape and colour parameters for the new model object */
    public void reconstruct() {

        PCI pci = mm.getPCI();

        //1. Reconstruct the shape first
        shapeParam = mm.analyse(modelObj, true);
        reconObj = mm.reconstruct(shapeParam);

        //set the colour information from using PCI
        colourParam = mm.analyseColour(modelObj.getFloatImage());

        FloatImage[] recon = pci.reconstruct(colourParam);

        reconObj.setTexture(recon);
    }

    /** Method that returns the value of the error function to minimise.
     * The model parameterisation is affinely warped onto the target, the sampled 3D differences are
     * interpolated with a B-spline octree and applied to the model vertices, and the parameter,
     * image and geometry reconstruction errors are summed.
     */
    public double func(double[] params) {

        double error = 0;

        System.out.print("params = ");
        for (int i=0; i<params.length; i++) {
            System.out.print(params[i]+", ");
        }
        System.out.print("\n");

        //convert the parameters to sensible bounds
        params = convertParams(params);
        System.out.print("convertParams = ");
        for (int i=0; i<params.length; i++) {
            System.out.print(params[i]+", ");
        }
        System.out.print("\n");

        warp.setAffine(new Vector3((float)params[0], (float)params[1], (float)params[2]),
                    new Vector3((float)params[3], (float)params[4], (float)params[5]));

        Point3d lower = new Point3d(modelObj.getBoxMin());
        Point3d upper = new Point3d(modelObj.getBoxMax());

        //scale the values to allow some "slippage"
        double xmax = (upper.x-lower.x)*1.1;
        double ymax = (upper.y-lower.y)*1.1;
        double zmax = (upper.z-lower.z)*1.1;
        lower.x -= xmax*0.05;
        lower.y -= ymax*0.05;
        lower.z -= zmax*0.05;

        upper.x += xmax*0.05;
        upper.y += ymax*0.05;
        upper.z += zmax*0.05;
        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

        BufferedImage bimg1 = modelObj.getImage();
        BufferedImage bimg2 = obj.getImage();
        MultiscaleWarp warp2D = new MultiscaleWarp(bimg1.getWidth(), bimg1.getHeight(),
                                                   bimg2.getWidth(), bimg2.getHeight());

        ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
        ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();

        Vector<Point3f> vertices = modelObj.getVertices();
        Vector<TexCoord2f> texCoords = modelObj.getTexCoords();

        //place constraints on the 2D plane and the 3D space
        Vector<Boolean> used = new Vector<Boolean>();
        int count = 0;
        double e = 0;
        // The i-th entry of parameterisation, vertices and texCoords must describe the same
        // vertex, so all three lists need at least as many entries as there are vertices.
        for (int i=0; i<vertices.size(); i++) {
            // Unlike warpParameterisation, the warped point is not written back here, so every
            // evaluation warps the same stored parameterisation rather than stacking warps.
            Point2D.Double p = parameterisation.get(i);
            Point2D.Double q = warp.get(p.x, p.y);

            // Texture coordinates have v pointing up while image rows count down, hence the flip
            // with 1 minus y over height.
            coords2Din.add(new TexCoord2f((float)q.x/bimg2.getWidth(), 1.0f-(float)q.y/bimg2.getHeight()));
            coords2Dout.add(texCoords.get(i));

            // sample the target surface position at the warped coordinate
            Point3f P = vertices.get(i);
            float samp = activeMask.sample((float)q.x,(float)q.y);
            // Only texels that are exactly 1 in the mask are sampled; rasterised edge texels can
            // carry partial coverage, and their interpolated 3D positions would blend with the
            // empty background.
            if (samp==1.0f) {
                float x = samples[0].sample((float)q.x,(float)q.y);
                float y = samples[1].sample((float)q.x,(float)q.y);
                float z = samples[2].sample((float)q.x,(float)q.y);
                Vector3f Q = new Vector3f(x-P.x, y-P.y, z-P.z);
                Point3f c = new Point3f(P);
                // Octree coordinates are relative to the enlarged lower corner, so both the
                // constraint points here and the query points below must subtract the same offset.
                c.sub(new Vector3f(lower));
                coords.add(new Point3d(c));
                shifts.add(new Vector3d(Q));
                count++;
                used.add(true);
            } else {
                used.add(false);
            }
        }

        // With no warped vertex landing fully inside the target's covered area there is nothing to
        // interpolate, so a huge finite error steers Powell away from this affine warp instead of
        // fitting an empty constraint set.
        if (count==0) return 1.0e40;

        int maxLevels = 8;
        long time = System.currentTimeMillis();
        bspt.calculateInterpConstraints(maxLevels, coords, shifts);
        time = System.currentTimeMillis() - time;
        System.out.println("Interpolation time "+time);

        // now we use the tree to apply the shifts to our vertices
        time = System.currentTimeMillis();
        // This moves modelObj's vertices in place; the originals are kept and put back before
        // func returns, so every call deforms the same starting mesh.
        Vector<Point3f> originalVertices = new Vector<Point3f>(vertices);
        for (int i=0; i<vertices.size(); i++) {
            Point3d p = new Point3d(vertices.elementAt(i));

            p.sub(lower);
            Vector3d u = bspt.bsplineinterp(p);
            p.add(u);
            p.add(lower);
            vertices.setElementAt(new Point3f(p), i);
        }
        time = System.currentTimeMillis() - time;
        System.out.println("Application time "+time);

        // Without full mode the shape and colour parameters and reconstruction stay as update's
        // reconstruct step set them, and only the image and geometry terms track the warp.
        if (full) {
            //set the shape information from using PCA from the current geometry
            shapeParam = mm.analyse(modelObj, true);
            reconObj = mm.reconstruct(shapeParam);
        }

        //Apply the mesh warp to the texture in 2D
        warp2D.interpolate(coords2Dout, coords2Din, false);
        BufferedImage img = warp2D.warpImage(bimg2);

        //record this same warp applied to the active mask
        warpedActiveMask = warp2D.warpFloatImage(activeMask);

        //set the final texture
        modelObj.setTexture(img);

        PCI pci = mm.getPCI();
        if (full) {
            //set the colour information from using PCI
            colourParam = mm.analyseColour(modelObj.getFloatImage());

            FloatImage[] recon = pci.reconstruct(colourParam);

            reconObj.setTexture(recon);
        }

        //Reconstruct the target object back in the warped model object space
        warp2D = new MultiscaleWarp(bimg2.getWidth(), bimg2.getHeight(),
                                    bimg1.getWidth(), bimg1.getHeight());
        warp2D.interpolate(coords2Din, coords2Dout, false);

        //image of the reconstruction in the target object warped object space
        BufferedImage reconWarp = warp2D.warpImage(reconObj.getImage());

        //evaluate the error function
        //1. the colour parameters
        //2. the shape parameters
        //3. the model image and the target image
        //4. the model geometry and the reconstructed geometry
        for (int i=0; i<colourParam.length; i++) {
            // Parameter terms are squared coefficients divided by each component's variance, so a
            // unit cost means one standard deviation from the mean.
            error += colourParamError*colourParam[i]*colourParam[i] / pci.getVariance(i);
        }

        double[] shapeCovars = mm.getShapeCovariances();
        for (int i=0; i<shapeParam.length; i++) {
            error += shapeParamError * shapeParam[i] * shapeParam[i] / shapeCovars[i];
        }

        // The loop walks reconWarp's size but reads bimg2 at the same pixels, so the target image
        // must be at least that large.
        for (int y=0; y<reconWarp.getHeight(); y++) {
            for (int x=0; x<reconWarp.getWidth(); x++) {

                Color c1 = new Color(reconWarp.getRGB(x, y));
                Color c2 = new Color(bimg2.getRGB(x, y));

                float dr = c1.getRed() - c2.getRed();
                float dg = c1.getGreen() - c2.getGreen();
                float db = c1.getBlue() - c2.getBlue();

                error += colourError*(dr*dr+dg*dg+db*db);
            }
        }

        vertices = modelObj.getVertices();
        Vector<Point3f> reconVertices = reconObj.getVertices();
        for (int i=0; i<vertices.size(); i++) {
            Point3f p = vertices.get(i);
            Point3f q = reconVertices.get(i);

            float dx = p.x - q.x;
            float dy = p.y - q.y;
            float dz = p.z - q.z;

            error += shapeError*(dx*dx+dy*dy+dz*dz);
        }

        for (int i=0; i<originalVertices.size(); i++) {
            vertices.setElementAt(originalVertices.get(i), i);
        }

        System.out.println("error(func) = "+error);

        funcCount++;
        return error;
    }

    public void onIteration(double[] params) {
        double error = func(params);

        System.out.println("error = "+error);
    }

    /* -------------------- Building methods  ----------------------------- */

    /** Constructor with the temporary modelObj passed in.
     * Here autoAdaptShape is used to fit the model to the target.
     * @param obj
     * @param model
     * @param split
     */
    public MDLfitter(ObjectGeometry obj, ObjectGeometry model, boolean split) {

        this.obj = obj;
        createPointMap(obj);

        this.split = split;
        modelObj = new ObjectGeometry();
        modelObj.copy(model);

        //This fits the model geometry to resemble the target geometry as closely as possible.
        ArrayList[] coords = modelObj.autoAdaptShape(obj, split);

        parameterisation = coords[3];

        BufferedImage bimg = obj.getImage();
        warp = new GridWarp2D(8, 8, bimg.getWidth(), bimg.getHeight());
    }

    /** Creates images that map from the texture coordinate space into the 3D object space,
     * plus a mask of the covered area, by rasterising the triangle shapes.
     */
    public void createPointMap(ObjectGeometry obj) {
        samples = new FloatImage[3];

        FloatImage[] texture = obj.getFloatImage();
        int w = texture[0].getWidth();
        int h = texture[0].getHeight();

        activeMask = new FloatImage(w, h);
        for (int i=0; i<3; i++) {
            samples[i] = new FloatImage(w, h);
        }

        Vector<Triangle> triangles = obj.getTriangles();
        Vector<TexCoord2f> texCoords = obj.getTexCoords();
        Vector<Point3f> vertices = obj.getVertices();
        for (int i=0; i<triangles.size(); i++) {

            Point2D.Float[] points = new Point2D.Float[4];
            float[] xvals = new float[4];
            float[] yvals = new float[4];
            float[] zvals = new float[4];
            float[] tvals = new float[4];

            Triangle t = triangles.get(i);
            for (int v=0; v<3; v++) {

                TexCoord2f tc = texCoords.get(t.texCoords[v]);
                Point3f vert = vertices.get(t.vertices[v]);

                // Texture coordinates are multiplied up to pixel positions in the texture image
                // size, rows counting down as in the parameterisation.
                points[v] = new Point2D.Float(tc.x*w, (1.0f-tc.y)*h);
                xvals[v] = vert.x;
                yvals[v] = vert.y;
                zvals[v] = vert.z;
                tvals[v] = 1.0f;
            }
            // The first corner is repeated to close the polygon outline passed to fillPolygon.
            points[3] = points[0];
            xvals[3] = xvals[0];
            yvals[3] = yvals[0];
            zvals[3] = zvals[0];
            tvals[3] = tvals[0];

            samples[0].fillPolygon(points, xvals);
            samples[1].fillPolygon(points, yvals);
            samples[2].fillPolygon(points, zvals);
            activeMask.fillPolygon(points, tvals);
        }
    }

    public void writePointMap(String fileRoot) {
        samples[0].write(fileRoot+"X.fimg");
        samples[1].write(fileRoot+"Y.fimg");
        samples[2].write(fileRoot+"Z.fimg");
        activeMask.write(fileRoot+"Mask.fimg");
    }

    public void writeParameters(String filename) {
        try {
            FileWriter fw = new FileWriter(filename);
            PrintWriter pw = new PrintWriter(fw);

            // The header layout matches readParameters: comments are skipped, then the count, then
            // one x y pair per vertex.
            pw.println ("//count\n"+parameterisation.size()+"\n//vertices");
            for (int i=0; i<parameterisation.size(); i++) {
                Point2D.Double p = parameterisation.get(i);
                pw.println(""+p.x+" "+p.y);
            }
            pw.flush();
            pw.close();

        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /** Read the saved parameterisation from the file
     *
     * @param filename
     */
    public void readParameters(String filename) {
        try (FileReader fis = new FileReader(filename)) {
            StreamTokenizer st = new StreamTokenizer(fis);
            st.slashSlashComments(true);
            st.parseNumbers();

            // The first numeric token is the count; a short or malformed file yields values read
            // from tokens past the end.
            st.nextToken();
            int count = (int)st.nval;
            parameterisation = new ArrayList<Point2D.Double>();
            for (int i=0; i<count; i++) {
                st.nextToken();
                double x = st.nval;
                st.nextToken();
                double y = st.nval;

                Point2D.Double p = new Point2D.Double(x, y);
                parameterisation.add(p);
            }
            fis.close();

        } catch (IOException e) {
            System.out.println(e);
        }
    }

    /** Uses Powell to find an affine warp of the parameterisation so that the model object resembles the
     * target object as closely as possible. At each step of the powell calculation the reconstruction
     * error regarding both colour and shape is measured to try to generate a regularised model.
     * @param mm Needed because the regularisation requires the use of morphable model errors
     */
    public double update(MorphableModel mm) {

        this.mm = mm;

        // In full mode func rebuilds these parameters on every call; otherwise they must exist
        // before the first evaluation reads them.
        if (!MDLfitter.full) {
            reconstruct();
        }

        double[] powellParams = new double[6];

        // Starting every parameter at 0.5 starts Powell from the identity warp, and the unit
        // matrix searches each parameter along its own axis.
        for (int i=0; i<6; i++) {
            powellParams[i] = 0.5;
        }

        double[][] dir = new double[powellParams.length][powellParams.length];
        for (int i=0; i<powellParams.length; i++)
            dir[i][i] = 1;

        int[] iter = new int[1];
        double[] fret = new double[1];
        FloatImage[] colAv = mm.getColourAverage();
        // The tolerance scales with the colour image's pixel count, since the image error term
        // sums one squared difference per pixel.
        double ftol = 1.0*colAv[0].getWidth()*colAv[0].getHeight();

        //perform powell optimisation in a try/catch block
        long starttime = System.currentTimeMillis();

        try {
            // Powell updates powellParams in place; after a PowellException the last values are
            // still used for the final warp below.
            powell(powellParams, dir, powellParams.length, ftol, iter, fret, 200);
        }
        catch (PowellException e) {
            System.out.println("Error: "+e);
        }

        long endtime = System.currentTimeMillis();
        float time = (endtime - starttime) / 1000.0f;
        System.out.println("Fitting time "+time);

        //get the fitted parameters and use them to warp the model object
        warpParameterisation(powellParams);

        return fret[0];
    }

    public static MorphableModel buildModel(ArrayList<ObjectGeometry> objects, ObjectGeometry model,
                                ArrayList<ObjectGeometry> modObjs) throws IOException {

        ArrayList<MDLfitter> data = new ArrayList<MDLfitter>();
        int i=0;

        Vector<Vector<Point3f>>shapeData = new Vector<Vector<Point3f>>();
        FloatImage[] avImg = new FloatImage[3];
        for (int j=0; j<3; j++)
            avImg[j] = new FloatImage();

        MorphableModel mm = new MorphableModel();
        MDLfitter mdl;
        for (ObjectGeometry obj: objects) {
            if (modObjs==null)
                mdl = new MDLfitter(obj, model, false);
            else
                mdl = new MDLfitter(obj, modObjs.get(i), "tmp\\initial_params"+i+".txt");

            data.add(mdl);
            ObjectGeometry o = mdl.modelObj;
            o.rigidBodyNormalise(model);
            if (modObjs==null) {
                o.write("tmp\\initial"+i+".obj", "tmp\\initial"+i+".jpg");
                mdl.writeParameters("tmp\\initial_params"+i+".txt");
            }
            // The first object initialises the model and the rest are averaged in with i as the
            // number of objects already added.
            if (i==0) {
                mm.copy(o);
            } else {
                mm.addToAverage(o, false);
            }

            shapeData.add(o.getVertices());

            FloatImage[] tex = o.getFloatImage();
            for (int j=0; j<3; j++)
                avImg[j].addToAverage(tex[j], i);

            i++;
        }
        model = new ObjectGeometry();
        model.copy(mm);

        // Each round refits every object against a model built from all the others, leave-one-out,
        // so an object never regularises its own fit.
        for (int j=0; j<10; j++){

            for (int k=0; k<objects.size(); k++) {
                mdl = data.get(k);

                i = 0;
                shapeData = new Vector<Vector<Point3f>>();
                ArrayList<FloatImage[]> imgs = new ArrayList<FloatImage[]>();
                for (int m=0; m<objects.size(); m++) {
                    if (m!=k) {
                        MDLfitter mdl2 = data.get(m);
                        ObjectGeometry o = mdl2.modelObj;
                        o.rigidBodyNormalise(model);

                        if (i==0) {
                            mm.copy(o);
                        } else {
                            mm.addToAverage(o, false);
                        }

                        shapeData.add(o.getVertices());

                        FloatImage[] tex = o.getFloatImage();
                        for (int x=0; x<3; x++)
                            avImg[x].addToAverage(tex[x], i);
                        imgs.add(tex);
                        i++;
                    }
                }

                mm.shapePCA(shapeData, false);

                //create a PCA space for the images
                PCI pci = new PCI();
                // The image PCA keeps components up to 0.95 of the total variance.
                pci.buildFloatImage(imgs, null, 0.95);
                mm.setPCI(pci);

                mdl.update(mm);
                ObjectGeometry o = mdl.modelObj;
                o.write("tmp\\inter_"+j+"_"+k+".obj", "tmp\\inter_"+j+"_"+k+".jpg");
                mdl.writeParameters("tmp\\inter_params_"+j+"_"+k+".txt");

            }

        }

        return mm;

    }


    public static ArrayList<ObjectGeometry> readOGs(String listfile) {
        ArrayList<ObjectGeometry> ogs = new ArrayList<ObjectGeometry>();

        try (FileInputStream fis = new FileInputStream(listfile)) {
            InputStreamReader fir = new InputStreamReader(fis);
            StreamTokenizer st = new StreamTokenizer(fir);
            File f = (new File(listfile)).getAbsoluteFile();
            String directory = f.getParent() + File.separatorChar;

            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');

            st.nextToken();

            while (st.ttype != StreamTokenizer.TT_EOF) {

                if (st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    ObjectGeometry target = new ObjectGeometry();
                    String objfile = directory + st.sval;
                    int length = objfile.length();
                    // The texture name replaces the last three characters of the object file name
                    // with jpg, so names are expected to end in a three-letter extension.
                    String texfile = objfile.substring(0, length-3)+"jpg";
                    System.out.println("Reading "+objfile);

                    if (target.read(objfile, texfile)) {
                        System.out.println("Adding "+objfile+" to list");
                        ogs.add(target);
                    }
                }

                st.nextToken();
            }

            fis.close();

        } catch (IOException e) {
            System.out.println(e);
        }
        return ogs;
    }

    static public void main(String[] args) {
        try {
            //main method arguments will be a list of obj files to read in, the average model object file
            //the base shape PCA filename and the base PCI filename
            if (!(args.length == 4 || args.length == 5)) {
                System.out.println("Error 4 or 5 args required, found "+args.length);
                return;
            }

            ArrayList<ObjectGeometry> ogs = readOGs(args[0]);

            ArrayList<ObjectGeometry> modOgs = null;
            if (args.length==5) {
                modOgs = readOGs(args[4]);
            }

            //Create the model object
            ObjectGeometry model = new ObjectGeometry();
            model.read(args[1], ObjectGeometry.getImgFile(args[1]));

            MorphableModel mm = buildModel(ogs, model, modOgs);

            //write the shape pca basis data
            mm.writeShapeComponents(args[2]);

            //write the pci base and others
            PCI pci = mm.getPCI();
            pci.write(args[3]);


        } catch (IOException e) {
            System.out.println(e);
        }

    }

}

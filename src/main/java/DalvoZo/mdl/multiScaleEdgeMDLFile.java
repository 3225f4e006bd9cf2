/*
 * Builds a groupwise alignment of textured 3D meshes and keeps every intermediate result in files
 * under baseDir. The constructor writes a starting warp for each subject, a template copy shaped
 * to that subject and four parameter maps. optimiseFixed then edge-warps each subject's luminance
 * and maps toward the group average, folds the correction into that subject's warp file and
 * re-centres all warps with normaliseWarps. writeObjects inverts subject 0's warp to remap the
 * shared texture coordinates, then warps each mesh's feature vertices and writes the meshes under
 * a label. The constructor must run first, because every other method reads the files it writes.
 */
package DalvoZo.mdl;

import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;

import DalvoZo.ObjectGeometry;
import DalvoZo.math.Triangle;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 *
 * Feature alignment within a groupwise alignment context. Warps and textures
 * are saved to disk.
 */
public class multiScaleEdgeMDLFile implements Runnable {

    /**
     * Subject file names relative to baseDir; position i also names that subject's warp, warped
     * mesh and pmap files, and entry 0 is the template mesh.
     */
    ArrayList<String> objFiles = new ArrayList<String>();
    /**
     * Texture size of the first subject; every image, point grid and warp in the class is sized
     * from it.
     */
    int width;
    int height;
    /**
     * Index of the subject being aligned in optimiseFixed's inner loop.
     */
    int current;
    /**
     * Group average from calculateAverage: row 0 holds the three YUV texture channels, row 1 the
     * four parameter maps.
     */
    FloatImage[][] average;
    /**
     * Scratch YUV channels of the subject currently being aligned.
     */
    FloatImage[] subject = new FloatImage[3];
    FloatImage[] subwarped = new FloatImage[3];
    Point2D.Float[] pts, initialPts;
    int count = 0;
    static FileWriter fw;
    String baseDir;
    /**
     * Subjects with index from 1 up to readInitial minus 1 load an existing warped mesh instead of
     * adapting the template; a value of 0 or 1 adapts every later subject.
     */
    int readInitial = 0;

    /**
     * Uses the working directory with a trailing separator as baseDir, because every path is built
     * by plain string concatenation.
     */
    public multiScaleEdgeMDLFile(ArrayList<String> objFiles, int readInitial) throws IOException, InterruptedException {
        this(objFiles, readInitial, System.getProperty("user.dir") + File.separator);
    }

    /**
     * An empty list throws IndexOutOfBoundsException here, because entry 0 is read first.
     */
    public multiScaleEdgeMDLFile(ArrayList<String> objFiles, int readInitial, String baseDir) throws IOException, InterruptedException {
        this.objFiles = objFiles;
        this.baseDir = baseDir;
        this.readInitial = readInitial;

        ObjectGeometry obj = new ObjectGeometry();
        // The importer is chosen by an extension substring; indexOf > 0 means that a name starting
        // with the extension, or lacking one, falls through to the generic reader.
        if (objFiles.get(0).indexOf(".wrl") > 0) {
            obj.importWRL(baseDir + objFiles.get(0));
        } else if (objFiles.get(0).indexOf(".stl") > 0) {
            obj.importSTL(baseDir + objFiles.get(0));
        } else if (objFiles.get(0).indexOf(".tsb") > 0) {
            obj.importTSB(baseDir + objFiles.get(0));
        } else {
            obj.read(baseDir + objFiles.get(0));
        }

        // Get the object's image (and its dimensions).
        BufferedImage bimg = obj.getImage();
        width = bimg.getWidth();
        height = bimg.getHeight();
        for (int k = 0; k < 3; k++) {
            subject[k] = new FloatImage(width, height);
        }

        for (int i = 0; i < objFiles.size(); i++) {

            // Create the initial identity warp.
            MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
            // Each subject gets a warp file now, because calculateAverage, optimiseFixed and
            // writeObjects read warp i for every index.
            writeWarp(lw, baseDir + "warp" + i + ".warp");

            // Create the first warped mesh, which will use the same shape as our file to begin with.
            // Other warped meshes are adapted with 3D warp to use the shape of their corresponding faces.
            ObjectGeometry model = new ObjectGeometry();
            // Subject 0 and adapted subjects start from a template copy; subjects below
            // readInitial skip it and are filled only by the read below.
            if (i == 0 || i >= readInitial) {
                model.copy(obj);
            }

            if (i != 0) {
                // Adapt our warped mesh to the correct shape.
                if (i < readInitial) { // Read in the assumed initial estimate from a file.
                    model.read(baseDir + "warped" + i + ".obj", baseDir + "warped" + i + ".jpg");
                } else { // Load up the next subject and use 3D warp to adapt the subject's shape.
                    ObjectGeometry obj2 = new ObjectGeometry();
                    if (objFiles.get(i).indexOf(".wrl") > 0) {
                        obj2.importWRL(baseDir + objFiles.get(i));
                    } else if (objFiles.get(i).indexOf(".stl") > 0) {
                        obj2.importSTL(baseDir + objFiles.get(i));
                    } else if (objFiles.get(i).indexOf(".tsb") > 0) {
                        obj2.importTSB(baseDir + objFiles.get(i));
                    } else {
                        obj2.read(baseDir + objFiles.get(i));
                    }
                    model.autoAdaptShape(obj2, false);
                }
                // These writes use bare names, so they land in the working directory; the
                // unconditional writes below repeat the output under baseDir, where all later
                // reads look.
                model.write("warped" + i + ".obj", "warped" + i + ".jpg");
                // Generate 4 surface feature parameters maps for use in feature alignment.
                FloatImage[] pmap = OpenGLMDLfitter.createPMap(model);
                for (int k = 0; k < 4; k++) {
                    pmap[k].write("pmap" + i + "_" + k + ".fimg");
                }
            }
            // Written for every subject, including 0, so later passes can read warped i for every
            // index.
            model.write(baseDir + "warped" + i + ".obj", baseDir + "warped" + i + ".jpg");

            // Generate 4 surface feature parameters maps for use in feature alignment.
            FloatImage[] pmap = OpenGLMDLfitter.createPMap(model);
            for (int k = 0; k < 4; k++) {
                pmap[k].write(baseDir + "pmap" + i + "_" + k + ".fimg");
            }

            System.out.println("Initialised " + i);
        }
    }

    /**
     * Serialises the whole warp with Java serialisation; readWarp is the matching reader, so
     * MultiscaleWarp must stay Serializable and compatible between the write and the read.
     */
    public static void writeWarp(MultiscaleWarp lw, String name) throws FileNotFoundException, IOException {
        FileOutputStream fos = new FileOutputStream(name);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(lw);
        oos.flush();
        oos.close();
    }

    /**
     * A file holding anything other than a MultiscaleWarp fails with ClassNotFoundException or
     * ClassCastException.
     */
    public static MultiscaleWarp readWarp(String name) throws FileNotFoundException, IOException, ClassNotFoundException {
        FileInputStream fos = new FileInputStream(name);
        ObjectInputStream oos = new ObjectInputStream(fos);
        MultiscaleWarp lw = (MultiscaleWarp) oos.readObject();
        oos.close();
        return lw;
    }

    /**
     * Averages every subject except leaveOut (-1 keeps them all), after warping each one's texture
     * and maps by its current warp so that the average sits in the aligned frame. j counts only
     * the included subjects, so the index given to addToAverage stays consecutive; for example,
     * leaveOut 1 with three subjects gives j values 0 and 1 for subjects 0 and 2.
     */
    FloatImage[][] calculateAverage(int leaveOut) throws FileNotFoundException, IOException, ClassNotFoundException {
        FloatImage[] avFimg = new FloatImage[3];
        FloatImage[] avPmap = new FloatImage[4];
        for (int i = 0; i < 3; i++) {
            avFimg[i] = new FloatImage(width, height);
        }
        for (int i = 0; i < 4; i++) {
            avPmap[i] = new FloatImage(width, height);
        }

        // These buffers are reused across subjects and refilled from each subject's files by read.
        FloatImage[] pmap = new FloatImage[4];
        for (int k = 0; k < 4; k++) {
            pmap[k] = new FloatImage();
        }
        ObjectGeometry model = new ObjectGeometry();
        int j = 0;
        for (int i = 0; i < objFiles.size(); i++) {

            if (i != leaveOut) {
                MultiscaleWarp shift = readWarp(baseDir + "warp" + i + ".warp");

                // Read in and warp face images.
                FloatImage[] fimg = new FloatImage[3];
                for (int k = 0; k < 3; k++) {
                    fimg[k] = new FloatImage(width, height);
                }
                model.read(baseDir + "warped" + i + ".obj", baseDir + "warped" + i + ".jpg");
                // Splits the texture into Y, U and V at indices 0 to 2, the same order that
                // reconvertImageYUV takes.
                FloatImage.convertImageYUV(model.getImage(), fimg[0], fimg[1], fimg[2], null);
                for (int k = 0; k < 3; k++) {
                    fimg[k] = shift.warpFloatImage(fimg[k]);
                    avFimg[k].addToAverage(fimg[k], j);
                }

                // Read in and warp pmap images.
                for (int k = 0; k < 4; k++) {
                    pmap[k].read(baseDir + "pmap" + i + "_" + k + ".fimg");
                }
                FloatImage[] warpedPmap = new FloatImage[4];
                for (int k = 0; k < 4; k++) {
                    warpedPmap[k] = shift.warpFloatImage(pmap[k]);
                    avPmap[k].addToAverage(warpedPmap[k], j);
                }
                
                j++;
            }

        }

        FloatImage[][] result = {avFimg, avPmap};
        return result;
    }

    /**
     * Iteratively aligns every subject to the group average, renormalising
     * the warps after each iteration.
     */
    public void optimiseFixed() throws FileNotFoundException, IOException, ClassNotFoundException {

        ObjectGeometry model = new ObjectGeometry();
        FloatImage[] pmap = new FloatImage[4];
        for (int k = 0; k < 4; k++) {
            pmap[k] = new FloatImage();
        }

        // The first average uses the warps as they stand, which are the constructor's starting
        // warps on a fresh run.
        average = calculateAverage(-1);

        // maxIts also drives the division schedule below, so changing it alters both the iteration
        // count and the grid sizes.
        int maxIts = 10;
        for (int i = 0; i < maxIts; i++) {
            System.out.println("Iteration " + i + " of " + maxIts);

            // Save the current average texture.
            BufferedImage bimg = FloatImage.reconvertImageYUV(average[0][0], average[0][1], average[0][2]);
            try {
                ImageIO.write(bimg, "jpeg", new File(baseDir + "GIR_av_" + i + ".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            int jstart = 0;
            for (int j = jstart; j < objFiles.size(); j++) {
                System.out.println("Face " + j);
                current = j;

                // Read in and warp face images.
                MultiscaleWarp warp = readWarp(baseDir + "warp" + current + ".warp");
                model.read(baseDir + "warped" + current + ".obj", baseDir + "warped" + current + ".jpg");
                // Fills all three channels, but only Y is warped now; U and V are warped later by
                // the composed warp, starting from their unwarped state.
                FloatImage.convertImageYUV(model.getImage(), subject[0], subject[1], subject[2], null);
                subject[0] = warp.warpFloatImage(subject[0]);

                // A fresh warp per subject holds only this iteration's correction.
                MultiscaleWarp lw = new MultiscaleWarp(width, height);
                // Calculate divisions for edgewarp.
                int div = width / (maxIts - i);
                div = div < 16 ? 16 : div;
                for (int k = 0; k < 4; k++) {
                    pmap[k].read(baseDir + "pmap" + current + "_" + k + ".fimg");
                    pmap[k] = warp.warpFloatImage(pmap[k]);
                }
                // Matches the warped luminance and maps against the average luminance and maps and
                // stores the incremental correction in lw.
                subject[0].multiEdgeWarp(average[0][0], pmap, average[1], lw, div, 1);
                // Composes the correction into the accumulated warp in place and saves it, so the
                // next read and calculateAverage see the updated alignment.
                warp.concatenate(lw, warp);
                writeWarp(warp, baseDir + "warp" + current + ".warp");

                // Y already carries the old warp, so only lw is applied; U and V are still
                // unwarped, so they take the full composed warp.
                subject[0] = lw.warpFloatImage(subject[0]);
                subject[1] = warp.warpFloatImage(subject[1]);
                subject[2] = warp.warpFloatImage(subject[2]);

                BufferedImage bimg3 = FloatImage.reconvertImageYUV(subject[0], subject[1], subject[2]);
                try {
                    ImageIO.write(bimg3, "jpeg", new File(baseDir + "GIR_subwarp" + i + "_" + j + ".jpg"));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // Warps are re-centred before the new average is built, so the group frame does not
            // follow the mean displacement.
            normaliseWarps();

            average = calculateAverage(-1);
        }

        BufferedImage bimg = FloatImage.reconvertImageYUV(average[0][0], average[0][1], average[0][2]);
        try {
            ImageIO.write(bimg, "jpeg", new File(baseDir + "GIR_av_final.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a warp whose value at each pixel is the mean of every subject warp's get value there.
     * For example, four subjects with x values 10, 12, 14 and 16 give 2.5 + 3 + 3.5 + 4 = 13. The
     * grid points are the sources and these means are the targets. With no subjects, N is 0, but
     * the loop never runs and all targets stay zero.
     */
    MultiscaleWarp averageWarps() throws FileNotFoundException, IOException, ClassNotFoundException {
        MultiscaleWarp avWarp = new MultiscaleWarp(width, height, width, height);

        // Create identity warp.
        Point2D.Float[] source = new Point2D.Float[width * height];
        Point2D.Float[] dest = new Point2D.Float[width * height];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                source[i] = new Point2D.Float(x, y);
                dest[i] = new Point2D.Float(0f, 0f);
                i++;
            }
        }

        // Each time, add a warp as a displacement on the identity warp.
        float N = (float) objFiles.size();
        for (int j = 0; j < objFiles.size(); j++) {
            MultiscaleWarp w = readWarp(baseDir + "warp" + j + ".warp");
            i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float[] u = w.get(x, y);
                    dest[i].x += u[0] / N;
                    dest[i].y += u[1] / N;
                    i++;
                }
            }
        }

        avWarp.interpolate(source.length, source, dest, false);
        return avWarp;
    }

    /**
     * Take away average displacement from all warps and re-write them.
     */
    void normaliseWarps() throws FileNotFoundException, IOException, ClassNotFoundException {
        MultiscaleWarp avWarp = averageWarps();

        // Allocated once and fully overwritten for each subject, because every pixel sets both
        // entries.
        Point2D.Float[] source = new Point2D.Float[width * height];
        Point2D.Float[] dest = new Point2D.Float[width * height];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                source[i] = new Point2D.Float(0f, 0f);
                dest[i] = new Point2D.Float(0f, 0f);
                i++;
            }
        }

        for (int j = 0; j < objFiles.size(); j++) {
            MultiscaleWarp w = readWarp(baseDir + "warp" + j + ".warp");
            i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The average warp's value becomes the source and this subject's value the
                    // target, so interpolate refits w to carry average positions onto the
                    // subject's own positions.
                    float[] u = w.get(x, y);
                    float[] v = avWarp.get(x, y);
                    dest[i].x = u[0];
                    dest[i].y = u[1];
                    source[i].x = v[0];
                    source[i].y = v[1];
                    i++;
                }
            }
            w.interpolate(source.length, source, dest, false);

            // Overwrites the subject's warp file, so calculateAverage and the next iteration read
            // the normalised warp.
            writeWarp(w, baseDir + "warp" + j + ".warp");
        }
    }

    /**
     * Approximates an inverse by giving interpolate the pairs reversed: w's value at each grid
     * pixel is a source and the pixel itself is the target. The grid uses the class's width and
     * height but the result uses the warp's own size, so the two must agree.
     */
    public MultiscaleWarp invertWarp(MultiscaleWarp w) {
        Point2D.Float[] source = new Point2D.Float[width * height];
        Point2D.Float[] dest = new Point2D.Float[width * height];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                source[i] = new Point2D.Float(x, y);
                float[] u = w.get(x, y);
                dest[i] = new Point2D.Float(u[0], u[1]);
                i++;
            }
        }
        MultiscaleWarp w2 = new MultiscaleWarp(w.getWidth(), w.getHeight());
        w2.interpolate(source.length, dest, source, false);
        return w2;
    }

    /**
     * Returns a shuffled permutation of 0 to size-1 by swapping each position with an index drawn
     * from [0, size); because Math.random stays below 1, the index stays in bounds. A size of 0
     * returns an empty array.
     */
    static int[] getRandomOrder(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        for (int i = 0; i < size; i++) {
            int v = (int) (size * Math.random());
            int tmp = order[i];
            order[i] = order[v];
            order[v] = tmp;
        }
        return order;
    }

    /**
     * Writes one mesh per subject named label plus index. Only subject 0's warp is inverted, and
     * the remapped coordinates are applied to every subject by index, so each warped mesh must
     * share the template's texture coordinate numbering.
     */
    public void writeObjects(String label) throws FileNotFoundException, IOException, ClassNotFoundException {
        // Read the first subject's warp and invert it.
        MultiscaleWarp w = readWarp(baseDir + "warp" + 0 + ".warp");
        MultiscaleWarp w2 = invertWarp(w);
        ObjectGeometry obj = new ObjectGeometry();
        if (objFiles.get(0).indexOf(".wrl") > 0) {
            obj.importWRL(baseDir + objFiles.get(0));
        } else if (objFiles.get(0).indexOf(".stl") > 0) {
            obj.importSTL(baseDir + objFiles.get(0));
        } else if (objFiles.get(0).indexOf(".tsb") > 0) {
            obj.importTSB(baseDir + objFiles.get(0));
        } else {
            obj.read(baseDir + objFiles.get(0));
        }

        // Warp the first object's texture coordinates with the inverted warp.
        Vector<TexCoord2f> coords = obj.getTexCoords();
        Vector<TexCoord2f> warpedCoords = new Vector<TexCoord2f>();
        for (int i = 0; i < coords.size(); i++) {
            TexCoord2f t = coords.get(i);
            // Texture v runs upward while image rows run downward, hence 1 - y. Example: with
            // width 512 and height 256, t (0.5, 0.25) samples pixel (256, 192), and a result of
            // (300, 200) maps back to (0.586, 0.219).
            float[] u = w2.sample(t.x * width, (1f - t.y) * height);
            TexCoord2f t2 = new TexCoord2f(u[0] / width, 1f - u[1] / height);
            warpedCoords.add(t2);
        }

        // Warp and write out each texture mapped with the new texture coordinates.
        FloatImage[] pmap = new FloatImage[4];
        for (int k = 0; k < 4; k++) {
            pmap[k] = new FloatImage();
        }

        for (int i = 0; i < objFiles.size(); i++) {
            // w is now this subject's own accumulated warp, used for both its maps and its
            // texture.
            w = readWarp(baseDir + "warp" + i + ".warp");

            // Read this subject's surface parameter maps.
            for (int k = 0; k < 4; k++) {
                pmap[k].read(baseDir + "pmap" + i + "_" + k + ".fimg");
            }

            ObjectGeometry obj2 = new ObjectGeometry();
            obj2.read(baseDir + "warped" + i + ".obj", baseDir + "warped" + i + ".jpg");
            FloatImage[] warpedPmap = new FloatImage[4];
            FloatImage[] fimg = obj2.getFloatImage();

            for (int j = 0; j < 4; j++) {
                warpedPmap[j] = w.warpFloatImage(pmap[j]);
            }

            for (int j = 0; j < 3; j++) {
                fimg[j] = w.warpFloatImage(fimg[j]);
            }
            // The texture warped by this subject's warp replaces the mesh image, so the written
            // jpg is in the aligned frame.
            obj2.setTexture(fimg);

            Vector<Point3f> verts = obj2.getVertices();
            Vector<TexCoord2f> texCoords = obj2.getTexCoords();

            // These lists will be used in the 3D warp to move feature-less vertices.
            ArrayList<Point3f> sourceCoords = new ArrayList<Point3f>();
            ArrayList<Point3f> targetCoords = new ArrayList<Point3f>();

            Vector<Triangle> triangles = obj2.getTriangles();
            // Go through the triangles and build 3D warp lists.
            for (int j = 0; j < triangles.size(); j++) {
                Triangle tri = triangles.get(j);
                for (int k = 0; k < 3; k++) {
                    // Set the texture coordinates to the new positions in the texture map.
                    TexCoord2f t = texCoords.get(tri.texCoords[k]);
                    TexCoord2f t2 = warpedCoords.get(tri.texCoords[k]);
                    t.x = t2.x;
                    t.y = t2.y;

                    // Only vertices lying on a feature are used in the 3D warp.
                    Point3f vert = verts.get(tri.vertices[k]);
                    float alpha = warpedPmap[3].sample(t.x * width, (1f - t.y) * height);
                    if (alpha == 1f) {
                        sourceCoords.add(vert);
                        // Get the target position from the parameter maps.
                        Point3f p = new Point3f();
                        // Maps 0 to 2 give the target x, y and z at the new texture position.
                        p.x = warpedPmap[0].sample(t.x * width, (1f - t.y) * height);
                        p.y = warpedPmap[1].sample(t.x * width, (1f - t.y) * height);
                        p.z = warpedPmap[2].sample(t.x * width, (1f - t.y) * height);
                        targetCoords.add(p);
                    }
                }
            }

            // Sources and targets pair up by list position, so the two lists must always be
            // appended together, as above.
            obj2.warp3D(sourceCoords, targetCoords, 8);
            obj2.write(baseDir + label + i + ".obj", baseDir + label + i + ".jpg");
        }
    }

    /**
     * Expects args[0] to name a whitespace-separated list of subject files, with double quotes
     * around names that contain spaces, and args[1] to give readInitial. Only initialisation and
     * writeObjects run here; optimiseFixed is not called.
     */
    public static void main(String args[]) throws FileNotFoundException, IOException, ClassNotFoundException, InterruptedException {
        ArrayList<String> objs = new ArrayList<String>();
        
        Scanner sc = new Scanner(new File(args[0]));

        while (sc.hasNext()) {

            String iname;
            if (hasNextQuotedString(sc)) {
                iname = nextQuotedString(sc);
            } else {
                iname = sc.next();
            }
            objs.add(iname);
            System.out.println("Reading: " + iname);
        }
        sc.close();

        int prewarped = Integer.parseInt(args[1]);
        multiScaleEdgeMDLFile gir = new multiScaleEdgeMDLFile(objs,prewarped);
        gir.writeObjects("final");
    }

    /**
     * hasNext with a pattern must match the whole next token, so this is true when that token
     * starts with a double quote.
     */
    public static boolean hasNextQuotedString(Scanner sc) {
        return sc.hasNext("\\\".*");
    }

    /**
     * Returns the text between a pair of double quotes, which may contain spaces that would split
     * ordinary tokens. Horizon 0 makes the search unbounded, and the lazy .*? stops at the first
     * closing quote; because . excludes line terminators, both quotes must be on one line. For
     * example, input "my face.obj" returns my face.obj.
     */
    public static String nextQuotedString(Scanner sc) {
        // throw exceptions if appropriate
        if (!sc.hasNext()) {
            throw new NoSuchElementException();
        }
        if (!hasNextQuotedString(sc)) {
            throw new InputMismatchException();
        }
        // Search for a well-defined token using regex
        String s = sc.findWithinHorizon("\\\".*?\\\"", 0);
        if (s == null) {
            throw new InputMismatchException();
        }
        // Chop off first and last characters (are quotes)
        return s.substring(1, s.length() - 1);
    }

    /**
     * Runs optimisation, then writes meshes labelled final, then shows a dialog. A file or class
     * error is logged at SEVERE and ends the sequence, so the dialog appears only after both steps
     * succeed.
     */
    @Override
    public void run() {
        try {
            optimiseFixed();
            writeObjects("final");
            JOptionPane.showMessageDialog(null, "Groupwise alignment complete.  Remapped files are called \"final*.obj\" in folder "+baseDir, "Groupwise alignment finished",JOptionPane.INFORMATION_MESSAGE);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(multiScaleEdgeMDLFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(multiScaleEdgeMDLFile.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(multiScaleEdgeMDLFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}

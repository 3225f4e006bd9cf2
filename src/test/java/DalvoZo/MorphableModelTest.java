/*
 * Builds a small morphable model on disk and checks that MorphableModel's main fits it to a photo.
 * The model is a two-triangle quad with 20 shape components and a colour model built from random
 * 8x8 images. The test renders the model in a known pose on white, saves it as photo.png, then
 * runs main in a separate JVM with the temporary folder as its working directory. The relative
 * files PC3D/all.pc3d, PCI2/all.pci and photo.png are found there, and main writes initial.jpg and
 * result.jpg beside them. The fitted image must be at least three times closer to the photo, by
 * RMS, than the initial one.
 */
package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Facemorph.FloatImage;
import Facemorph.PCI;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MorphableModelTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A colour model built from the given number of random size x size RGB images. */
    public static PCI randomColourModel(int count, int size) {
        ArrayList<FloatImage[]> imgs = new ArrayList<FloatImage[]>();
        // The fixed seed makes every run build the same colour model, so the fit and its threshold
        // are repeatable.
        Random r = new Random(1);
        for (int n = 0; n < count; n++) {
            // Each sample is three channel images, and every pixel gets a value in [100, 200).
            FloatImage[] f = { new FloatImage(size, size), new FloatImage(size, size), new FloatImage(size, size) };
            for (FloatImage p : f)
                for (int i = 0; i < size * size; i++) p.getData()[i] = 100 + r.nextFloat() * 100;
            imgs.add(f);
        }
        PCI pci = new PCI();
        pci.buildFloatImage(imgs, null, 1.0);
        return pci;
    }

    /**
     * Root mean square difference per 8-bit channel over the width and height of a, so b must be
     * at least as large as a. For example, a 1x1 pair differing by 10 in one channel gives
     * sqrt(100 / 3), about 5.77.
     */
    static double rms(BufferedImage a, BufferedImage b) {
        double e = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                for (int c = 0; c < 24; c += 8) {
                    int d = ((a.getRGB(x, y) >> c) & 255) - ((b.getRGB(x, y) >> c) & 255);
                    e += d * d;
                }
        // The divisor counts every channel sample, which is 3 per pixel.
        return Math.sqrt(e / (3.0 * a.getWidth() * a.getHeight()));
    }

    /**
     * main fits the model named PC3D/all.pc3d and PCI2/all.pci (20 components each, as main asks) to
     * a photo: here the model itself drawn on white a little to the left of main's start, 360 pixels
     * wide (narrower pictures come out blank, as the off-screen screen is sized at 90 dpi). The
     * fitted result.jpg must match the photo far better than initial.jpg.
     */
    @Test
    public void mainFitsTheModelToAnImage() throws Exception {
        File d = dir.getRoot();
        try (PrintWriter pw = new PrintWriter(new File(d, "quad.obj"))) {
            // An 80x80 square centred on the origin, split into two triangles that share the
            // diagonal from vertex 1 to vertex 3.
            pw.print("v -40 -40 0\nv 40 -40 0\nv 40 40 0\nv -40 40 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3\nf 1/1 3/3 4/4\n");
        }
        // An all-black 8x8 texture, written only so that read has an image file to load beside the
        // mesh.
        BufferedImage tex = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(tex, "jpg", new File(d, "quad.jpg"));
        MorphableModel mm = new MorphableModel();
        mm.read(new File(d, "quad.obj").getPath(), new File(d, "quad.jpg").getPath());
        mm.shapeComponents = new Vector3f[20][4];
        mm.shapeCovariances = new double[20];
        for (int i = 0; i < 20; i++) {
            mm.shapeCovariances[i] = 20 - i;
            // Component i moves only vertex i % 4 along z, and covariances fall from 20 down to 1
            // as i rises.
            for (int j = 0; j < 4; j++) mm.shapeComponents[i][j] = new Vector3f(0, 0, j == i % 4 ? 1 : 0);
        }
        mm.writeShapeComponents(new File(d, "PC3D/all.pc3d").getPath());
        // Twenty-two random images, while main and the reads below use 20 colour components.
        PCI pci = randomColourModel(22, 8);
        new File(d, "PCI2").mkdir();
        pci.write(new File(d, "PCI2/all.pci").getPath());

        // the photo: main's starting pose moved left
        BufferedImage white = new BufferedImage(360, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = white.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 360, 360);
        g.dispose();
        MorphableModel photo = new MorphableModel();
        photo.readShapeComponents(new File(d, "PC3D/all.pc3d").getPath(), 20);
        photo.readColourComponents(new File(d, "PCI2/all.pci").getPath(), 20);
        photo.setUpOffscreen(360, 360, 1, white);
        photo.initialisePosition();
        photo.redisplay();
        // 51 values: the 11 pose values below, then 20 shape and 20 colour coefficients (11 + 20 +
        // 20), all left at zero.
        double[] params = new double[51];
        double[] pose = { 0.0121524231508374, 0.52, -0.05, -0.5, 0.610865238198015, 0.610865238198015, -0.349065850398866, 0.5, 0, 0, -0.5 };
        System.arraycopy(pose, 0, params, 0, pose.length);
        photo.setParameters(params, 20, 20);
        BufferedImage target = photo.render();
        // Rendering is stopped before the child JVM starts its own rendering.
        photo.stopRendering();
        ImageIO.write(target, "png", new File(d, "photo.png"));

        List<String> cmd = new ArrayList<String>();
        // The child runs on the same Java installation and classpath. It takes only the
        // module-export and native-library-path flags from this JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (a.startsWith("--add-exports") || a.startsWith("-Djava.library.path")) cmd.add(a);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("DalvoZo.MorphableModel");
        cmd.add("photo.png");
        // Working directory d makes main's relative paths resolve inside the temporary folder, and
        // all its output goes to log.txt.
        Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).redirectOutput(new File(d, "log.txt")).start();
        boolean done = p.waitFor(120, TimeUnit.SECONDS);
        // After 120 seconds a hung child is killed, so the assertion below fails instead of
        // blocking the build.
        if (!done) p.destroyForcibly();
        assertTrue("main did not finish", done);
        assertEquals(0, p.exitValue());
        BufferedImage initial = ImageIO.read(new File(d, "initial.jpg"));
        BufferedImage result = ImageIO.read(new File(d, "result.jpg"));
        assertEquals(360, result.getWidth());
        double before = rms(initial, target), after = rms(result, target);
        assertTrue("rms " + before + " -> " + after, after < before / 3);
    }
}

package DalvoZo.clm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Facemorph.Complex;
import Facemorph.FloatImage;
import Facemorph.Template;
import Facemorph.haar.HaarReader;
import Facemorph.oesf.OESF;

import DalvoZo.Template3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clm/ tools run from their mains, in a working folder of their own since they write their
 * results there, on a synthetic face: a bright square with four dark spots (eyes, nose, mouth),
 * a one-feature Haar cascade that finds the square, and a four-point 3D model with one shape
 * component whose filters and patches are taken from the same image.
 */
public class CLMToolsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** One image: the fitted 2D points sit on the landmarks and the .t3d projects onto them. */
    @Test
    public void orasm3dFitsTheFace() throws Exception {
        File d = dir.getRoot();
        build(d);
        assertEquals(0, run(d, "DalvoZo.clm.ORASM3D", "face.png", "haar.xml", d.getPath(), "m"));
        Template tem = readTem(new File(d, "ORASM3D-test.tem"));
        assertNearMarks(tem, 0, 1.5);
        assertProjectsOnto(new File(d, "ORASM3D-test.t3d"), tem);
    }

    @Test
    public void multiViewFitsTheFace() throws Exception {
        File d = dir.getRoot();
        build(d);
        assertEquals(0, run(d, "DalvoZo.clm.ORASM3DMultiView", "face.png", "haar.xml", d.getPath(), "mv.txt"));
        Template tem = readTem(new File(d, "ORASM3Dtracker-test.tem"));
        assertNearMarks(tem, 0, 1.5);
        assertProjectsOnto(new File(d, "ORASM3Dtracker-test.t3d"), tem);
    }

    /** Three views, the front one (view 1, where a fit starts) with the mouth hidden: the three visible points are fitted. */
    @Test
    public void multiViewFitsAThreeViewModelWithAHiddenPoint() throws Exception {
        File d = dir.getRoot();
        build(d);
        String flags = "true true true true\n";
        write(new File(d, "mv3.txt"), "4 3 1\npca.txt\navg.t3d\n" + flags + "true true true false\n" + flags
                + "filters.txt filters.txt filters.txt\n4.0\n");
        assertEquals(0, run(d, "DalvoZo.clm.ORASM3DMultiView", "face.png", "haar.xml", d.getPath(), "mv3.txt"));
        Template tem = readTem(new File(d, "ORASM3Dtracker-test.tem"));
        assertEquals(3, tem.size());
        for (int i = 0; i < 3; i++)
            assertTrue("point " + i + " at " + tem.getPoint(i), tem.getPoint(i).distance(MARKS[i][0], MARKS[i][1]) <= 1.5);
    }

    /** A list of (image, template) names, one quoted: the fit goes beside the list under name + suffix. */
    @Test
    public void clm3dDelineatesAList() throws Exception {
        File d = dir.getRoot();
        build(d);
        write(new File(d, "list.txt"), "\"face.png\" \"my face.tem\"\n");
        assertEquals(0, run(d, "DalvoZo.clm.CLM3D", "list.txt", "haar.xml", "clm.txt", "_fit"));
        assertNearMarks(readTem(new File(d, "my face_fit.tem")), 0, 1.5);
    }

    /** The second frame's template is overwritten with the landmarks followed 3 pixels to the right. */
    @Test
    public void trackerFollowsTheFace() throws Exception {
        File d = dir.getRoot();
        build(d);
        assertEquals(0, run(d, "DalvoZo.clm.ORASM3DTracker", "track.txt", "haar.xml", d.getPath(), "m"));
        // the model's priors reach the frontal set: their right eye lies right of the left one
        Template prior = readTem(new File(d, "ORASM-track-prior.tem"));
        assertTrue(prior.getPoint(1).x > prior.getPoint(0).x + 10);
        assertNearMarks(readTem(new File(d, "frame0.tem")), 0, 0);
        assertNearMarks(readTem(new File(d, "frame1.tem")), 3, 1.5);
    }

    /** A third frame, 3 pixels further right: its search starts from the points the second frame ended on. */
    @Test
    public void trackerFollowsTheFaceOverThreeFrames() throws Exception {
        File d = dir.getRoot();
        build(d);
        ImageIO.write(face(6), "png", new File(d, "frame2.png"));
        write(new File(d, "track.txt"), "frame0.png frame0.tem\nframe1.png frame1.tem\nframe2.png frame2.tem\n");
        assertEquals(0, run(d, "DalvoZo.clm.ORASM3DTracker", "track.txt", "haar.xml", d.getPath(), "m"));
        assertNearMarks(readTem(new File(d, "frame2.tem")), 6, 1.5);
    }

    static final int[][] MARKS = { { 65, 70 }, { 95, 70 }, { 80, 88 }, { 80, 105 } };

    static BufferedImage face(int dx) {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(30, 30, 30));
        g.fillRect(0, 0, 160, 160);
        g.setColor(new Color(180, 180, 180));
        g.fillRect(40 + dx, 40, 80, 80);
        g.setColor(new Color(40, 40, 40));
        for (int[] p : MARKS) g.fillOval(p[0] + dx - 4, p[1] - 4, 8, 8);
        g.dispose();
        return img;
    }

    static void write(File f, String text) throws Exception {
        try (PrintWriter pw = new PrintWriter(f)) {
            pw.print(text);
        }
    }

    /** Writes the image, cascade and every model file the four tools read into d. */
    static void build(File d) throws Exception {
        BufferedImage img = face(0);
        ImageIO.write(img, "png", new File(d, "face.png"));
        write(new File(d, "haar.xml"), "<?xml version=\"1.0\"?>\n<opencv_storage><cascade><height>8</height><width>8</width>"
                + "<stages><_><stageThreshold>0</stageThreshold><weakClassifiers><_><internalNodes>0 -1 0 0.3</internalNodes>"
                + "<leafValues>-1 1</leafValues></_></weakClassifiers></_></stages><features><_><rects><_>0 0 8 8 -1.</_>"
                + "<_>1 1 6 6 1.</_></rects></_></features></cascade></opencv_storage>\n");
        write(new File(d, "avg.t3d"), "1 4\n-15 -18 0\n15 -18 0\n0 0 12\n0 17 0\n");
        // one shape component: the eyes moving apart
        double r = Math.sqrt(0.5);
        write(new File(d, "pca.txt"), "1 12\n" + -r + "\n0\n0\n" + r + "\n0\n0\n0\n0\n0\n0\n0\n0\n");

        // the 128 x 128 face crop of ORASM3D and ORASM3DMultiView, with one filter per landmark
        Rectangle rect = OESF.detectFace(img, new HaarReader(new File(d, "haar.xml").getPath(), false));
        rect = new Rectangle((int) (rect.x - 0.1f * rect.width), rect.y, (int) (rect.width * 1.2f), (int) (rect.height * 1.2f));
        FloatImage crop = new FloatImage();
        crop.convertImage(img);
        crop = crop.getSubImage(rect.x, rect.y, rect.width, rect.height).resize(128, 128);
        OESF.preprocess(crop);
        Complex[] data = OESF.convert(crop);
        Complex.fftNd(data, new int[] { 128, 128 }, false);
        Template tem = new Template();
        StringBuilder filters = new StringBuilder();
        for (int i = 0; i < MARKS.length; i++) {
            float x = (MARKS[i][0] - rect.x) * 128f / rect.width, y = (MARKS[i][1] - rect.y) * 128f / rect.height;
            tem.addPoint(x, y);
            filters.append("filter" + i + ".fimg " + x + " " + y + " 25 25 0\n");
        }
        FilterSet fs = new FilterSet(MARKS.length);
        fs.update(data, tem, 0);
        for (int i = 0; i < MARKS.length; i++) {
            Complex.fftNd(fs.getFilter(i), new int[] { 128, 128 }, true);
            OESF.convert(fs.getFilter(i), 128, 128).write(new File(d, "filter" + i + ".fimg").getPath());
        }
        String flags = "true true true true\n";
        write(new File(d, "m.c3d"), "4\npca.txt\navg.t3d\n" + filters + "4.0\n");
        write(new File(d, "filters.txt"), "4\n" + filters);
        write(new File(d, "mv.txt"), "4 4 1\npca.txt\navg.t3d\n" + flags + flags + flags + flags
                + "filters.txt filters.txt filters.txt filters.txt\n4.0\n");
        write(new File(d, "m.c3dt"), "4\npca.txt\navg.t3d\n" + filters + flags + flags + flags + flags + flags + "4.0\n");

        // CLM3D: a patch set whose mean strip is the four landmark patches of this image
        FloatImage fimg = new FloatImage();
        fimg.convertImage(img);
        FloatImage mean = new FloatImage(80, 20), patch = new FloatImage(80, 20);
        for (int i = 0; i < MARKS.length; i++) {
            FloatImage p = fimg.getSubImage(MARKS[i][0] - 7, MARKS[i][1] - 7, 15, 15).resize(20, 20);
            for (int y = 0; y < 20; y++)
                for (int x = 0; x < 20; x++) {
                    mean.set_nocheck(x + 20 * i, y, p.get_nocheck(x, y));
                    patch.set_nocheck(x + 20 * i, y, 1 / 40f);
                }
        }
        mean.write(new File(d, "mean.fimg").getPath());
        patch.write(new File(d, "patch0.fimg").getPath());
        write(new File(d, "patch.txt"), "Version 1\nmean.fimg 2.0\n1\n1.0 patch0.fimg\n4\n" + filters.toString().replaceAll("filter\\d\\.fimg ", ""));
        write(new File(d, "clm.txt"), "4 3 1\npca.txt\navg.t3d\npatch.txt patch.txt patch.txt\n" + flags + flags + flags + "4.0\n");

        // ORASM3DTracker: two frames, the second with the face moved 3 pixels right
        ImageIO.write(face(0), "png", new File(d, "frame0.png"));
        ImageIO.write(face(3), "png", new File(d, "frame1.png"));
        StringBuilder t0 = new StringBuilder("4\n");
        for (int[] p : MARKS) t0.append(p[0] + " " + p[1] + "\n");
        write(new File(d, "frame0.tem"), t0 + "0\n");
        write(new File(d, "track.txt"), "frame0.png frame0.tem\nframe1.png frame1.tem\n");
    }

    /** Runs the main of cls in folder d and returns the exit code; the output goes to d/log.txt. */
    static int run(File d, String cls, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), cls));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).redirectOutput(new File(d, "log.txt")).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return -1;
        }
        return p.exitValue();
    }

    static Template readTem(File f) {
        Template t = new Template();
        t.read(f.getPath());
        return t;
    }

    /** The .t3d holds the fitted points in image coordinates, so its x and y are the 2D fit's. */
    static void assertProjectsOnto(File t3dFile, Template tem) throws Exception {
        Template3D t3d = new Template3D();
        t3d.readTemplate(t3dFile.getPath());
        assertEquals(tem.size(), t3d.getCount());
        for (int i = 0; i < tem.size(); i++) {
            assertEquals(tem.getPoint(i).x, t3d.getPoint(i).x, 0.01);
            assertEquals(tem.getPoint(i).y, t3d.getPoint(i).y, 0.01);
        }
    }

    /** Each point lies within tol pixels of the landmark it stands for (shifted by dx). */
    static void assertNearMarks(Template t, int dx, double tol) {
        assertEquals(MARKS.length, t.size());
        for (int i = 0; i < MARKS.length; i++) {
            Point2D.Float p = t.getPoint(i);
            assertTrue("point " + i + " at " + p, p.distance(MARKS[i][0] + dx, MARKS[i][1]) <= tol);
        }
    }
}

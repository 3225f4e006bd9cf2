/*
 * Checks the jobs of the offscreen morphing window against a small morphable model that buildModel
 * writes once per class: five grid faces, their shape PCA and colour PCI, a four-landmark 3D
 * template, and two flat images. Each job test calls run, which starts main in a child JVM whose
 * working directory is a fresh temp folder and passes it the model folder and the job's method
 * name. main builds the window, waits for reshapeComplete and then invokes the job by reflection.
 * The jobs pose and render the model with pose, target and render, drive the File menu with click,
 * whose helper thread answers each dialog in turn, and check the files and error values that
 * result.
 */
package DalvoZo.fitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import Facemorph.FloatImage;
import Facemorph.PCI;
import Facemorph.Template;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the "Morphing offscreen" window (needs an X display, e.g. xvfb-run), on a small
 * morphable model built here with the project's own shape PCA and colour PCI writers. The fitters
 * write their debug images into the working directory, so each test runs its jobs in a JVM of its
 * own (main below) whose working directory is a temp folder.
 */
public class MorphOffscreenTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Vertex (i, j) sits at index j * N + i, so a face has 81 vertices and index 40 is the centre
     * vertex at i = j = 4.
     */
    static final int N = 9; // grid vertices per side
    // Landmarks: centroids of four triangles of the average face (grid cell i, j)
    static final int[][] CELLS = { { 2, 5 }, { 5, 5 }, { 4, 4 }, { 4, 1 } };

    /** A 9x9 grid face, 160 units wide, with a central bump; stretch scales x. */
    static float[] vertex(int i, int j, float bump, float stretch) {
        // Maps i and j from 0..8 onto -80..80 in steps of 20, so i = 4 gives 0 and i = 8 gives 80.
        float x = -80 + 160f * i / (N - 1), y = -80 + 160f * j / (N - 1);
        // The bump uses the x value before stretching, so stretch only widens the face and leaves
        // the height field alone; at the centre z equals bump, and at a corner (r² = 12800) the
        // factor is about 0.014.
        return new float[] { x * stretch, y, bump * (float) Math.exp(-(x * x + y * y) / 3000.0) };
    }

    static BufferedImage image(int size, Color c) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, size, size);
        return img;
    }

    /**
     * Writes an OBJ file with N*N vertices in row order, one matching texture coordinate per
     * vertex and two triangles per grid cell, then writes a 64x64 JPEG texture with two dark ovals
     * and a dark bar; it returns the OBJ path.
     */
    static String face(File d, String name, float bump, float stretch, int shade) throws Exception {
        File obj = new File(d, name + ".obj");
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++) {
                float[] p = vertex(i, j, bump, stretch);
                sb.append("v " + p[0] + " " + p[1] + " " + p[2] + "\n");
            }
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++)
                sb.append("vt " + i / (float) (N - 1) + " " + j / (float) (N - 1) + "\n");
        for (int j = 0; j < N - 1; j++)
            for (int i = 0; i < N - 1; i++) {
                // OBJ indices are 1-based: a is vertex (i, j), b is its right neighbour, c is the
                // vertex one row up and e is the one diagonal to it; for cell (0, 0) that gives a
                // = 1, b = 2, c = 10, e = 11.
                int a = j * N + i + 1, b = a + 1, c = a + N, e = c + 1;
                sb.append("f " + a + "/" + a + " " + b + "/" + b + " " + e + "/" + e + "\n");
                sb.append("f " + a + "/" + a + " " + e + "/" + e + " " + c + "/" + c + "\n");
            }
        Files.write(obj.toPath(), sb.toString().getBytes());
        BufferedImage tex = image(64, new Color(200, 150, 120));
        Graphics g = tex.getGraphics();
        g.setColor(new Color(shade, shade / 2, shade / 3)); // eyes and mouth
        g.fillOval(14, 18, 12, 8);
        g.fillOval(38, 18, 12, 8);
        g.fillRect(24, 44, 16, 6);
        // The texture goes to the file name that ObjectGeometry.getImgFile derives from the OBJ
        // path, so a later read(f, getImgFile(f)) finds it.
        ImageIO.write(tex, "jpg", new File(ObjectGeometry.getImgFile(obj.getPath())));
        return obj.getPath();
    }

    /**
     * Set once in buildModel; run passes its path to every child JVM, and main there reads it back
     * into m.
     */
    static File model;

    /** Shape components (MorphableModel's PCA), colour components (PCI), a 3D template, images. */
    @BeforeClass
    public static void buildModel() throws Exception {
        model = dir.newFolder("model");
        // Each row is {bump, stretch}, and row k is paired with shades[k]; the faces vary the bump
        // height (10, 30, 50) or the x stretch (0.8, 1.2) around face0's {30, 1}.
        float[][] shapes = { { 30, 1 }, { 10, 1 }, { 50, 1 }, { 30, 0.8f }, { 30, 1.2f } };
        int[] shades = { 40, 10, 90, 60, 20 };
        Vector<Vector<Point3f>> verts = new Vector<Vector<Point3f>>();
        ArrayList<FloatImage[]> textures = new ArrayList<FloatImage[]>();
        for (int k = 0; k < shapes.length; k++) {
            String f = face(model, "face" + k, shapes[k][0], shapes[k][1], shades[k]);
            ObjectGeometry og = new ObjectGeometry();
            og.read(f, ObjectGeometry.getImgFile(f));
            verts.add(og.getVertices());
            textures.add(og.getFloatImage());
        }
        MorphableModel mm = new MorphableModel();
        String f0 = new File(model, "face0.obj").getPath();
        // face0's mesh and texture are read into the model before shapePCA runs over all five
        // vertex sets.
        mm.read(f0, ObjectGeometry.getImgFile(f0));
        mm.shapePCA(verts, false);
        mm.writeShapeComponents(new File(model, "shape/shape.txt").getPath());
        PCI pci = new PCI();
        pci.buildFloatImage(textures, null, 0.99);
        pci.write(new File(model, "colour.pci").getPath());

        // The template text is a header line "1", the landmark count, then one "x y z" line per
        // landmark.
        StringBuilder t3d = new StringBuilder("1\n" + CELLS.length + "\n");
        for (int[] c : CELLS) {
            // a, b and e are the corners (i, j), (i+1, j) and (i+1, j+1) of face0, which is the
            // first triangle of that cell; for cell {4, 4} they are (0, 0, 30), (20, 0, 26.26) and
            // (20, 20, 22.98), whose centroid is about (13.33, 6.67, 26.41).
            float[] a = vertex(c[0], c[1], 30, 1), b = vertex(c[0] + 1, c[1], 30, 1), e = vertex(c[0] + 1, c[1] + 1, 30, 1);
            t3d.append((a[0] + b[0] + e[0]) / 3 + " " + (a[1] + b[1] + e[1]) / 3 + " " + (a[2] + b[2] + e[2]) / 3 + "\n");
        }
        Files.write(new File(model, "model.t3d").toPath(), t3d.toString().getBytes());
        // grey.png is the background that main gives the window, and red.png is loaded later by
        // the window job.
        ImageIO.write(image(64, new Color(90, 90, 90)), "png", new File(model, "grey.png"));
        ImageIO.write(image(64, new Color(200, 40, 40)), "png", new File(model, "red.png"));
    }

    @Test
    public void fitToImageTaylorInverseAndPowell() throws Exception {
        run("fits");
    }

    @Test
    public void trackSequence() throws Exception {
        run("track");
    }

    @Test
    public void batchAlignSaveAlignmentAndBatchFit() throws Exception {
        run("batch");
    }

    @Test
    public void batchFitToImageGA() throws Exception {
        run("batchGA");
    }

    @Test
    public void fitToTemplateAndBatchFitToTemplate() throws Exception {
        run("template");
    }

    @Test
    public void loadImageEstimateTextureSaveObjectAndView() throws Exception {
        run("window");
    }

    /** Seeding breeds every gene with mutation rate 1; each child gene stays in 0..1. */
    @Test
    public void breedKeepsGenesInRange() {
        // A GA with a single gene and a constant objective, so that only breed is exercised.
        GA ga = new GA(new boolean[] { true }) {
            public double func(double[] params) {
                return 0;
            }

            public void onIteration(double[] params) {
            }
        };
        for (int i = 0; i < 100; i++) {
            // Both parents hold 0.5 and the mutation rate is 1.0; the loop makes 100 draws so that
            // a child gene falling outside 0..1 in any of them fails the test.
            double gene = ga.breed(new double[] { 0.5 }, new double[] { 0.5 }, 1.0)[0];
            assertTrue("gene " + gene, gene >= 0 && gene <= 1);
        }
    }

    /** Runs main with the job in a new JVM, working in a new temp folder; fails with its output. */
    static void run(String job) throws Exception {
        // Each job gets its own folder, so the debug images and output files of different jobs
        // never mix.
        File work = dir.newFolder(job);
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The child JVM gets the same JVM options as the test JVM, followed by an export of
        // java.desktop's sun.awt package to classpath code.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("--add-exports=java.desktop/sun.awt=ALL-UNNAMED");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(MorphOffscreenTest.class.getName());
        cmd.add(model.getPath());
        cmd.add(job);
        File log = new File(work, "log.txt");
        // Setting the working directory to work is what makes the fitters' files, and cwd in the
        // child, land in the job folder; stdout and stderr both go to log.txt.
        Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).redirectOutput(log).start();
        // After 150 seconds the child is killed; done then stays false, so the assertion below
        // fails and shows the log.
        boolean done = p.waitFor(150, TimeUnit.SECONDS);
        if (!done)
            p.destroyForcibly();
        List<String> lines = Files.readAllLines(log.toPath());
        // Keeps the last 40 log lines; Math.max handles logs that are shorter than that.
        String tail = String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
        assertTrue(job + " failed:\n" + tail, done && p.exitValue() == 0);
    }

    // ------------------------------------------------------------------ in the job's own JVM

    static MorphOffscreen mo;
    /**
     * In the child JVM this is the job folder that run chose, because run set it as the working
     * directory.
     */
    static File m, cwd = new File(System.getProperty("user.dir"));

    /**
     * args[0] is the model folder and args[1] is the name of a static, parameterless job method of
     * this class.
     */
    public static void main(String[] args) {
        try {
            m = new File(args[0]);
            // The two "2" arguments line up with the (2, 2) that pose passes to getParameters and
            // setParameters.
            mo = new MorphOffscreen(new String[] { new File(m, "shape/shape.txt").getPath(), "2",
                    new File(m, "colour.pci").getPath(), "2", new File(m, "grey.png").getPath() });
            // Jobs must not start before reshapeComplete is set, so the main thread polls it every
            // 50 ms.
            while (!mo.reshapeComplete)
                Thread.sleep(50);
            // A failed assertion reaches the catch block wrapped in an InvocationTargetException,
            // and its stack trace, cause included, goes to the log before exit code 1.
            MorphOffscreenTest.class.getDeclaredMethod(args[1]).invoke(null);
            // Exits explicitly, because AWT's non-daemon threads would otherwise keep the child
            // JVM alive after the job returns.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** The model rendered at translation (x, y) with shape weights (s0, s1), under the fitters' lights. */
    static File target(String name, double x, double y, double s0, double s1) throws Exception {
        // Lights are initialised first, so the target is rendered under the same lighting the
        // fitters use.
        SwingUtilities.invokeAndWait(mo::initialiseLights);
        pose(x, y, s0, s1);
        File f = new File(m, name);
        SwingUtilities.invokeAndWait(() -> {
            FloatImage[] r = render();
            try {
                // The target is written into the model folder, next to the list files that write
                // creates, so the jobs can name it by its bare file name.
                ImageIO.write(FloatImage.reconvertImage(r[0], r[1], r[2]), "png", f);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return f;
    }

    /** Scale 1, 10 degrees about x, translation (x, y, 0), the given shape weights, no colour. */
    static void pose(double x, double y, double s0, double s1) throws Exception {
        // Reads the current parameter vector, so every entry not overwritten below keeps its
        // value; indices 0..6 take scale, x, y, 0, the 10-degree angle, 0 and 0.
        double[] p = mo.getParameters(2, 2);
        double[] set = { 1, x, y, 0, 10, 0, 0 };
        System.arraycopy(set, 0, p, 0, set.length);
        p[23] = s0;
        p[24] = s1;
        p[25] = p[26] = 0;
        SwingUtilities.invokeAndWait(() -> {
            // Runs on the event thread in this order: set the parameters, recalculate, pass the
            // colour weights to the offscreen colour listener, then display.
            mo.setParameters(p, 2, 2);
            mo.recalculate();
            mo.offscreenColourListener.setWeights(mo.colourWeights);
            mo.offscreenColour.display();
        });
    }

    /**
     * One FloatImage per colour channel, each the size of the background image, filled by
     * mo.render.
     */
    static FloatImage[] render() {
        FloatImage[] r = new FloatImage[3];
        for (int l = 0; l < 3; l++)
            r[l] = new FloatImage(mo.background.getWidth(), mo.background.getHeight());
        mo.render(r);
        return r;
    }

    /** Mean squared difference between the model rendered over the image and the image. */
    static double error() throws Exception {
        // A one-element array carries the sum out of the lambda passed to invokeAndWait.
        double[] e = new double[1];
        SwingUtilities.invokeAndWait(() -> {
            FloatImage[] r = render(), s = new FloatImage[3];
            for (int l = 0; l < 3; l++)
                s[l] = new FloatImage();
            FloatImage.convertImage(mo.background, s[0], s[1], s[2]);
            for (int l = 0; l < 3; l++) {
                r[l].subtract(s[l]);
                // Each channel's sum of squares is divided by 3·w·h, so the total is the mean over
                // all three channels; for a 64x64 image the divisor is 12288.
                e[0] += r[l].dotProduct(r[l]) / (3.0 * r[l].getWidth() * r[l].getHeight());
            }
        });
        return e[0];
    }

    static File write(String name, String text) throws Exception {
        File f = new File(m, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Searches only the first menu of the menu bar; a null result is how the batch job checks that
     * an item has disappeared.
     */
    static MenuItem item(String label) {
        Menu menu = mo.getMenuBar().getMenu(0);
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getLabel().equals(label))
                return menu.getItem(i);
        return null;
    }

    /**
     * Clicks the File menu item on the event thread while another thread answers the dialogs its
     * handler opens, in order: a File picks that file in a file dialog, a String presses that
     * button, null cancels.
     */
    static void click(String label, Object... answers) throws Exception {
        MenuItem it = item(label);
        assertTrue("no menu item " + label, it != null);
        Deque<Object> queue = new ArrayDeque<Object>();
        for (Object a : answers)
            queue.add(a == null ? queue : a);
        boolean[] done = { false };
        Thread t = new Thread(() -> {
            // The identity set answers each dialog window once, even though it stays showing
            // across several 100 ms polls.
            Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
            while (!done[0]) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing() && seen.add(w))
                        answer((Dialog) w, queue.poll());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            // invokeAndWait returns only after the handlers finish, and these block while their
            // modal dialogs are open, so the helper thread must close each dialog for the click to
            // return.
            SwingUtilities.invokeAndWait(() -> {
                for (ActionListener l : it.getActionListeners())
                    l.actionPerformed(new ActionEvent(it, ActionEvent.ACTION_PERFORMED, label));
            });
        } finally {
            // In a finally block, so the helper thread stops even when a handler throws; the join
            // below then returns.
            done[0] = true;
        }
        t.join();
    }

    static void answer(Dialog d, Object a) {
        if (d instanceof FileDialog) {
            FileDialog fd = (FileDialog) d;
            if (a instanceof File) {
                // The directory gets a trailing separator, and hiding the dialog after setFile
                // ends its show with that file selected.
                fd.setDirectory(((File) a).getParent() + File.separator);
                fd.setFile(((File) a).getName());
            } else {
                fd.setFile(null);
            }
            fd.setVisible(false);
        } else {
            // Dialogs that are not file dialogs are answered by pressing the button whose label
            // equals the answer's string form.
            press(d, String.valueOf(a));
        }
    }

    static void press(Container c, String label) {
        for (Component k : c.getComponents())
            if (k instanceof Button && label.equals(((Button) k).getLabel()))
                for (ActionListener l : ((Button) k).getActionListeners())
                    l.actionPerformed(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, label));
    }

    /**
     * Blank lines are skipped, and each remaining line is split on ", " into its columns.
     */
    static List<String[]> rows(File f) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(f.toPath()))
            if (!line.trim().isEmpty())
                rows.add(line.split(", "));
        return rows;
    }

    // ------------------------------------------------------------------ the jobs

    /** Each fit brings the model from the centre towards its own rendering at (6, -4). */
    static void fits() throws Exception {
        // The target is posed at (6, -4) with shape weights 40 and -20, and it becomes the
        // background through Load Image.
        File t = target("fit.png", 6, -4, 40, -20);
        click("Load Image", t);
        String[] fits = { "Fit to Image Taylor", "Fit to Image Inverse", "Fit to Image Powell" };
        for (String fit : fits) {
            // Each fitter starts from the centred, mean-shape pose, so the before and after errors
            // of the three fitters can be compared.
            pose(0, 0, 0, 0);
            double before = error();
            click(fit);
            double after = error();
            System.out.println(fit + ": error " + before + " -> " + after);
            // Every fitter must remove more than 40% of the starting error; the Taylor fit must
            // also bring the translation within 1 unit of (6, -4).
            assertTrue(fit + ": error " + before + " -> " + after, after < 0.6 * before);
            if (fit.endsWith("Taylor")) {
                assertEquals(6, mo.translation.x, 1);
                assertEquals(-4, mo.translation.y, 1);
            }
        }
    }

    /** Two frames; the second goes on from the first frame's fit, without a multi-scale fit. */
    static void track() throws Exception {
        target("t1.png", 6, -4, 40, -20);
        target("t2.png", 8, -2, 30, -10);
        pose(0, 0, 0, 0);
        // The list file goes to the model folder next to the frames, with a second field "x" on
        // each line; the output file goes to the job folder.
        File list = write("track.txt", "t1.png x\nt2.png x\n"), out = new File(cwd, "track.txt");
        // The dialogs are answered in order with the list file, the output file, the 3D template,
        // and then the "Taylor" button.
        click("Track sequence", list, out, new File(m, "model.t3d"), "Taylor");
        List<String[]> rows = rows(out);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0)[0].endsWith("t1.png"));
        assertTrue(Float.parseFloat(rows.get(0)[1]) > 0);
        // Column 1 is the multi-scale fit time, which is zero for the second frame; columns 3 and
        // 4 hold the fitted x and y translation.
        assertEquals(0, Float.parseFloat(rows.get(1)[1]), 0); // no multi-scale fit time
        assertEquals(8, Double.parseDouble(rows.get(1)[3]), 1);
        assertEquals(-2, Double.parseDouble(rows.get(1)[4]), 1);
        for (String f : new String[] { "fitted_t1.png", "fitted_t2.png" })
            assertTrue(f, new File(m, f).exists());
        Template tem = new Template();
        // The projected landmarks for each frame are saved next to the image as <image>.tem, with
        // one point per landmark.
        tem.read(new File(m, "t2.png.tem").getPath());
        assertEquals(CELLS.length, tem.size());
    }

    /** A pose saved for the listed image, then the image fitted from that pose. */
    static void batch() throws Exception {
        target("b1.png", 6, -4, 40, -20);
        File align = new File(cwd, "align.txt");
        // The answers are the list file, written into the model folder, and then the alignment
        // file in the job folder.
        click("Batch Align", write("batch.txt", "b1.png\n"), align);
        // Batch Align adds a Save Alignment item, which the next click uses to save the current
        // pose.
        assertTrue(item("Save Alignment") != null);
        pose(5, -3, 0, 0);
        click("Save Alignment");
        assertTrue(item("Batch Align") != null);
        assertTrue(item("Save Alignment") == null);
        List<String[]> saved = rows(align);
        assertEquals(1, saved.size());
        // A saved row holds the image name followed by baseCount parameters, so column 2 is the x
        // translation (5) that pose set.
        assertEquals(1 + mo.baseCount, saved.get(0).length);
        assertEquals(5, Double.parseDouble(saved.get(0)[2]), 1e-6);

        pose(0, 0, 0, 0);
        File out = new File(cwd, "fits.txt");
        // Batch Fit starts each image from its saved pose, not from the centred pose set just
        // before.
        click("Batch Fit", align, out, new File(m, "model.t3d"), "Taylor");
        List<String[]> rows = rows(out);
        assertEquals(1, rows.size());
        assertEquals(new File(m, "b1.png").getPath(), rows.get(0)[0]);
        assertEquals(6, Double.parseDouble(rows.get(0)[3]), 1);
        assertEquals(-4, Double.parseDouble(rows.get(0)[4]), 1);
        assertTrue(new File(m, "fitted_b1.png").exists());
        assertTrue(new File(m, "b1.png.tem").exists());
    }

    /**
     * One image, fitted as by "Fit to Image Genetic Algorithm"; the fitted rendering and the
     * projected landmarks land in the working folder.
     */
    static void batchGA() throws Exception {
        File t = target("g1.png", 6, -4, 40, -20);
        click("Load Image", t);
        pose(0, 0, 0, 0);
        double before = error();
        click("Batch Fit to Image GA", write("ga.txt", "g1.png\n"), new File(m, "model.t3d"));
        double after = error();
        assertTrue("error " + before + " -> " + after, after < 0.6 * before);
        // The GA batch writes output_image_<name>.jpg and output_<name>.tem into the working
        // folder.
        assertTrue(new File(cwd, "output_image_g1.png.jpg").exists());
        Template tem = new Template();
        tem.read(new File(cwd, "output_g1.png.tem").getPath());
        assertEquals(CELLS.length, tem.size());
    }

    /** The projected landmarks are fitted onto 2D landmarks moved 3 pixels right and 2 down. */
    static void template() throws Exception {
        Template tem = new Template();
        for (int[] c : CELLS) {
            // For cell {4, 4} the centroid (13.33, 6.67) lands at about (32 + 3.56 + 3, 32 - 1.78
            // + 2) = (38.56, 32.22).
            float[] a = vertex(c[0], c[1], 30, 1), b = vertex(c[0] + 1, c[1], 30, 1), e = vertex(c[0] + 1, c[1] + 1, 30, 1);
            // about where the centroid shows at the starting pose, in pixels of the 64x64 image
            tem.addPoint(32 + (a[0] + b[0] + e[0]) / 3 * 32 / 120 + 3, 32 - (a[1] + b[1] + e[1]) / 3 * 32 / 120 + 2);
        }
        tem.write(new File(m, "p1.tem").getPath());

        pose(0, 0, 0, 0);
        // The answers are the 2D template and the 3D landmark template; the projected landmarks
        // come back as projected.tem in the working folder.
        click("Fit To Template", new File(m, "p1.tem"), new File(m, "model.t3d"));
        Template fitted = new Template();
        fitted.read(new File(cwd, "projected.tem").getPath());
        for (int i = 0; i < tem.size(); i++) {
            // The projected landmarks must fall within 0.05 pixels of the shifted 2D points.
            assertEquals(tem.getPoint(i).x, fitted.getPoint(i).x, 0.05);
            assertEquals(tem.getPoint(i).y, fitted.getPoint(i).y, 0.05);
        }
        assertTrue(new File(cwd, "pca3d.mat").exists());
        // Beyond the fitted landmarks, the fit must leave pca3d.mat and a covar3d.txt with exactly
        // two non-blank rows.
        assertEquals(2, rows(new File(cwd, "covar3d.txt")).size());
        // The window grabs with the 2D landmarks drawn over it as full-green dots.
        SwingUtilities.invokeAndWait(() -> {
            // With grabbing set, display copies the drawn frame into grabImg.
            mo.grabbing = true;
            mo.drawable.display();
        });
        int dots = 0;
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                if (mo.grabImg.getRGB(x, y) == Color.GREEN.getRGB())
                    dots++;
        // The number of pure-green pixels must equal the landmark count, so each landmark shows as
        // exactly one such pixel.
        assertEquals(tem.size(), dots);

        pose(0, 0, 0, 0);
        // The list pairs an image with a 2D template; the answers are the list, the 3D template
        // and a third file that this job never reads.
        click("Batch Fit To Template", write("templates.txt", "grey.png p1.tem\n"), new File(m, "model.t3d"),
                new File(cwd, "unused.txt"));
        // The batch writes its result next to the 2D template as <template>_projected.tem.
        fitted.read(new File(m, "p1_projected.tem").getPath());
        for (int i = 0; i < tem.size(); i++)
            assertEquals(tem.getPoint(i).x, fitted.getPoint(i).x, 0.05);
    }

    /** The window shows the model as the fitters render it, here at scale 1.2. */
    static void window() throws Exception {
        pose(0, 0, 0, 0);
        // Scale is changed directly on the window and set back to 1 after the comparison.
        mo.scale = 1.2f;
        int[] widths = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            mo.grabbing = true;
            mo.drawable.display();
            FloatImage[] r = render();
            BufferedImage[] shown = { mo.grabImg, FloatImage.reconvertImage(r[0], r[1], r[2]) };
            // Counts the pixels on row 32 whose red differs from the grey background's 90 by more
            // than 30, once in the window grab and once in the fitter rendering; the two widths
            // must agree within 2.
            for (int k = 0; k < 2; k++)
                for (int x = 0; x < 64; x++)
                    if (Math.abs(new Color(shown[k].getRGB(x, 32)).getRed() - 90) > 30)
                        widths[k]++;
        });
        assertEquals(widths[1], widths[0], 2);
        mo.scale = 1;

        click("Load Image", new File(m, "red.png"));
        // After Load Image the background holds red.png's colour, which Estimate Texture should
        // carry into the texture centre.
        assertEquals(new Color(200, 40, 40).getRGB(), mo.background.getRGB(10, 10));
        click("Estimate Texture");
        Color c = new Color(mo.getTexture().getRGB(32, 32));
        assertEquals(200, c.getRed(), 10);
        assertEquals(40, c.getGreen(), 10);

        // Shape weight 40 makes the saved vertices differ from the mean face, so the z check on
        // vertex 40, the centre of the bump, means something.
        pose(0, 0, 40, 0);
        File obj = new File(m, "saved.obj");
        click("Save Object", obj);
        ObjectGeometry og = new ObjectGeometry();
        og.read(obj.getPath(), ObjectGeometry.getImgFile(obj.getPath()));
        assertEquals(N * N, og.getVertices().size());
        assertEquals(mo.newCoords[40].z, og.getVertices().get(40).z, 1e-3);
        c = new Color(og.getImage().getRGB(32, 32));
        // The saved texture's centre must stay within 15 of the estimated red: 200 for red and 40
        // for green.
        assertEquals(200, c.getRed(), 15);
        assertEquals(40, c.getGreen(), 15);
    }
}

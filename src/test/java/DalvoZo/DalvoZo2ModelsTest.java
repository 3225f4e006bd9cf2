package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.media.j3d.Morph;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.vecmath.Point3f;

import Facemorph.FloatImage;
import Facemorph.PCI;
import Facemorph.Template;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window's model jobs (warps, averages, comparisons, shape models), each through its own menu item.
 * Warp Reference and Shape PCA (Templates) write into the working directory by design and are not run here.
 */
public class DalvoZo2ModelsTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /** The window and folder the helpers below work on (DalvoZo2TemplateTest sets its own). */
    static DalvoZo2 window;
    static File root;

    @BeforeClass
    public static void open() throws Exception {
        root = dir.getRoot();
        javax.swing.SwingUtilities.invokeAndWait(() -> window = new DalvoZo2(null));
    }

    @AfterClass
    public static void close() {
        window.dispose();
    }

    static File mesh(String name, int n, double height, double shift) throws Exception {
        return mesh(name, n, height, shift, 0);
    }

    /** A textured n x n grid over [-40,40]^2 with a bump of the given height at (shift, 0), its vertices moved by Gaussian noise of the given spread. */
    static File mesh(String name, int n, double height, double shift, double noise) throws Exception {
        File obj = new File(root, name + ".obj");
        Random r = new Random(name.hashCode());
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                double x = -40 + 80.0 * i / (n - 1), y = -40 + 80.0 * j / (n - 1);
                double z = height * Math.exp(-((x - shift) * (x - shift) + y * y) / 800);
                s.append(String.format(Locale.ROOT, "v %f %f %f\n", x + noise * r.nextGaussian(), y + noise * r.nextGaussian(), z + noise * r.nextGaussian()));
            }
        }
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                s.append(String.format(Locale.ROOT, "vt %f %f\n", i / (n - 1.0), j / (n - 1.0)));
            }
        }
        for (int j = 0; j < n - 1; j++) {
            for (int i = 0; i < n - 1; i++) {
                int a = j * n + i + 1, b = a + 1, c = a + n + 1, d = a + n;
                s.append(String.format("f %d/%d %d/%d %d/%d\nf %d/%d %d/%d %d/%d\n", a, a, b, b, c, c, a, a, c, c, d, d));
            }
        }
        write(obj, s.toString());
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(r.nextInt()));
        g.fillRect(r.nextInt(12), r.nextInt(12), 4, 4);
        ImageIO.write(img, "jpg", new File(root, name + ".jpg"));
        return obj;
    }

    /**
     * A head: mesh's n x n grid bent round the cylinder of radius 75 about the y axis (x from -40 to 40 going to -135 to 135 degrees from +z),
     * its texture the cylinder map Match to Base reads: u the angle about the axis through the centre moved back by half the largest radius, v = 0.5 + y/100
     * (inside the band the method samples). The texture is mesh's drawn 16 times larger, so that its pixels are finer than the grid.
     */
    static File head(String name, int n) throws Exception {
        File obj = mesh(name, n, 0, 0);
        ObjectGeometry g = new ObjectGeometry();
        g.read(obj.getPath());
        for (Point3f p : g.getVertices()) {
            double a = p.x / 40 * 0.75 * Math.PI;
            p.set((float) (75 * Math.sin(a)), p.y, (float) (75 * Math.cos(a)));
        }
        Point3f c = g.getCentre();
        c.z -= g.getMaxRadius(c) / 2;
        java.util.List<String> lines = Files.readAllLines(obj.toPath());
        for (int k = 0; k < n * n; k++) {
            Point3f p = g.getVertices().get(k);
            lines.set(k, String.format(Locale.ROOT, "v %f %f %f", p.x, p.y, p.z));
            lines.set(n * n + k, String.format(Locale.ROOT, "vt %f %f", (Math.atan2(p.x, p.z - c.z) / Math.PI + 0.75) / 1.5, 0.5 + p.y / 100));
        }
        Files.write(obj.toPath(), lines);
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().drawImage(ImageIO.read(file(name + ".jpg")), 0, 0, 256, 256, null);
        ImageIO.write(img, "jpg", file(name + ".jpg"));
        return obj;
    }

    /** A version 3 template with the given points, no edges and no angles. */
    static File template(String name, double[]... pts) throws Exception {
        StringBuilder s = new StringBuilder("3\n" + pts.length + "\n");
        for (int i = 0; i < pts.length; i++) {
            s.append(String.format(Locale.ROOT, "(%f, %f, %f) Green \"p%d\"\n", pts[i][0], pts[i][1], pts[i][2], i));
        }
        File f = new File(root, name + ".t3d");
        write(f, s + "0\n0\n");
        return f;
    }

    static File write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    static File file(String name) {
        return new File(root, name);
    }

    static GuiDriver click(Object[] answers, String... path) throws Exception {
        GuiDriver d = GuiDriver.click(window.getJMenuBar(), answers, path);
        System.out.println(String.join(">", path) + " -> " + d.messages);
        return d;
    }

    static void open(File obj) throws Exception {
        click(new Object[] { obj }, "File", "Open...");
    }

    static Point3f vertex(int i) {
        return window.getObjectGeometry().getVertices().get(i);
    }

    static final double[][] FOUR = { { -30, -30, 0 }, { 30, -30, 0 }, { 0, 0, 30 }, { 0, 30, 0 } };

    /** Warp3D, Warp3D (Template), TPS, Auto Warp 3D, Transform and Batch Warp3D move the bump of A onto B's. */
    @Test
    public void warps() throws Exception {
        File a = mesh("warpA", 9, 30, 0), b = mesh("warpB", 9, 30, 10);
        File ta = template("warpA", FOUR);
        File tb = template("warpB", new double[][] { { -30, -30, 0 }, { 30, -30, 0 }, { 10, 0, 30 }, { 0, 30, 0 } });
        for (String[] item : new String[][] { { "Edit", "Warp3D" }, { "Edit", "Warp3D (Template)" }, { "Edit", "Warp3D TPS (Template)" } }) {
            open(a);
            click(new Object[] { ta }, "Template", "Load");
            GuiDriver d = click(item[1].equals("Warp3D") ? new Object[] { b, tb } : new Object[] { tb }, item);
            assertTrue(d.messages.toString(), d.messages.isEmpty());
            assertEquals(item[1], 10, vertex(40).x, 0.5);
            assertEquals(item[1], 10, window.getTemplate3D().getPoint(2).x, 0.5);
        }
        open(a);
        click(new Object[] { a, b, "0.5" }, "Statistics", "Transform");
        assertEquals(30 + (30 * Math.exp(-100 / 800.0) - 30) / 2, vertex(40).z, 1e-3);

        open(a);
        click(new Object[] { ta }, "Template", "Load");
        write(file("warplist.txt"), "warpB.obj\n");
        File out = dir.newFolder("warped");
        click(new Object[] { file("warplist.txt"), out }, "Edit", "Batch Warp3D");
        Template3D warped = new Template3D();
        warped.readTemplate(new File(out, "warpB_warped.t3d").getPath());
        assertEquals(10, warped.getPoint(2).x, 0.5);
        assertTrue(new File(out, "warpB_warped.obj").length() > 0);
        assertEquals(0, vertex(40).x, 1e-3);

        // a finer mesh, so that the coarse first pass of the automatic fit samples some vertices
        open(mesh("autoA", 30, 30, 0));
        GuiDriver d = click(new Object[] { null, mesh("autoB", 30, 30, 10) }, "Edit", "Auto Warp 3D");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        Point3f p = vertex(15 * 30 + 15);
        assertEquals(30 * Math.exp(-(p.x * p.x + p.y * p.y) / 800), p.z, 0.5);
    }

    static String status() {
        return GuiDriver.first(window.getContentPane(), JLabel.class).getText();
    }

    /** The colour of the key shown beside the status text, at the given x. */
    static int key(int x) {
        ImageIcon icon = (ImageIcon) GuiDriver.first(window.getContentPane(), JLabel.class).getIcon();
        return ((BufferedImage) icon.getImage()).getRGB(x, 30) & 0xffffff;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Averages of one and of a list of meshes, the comparisons against an average with either colour key, curvature and a morph. */
    @Test
    public void averages() throws Exception {
        StringBuilder list = new StringBuilder();
        float z = 0;
        for (int i = 0; i < 4; i++) {
            File f = mesh("face" + i, 9, 30, 0, 1);
            list.append("face" + i + ".obj\n");
            ObjectGeometry g = new ObjectGeometry();
            g.read(f.getPath());
            z += g.getVertices().get(40).z / 4;
        }
        open(file("face0.obj"));
        click(new Object[] { file("face1.obj") }, "Statistics", "Add to Average ...");
        click(new Object[] {}, "Statistics", "Display N");
        assertEquals("N = 2", status());
        click(new Object[] { write(file("faces.txt"), list.toString()) }, "Statistics", "Average List");
        click(new Object[] {}, "Statistics", "Display N");
        assertEquals("N = 4", status());
        assertEquals(z, vertex(40).z, 1e-3);
        click(new Object[] { file("avg.avg") }, "File", "Save Average");

        open(file("face1.obj"));
        click(new Object[] { file("avg.avg") }, "Statistics", "Compare Individual");
        assertEquals("Mahanalobis Distance", status());
        assertEquals(0x00ff00, key(0));
        write(file("key.txt"), "0 0 0 0\n10 255 255 255\n");
        click(new Object[] { file("key.txt") }, "Statistics", "Load indivdual key");
        click(new Object[] { file("avg.avg") }, "Statistics", "Compare Individual");
        assertEquals(0, key(0));
        open(file("avg.avg"));
        click(new Object[] { file("avg.avg") }, "Statistics", "Compare Averages");
        assertEquals("T-squared Probability", status());
        assertEquals(0x00ff00, key(255));
        click(new Object[] { file("key.txt") }, "Statistics", "Load average key");
        GuiDriver d = click(new Object[] { file("avg.avg") }, "Statistics", "Compare Averages");
        assertEquals(0, key(255));
        assertTrue(d.messages.toString(), d.messages.isEmpty());

        Object shape = field(window, "shape");
        d = click(new Object[] { "3" }, "Statistics", "Display Curvature");
        assertEquals("[Input scale 1..9]", d.messages.toString());
        assertNotEquals(shape, field(window, "shape"));

        click(new Object[] { write(file("morph.txt"), "face0.obj 1\nface1.obj 2\n") }, "Statistics", "View Morph");
        Morph morph = (Morph) field(window, "morph");
        MorphViewer viewer = null;
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof MorphViewer && w.isShowing()) {
                viewer = (MorphViewer) w;
            }
        }
        JSlider slider = null;
        for (java.awt.Component c : viewer.getContentPane().getComponents()) {
            if (c instanceof JSlider && "Frame select slider".equals(((JSlider) c).getToolTipText())) {
                slider = (JSlider) c;
            }
        }
        JSlider frames = slider;
        javax.swing.SwingUtilities.invokeAndWait(() -> frames.setValue(2));
        assertEquals(1, morph.getWeights()[1], 1e-9);
        MorphViewer v = viewer;
        javax.swing.SwingUtilities.invokeAndWait(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
        assertEquals(null, field(window, "morph"));
    }

    /** Shape models of a list of meshes and their use, the combined appearance model, and the average and PCA of templates. */
    @Test
    public void models() throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            mesh("pca" + i, 9, 20 + 5 * i, 0, 0.5);
            list.append("pca" + i + ".obj\n");
        }
        write(file("pca.txt"), list.toString());
        File models = dir.newFolder("models"), files = dir.newFolder("files"), cam = dir.newFolder("cam");
        File pc3 = new File(models, "shape.pc3");
        open(file("pca0.obj"));
        click(new Object[] { file("pca.txt"), pc3 }, "Statistics", "Shape PCA ...");
        click(new Object[] { file("pca.txt"), new File(files, "shape.pc3") }, "Statistics", "Shape PCA (Files)");
        for (File m : new File[] { models, files }) {
            assertTrue(new File(m, "average.avg").exists());
            assertTrue(Files.readAllLines(new File(m, "shape.pc3").toPath()).contains("pca3.obj"));
        }
        javax.media.j3d.TransformGroup scale = (javax.media.j3d.TransformGroup) field(window, "objScale");
        assertTrue(scale.indexOfChild((javax.media.j3d.Node) field(window, "shapeRoot")) >= 0);

        click(new Object[] { file("pca.txt"), pc3, "2", file("scores.csv") }, "Statistics", "PCA Analyse Shape");
        java.util.List<String> rows = Files.readAllLines(file("scores.csv").toPath());
        assertEquals(5, rows.size());
        double first = Double.parseDouble(rows.get(4).split(", ")[1]);
        assertTrue(rows.toString(), first > Double.parseDouble(rows.get(2).split(", ")[1]) && first > 0);
        click(new Object[] { file("scores.csv"), pc3, "2", "rec" }, "Statistics", "PCA Reconstruct");
        ObjectGeometry g = new ObjectGeometry();
        g.read(file("rec/pca3.obj").getPath());
        assertEquals(35, g.getVertices().get(40).z, 1.5);

        // a colour model of the four textures, to be combined with the shape model
        Template corners = new Template();
        for (int c = 0; c < 4; c++) {
            corners.addPoint(c == 1 || c == 2 ? 15 : 0, c < 2 ? 0 : 15);
        }
        Image[] imgs = new Image[4];
        FloatImage[] av = { new FloatImage(), new FloatImage(), new FloatImage() };
        for (int i = 0; i < 4; i++) {
            imgs[i] = ImageIO.read(file("pca" + i + ".jpg"));
            FloatImage[] rgb = { new FloatImage(), new FloatImage(), new FloatImage() };
            FloatImage.convertImage((BufferedImage) imgs[i], rgb[0], rgb[1], rgb[2]);
            for (int k = 0; k < 3; k++) {
                av[k].addToAverage(rgb[k], i);
            }
        }
        PCI pci = new PCI();
        pci.build(corners, av, imgs, new Template[] { corners, corners, corners, corners }, null, 1.0);
        pci.write(file("colour.pci").getPath());
        write(file("face.msk"), "0 1 2 3\n");
        click(new Object[] { file("pca.txt"), pc3, "2", file("colour.pci"), "1", file("face.msk"), new File(cam, "cam.pc3"), new File(cam, "cam.pci") },
                "Statistics", "Build CAM ...");
        assertTrue(Files.readAllLines(new File(cam, "cam.pc3").toPath()).contains("// Component count"));
        pci.read(new File(cam, "cam.pci").getPath(), 10);
        assertTrue(pci.getCount() > 0);

        // the shape model fits the mesh read (pca1) to the one shown (pca0)
        GuiDriver d = click(new Object[] { pc3, "2", file("pca1.obj") }, "Edit", "Auto Warp 3D");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        assertEquals(20, vertex(40).z, 1.5);

        StringBuilder tlist = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            template("tem" + i, new double[][] { { -30, -30, i }, { 30, -30, 0 }, { 0, 0, 30 + i * i }, { 0, 30, 0 } });
            tlist.append("tem" + i + ".t3d\n");
        }
        write(file("tems.txt"), tlist.toString());
        click(new Object[] { file("tems.txt") }, "Template", "Average Templates");
        assertEquals(1.5, window.getTemplate3D().getPoint(0).z, 0.2);
        assertEquals(33.5, window.getTemplate3D().getPoint(2).z, 0.3);
        click(new Object[] { file("tems.txt"), file("tems.pca") }, "Template", "PCA Templates");
        // the binary model ends with the 12 mean coordinates
        java.nio.ByteBuffer pca = java.nio.ByteBuffer.wrap(Files.readAllBytes(file("tems.pca").toPath()));
        int end = pca.limit() - 12 * 8;
        assertEquals(12, pca.getInt(end - 4));
        assertEquals(33.5, pca.getDouble(end + 8 * 8), 0.3);
    }

    /** Match to Base replaces the head shown by the base head chosen, warped onto its surface and carrying its texture. */
    @Test
    public void matchToBase() throws Exception {
        File base = head("base", 7), scan = head("scan", 9);
        write(file("base.tem"), "4\n0 0\n15 0\n15 15\n0 15\n0\n");
        open(scan);
        // the Delineator's template of the image shown, as delineating it would leave it
        Template t = new Template();
        t.read(file("base.tem").getPath());
        ((Delineator) field(window, "del")).getIZP().setTemplate(t);
        GuiDriver d = click(new Object[] { base }, "Statistics", "Match to Base ...");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        assertEquals(49, window.getObjectGeometry().getVertices().size());
        // the chosen head lies on the shown one's surface, its front centre in place and facing forward
        double distance = 0;
        for (Point3f p : window.getObjectGeometry().getVertices()) {
            distance += Math.abs(Math.hypot(p.x, p.z) - 75) / 49;
        }
        assertTrue("mean distance " + distance, distance < 1);
        assertEquals(0, vertex(24).x, 2);
        assertEquals(75, vertex(24).z, 2);
        assertEquals(1, window.getObjectGeometry().getNormals().get(24).z, 0.1);
        // the texture is now the scan's
        BufferedImage warped = window.getObjectGeometry().getImage();
        BufferedImage[] sources = { ImageIO.read(file("scan.jpg")), ImageIO.read(file("base.jpg")) };
        int[] diff = new int[2];
        for (int k = 0; k < 2; k++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    diff[k] += Math.abs((warped.getRGB(16 * x + 8, 16 * y + 8) & 0xff) - (sources[k].getRGB(16 * x + 8, 16 * y + 8) & 0xff));
                }
            }
        }
        assertTrue(diff[0] + " " + diff[1], diff[0] < diff[1]);
    }
}

package DalvoZo;

import static DalvoZo.DalvoZo2ModelsTest.click;
import static DalvoZo.DalvoZo2ModelsTest.field;
import static DalvoZo.DalvoZo2ModelsTest.file;
import static DalvoZo.DalvoZo2ModelsTest.mesh;
import static DalvoZo.DalvoZo2ModelsTest.open;
import static DalvoZo.DalvoZo2ModelsTest.status;
import static DalvoZo.DalvoZo2ModelsTest.template;
import static DalvoZo.DalvoZo2ModelsTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window's template jobs: files, display, editing with the mouse, measures, symmetry, plane and volume, plugins. */
public class DalvoZo2TemplateTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static DalvoZo2 window;

    @BeforeClass
    public static void start() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            window = new DalvoZo2(null);
            // picking on the canvas needs it on screen
            window.setVisible(true);
        });
    }

    @AfterClass
    public static void close() {
        window.dispose();
    }

    /** The helpers of DalvoZo2ModelsTest, on this class's window and folder. */
    @org.junit.Before
    public void use() {
        DalvoZo2ModelsTest.window = window;
        DalvoZo2ModelsTest.root = dir.getRoot();
    }

    static Template3D t3d() {
        return window.getTemplate3D();
    }

    static final double[][] FIVE = { { -30, -30, 0 }, { 30, -30, 0 }, { 0, 0, 30 }, { -20, 20, 0 }, { 20, 20, 0 } };

    /** Whether the group held in the window's field is shown under the scaled model. */
    static boolean shown(String name) throws Exception {
        Object group = field(window, name);
        return group != null && ((javax.media.j3d.Group) field(window, "objScale")).indexOfChild((javax.media.j3d.Node) group) >= 0;
    }

    /** Loading, naming, saving and showing a template, sphere and font size, moving it to the face, undo, delete and copying from a target. */
    @Test
    public void templateFiles() throws Exception {
        open(mesh("face", 9, 30, 0));
        // five points, an edge from 0 to 1 and an angle 0-2-1
        File t = write(file("face.t3d"), "3\n5\n(-30, -30, 0) Green \"p0\"\n(30, -30, 0) Green \"p1\"\n(0, 0, 30) Green \"p2\"\n"
                + "(-20, 20, 0) Green \"p3\"\n(20, 20, 0) Green \"p4\"\n1\n0 1\n1\n0 2 1\n");
        click(new Object[] { t }, "Template", "Load");
        assertEquals(5, t3d().getCount());
        assertTrue(shown("tbg"));
        click(new Object[] { write(file("names.txt"), "a b c \"left eye\" e\n") }, "Template", "Load Names");
        assertEquals("left eye", t3d().getName(3));
        click(new Object[] { file("saved.txt") }, "Template", "Save Names");
        assertEquals("\"left eye\"", Files.readAllLines(file("saved.txt").toPath()).get(3));
        click(new Object[] { file("saved.t3d") }, "Template", "Save");
        Template3D saved = new Template3D();
        saved.readTemplate(file("saved.t3d").getPath());
        assertEquals("left eye", saved.getName(3));
        assertEquals(30, saved.getPoint(2).z, 1e-6);
        assertEquals(1, saved.getEdges().size());

        for (String[] item : new String[][] { { "Display Names", "tnbg" }, { "Display Edges", "paths" }, { "Display Angles", "angles" } }) {
            click(new Object[] {}, "Template", item[0]);
            assertTrue(item[0], shown(item[1]));
        }
        click(new Object[] {}, "Template", "Display Template");
        assertTrue(!shown("tbg"));
        click(new Object[] {}, "Template", "Display Template");
        assertTrue(shown("tbg"));

        click(new Object[] { "4" }, "Template", "Set Sphere Size");
        assertEquals(4, t3d().getSphereSize(), 0);
        click(new Object[] { "20" }, "Template", "Set Font Size");
        assertEquals(20, t3d().getFontSize());

        click(new Object[] {}, "Template", "Move to Face");
        assertEquals(3.04, t3d().getPoint(0).z, 0.01);
        click(new Object[] {}, "Template", "Undo");
        assertEquals(0, t3d().getPoint(0).z, 0);
        click(new Object[] {}, "Template", "Delete all");
        assertEquals(0, t3d().getCount());
        click(new Object[] {}, "Template", "Undo");
        assertEquals(5, t3d().getCount());

        // points on the vertices of a lower bump go to the same vertices of this one
        mesh("src", 9, 20, 0);
        double[][] onSource = new double[FIVE.length][];
        for (int i = 0; i < FIVE.length; i++) {
            double x = FIVE[i][0], y = FIVE[i][1];
            onSource[i] = new double[] { x, y, 20 * Math.exp(-(x * x + y * y) / 800) };
        }
        template("src", onSource);
        click(new Object[] { file("src.obj"), file("src.t3d") }, "Template", "Copy template from target");
        for (int i = 0; i < FIVE.length; i++) {
            assertEquals(1.5 * onSource[i][2], t3d().getPoint(i).z, 1e-3);
        }

        // the outer hair line is points 145 to 157
        double[][] many = new double[160][];
        for (int i = 0; i < many.length; i++) {
            many[i] = new double[] { i % 16 * 5 - 40, i / 16 * 8 - 40, 0 };
        }
        click(new Object[] { template("many", many) }, "Template", "Load");
        click(new Object[] {}, "Template", "Remove Outer Hair Points");
        assertEquals(147, t3d().getCount());
        assertEquals("p158", t3d().getName(145));
    }

    /** Sends a right-button mouse event of the given kind to the canvas at (x, y), answering the dialogs it opens. */
    static GuiDriver mouse(int id, int x, int y, int modifiers, Object... answers) throws Exception {
        // Java 3D updates the bounds of new or moved spheres in threads of its own
        Thread.sleep(300);
        javax.media.j3d.Canvas3D c = window.getCanvas();
        GuiDriver d = GuiDriver.run(answers, () -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON3)), () -> true);
        System.out.println("mouse " + id + " " + x + "," + y + " -> " + d.messages + " " + status());
        return d;
    }

    static GuiDriver rightClick(int x, int y, Object... answers) throws Exception {
        return mouse(MouseEvent.MOUSE_CLICKED, x, y, InputEvent.BUTTON3_MASK, answers);
    }

    /** The height of the bump of mesh("grid", 9, 30, 0) at the point, within its flat triangles. */
    static void onSurface(Point3d p) {
        assertEquals(p.toString(), 30 * Math.exp(-(p.x * p.x + p.y * p.y) / 800), p.z, 1.5);
    }

    /** Every mouse mode of the Template and Symmetry menus, with right clicks on the canvas. */
    @Test
    public void mouseModes() throws Exception {
        open(mesh("grid", 9, 30, 0));
        // Delete all also switches to Add Point
        click(new Object[] {}, "Template", "Delete all");
        int[][] at = { { 400, 400 }, { 340, 400 }, { 460, 400 }, { 400, 340 } };
        for (int[] xy : at) {
            rightClick(xy[0], xy[1]);
        }
        assertEquals(4, t3d().getCount());
        Point3d p0 = new Point3d(t3d().getPoint(0)), p2 = new Point3d(t3d().getPoint(2));
        assertTrue(t3d().getPoint(1).x < p0.x - 5 && p2.x > p0.x + 5 && t3d().getPoint(3).y > p0.y + 5);
        for (Point3d p : t3d().getCoords()) {
            onSurface(p);
        }

        click(new Object[] {}, "Template", "Name Point");
        assertEquals("[New point name]", rightClick(400, 400, "nose").messages.toString());
        assertEquals("nose", t3d().getName(0));
        click(new Object[] {}, "Template", "Select Point");
        rightClick(340, 400);
        assertTrue(status(), status().contains("Point 1"));

        click(new Object[] {}, "Template", "Move Point");
        mouse(MouseEvent.MOUSE_PRESSED, 340, 400, InputEvent.BUTTON3_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 330, 400, InputEvent.BUTTON3_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 320, 400, InputEvent.BUTTON3_MASK);
        Point3d p1 = new Point3d(t3d().getPoint(1));
        assertEquals(p0.x - 13.5, p1.x, 1);
        onSurface(p1);

        click(new Object[] {}, "Template", "Add Edge");
        rightClick(400, 400);
        rightClick(320, 400);
        assertEquals(1, t3d().getEdges().size());
        assertEquals(1, t3d().getEdges().get(0).getTarget());
        click(new Object[] {}, "Template", "Add Angle");
        rightClick(320, 400);
        rightClick(400, 400);
        rightClick(460, 400);
        assertArrayEquals(new int[] { 1, 0, 2 }, t3d().getAngles().get(0));

        click(new Object[] {}, "Template", "Add Point Same X");
        rightClick(400, 400);
        rightClick(430, 460);
        click(new Object[] {}, "Template", "Add Point Same Y");
        rightClick(400, 400);
        rightClick(430, 460);
        assertEquals(p0.x, t3d().getPoint(4).x, 1e-9);
        assertTrue(t3d().getPoint(4).y < p0.y - 5);
        assertEquals(p0.y, t3d().getPoint(5).y, 1e-9);
        assertTrue(t3d().getPoint(5).x > p0.x + 2);
        click(new Object[] {}, "Template", "Add Mid Point (XY)");
        rightClick(320, 400);
        rightClick(460, 400);
        assertEquals(7, t3d().getCount());
        assertEquals((p1.x + p2.x) / 2, t3d().getPoint(6).x, 1e-9);
        assertEquals(p1, t3d().getPoint(1));
        for (Point3d p : t3d().getCoords()) {
            onSurface(p);
        }

        click(new Object[] {}, "Symmetry", "Pair 2 Points");
        rightClick(320, 400);
        rightClick(460, 400);
        assertEquals("[(1,2)]", t3d().getPairs().toString());
        // the automated pairing starts again from the first point
        click(new Object[] {}, "Symmetry", "Automated Pair Points");
        rightClick(400, 340);
        assertEquals("[(0,3)]", t3d().getPairs().toString());

        click(new Object[] {}, "Template", "Delete Point");
        rightClick(400, 340);
        assertEquals(6, t3d().getCount());
        assertEquals(p0.x, t3d().getPoint(3).x, 1e-9);
        click(new Object[] {}, "Template", "Undo");
        assertEquals(7, t3d().getCount());
    }

    static final double[][] PAIRED = { { -30, -30, 0 }, { 32, -30, 0 }, { 0, 0, 30 }, { -20, 20, 0 }, { 20, 20, 0 } };

    @Test
    public void measures() throws Exception {
        open(mesh("sym", 9, 30, 0));
        File t = write(file("sym.t3d"), "3\n5\n(-30, -30, 0) Green \"p0\"\n(32, -30, 0) Green \"p1\"\n(0, 0, 30) Green \"p2\"\n"
                + "(-20, 20, 0) Green \"p3\"\n(20, 20, 0) Green \"p4\"\n1\n0 1\n1\n0 2 1\n");
        click(new Object[] { t }, "Template", "Load");
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(console));
        try {
            click(new Object[] {}, "Template", "Measure Face");
        } finally {
            System.setOut(out);
        }
        System.out.println("CONSOLE " + console);
        click(new Object[] { file("m.csv"), "Names" }, "Template", "Measure Face to File");
        System.out.println(Files.readAllLines(file("m.csv").toPath()));
        template("a", FIVE);
        template("b", PAIRED);
        click(new Object[] { write(file("batch.txt"), "a.t3d\nb.t3d\n"), file("batch.csv"), "Numbers" }, "Template", "Batch Measure...");
        System.out.println(Files.readAllLines(file("batch.csv").toPath()));
        click(new Object[] { t }, "Template", "Load");
        click(new Object[] { file("a.t3d"), file("pa.csv") }, "Statistics", "Procrust Absolute Distances");
        System.out.println(Files.readAllLines(file("pa.csv").toPath()));
        click(new Object[] { t }, "Template", "Load");
        click(new Object[] { file("a.t3d"), file("px.csv") }, "Statistics", "Procrust XYZ Distances");
        System.out.println(Files.readAllLines(file("px.csv").toPath()));

        click(new Object[] { t }, "Template", "Load");
        click(new Object[] { write(file("pairs.sym2"), "2 (0,1) (3,4)\n") }, "Symmetry", "Load Point Pairs");
        System.out.println(t3d().getPairs() + status());
        click(new Object[] { file("saved.sym2") }, "Symmetry", "Save Point Pairs");
        System.out.println(Files.readAllLines(file("saved.sym2").toPath()));
        click(new Object[] { file("mx.csv"), "Numbers" }, "Symmetry", "Measure Mirrored Absolute Distances(X=0 Mirror)");
        System.out.println(Files.readAllLines(file("mx.csv").toPath()) + " " + t3d().getCoords());
        click(new Object[] { file("mxyz.csv"), "Names" }, "Symmetry", "Measure Mirrored XYZ Distances(X=0 Mirror)");
        System.out.println(Files.readAllLines(file("mxyz.csv").toPath()) + " " + t3d().getCoords());
        click(new Object[] { file("mb.csv"), "Numbers" }, "Symmetry", "Measure Mirrored Absolute Distances(Best Fit Mirror)");
        System.out.println(Files.readAllLines(file("mb.csv").toPath()) + " " + t3d().getCoords());
        click(new Object[] { file("mbxyz.csv"), "Numbers" }, "Symmetry", "Measure Mirrored XYZ Distances(Best Fit Mirror)");
        System.out.println(Files.readAllLines(file("mbxyz.csv").toPath()) + " " + t3d().getCoords());
        click(new Object[] {}, "Symmetry", "Mirror Template (X=0 Plane)");
        System.out.println(t3d().getCoords());
        click(new Object[] {}, "Symmetry", "Mirror Mesh (X=0 Plane)");
        System.out.println(t3d().getCoords() + " " + DalvoZo2ModelsTest.vertex(0));
        click(new Object[] {}, "Symmetry", "Symmetrise");
        System.out.println(t3d().getCoords() + " " + DalvoZo2ModelsTest.vertex(0)+ " " + DalvoZo2ModelsTest.vertex(8));
    }
}

/*
 * Drives the template, symmetry, volume and plugin menus of one visible DalvoZo2 window through
 * GuiDriver, and sends right-button mouse events straight to its Java 3D canvas. It then checks
 * the window's Template3D, fields read by reflection and files written to a temporary folder. The
 * static helpers of DalvoZo2ModelsTest act on that class's static window and root, so a @Before
 * step points them at this class's window and folder before each test. Each test opens its own
 * mesh first, because the one window, with whatever template, mode or plane a test leaves in it,
 * is shared by every test.
 */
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
import static org.junit.Assert.assertThrows;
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

    /**
     * Shared by every test, so state a test leaves in it, such as the loaded template or the
     * chosen mouse mode, is still there for the next.
     */
    static DalvoZo2 window;

    @BeforeClass
    public static void start() throws Exception {
        // Built on the Swing event thread, and invokeAndWait blocks until the window is assigned,
        // so no test can see it null.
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
        // Without these two assignments the borrowed helpers would click the other class's window,
        // or a null one, and write into its folder.
        DalvoZo2ModelsTest.window = window;
        DalvoZo2ModelsTest.root = dir.getRoot();
    }

    /**
     * Read again on every call, since loading, undo and plugins can replace the window's template
     * object.
     */
    static Template3D t3d() {
        return window.getTemplate3D();
    }

    /**
     * Every x and y here is a multiple of 10, so on the 9 x 9 grid over [-40,40] each point sits
     * exactly on a vertex.
     */
    static final double[][] FIVE = { { -30, -30, 0 }, { 30, -30, 0 }, { 0, 0, 30 }, { -20, 20, 0 }, { 20, 20, 0 } };

    /** Whether the group held in the window's field is shown under the scaled model. */
    static boolean shown(String name) throws Exception {
        Object group = field(window, name);
        // False both when the window has not built the group yet and when a toggle has detached it
        // from objScale.
        return group != null && ((javax.media.j3d.Group) field(window, "objScale")).indexOfChild((javax.media.j3d.Node) group) >= 0;
    }

    /** Loading, naming, saving and showing a template, sphere and font size, moving it to the face, undo, delete and copying from a target. */
    @Test
    public void templateFiles() throws Exception {
        open(mesh("face", 9, 30, 0));
        // five points, an edge from 0 to 1 and an angle 0-2-1
        File t = write(file("face.t3d"), "3\n5\n(-30, -30, 0) Green \"p0\"\n(30, -30, 0) Green \"p1\"\n(0, 0, 30) Green \"p2\"\n"
                + "(-20, 20, 0) Green \"p3\"\n(20, 20, 0) Green \"p4\"\n1\n0 1\n1\n0 2 1\n");
        // The file's last lines declare one edge (0 1) and one angle (0 2 1), which the edge count
        // after saving checks.
        click(new Object[] { t }, "Template", "Load");
        assertEquals(5, t3d().getCount());
        assertTrue(shown("tbg"));
        // The quotes make "left eye" one name, so the five tokens name the five points and the
        // fourth gets the two-word name.
        click(new Object[] { write(file("names.txt"), "a b c \"left eye\" e\n") }, "Template", "Load Names");
        assertEquals("left eye", t3d().getName(3));
        click(new Object[] { file("saved.txt") }, "Template", "Save Names");
        // Saved one name per line and in quotes, so the fourth line holds the quoted name.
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
        // The item toggles, so the first click hides the template and the second shows it again.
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
        // Undo puts the point back exactly at z = 0, and the later Delete all then Undo restores
        // all five points.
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
            // Source heights use the lower bump of 20, so with the shown bump of 30 each copied
            // point should be 1.5 times as high, for example point 2 at (0,0) going from 20 to 30.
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
            // 160 points on a 16 x 10 grid, x from -40 to 35 in steps of 5 and y from -40 to 32 in
            // steps of 8, all named p0 to p159 by template().
            many[i] = new double[] { i % 16 * 5 - 40, i / 16 * 8 - 40, 0 };
        }
        click(new Object[] { template("many", many) }, "Template", "Load");
        click(new Object[] {}, "Template", "Remove Outer Hair Points");
        // Removing 13 points leaves 147, and the point first named p158 moves down to index 145.
        assertEquals(147, t3d().getCount());
        assertEquals("p158", t3d().getName(145));
    }

    /** Sends a right-button mouse event of the given kind to the canvas at (x, y), answering the dialogs it opens. */
    static GuiDriver mouse(int id, int x, int y, int modifiers, Object... answers) throws Exception {
        // Java 3D updates the bounds of new or moved spheres in threads of its own
        Thread.sleep(300);
        // Read again on each call rather than cached in a field.
        javax.media.j3d.Canvas3D c = window.getCanvas();
        // dispatchEvent delivers the event to the canvas at once on the calling thread rather than
        // posting it to the event queue; the click count is 1 and the button is the right one.
        GuiDriver d = GuiDriver.run(answers, () -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON3)), () -> true);
        System.out.println("mouse " + id + " " + x + "," + y + " -> " + d.messages + " " + status());
        return d;
    }

    static GuiDriver rightClick(int x, int y, Object... answers) throws Exception {
        // Only a MOUSE_CLICKED event is sent, with no press or release before it.
        return mouse(MouseEvent.MOUSE_CLICKED, x, y, InputEvent.BUTTON3_MASK, answers);
    }

    /** The height of the bump of mesh("grid", 9, 30, 0) at the point, within its flat triangles. */
    static void onSurface(Point3d p) {
        // The 1.5 tolerance covers the gap between the Gaussian and the flat triangles: at (5,0)
        // the curve gives 30*exp(-25/800) = 29.08, while halfway between the vertices at (0,0),
        // 30, and (10,0), 26.47, the triangle gives 28.24.
        assertEquals(p.toString(), 30 * Math.exp(-(p.x * p.x + p.y * p.y) / 800), p.z, 1.5);
    }

    /** Every mouse mode of the Template and Symmetry menus, with right clicks on the canvas. */
    @Test
    public void mouseModes() throws Exception {
        open(mesh("grid", 9, 30, 0));
        // Delete all also switches to Add Point
        click(new Object[] {}, "Template", "Delete all");
        // The centre, then 60 pixels left, right and up of it; clicking each in Add Point mode
        // makes points 0 to 3 in that order.
        int[][] at = { { 400, 400 }, { 340, 400 }, { 460, 400 }, { 400, 340 } };
        for (int[] xy : at) {
            rightClick(xy[0], xy[1]);
        }
        assertEquals(4, t3d().getCount());
        Point3d p0 = new Point3d(t3d().getPoint(0)), p2 = new Point3d(t3d().getPoint(2));
        // Screen left gives smaller x, right larger x, and up larger y, each more than 5 units
        // from point 0.
        assertTrue(t3d().getPoint(1).x < p0.x - 5 && p2.x > p0.x + 5 && t3d().getPoint(3).y > p0.y + 5);
        for (Point3d p : t3d().getCoords()) {
            onSurface(p);
        }

        click(new Object[] {}, "Template", "Name Point");
        // The dialog's prompt is the one message recorded, and its answer names the point under
        // the click, point 0.
        assertEquals("[New point name]", rightClick(400, 400, "nose").messages.toString());
        assertEquals("nose", t3d().getName(0));
        click(new Object[] {}, "Template", "Select Point");
        rightClick(340, 400);
        assertTrue(status(), status().contains("Point 1"));

        click(new Object[] {}, "Template", "Move Point");
        // Press on point 1, drag through 330 and release at 320, 80 pixels left of the centre,
        // where the point is expected 13.5 units left of point 0.
        mouse(MouseEvent.MOUSE_PRESSED, 340, 400, InputEvent.BUTTON3_MASK);
        mouse(MouseEvent.MOUSE_DRAGGED, 330, 400, InputEvent.BUTTON3_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 320, 400, InputEvent.BUTTON3_MASK);
        Point3d p1 = new Point3d(t3d().getPoint(1));
        assertEquals(p0.x - 13.5, p1.x, 1);
        onSurface(p1);

        // Two clicks give one edge; its first click was point 0, and the edge's target is the
        // second, point 1.
        click(new Object[] {}, "Template", "Add Edge");
        rightClick(400, 400);
        rightClick(320, 400);
        assertEquals(1, t3d().getEdges().size());
        assertEquals(1, t3d().getEdges().get(0).getTarget());
        click(new Object[] {}, "Template", "Add Angle");
        rightClick(320, 400);
        rightClick(400, 400);
        rightClick(460, 400);
        // The angle keeps the order of the clicks, 1 then 0 then 2.
        assertArrayEquals(new int[] { 1, 0, 2 }, t3d().getAngles().get(0));

        // In each of these modes the first click picks point 0 and the second places a new point
        // keeping its x (point 4) or its y (point 5).
        click(new Object[] {}, "Template", "Add Point Same X");
        rightClick(400, 400);
        rightClick(430, 460);
        click(new Object[] {}, "Template", "Add Point Same Y");
        rightClick(400, 400);
        rightClick(430, 460);
        assertEquals(p0.x, t3d().getPoint(4).x, 1e-9);
        // The second click is 60 pixels lower on screen, so the new point's y falls below point
        // 0's.
        assertTrue(t3d().getPoint(4).y < p0.y - 5);
        assertEquals(p0.y, t3d().getPoint(5).y, 1e-9);
        assertTrue(t3d().getPoint(5).x > p0.x + 2);
        // Makes point 6 halfway in x between points 1 and 2 without moving either, and still on
        // the surface.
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
        // Clicking points 1 and 2 records one pair in that order.
        assertEquals("[(1,2)]", t3d().getPairs().toString());
        // the automated pairing starts again from the first point
        click(new Object[] {}, "Symmetry", "Automated Pair Points");
        rightClick(400, 340);
        // A single click on point 3 is paired with point 0 and replaces the earlier pair.
        assertEquals("[(0,3)]", t3d().getPairs().toString());

        click(new Object[] {}, "Template", "Delete Point");
        // Deleting point 3 shifts the later points down, so the new point 3 is the former point 4,
        // which has point 0's x.
        rightClick(400, 340);
        assertEquals(6, t3d().getCount());
        assertEquals(p0.x, t3d().getPoint(3).x, 1e-9);
        click(new Object[] {}, "Template", "Undo");
        assertEquals(7, t3d().getCount());
    }

    static java.util.List<String> lines(String name) throws Exception {
        return Files.readAllLines(file(name).toPath());
    }

    /** A template whose pairs (0,1) and (3,4) lie 2 off symmetric in x, with an edge 0-1 and an angle 0-2-1. */
    static File paired(String name, double x1) throws Exception {
        // With x1 = 30 the template is symmetric about x = 0; with 32 only point 1 is off, by 2,
        // while points 3 and 4 stay mirror images.
        return write(file(name + ".t3d"), "3\n5\n(-30, -30, 0) Green \"p0\"\n(" + x1 + ", -30, 0) Green \"p1\"\n(0, 0, 30) Green \"p2\"\n"
                + "(-20, 20, 0) Green \"p3\"\n(20, 20, 0) Green \"p4\"\n1\n0 1\n1\n0 2 1\n");
    }

    /** Measures to the console, to a file and of a list, Procrustes distances, and the Symmetry menu. */
    @Test
    public void measuresAndSymmetry() throws Exception {
        open(mesh("sym", 9, 30, 0));
        // For sym, edge 0-1 is 62 long and the angle at (0,0,30) has cosine 840/sqrt(2700*2824) =
        // 0.304, about 72.29 degrees; for a, 60 and cosine 1/3, about 70.53 degrees.
        File t = paired("sym", 32), a = paired("a", 30);
        click(new Object[] { t }, "Template", "Load");
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream console = new java.io.ByteArrayOutputStream();
        // Captures what Measure Face prints; the finally block restores the real stream even if
        // the click throws.
        System.setOut(new java.io.PrintStream(console));
        try {
            click(new Object[] {}, "Template", "Measure Face");
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString(), console.toString().contains("Edge_0, Angle_0, point 0 x,") && console.toString().contains("\n62.0, 72.2897"));
        // Answering Names heads the columns with point names such as p0-p1, while Numbers gives
        // the Edge_0, Angle_0 style header.
        click(new Object[] { file("m.csv"), "Names" }, "Template", "Measure Face to File");
        assertTrue(lines("m.csv").get(0).startsWith("p0-p1, p0-p2-p1, p0 x, p0 y, p0 z,"));
        assertTrue(lines("m.csv").get(1).startsWith("62.0, 72.2897"));
        click(new Object[] { write(file("batch.txt"), "sym.t3d\na.t3d\n"), file("batch.csv"), "Numbers" }, "Template", "Batch Measure...");
        assertTrue(lines("batch.csv").get(0).startsWith("Name, Edge_0, Angle_0, point 0 x,"));
        assertTrue(lines("batch.csv").get(2).startsWith("a.t3d, 60.0, 70.52"));

        for (boolean absolute : new boolean[] { true, false }) {
            click(new Object[] { t }, "Template", "Load");
            click(new Object[] { a, file("p.csv") }, "Statistics", absolute ? "Procrust Absolute Distances" : "Procrust XYZ Distances");
            String[] d = lines("p.csv").get(1).split(", ");
            // One value per point when absolute and three per point for x, y and z, so d[1] and
            // d[3] are point 1's and point 3's distance in the first case and their x in the
            // second.
            assertEquals(absolute ? 5 : 15, d.length);
            // aligned, the two templates differ most at point 1
            assertTrue(Math.abs(Double.parseDouble(d[absolute ? 1 : 3])) > Math.abs(Double.parseDouble(d[absolute ? 3 : 9])));
        }

        click(new Object[] { t }, "Template", "Load");
        click(new Object[] { write(file("pairs.sym2"), "2 (0,1) (3,4)\n") }, "Symmetry", "Load Point Pairs");
        assertEquals("[(0,1), (3,4)]", t3d().getPairs().toString());
        click(new Object[] { file("saved.sym2") }, "Symmetry", "Save Point Pairs");
        // Written back as the count, then each pair, each followed by a space.
        assertEquals("2 (0,1) (3,4) ", lines("saved.sym2").get(0));
        click(new Object[] { file("mx.csv"), "Numbers" }, "Symmetry", "Measure Mirrored Absolute Distances(X=0 Mirror)");
        // Point 0 mirrored to x = 30 lies 2 from point 1 at 32, and the same holds the other way;
        // points 2, 3 and 4 are already symmetric, giving 0.
        assertEquals("2.0, 2.0, 0.0, 0.0, 0.0, ", lines("mx.csv").get(1));
        click(new Object[] { file("mx.csv"), "Names" }, "Symmetry", "Measure Mirrored XYZ Distances(X=0 Mirror)");
        assertTrue(lines("mx.csv").get(0).startsWith("p0 x, p0 y, p0 z,"));
        assertTrue(lines("mx.csv").get(1).startsWith("2.0, 0.0, 0.0, 2.0, 0.0, 0.0, 0.0,"));
        click(new Object[] { file("mb.csv"), "Numbers" }, "Symmetry", "Measure Mirrored Absolute Distances(Best Fit Mirror)");
        // A best-fit plane takes up part of the 2 unit asymmetry, so every distance stays under 1.
        for (String d : lines("mb.csv").get(1).split(", ")) {
            assertTrue(Double.parseDouble(d) < 1);
        }
        // measuring, and cancelling it, leave the template as it was
        click(new Object[] { file("mb.csv"), null }, "Symmetry", "Measure Mirrored XYZ Distances(Best Fit Mirror)");
        click(new Object[] { file("mx.csv"), null }, "Symmetry", "Measure Mirrored XYZ Distances(X=0 Mirror)");
        assertEquals(-30, t3d().getPoint(0).x, 1e-9);
        assertEquals(32, t3d().getPoint(1).x, 1e-9);
        assertEquals(20, t3d().getPoint(4).x, 1e-9);

        click(new Object[] {}, "Symmetry", "Mirror Template (X=0 Plane)");
        // Each mirrored point takes its partner's index: point 0 gets the negated x of point 1 and
        // point 1 that of point 0.
        assertEquals(-32, t3d().getPoint(0).x, 1e-9);
        assertEquals(30, t3d().getPoint(1).x, 1e-9);
        float x0 = DalvoZo2ModelsTest.vertex(0).x;
        click(new Object[] {}, "Symmetry", "Mirror Mesh (X=0 Plane)");
        assertEquals(-x0, DalvoZo2ModelsTest.vertex(0).x, 1e-6);
        // The template is mirrored with the mesh, which puts point 1 back at x = 32.
        assertEquals(32, t3d().getPoint(1).x, 1e-9);

        click(new Object[] {}, "Symmetry", "Symmetrise");
        // every vertex has its mirror image in x
        java.util.Vector<javax.vecmath.Point3f> v = window.getObjectGeometry().getVertices();
        // Checks all vertex pairs, 81 x 81 here, with a 1e-3 tolerance on each coordinate.
        for (javax.vecmath.Point3f p : v) {
            boolean mirrored = false;
            for (javax.vecmath.Point3f q : v) {
                mirrored |= Math.abs(p.x + q.x) < 1e-3 && Math.abs(p.y - q.y) < 1e-3 && Math.abs(p.z - q.z) < 1e-3;
            }
            assertTrue(p.toString(), mirrored);
        }
    }

    static int selected() throws Exception {
        // The number of entries in the window's current area selection, read by reflection.
        return ((java.util.List<?>) field(window, "selection")).size();
    }

    /**
     * One press, one drag to the end point and a release there, all with the right button plus the
     * given modifiers.
     */
    static void drag(int modifiers, int x0, int y0, int x1, int y1) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, InputEvent.BUTTON3_MASK | modifiers);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, InputEvent.BUTTON3_MASK | modifiers);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, InputEvent.BUTTON3_MASK | modifiers);
    }

    /** Areas picked with Alt and the right button, their files, the volumes to a plane and to a surface, and the plane itself. */
    @Test
    public void planeAndVolume() throws Exception {
        open(mesh("vol", 9, 30, 0));
        mesh("low", 9, 20, 0);
        click(new Object[] {}, "Volume", "Select Area");
        // Eleven Alt drags along the row y = 400 from 360 to 440, each adding what lies under it
        // to the area.
        for (int x = 360; x <= 440; x += 8) {
            mouse(MouseEvent.MOUSE_DRAGGED, x, 400, InputEvent.BUTTON3_MASK | InputEvent.ALT_MASK);
        }
        int n = selected();
        click(new Object[] {}, "Volume", "Delete Area");
        mouse(MouseEvent.MOUSE_DRAGGED, 400, 400, InputEvent.BUTTON3_MASK | InputEvent.ALT_MASK);
        // The single drag in Delete Area mode must remove some of the selection without emptying
        // it.
        assertTrue(n + " then " + selected(), n > 2 && selected() > 0 && selected() < n);
        n = selected();
        click(new Object[] { file("a.area") }, "Volume", "Save Area");
        click(new Object[] {}, "Volume", "Clear Area");
        assertEquals(0, selected());
        click(new Object[] { file("a.area") }, "Volume", "Load Area");
        // Saving, clearing and loading give back a selection of the same size.
        assertEquals(n, selected());

        GuiDriver d = click(new Object[] {}, "Volume", "Measure Volume (PM)");
        // The volume is the number after the message's fixed prefix.
        float toZero = Float.parseFloat(d.messages.get(0).substring("Volume to plane = ".length()));
        d = click(new Object[] {}, "Volume", "Measure Volume To Surface");
        // Measured against the shown mesh itself, the volume to surface is 0.
        assertEquals(0, Float.parseFloat(d.messages.get(0).substring("Volume to surface = ".length())), 1e-3);
        click(new Object[] { write(file("areas.txt"), "a.area\n"), file("areas.csv") }, "Volume", "Batch Measure Volume to Plane");
        assertEquals("a.area, " + toZero, lines("areas.csv").get(0));
        click(new Object[] { write(file("surf.txt"), "a.area low.obj\n"), file("surf.csv") }, "Volume", "Batch Measure Volume to Surface");
        // The volume is the third column; the 20 high bump of low.obj lies between the plane z = 0
        // and the 30 high shown bump, so the volume is positive but less than to the plane.
        float toLow = Float.parseFloat(lines("surf.csv").get(0).split(", ")[2]);
        assertTrue(toLow > 0 && toLow < toZero);

        // raising the plane to z = 5 takes 5 times the area's projection off the volume
        click(new Object[] { "0\t0\t0\t0\t5\t0" }, "Volume", "Set Plane");
        // Six tab-separated numbers give the plane z = 5, kept as (a, b, c, d) with z - 5 = 0.
        assertArrayEquals(new float[] { 0, 0, 1, -5 }, window.getPlane(), 1e-6f);
        d = click(new Object[] {}, "Volume", "Measure Volume (PM)");
        assertTrue(d.messages.toString(), Float.parseFloat(d.messages.get(0).substring("Volume to plane = ".length())) < toZero - 10);

        // Ctrl and the right button move the plane in z, the right button alone within it, Shift turns it
        click(new Object[] {}, "Volume", "Move Plane");
        assertTrue(shown("pbg"));
        drag(InputEvent.CTRL_MASK, 400, 400, 400, 420);
        // A Ctrl drag 20 pixels down raises the plane from z = 5 to z = 15.
        assertArrayEquals(new float[] { 0, 0, 1, -15 }, window.getPlane(), 1e-4f);
        drag(0, 400, 400, 420, 400);
        // A plain drag moves the plane within itself, so its equation is unchanged.
        assertArrayEquals(new float[] { 0, 0, 1, -15 }, window.getPlane(), 1e-4f);
        drag(InputEvent.SHIFT_MASK, 400, 400, 580, 400);
        // A 180 pixel Shift drag turns the normal from z to x, giving the plane x = 10.
        assertArrayEquals(new float[] { 1, 0, 0, -10 }, window.getPlane(), 1e-4f);
        click(new Object[] {}, "Volume", "Display Plane");
        // Display Plane hides the plane's group and New Plane shows it again.
        assertTrue(!shown("pbg"));
        click(new Object[] {}, "Volume", "New Plane");
        assertTrue(shown("pbg"));

        click(new Object[] { paired("s", 30) }, "Template", "Load");
        click(new Object[] { write(file("pairs.sym2"), "2 (0,1) (3,4)\n") }, "Symmetry", "Load Point Pairs");
        click(new Object[] {}, "Volume", "Estimate Symmetry Plane");
        // Template s is symmetric about x = 0 in both pairs, so the estimate is that plane, with
        // its normal along -x.
        assertArrayEquals(new float[] { -1, 0, 0, 0 }, window.getPlane(), 1e-6f);
    }

    /**
     * Source of a plugin jar built in the test: Lift raises every vertex by the step initialise
     * sets to 1, Tools adds a Tiny menu and a one-point template at (1,2,3), and Factory counts
     * the instances it makes in a static field.
     */
    static final String PLUGIN = "package plug;\n"
            + "import DalvoZo.*;\nimport DalvoZo.batch.*;\nimport javax.swing.JMenu;\n"
            + "public class Lift implements Batchable3D {\n"
            + "    float step;\n"
            + "    public boolean process(ObjectGeometry og, Template3D t, boolean displayHits) {\n"
            + "        for (javax.vecmath.Point3f p : og.getVertices()) p.z += step;\n"
            + "        return true;\n"
            + "    }\n"
            + "    public boolean initialise(DalvoZo2 d) { step = 1; return true; }\n"
            + "    public void finish() { }\n"
            + "    public String getName() { return \"Lift\"; }\n"
            + "    public boolean getReadTemplate3D() { return false; }\n"
            + "    public boolean getWriteTemplate3D() { return false; }\n"
            + "    public boolean getWriteObjectGeometry() { return true; }\n"
            + "    public static class Tools implements Plugin3D {\n"
            + "        JMenu menu = new JMenu(\"Tiny\");\n"
            + "        public boolean setup(DalvoZo2 d) {\n"
            + "            d.addMenu(menu);\n"
            + "            Template3D t = new Template3D();\n"
            + "            t.addPoint(new javax.vecmath.Point3d(1, 2, 3), new javax.media.j3d.BranchGroup());\n"
            + "            d.setTemplate3D(t);\n"
            + "            return true;\n"
            + "        }\n"
            + "        public boolean cleanup(DalvoZo2 d) { d.removeMenu(menu); return true; }\n"
            + "    }\n"
            + "    public static class Factory implements ObjectGeometryFactory {\n"
            + "        public static int made;\n"
            + "        public ObjectGeometry createInstance() { made++; return new ObjectGeometry(); }\n"
            + "        public ObjectGeometry createInstance(Template3D t, ObjectGeometry o) { made++; return o; }\n"
            + "        public String getName() { return \"Factory\"; }\n"
            + "    }\n"
            + "}\n";

    /** A jar made here: its Batchable3D, once initialised, runs on the mesh shown and as a batch, its Plugin3D is set up and cleaned up, its factory can be chosen. */
    @Test
    public void plugins() throws Exception {
        File src = dir.newFolder("plug", "plug"), classes = dir.newFolder("plugclasses");
        write(new File(src, "Lift.java"), PLUGIN);
        javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        // Needs a JDK compiler; the test classpath lets the source see the DalvoZo types, and 0
        // means the compile succeeded.
        assertEquals(0, javac.run(null, null, null, "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"), new File(src, "Lift.java").getPath()));
        File jar = file("tiny.jar");
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar))) {
            // Every class file, the nested Tools and Factory ones included, goes into the jar
            // under plug/.
            for (File c : new File(classes, "plug").listFiles()) {
                out.putNextEntry(new java.util.jar.JarEntry("plug/" + c.getName()));
                out.write(Files.readAllBytes(c.toPath()));
            }
        }
        open(mesh("plugged", 9, 30, 0));
        // Vertex 40 is the grid's centre, the top of the bump, before any plugin changes it.
        float z = DalvoZo2ModelsTest.vertex(40).z;
        GuiDriver d = click(new Object[] { jar }, "Plugins", "Add a plugin");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        // the Plugin3D's setup added a menu and handed over a template of one point, which is shown
        GuiDriver.find(window.getJMenuBar(), "Tiny");
        assertEquals(3, t3d().getPoint(0).z, 0);
        // The point's transform node is live, so it is attached to the shown scene graph.
        assertTrue(((javax.media.j3d.Node) ((java.util.List<?>) field(t3d(), "trans")).get(0)).isLive());

        click(new Object[] {}, "Plugins", "tiny.jar", "Lift");
        // Run through its menu item, Lift uses the step of 1 set by initialise.
        assertEquals(z + 1, DalvoZo2ModelsTest.vertex(40).z, 1e-4);
        File out = dir.newFolder("lifted");
        // the batch goes on in a thread of its own
        GuiDriver.run(new Object[] { write(file("batch.txt"), "image\nplugged.obj\n"), out, "_up" },
                GuiDriver.find(window.getJMenuBar(), "Plugins", "tiny.jar", "Batch Lift")::doClick, () -> new File(out, "plugged_up.jpg").exists());
        // The batch is judged done when its jpg appears; the extra wait comes before the obj is
        // read.
        Thread.sleep(500);
        ObjectGeometry lifted = new ObjectGeometry();
        lifted.read(new File(out, "plugged_up.obj").getPath());
        assertEquals(z + 1, lifted.getVertices().get(40).z, 1e-4);

        // The factory lives in the plugin's class loader, so its static counter is read by
        // reflection on the chosen instance's class.
        click(new Object[] {}, "Plugins", "Factories", "plug.Lift$Factory");
        Object factory = field(window, "objFactory");
        click(new Object[] { file("plugged.obj") }, "Statistics", "Add to Average ...");
        // Adding a mesh to the average made exactly one instance through the chosen factory.
        assertEquals(1, factory.getClass().getField("made").getInt(null));

        click(new Object[] { "tiny.jar" }, "Plugins", "Remove an existing plugin");
        // find throws IllegalArgumentException for a missing menu path, so both throws show the
        // plugin's menus are gone.
        assertThrows(IllegalArgumentException.class, () -> GuiDriver.find(window.getJMenuBar(), "Tiny"));
        assertThrows(IllegalArgumentException.class, () -> GuiDriver.find(window.getJMenuBar(), "Plugins", "tiny.jar"));
    }
}

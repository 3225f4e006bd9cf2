/*
 * Drives the main DalvoZo2 window through its menus in JUnit tests. One window is built on the
 * event thread before all tests, and it is disposed together with its Delineator after them.
 * Before each test, DalvoZo2ModelsTest's shared window and root are pointed at this window and the
 * temporary folder, so that class's static helpers (click, open, mesh, file, write, template,
 * vertex, field) act here. Each test writes meshes, textures, templates and list files into the
 * folder, clicks menu items with answers for the dialogs they open, then checks the geometry, the
 * template or the files written. All tests share the one window, so each opens its own mesh before
 * acting.
 */
package DalvoZo;

import static DalvoZo.DalvoZo2ModelsTest.click;
import static DalvoZo.DalvoZo2ModelsTest.field;
import static DalvoZo.DalvoZo2ModelsTest.file;
import static DalvoZo.DalvoZo2ModelsTest.mesh;
import static DalvoZo.DalvoZo2ModelsTest.open;
import static DalvoZo.DalvoZo2ModelsTest.template;
import static DalvoZo.DalvoZo2ModelsTest.vertex;
import static DalvoZo.DalvoZo2ModelsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import javax.imageio.ImageIO;
import javax.media.j3d.BranchGroup;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import DalvoZo.math.Triangle;
import Facemorph.Template;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window's jobs, each through its own menu item and handler. */
public class DalvoZo2Test {

    /**
     * As a class rule, one folder serves the whole class and is deleted after the last test. Files
     * written by one test stay on disk for later ones, so names such as d.t3d must not clash
     * between tests.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * The one window every test drives; its menus keep their state from test to test.
     */
    static DalvoZo2 window;

    @BeforeClass
    public static void start() throws Exception {
        // Built inside invokeAndWait so the Swing and Java 3D components are created on the event
        // dispatch thread, and the field is set before the first test reads it.
        javax.swing.SwingUtilities.invokeAndWait(() -> window = new DalvoZo2(null));
    }

    @AfterClass
    public static void close() throws Exception {
        ((Delineator) field(window, "del")).dispose();
        window.dispose();
    }

    @Before
    public void use() {
        // DalvoZo2ModelsTest's helpers work on these two statics, so they are set before every
        // test; without this they would act on whatever that class last stored.
        DalvoZo2ModelsTest.window = window;
        DalvoZo2ModelsTest.root = dir.getRoot();
    }

    /** A unit square of two triangles with a textured .jpg beside it. */
    static File square(String name) throws Exception {
        File obj = new File(dir.getRoot(), name + ".obj");
        FileWriter w = new FileWriter(obj);
        // Vertices and texture coordinates share indices, and faces 1-2-3 and 1-3-4 use OBJ's
        // 1-based numbering to split the square along its diagonal from (0,0) to (1,1).
        w.write("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3\nf 1/1 3/3 4/4\n");
        w.close();
        // An 8 x 8 black JPEG with the same base name as the .obj, in the same folder.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir.getRoot(), name + ".jpg"));
        return obj;
    }

    @Test
    public void opensAMeshFromTheFileMenu() throws Exception {
        File obj = square("open");
        // The answers array gives the file to the chooser that the item opens. messages gathers
        // what the handler shows, so an empty list means the open raised no message; if it isn't
        // empty, the list is printed.
        GuiDriver d = GuiDriver.click(window.getJMenuBar(), new Object[] { obj }, "File", "Open...");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        // The four vertices are the square's corners, and the title must name the opened file.
        assertEquals(4, window.getObjectGeometry().getVertices().size());
        assertTrue(window.getTitle().contains("open.obj"));
    }

    static int triangles() {
        return window.getObjectGeometry().getTriangles().size();
    }

    /** Launches the Delineator on the current mesh and gives it a 2D template through these texture pixels. */
    static Delineator delineator(float... xy) throws Exception {
        // Launching creates the Delineator and stores it in del; it must be visible before its
        // image panel is given a template.
        click(new Object[] {}, "Edit", "Launch Delineator...");
        Delineator del = (Delineator) field(window, "del");
        assertTrue(del.isVisible());
        Template tem = new Template();
        // Arguments are read as x, y pairs, so an odd count fails on xy[i + 1].
        for (int i = 0; i < xy.length; i += 2) {
            tem.addPoint(xy[i], xy[i + 1]);
        }
        del.getIZP().setTemplate(tem);
        return del;
    }

    /** Create from 2D, Create 2D, Batch create 2D, Batch create from 2D and Trim to Mask, through the Delineator's template. */
    @Test
    public void createsTemplatesBetween2DAnd3D() throws Exception {
        // The assertions treat this mesh as a 9 x 9 grid over [-40,40] in x and y, with 128
        // triangles and texture x running along space x.
        open(mesh("d", 9, 30, 0));
        // Four texture pixels forming a square. The expected x values, -20 for pixel 4 and 20 for
        // pixel 12, fit a 16-pixel-wide texture spread over [-40,40]: 4 / 16 * 80 - 40 = -20.
        Delineator del = delineator(4, 4, 12, 4, 12, 12, 4, 12);
        click(new Object[] {}, "Template", "Create from 2D");
        assertEquals(4, window.getTemplate3D().getCount());
        assertEquals(-20, window.getTemplate3D().getPoint(0).x, 1e-6);
        // tbg holds the drawn 3D template; it being live means Create from 2D attached it to the
        // displayed scene graph.
        assertTrue(((BranchGroup) field(window, "tbg")).isLive());
        // The 2D template is cleared first, so Create 2D's result can only come from projecting
        // the 3D points back. Point 2 must return to pixel x 12 within half a pixel.
        del.getIZP().setTemplate(new Template());
        click(new Object[] {}, "Template", "Create 2D");
        assertEquals(4, del.getIZP().getTemplate().size());
        assertEquals(12, del.getIZP().getTemplate().getPoint(2).x, 0.5);

        // Saved as d.t3d so that the list line below can name it.
        click(new Object[] { file("d.t3d") }, "Template", "Save");
        // Each line names a mesh and its 3D template; Batch create 2D writes d.tem beside them,
        // which is read back below.
        write(file("to2d.txt"), "d.obj d.t3d\n");
        click(new Object[] { file("to2d.txt") }, "Template", "Batch create 2D");
        Template tem = new Template();
        tem.read(file("d.tem").getPath());
        assertEquals(12, tem.getPoint(1).x, 0.5);
        // Deleting d.t3d means the file read after Batch create from 2D must have been written by
        // that batch. Point 1's x of 20 is pixel 12 mapped back into space.
        assertTrue(file("d.t3d").delete());
        write(file("from2d.txt"), "d.obj\n");
        click(new Object[] { file("from2d.txt") }, "Template", "Batch create from 2D");
        Template3D t = new Template3D();
        t.readTemplate(file("d.t3d").getPath());
        assertEquals(20, t.getPoint(1).x, 1e-3);

        // the mask is the square of the four points: only the mesh inside it stays
        del.getIZP().setTemplate(tem);
        // The mask lists 2D template points 0 to 3 as one polygon. Trimming must keep fewer than
        // the grid's 128 triangles, and each kept triangle's first vertex must lie within 21 of x
        // = 0, just outside the square's -20 to 20.
        write(file("square.msk"), "0 1 2 3\n");
        click(new Object[] { file("square.msk") }, "Edit", "Trim to Mask");
        assertTrue(triangles() < 128);
        for (Triangle tri : window.getObjectGeometry().getTriangles()) {
            assertTrue(Math.abs(vertex(tri.vertices[0]).x) < 21);
        }
    }

    /** Remap (Mean Value) with and without Remap to square, and Batch Remap writing *_remapped files. */
    @Test
    public void remapsTextures() throws Exception {
        File r = mesh("r", 5, 30, 0);
        open(r);
        // Mean Value remapping resamples the texture into an image 1024 pixels wide.
        click(new Object[] {}, "Edit", "Remap Texture (Mean Value)");
        // Copied, so that later remaps which change the stored coordinate can't change the
        // expected value.
        TexCoord2f square = new TexCoord2f(window.getObjectGeometry().getTexCoords().get(0));
        assertEquals(1024, window.getObjectGeometry().red.getWidth());
        // Reopening restores the original texture. Remap to square is clicked once before and once
        // after the remap, so only this remap runs with it, and its first coordinate must differ
        // from the plain one.
        open(r);
        click(new Object[] {}, "Edit", "Remap to square");
        click(new Object[] {}, "Edit", "Remap Texture (Mean Value)");
        click(new Object[] {}, "Edit", "Remap to square");
        assertNotEquals(square, window.getObjectGeometry().getTexCoords().get(0));
        // The batch runs with Remap to square off again, so r_remapped.obj must have the plain
        // remap's first coordinate.
        write(file("remap.txt"), "r.obj\n");
        click(new Object[] { file("remap.txt") }, "Edit", "Batch Remap Texture (Mean Value)");
        ObjectGeometry out = new ObjectGeometry();
        out.read(file("r_remapped.obj").getPath(), file("r_remapped.jpg").getPath());
        assertEquals(square, out.getTexCoords().get(0));
    }

    /** Recalculate Normals, Smooth, Convert To Obj, Delete Selected Polygons and Trim to Plane. */
    @Test
    public void editsTheMesh() throws Exception {
        // a square tilted through z = 0, with normals along x in its file
        StringBuilder s = new StringBuilder("vn 1 0 0\n");
        // The nine vertices have z = x, so the square is a plane at 45 degrees through the y axis.
        // Texture coordinate (i/2, j/2) has the same index as its vertex.
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 3; i++) {
                s.append("v " + (i * 20 - 20) + " " + (j * 20 - 20) + " " + (i * 20 - 20) + "\nvt " + i / 2.0 + " " + j / 2.0 + "\n");
            }
        }
        // a steps 1, 2, 4, 5, skipping the last vertex of each row, giving the lower-left corner
        // of each of the four cells. a+1 is the right neighbour, a+3 the one above and a+4 the
        // diagonal, all with normal 1.
        for (int a = 1; a < 7; a += (a % 3 == 2 ? 2 : 1)) {
            s.append("f " + a + "/" + a + "/1 " + (a + 1) + "/" + (a + 1) + "/1 " + (a + 4) + "/" + (a + 4) + "/1\n");
            s.append("f " + a + "/" + a + "/1 " + (a + 4) + "/" + (a + 4) + "/1 " + (a + 3) + "/" + (a + 3) + "/1\n");
        }
        File tilted = write(file("tilted.obj"), s.toString());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file("tilted.jpg"));
        open(tilted);
        click(new Object[] {}, "Edit", "Recalculate Normals");
        // The plane z = x has unit normal (1,0,-1)/√2, up to sign. So the recalculated normal at
        // index 4 has y 0 and |x| = √0.5, replacing the file's (1,0,0).
        Vector3f n = window.getObjectGeometry().getNormals().get(4);
        assertEquals(0, n.y, 1e-6);
        assertEquals(Math.sqrt(0.5), Math.abs(n.x), 1e-6);
        // Each remaining vertex must lie at z ≤ 0, allowing 1e-6; that is the half of the tilted
        // square with x ≤ 0.
        click(new Object[] {}, "Volume", "Trim to Plane");
        assertTrue(triangles() > 0);
        for (Triangle tri : window.getObjectGeometry().getTriangles()) {
            for (int v : tri.vertices) {
                assertTrue(vertex(v).z <= 1e-6);
            }
        }

        open(mesh("e", 9, 30, 0));
        // Vertex 40 is the centre of a 9 x 9 grid (4 * 9 + 4); smoothing must pull it below 29.
        click(new Object[] {}, "Edit", "Smooth");
        assertTrue(vertex(40).z < 29);
        // an area of triangles 0 and 5 (each: centre, radius, index, 3 corners with texture, 4 vectors)
        StringBuilder area = new StringBuilder("1\n2\n");
        for (int i : new int[] { 0, 5 }) {
            area.append("0,0,0\n1\n" + i + "\n" + "0,0,0\n0,0\n0,0,0\n0,0\n0,0,0\n0,0\n0,0,0\n0,0,0\n0,0,0\n0,0,0\n");
        }
        // Loading the area selects triangles 0 and 5, and deleting them leaves 128 - 2 = 126.
        click(new Object[] { write(file("two.area"), area.toString()) }, "Volume", "Load Area");
        click(new Object[] {}, "Volume", "Delete Selected Polygons");
        assertEquals(126, triangles());
        // Convert To Obj builds a mesh from the loaded template's three points in their order, so
        // vertex 2 is the third point, (0, 10, 5).
        click(new Object[] { template("three", new double[] { 0, 0, 0 }, new double[] { 10, 0, 0 }, new double[] { 0, 10, 5 }) },
                "Template", "Load");
        click(new Object[] {}, "Template", "Convert To Obj");
        assertEquals(3, window.getObjectGeometry().getVertices().size());
        assertEquals(new Point3f(0, 10, 5), vertex(2));
    }

    /** Decimate Mesh halves the vertices of a textured grid, keeping its extent and each vertex's texture coordinate, and the result saves and reopens. */
    @Test
    public void decimatesTheMesh() throws Exception {
        // A 41 x 41 grid has 1681 vertices; its bounding box is kept to check the extent after
        // decimation.
        open(mesh("dec", 41, 30, 0));
        Point3f min = window.getObjectGeometry().getBoxMin(), max = window.getObjectGeometry().getBoxMax();
        click(new Object[] {}, "Edit", "Decimate Mesh");
        ObjectGeometry g = window.getObjectGeometry();
        int vertices = g.getVertices().size();
        // Decimation must leave between 40% and 60% of the vertices.
        assertTrue(vertices + " of 1681", vertices > 1681 * 0.4 && vertices < 1681 * 0.6);
        // Each corner of the bounding box may move by at most 2 units.
        assertEquals(0, g.getBoxMin().distance(min), 2);
        assertEquals(0, g.getBoxMax().distance(max), 2);
        // the grid's texture coordinate at a vertex is its x and y scaled from [-40,40] to [0,1]
        for (Triangle tri : g.getTriangles()) {
            for (int k = 0; k < 3; k++) {
                TexCoord2f tc = g.getTexCoords().get(tri.texCoords[k]);
                assertEquals((vertex(tri.vertices[k]).x + 40) / 80, tc.x, 1e-4);
                assertEquals((vertex(tri.vertices[k]).y + 40) / 80, tc.y, 1e-4);
            }
        }
        // Saving under the base name dec_s writes dec_s.obj, and reopening it must give the same
        // vertex and triangle counts.
        click(new Object[] { file("dec_s") }, "File", "Save...");
        open(file("dec_s.obj"));
        assertEquals(vertices, window.getObjectGeometry().getVertices().size());
        assertEquals(g.getTriangles().size(), triangles());
    }

    /** Orientate 3 Point and its alternative, Rigid Body Normalise against a .t3d and a mesh, and Orientate Manually. */
    @Test
    public void alignsTheMesh() throws Exception {
        File al = mesh("al", 9, 30, 0);
        open(al);
        // Four template pixels are turned into 3D points on the mesh and saved as ref.t3d,
        // recording the pose before any orientation.
        delineator(4, 4, 12, 4, 8, 8, 4, 12);
        click(new Object[] {}, "Template", "Create from 2D");
        click(new Object[] { file("ref.t3d") }, "Template", "Save");
        // Copied, because vertex returns the geometry's own point, which later orientation may
        // move.
        Point3f v0 = new Point3f(vertex(0));

        // Orientate 3 Point puts template point 0 at the origin and moves the mesh with it, so
        // vertex 0 shifts by more than 1.
        click(new Object[] {}, "Edit", "Orientate 3 Point");
        assertEquals(0, window.getTemplate3D().getPoint(0).distance(new Point3d()), 1e-9);
        assertTrue(vertex(0).distance(v0) > 1);
        // Normalising against the saved ref.t3d brings the mesh back to its first pose, with
        // vertex 0 within 1e-3 of v0.
        click(new Object[] { file("ref.t3d") }, "Edit", "Rigid Body Normalise (T3D)");
        assertEquals(0, vertex(0).distance(v0), 1e-3);

        // The alternative centres the midpoint of template points 0 and 1 at the origin instead.
        // Normalising against the original mesh file then undoes the move.
        click(new Object[] {}, "Edit", "Orientate 3 Point (Alternative)");
        Point3d mid = new Point3d();
        mid.interpolate(window.getTemplate3D().getPoint(0), window.getTemplate3D().getPoint(1), 0.5);
        assertEquals(0, mid.distance(new Point3d()), 1e-9);
        click(new Object[] { al }, "Edit", "Rigid Body Normalise");
        assertEquals(0, vertex(0).distance(v0), 1e-3);

        // With the mesh back at its first pose, setting the dialog's first slider to 90 must send
        // v0 (x, y, z) to (x, z, -y), a quarter turn about the x axis.
        click(new Object[] {}, "Edit", "Orientate Manually");
        RotationDialog dialog = (RotationDialog) field(window, "rDialog");
        SwingUtilities.invokeAndWait(() -> GuiDriver.first(dialog.getContentPane(), JSlider.class).setValue(90));
        dialog.dispose();
        assertEquals(0, vertex(0).distance(new Point3f(v0.x, v0.z, -v0.y)), 1e-3);
    }
}

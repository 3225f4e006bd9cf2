/*
 * Drives the main DalvoZo2 window through its menus and dialogs. The tests cover saving and
 * reopening through the file history, importing PLY, STL, WRL, TFM and TSB files, and rendering a
 * screenshot, batch images and a preview play. They also cover display modes and settings, and
 * super-imposing a second mesh. The window is found once in start after main opens it and is
 * shared by every test; before each test, use hands it and the temporary folder to the static
 * helpers of DalvoZo2ModelsTest. Those helpers write the meshes, templates and text files that the
 * tests use and press the menu items.
 */
package DalvoZo;

import static DalvoZo.DalvoZo2ModelsTest.click;
import static DalvoZo.DalvoZo2ModelsTest.field;
import static DalvoZo.DalvoZo2ModelsTest.file;
import static DalvoZo.DalvoZo2ModelsTest.mesh;
import static DalvoZo.DalvoZo2ModelsTest.open;
import static DalvoZo.DalvoZo2ModelsTest.template;
import static DalvoZo.DalvoZo2ModelsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window's file, render and view jobs, on the window that main opens with two arguments. */
public class DalvoZo2FilesTest {

    /**
     * As a class rule the folder is created before start runs and removed after close, so every
     * test of this class shares the same files.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * One window serves all the tests, so each test sees the state the previous one left behind.
     */
    static DalvoZo2 window;

    /** main with two arguments opens the window with the OBJ given second. */
    @BeforeClass
    public static void start() throws Exception {
        // The helpers are pointed at the temporary folder before the first mesh is made.
        DalvoZo2ModelsTest.root = dir.getRoot();
        File obj = mesh("start", 9, 30, 0);
        // main takes the OBJ path as its second argument; the first is just a placeholder here.
        DalvoZo2.main(new String[] { "ignored", obj.getPath() });
        // main returns no handle, so the window is looked up among the showing frames; if several
        // match, the last one found is used.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof DalvoZo2 && f.isShowing()) {
                window = (DalvoZo2) f;
            }
        }
        // A mesh made with 9 is expected to have 9 x 9 = 81 vertices; the counts 25 and 9 below
        // follow the same rule for 5 and 3.
        assertEquals(81, window.getObjectGeometry().getVertices().size());
    }

    @AfterClass
    public static void close() {
        window.dispose();
    }

    @Before
    public void use() {
        // The helpers keep their window and folder in static fields that other test classes also
        // set, so they are reset before each test.
        DalvoZo2ModelsTest.window = window;
        DalvoZo2ModelsTest.root = dir.getRoot();
    }

    static int vertices() {
        return window.getObjectGeometry().getVertices().size();
    }

    /** Save writes .obj + .jpg, Save Average .avg + .jpg; both reopen, also from the three-item history. */
    @Test
    public void savesAndReopensFromHistory() throws Exception {
        File a = mesh("a", 5, 30, 0);
        open(a);
        // Save... is given file("s"); the checks below expect both s.obj and s.jpg to be written.
        click(new Object[] { file("s") }, "File", "Save...");
        click(new Object[] { file("av") }, "File", "Save Average");
        assertNotNull(ImageIO.read(file("s.jpg")));
        assertNotNull(ImageIO.read(file("av.jpg")));
        // Save Average must leave only the JPEG image and no BMP file beside it.
        assertFalse(file("av.bmp").exists());
        // After b, s.obj and av.avg are opened in turn, the history lists them from newest to
        // oldest.
        open(mesh("b", 3, 30, 0));
        open(file("s.obj"));
        assertEquals(25, vertices());
        open(file("av.avg"));
        assertEquals(25, vertices());
        // Menu items 1 to 3 hold the history, so item 1 is av.avg and item 3 is b.obj.
        JMenu fileMenu = window.getJMenuBar().getMenu(0);
        assertEquals("1. " + file("av.avg").getPath(), fileMenu.getItem(1).getText());
        assertEquals("3. " + file("b.obj").getPath(), fileMenu.getItem(3).getText());
        // Choosing the oldest history entry reopens b.obj, which gives 3 x 3 = 9 vertices and a
        // window title ending in its name.
        click(new Object[] {}, "File", "3. " + file("b.obj").getPath());
        assertEquals(9, vertices());
        assertTrue(window.getTitle().endsWith("b.obj"));
    }

    /**
     * Little-endian buffer for building the binary files below.
     */
    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes the parts one after another into a single file in the temporary folder and returns
     * that file.
     */
    static File bytes(String name, byte[]... parts) throws Exception {
        FileOutputStream out = new FileOutputStream(file(name));
        for (byte[] p : parts) {
            out.write(p);
        }
        out.close();
        return file(name);
    }

    /** Import PLY, Batch Import PLY, STL, WRL, TFM and TSB each make the current mesh from its file. */
    @Test
    public void importsEachFormat() throws Exception {
        // An ASCII PLY with four coloured vertices and one four-sided face; the check expects the
        // face to come out as 2 triangles.
        write(file("q.ply"), "ply\nformat ascii 1.0\nelement vertex 4\nproperty float x\nproperty float y\nproperty float z\n"
                + "property uchar red\nproperty uchar green\nproperty uchar blue\nelement face 1\n"
                + "property list uchar uint vertex_indices\nend_header\n0 0 0 200 10 0\n1 0 0 200 10 0\n"
                + "1 1 0.2 200 10 0\n0 1 0 200 10 0\n4 0 1 2 3\n");
        click(new Object[] { file("q.ply") }, "File", "Import PLY");
        assertEquals(2, window.getObjectGeometry().getTriangles().size());
        // The batch list names one PLY per line, and the import must write q.obj and q.jpg for it.
        write(file("plys.txt"), "q.ply\n");
        click(new Object[] { file("plys.txt") }, "File", "Batch Import PLY");
        assertTrue(file("q.obj").length() > 0 && ImageIO.read(file("q.jpg")) != null);

        // Binary STL: an 80-byte header and a triangle count of 2, then 50 bytes per triangle, for
        // a total of 84 + 2 * 50 = 184 bytes.
        ByteBuffer stl = le(84 + 2 * 50).put(new byte[80]).putInt(2);
        for (float[] t : new float[][] { { 0, 0, 0, 1, 0, 0, 1, 1, 0 }, { 0, 0, 0, 1, 1, 0, 0, 1, 0 } }) {
            // Each triangle record is a normal of (0,0,1), three vertices of three floats each and
            // a 2-byte attribute.
            stl.putFloat(0).putFloat(0).putFloat(1);
            for (float f : t) {
                stl.putFloat(f);
            }
            stl.putShort((short) 0);
        }
        click(new Object[] { bytes("s.stl", stl.array()) }, "File", "Import STL");
        assertEquals(2, window.getObjectGeometry().getTriangles().size());

        // A 16x8 image that the WRL names as its texture; the check on the texture width confirms
        // that it was loaded.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", file("wrl.jpg"));
        // Two triangles over four points, each with its own texture indices; the first triangle's
        // first texture index must come through as 1.
        write(file("m.wrl"), "texture ImageTexture url [ \"wrl.jpg\" ]\ncoord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0 ] }\n"
                + "texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1 ] }\ncoordIndex [ 0, 1, 2, -1, 0, 2, 3, -1 ]\n"
                + "texCoordIndex [ 1, 2, 3, -1, 1, 3, 0, -1 ]\n");
        click(new Object[] { file("m.wrl") }, "File", "Import WRL (edited)");
        assertEquals(4, vertices());
        assertEquals(1, window.getObjectGeometry().getTriangles().get(0).texCoords[0]);
        assertEquals(16, window.getObjectGeometry().red.getWidth());

        // Four 8-byte records, one for each point of the 2x2 grid, each made of two bytes and
        // three shorts.
        ByteBuffer grid = le(4 * 8);
        for (int[] p : new int[][] { { 0, 0 }, { 10, 0 }, { 0, 10 }, { 10, 10 } }) {
            grid.put((byte) 1).put((byte) 0).putShort((short) p[0]).putShort((short) p[1]).putShort((short) 0);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // An ASCII header with CRLF line ends, then the grid records, then a JPEG; a 2x2 grid
        // gives 2 triangles and the texture takes the JPEG's width of 8.
        click(new Object[] { bytes("r.tfm", "WIDTH=2;\r\nHEIGHT=2;\r\nENDTFM;\r\n".getBytes("US-ASCII"), grid.array(), jpeg.toByteArray()) },
                "File", "Import TFM");
        assertEquals(2, window.getObjectGeometry().getTriangles().size());
        assertEquals(8, window.getObjectGeometry().red.getWidth());

        // version 00: triangles, texture triangles, texture coordinates, vertices, then a 6x4 RGB image
        short[] tris = { 0, 1, 2, 0, 2, 3 };
        // 203 bytes: the 131 written below plus 72 zero bytes for the 6x4 image at 3 bytes per
        // pixel.
        ByteBuffer tsb = le(203).put((byte) '0').put((byte) '0').putInt(2);
        for (short k : tris) {
            tsb.putShort(k);
        }
        tsb.putInt(0);
        for (short k : tris) {
            tsb.putShort(k);
        }
        tsb.putInt(4);
        for (float f : new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }) {
            tsb.putFloat(f);
        }
        tsb.putInt(4);
        for (float f : new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 }) {
            tsb.putFloat(f);
        }
        // The image's width of 6 reappears in the checked texture width.
        tsb.put((byte) 0).putInt(4).putInt(6);
        click(new Object[] { bytes("t.tsb", tsb.array()) }, "File", "Import TSB");
        assertEquals(4, vertices());
        assertEquals(6, window.getObjectGeometry().red.getWidth());
        assertTrue(window.getTitle().endsWith("t.tsb"));
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds, for a showing dialog with this
     * exact title, and fails if none appears.
     */
    static JDialog shown(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Answers the modal dialog with the given title, once it shows, by the given action. */
    static void answer(String title, Consumer<JDialog> action) {
        // Runs on a separate thread because the menu action that opens a modal dialog blocks until
        // it closes; the answer itself runs on the event thread, and an exception thrown there
        // ends only this thread.
        new Thread(() -> {
            try {
                JDialog d = shown(title);
                SwingUtilities.invokeAndWait(() -> action.accept(d));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Samples every fourth pixel in each direction and keeps the top four bits of each channel, so
     * near-equal shades count as one colour.
     */
    static int colours(BufferedImage img) {
        java.util.Set<Integer> c = new java.util.HashSet<Integer>();
        for (int y = 0; y < img.getHeight(); y += 4) {
            for (int x = 0; x < img.getWidth(); x += 4) {
                c.add(img.getRGB(x, y) & 0xf0f0f0);
            }
        }
        return c.size();
    }

    /** The Capture Screenshot panel, Super Batch Transform from a .csv, and a Preview2 play to its end angle. */
    @Test
    public void rendersTheView() throws Exception {
        open(mesh("view", 9, 30, 0));
        click(new Object[] {}, "File", "Capture Screenshot");
        JDialog panel = shown("Screenshot Control");
        SwingUtilities.invokeAndWait(() -> {
            GuiDriver.first(panel, JTextField.class).setText(file("shot.png").getPath());
            GuiDriver.press(panel, "Save");
            panel.dispose();
        });
        BufferedImage shot = ImageIO.read(file("shot.png"));
        // The screenshot must match the canvas width and have more than 10 coarse colours, which a
        // blank frame would not.
        assertEquals(window.getCanvas().getWidth(), shot.getWidth());
        assertTrue(colours(shot) > 10);

        // A header line, then one row per output image; the same mesh rendered at angle_y 0 and 40
        // must differ at the centre pixel of 320x200.
        write(file("sbt.csv"), "input,image,angle_y,image_width,image_height\nview.obj,sbt0.jpg,0,320,200\nview.obj,sbt1.jpg,40,320,200\n");
        click(new Object[] { file("sbt.csv") }, "Statistics", "Super Batch Transform");
        BufferedImage s0 = ImageIO.read(file("sbt0.jpg")), s1 = ImageIO.read(file("sbt1.jpg"));
        assertEquals(320, s1.getWidth());
        assertNotEquals(s0.getRGB(160, 100), s1.getRGB(160, 100));

        // The preview is set to 3 steps over 0.3 with an end Y angle of 60, then played.
        click(new Object[] {}, "Edit", "Launch Preview...");
        JDialog preview = shown("Preview");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(preview, "stepsJFormattedTextField")).setText("3");
                ((JTextField) field(preview, "timeJFormattedTextField")).setText("0.3");
                ((JTextField) field(preview, "endYJFormattedTextField")).setText("60");
                GuiDriver.press(preview, "OK");
                ((JButton) field(preview, "playJButton")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The transform is read after play; row 0, column 2 of a rotation about Y by 60 degrees is
        // sin 60, the value checked below.
        Transform3D t = window.getCurrentTransform();
        SwingUtilities.invokeAndWait(() -> {
            GuiDriver.press(preview, "Edit");
            GuiDriver.press(preview, "Close");
        });
        double[] m = new double[16];
        t.get(m);
        assertEquals(Math.sin(Math.toRadians(60)), m[2], 1e-6);
    }

    /**
     * Reads the window's private shape field to inspect its appearance.
     */
    static Appearance appearance() throws Exception {
        return ((Shape3D) field(window, "shape")).getAppearance();
    }

    /** Wireframe, texture, shaded, transparent and axis toggle on the shown mesh; side panel, View Setup and Settings. */
    @Test
    public void setsUpTheView() throws Exception {
        open(mesh("modes", 5, 30, 0));
        // The first pass turns each mode on and must produce no messages; the second pass below
        // turns each one off again.
        String[] modes = { "Display Wireframe", "Display Texture", "Display Shaded", "Display Transparent", "Display Axis" };
        for (String m : modes) {
            assertTrue(m, click(new Object[] {}, "View", m).messages.isEmpty());
        }
        assertEquals(PolygonAttributes.POLYGON_LINE, appearance().getPolygonAttributes().getPolygonMode());
        assertFalse(appearance().getTexture().getEnable());
        assertFalse(appearance().getMaterial().getLightingEnable());
        assertNotNull(appearance().getTransparencyAttributes());
        assertTrue(((BranchGroup) field(window, "axisRoot")).isLive());
        for (String m : modes) {
            click(new Object[] {}, "View", m);
        }
        assertEquals(PolygonAttributes.POLYGON_FILL, appearance().getPolygonAttributes().getPolygonMode());
        assertTrue(appearance().getTexture().getEnable());
        assertTrue(appearance().getMaterial().getLightingEnable());
        assertNull(appearance().getTransparencyAttributes());
        assertFalse(((BranchGroup) field(window, "axisRoot")).isLive());

        // The side panel widens the window from 600 to 900, and a second click restores it.
        click(new Object[] {}, "View", "Side Panel");
        assertEquals(900, window.getWidth());
        click(new Object[] {}, "View", "Side Panel");
        assertEquals(600, window.getWidth());

        // View Setup is given "5", which must become the z translation of the view platform.
        click(new Object[] { "5" }, "View", "View Setup");
        Transform3D t = new Transform3D();
        window.getMainViewPlatform().getViewPlatformTransform().getTransform(t);
        Vector3d v = new Vector3d();
        t.get(v);
        assertEquals(5, v.z, 1e-9);

        // The answer is set up before Settings is clicked, because the modal dialog blocks doClick
        // until it is closed.
        answer("Settings", d -> {
            GuiDriver.first(d, JColorChooser.class).setColor(Color.GREEN);
            try {
                ((JTextField) field(d, "transparencyTextField")).setText("0.6");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            GuiDriver.press(d, "OK");
        });
        SwingUtilities.invokeAndWait(() -> GuiDriver.find(window.getJMenuBar(), "File", "Settings").doClick());
        Color3f bg = new Color3f();
        ((Background) field(window, "bgNode")).getColor(bg);
        // The chosen green becomes the background colour, and 0.6 is stored in transp.
        assertEquals(new Color3f(0, 1, 0), bg);
        assertEquals(0.6f, (Float) field(window, "transp"), 0);
    }

    /** Super Imposition shows a second mesh, moved by the rigid fit of its template onto the current one; clicked again it goes. */
    @Test
    public void superImposesASecondMesh() throws Exception {
        open(mesh("first", 9, 30, 0));
        click(new Object[] { template("first", DalvoZo2ModelsTest.FOUR) }, "Template", "Load");
        // The same four template points, each moved 10 along x.
        double[][] moved = new double[4][];
        for (int i = 0; i < 4; i++) {
            moved[i] = DalvoZo2ModelsTest.FOUR[i].clone();
            moved[i][0] += 10;
        }
        // Super Imposition is given the moved template and a second mesh, and must raise no
        // messages.
        GuiDriver d = click(new Object[] { template("second", moved), mesh("second", 5, 20, 10) }, "View", "Super Imposition");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        BranchGroup second = (BranchGroup) field(window, "secondShapeRoot");
        assertTrue(second.isLive());
        GeometryArray g = (GeometryArray) ((Shape3D) second.getChild(0)).getGeometry();
        float[] c = new float[3 * g.getVertexCount()];
        g.getCoordinates(0, c);
        double x = 0;
        for (int i = 0; i < c.length; i += 3) {
            x += c[i];
        }
        // c holds x, y, z for each vertex, so 3 * x / c.length is the mean x of the shown second
        // mesh, which must come out at -10.
        assertEquals(-10, 3 * x / c.length, 1e-3);
        // Removing the super imposition detaches the second mesh's branch group.
        click(new Object[] {}, "View", "Remove Super Imposition");
        assertFalse(second.isLive());
        // All templates are deleted so that later tests on the shared window start without one.
        click(new Object[] {}, "Template", "Delete all");
    }
}

/*
 * Drives the older DalvoZo_2 window through its menus, its Delineator's menus, its dialogs and
 * synthetic mouse events on its canvas. One visible window is built on the event thread before all
 * tests and shared by them, so each test opens its own mesh first. Helpers write inputs into a
 * class-wide temporary folder: a 9 x 9 bump grid OBJ with a half green, half red texture, version
 * 5 templates, and binary TSB and TFM scans. Menu clicks pass answers to the dialogs they open,
 * and private fields are read by reflection. pixel projects a 3D point onto the canvas so that
 * mouse events land on template points. Tests check the geometry, the template, scene-graph child
 * counts, the status label and the files written.
 */
package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import DalvoZo.capture.Preview;
import DalvoZo.ui.SettingsDialog;

import com.sun.j3d.utils.geometry.Text2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The older window's jobs, each through its own menu item, dialog or mouse handler. */
public class DalvoZo_2Test {

    /**
     * One folder serves the whole class and files stay between tests, so shared base names such as
     * saved are overwritten by each test that uses them.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * The shared window; menu check boxes set in one test stay set for the next unless cleared.
     */
    static DalvoZo_2 window;

    @BeforeClass
    public static void open() throws Exception {
        // Built and shown on the event dispatch thread. It is made visible because the screenshot,
        // preview and mouse tests read or hit pixels on its canvas.
        SwingUtilities.invokeAndWait(() -> {
            window = new DalvoZo_2(null);
            window.setVisible(true);
        });
    }

    @AfterClass
    public static void close() {
        window.dispose();
        // del is the window's Delineator, a separate window that must be disposed too.
        window.del.dispose();
    }

    static File file(String name) {
        return new File(dir.getRoot(), name);
    }

    /**
     * Overwrites any earlier file of that name and returns it, so a call can sit inside an answers
     * array.
     */
    static File write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(file(name));
        w.write(text);
        w.close();
        return file(name);
    }

    /** A w x h image, green on the left half and red on the right. */
    static File image(String name, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // For w = 32, columns 0 to 15 are green and columns 16 to 31 red; the swap test
                // checks this at pixel (2, 2).
                img.setRGB(x, y, x < w / 2 ? 0x20c020 : 0xc02020);
            }
        }
        // The image format comes from the name's last three letters, so names must end in a
        // three-letter extension such as jpg or png.
        ImageIO.write(img, name.substring(name.length() - 3), file(name));
        return file(name);
    }

    /** A 9 x 9 grid over [-40,40]^2 moved by offset in x, with a bump of the given height at (shift, 0), and a 32 x 32 texture. */
    static File mesh(String name, double height, double shift, double offset) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < 9; j++) {
            for (int i = 0; i < 9; i++) {
                // Vertex j*9+i sits at (-40 + 10i + offset, -40 + 10j). The bump is computed from
                // x before the offset, so offset moves the whole surface rigidly; with shift 0,
                // vertex 40 at (0, 0) has z = height.
                double x = -40 + 10 * i, y = -40 + 10 * j;
                s.append(String.format(Locale.ROOT, "v %f %f %f\n", x + offset, y, height * Math.exp(-((x - shift) * (x - shift) + y * y) / 800)));
            }
        }
        for (int j = 0; j < 9; j++) {
            for (int i = 0; i < 9; i++) {
                // Texture coordinates run from 0 to 1 in steps of 1/8, with the same index as
                // their vertex.
                s.append(String.format(Locale.ROOT, "vt %f %f\n", i / 8.0, j / 8.0));
            }
        }
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                // a is the 1-based OBJ index of a cell's lower-left vertex, b its right neighbour,
                // d the one above, and c = a + 10 the diagonal. Each of the 64 cells gives
                // triangles a-b-c and a-c-d, 128 in all.
                int a = j * 9 + i + 1, b = a + 1, c = a + 10, d = a + 9;
                s.append(String.format("f %d/%d %d/%d %d/%d\nf %d/%d %d/%d %d/%d\n", a, a, b, b, c, c, a, a, c, c, d, d));
            }
        }
        image(name + ".jpg", 32, 32);
        return write(name + ".obj", s.toString());
    }

    /** A version 5 template: points with names p0, p1, ..., no edges, angles or measures. */
    static File template(String name, double[]... pts) throws Exception {
        StringBuilder s = new StringBuilder("5\n" + pts.length + "\n");
        for (int i = 0; i < pts.length; i++) {
            // Locale.ROOT keeps the dot as decimal separator whatever the default locale is.
            s.append(String.format(Locale.ROOT, "(%f, %f, %f) Green \"p%d\" true\n", pts[i][0], pts[i][1], pts[i][2], i));
        }
        return write(name + ".t3d", s + "0\n0\n0\n");
    }

    /**
     * These points lie on a height-30 bump at the origin: 30 * e^(-(900+900)/800) ≈ 3.16 at (±30,
     * -30), 30 at the peak, and 30 * e^(-900/800) ≈ 9.74 at (0, 30).
     */
    static final double[][] FOUR = { { -30, -30, 3.16 }, { 30, -30, 3.16 }, { 0, 0, 30 }, { 0, 30, 9.74 } };

    static GuiDriver click(Object[] answers, String... path) throws Exception {
        // GuiDriver walks the menu path on the given bar and hands out the answers to the dialogs
        // the item opens.
        return GuiDriver.click(window.getJMenuBar(), answers, path);
    }

    static GuiDriver clickDelineator(Object[] answers, String... path) throws Exception {
        return GuiDriver.click(window.del.getJMenuBar(), answers, path);
    }

    static void open(File f) throws Exception {
        click(new Object[] { f }, "File", "Open...");
    }

    static Point3f vertex(int i) {
        return window.getObjectGeometry().getVertices().get(i);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String status() throws Exception {
        return ((JLabel) field(window, "status")).getText();
    }

    static boolean checked(String... path) {
        return GuiDriver.find(window.getJMenuBar(), path).isSelected();
    }

    static <T extends Window> T showing(Class<T> type) {
        T found = null;
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                // Keeps the last match in getWindows order, and returns null if none is showing.
                found = type.cast(w);
            }
        }
        return found;
    }

    /** Runs a main method on the event thread and returns the DalvoZo_2 window it opens. */
    static DalvoZo_2 start(Runnable main) throws Exception {
        // Windows that were open before main runs are excluded, so the search finds the new window
        // and not the shared test window. It returns null if main opened none.
        List<Window> before = Arrays.asList(Window.getWindows());
        SwingUtilities.invokeAndWait(main);
        for (Window w : Window.getWindows()) {
            if (w instanceof DalvoZo_2 && w.isShowing() && !before.contains(w)) {
                return (DalvoZo_2) w;
            }
        }
        return null;
    }

    @Test
    public void startsWithAnObjAndFromDalvoZo2WithAnImage() throws Exception {
        File obj = mesh("start", 30, 0, 0);
        DalvoZo_2 w = start(() -> {
            try {
                // The OBJ path goes in as the second argument.
                DalvoZo_2.main(new String[] { "unused", obj.getPath() });
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(81, w.getObjectGeometry().getVertices().size());
        w.dispose();
        String background = image("background.png", 8, 8).getPath();
        // DalvoZo2.main, given an image path, must open a DalvoZo_2 window whose background is
        // that image.
        w = start(() -> DalvoZo2.main(new String[] { background }));
        assertTrue(w.bgImage);
        w.dispose();
    }

    /** A 5 x 5 bump scan over [0,100]^2 as a version 0 TSB file with a w x h texture. */
    static File tsb(String name, int w, int h) throws Exception {
        // Little-endian. The 1000 bytes cover the fixed part, 2 + 2 * (4 + 192) + (4 + 200) + (4 +
        // 300) + 9 = 911 bytes, plus three bytes per texel; the array is cut to the written length
        // at the end.
        ByteBuffer b = ByteBuffer.allocate(1000 + 3 * w * h).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) '0').put((byte) '0');
        // The same 32-triangle index list, 0-based over the 5 x 5 grid, is written twice, each
        // time preceded by its count.
        for (int pass = 0; pass < 2; pass++) {
            b.putInt(32);
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 4; i++) {
                    int a = j * 5 + i;
                    // Cell a gives triangles a, a+1, a+6 and a, a+6, a+5, where +1 is right, +5 is
                    // up and +6 is the diagonal.
                    for (int v : new int[] { a, a + 1, a + 6, a, a + 6, a + 5 }) {
                        b.putShort((short) v);
                    }
                }
            }
        }
        b.putInt(25);
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < 5; i++) {
                b.putFloat(i / 4f).putFloat(j / 4f);
            }
        }
        b.putInt(25);
        for (int j = 0; j < 5; j++) {
            for (int i = 0; i < 5; i++) {
                // Points lie 25 apart over [0,100]^2, with a Gaussian bump of height 40 at grid
                // point (2, 2).
                b.putFloat(25 * i).putFloat(25 * j).putFloat((float) (40 * Math.exp(-((i - 2) * (i - 2) + (j - 2) * (j - 2)) / 2.0)));
            }
        }
        // Height is written before width, then w * h texels of (200, 10, 10).
        b.put((byte) 0).putInt(h).putInt(w);
        for (int i = 0; i < w * h; i++) {
            b.put((byte) 200).put((byte) 10).put((byte) 10);
        }
        Files.write(file(name).toPath(), Arrays.copyOf(b.array(), b.position()));
        return file(name);
    }

    /** A 3 x 3 grid range image as a TFM file with a 16 x 16 JPEG texture. */
    static File tfm(String name) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A text header ending in ENDTFM, then eight bytes per grid point, row by row, with the
        // JPEG's bytes appended after them.
        o.write("WIDTH=3;\r\nHEIGHT=3;\r\nENDTFM;\r\n".getBytes());
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                // Only the centre point's second byte is 100; the third and fifth bytes step by
                // 100 with x and y.
                o.write(new byte[] { 1, (byte) (x == 1 && y == 1 ? 100 : 0), (byte) (x * 100), 0, (byte) (y * 100), 0, 0, 0 });
            }
        }
        o.write(Files.readAllBytes(image("range.jpg", 16, 16).toPath()));
        Files.write(file(name).toPath(), o.toByteArray());
        return file(name);
    }

    @Test
    public void opensImportsAndSavesFromTheFileMenu() throws Exception {
        File obj = mesh("face", 30, 0, 0);
        open(obj);
        assertEquals(81, window.getObjectGeometry().getVertices().size());
        // Importing the 5 x 5 TSB replaces the mesh with its 25 vertices and its 8-pixel-wide
        // texture.
        File scan = tsb("scan.tsb", 8, 6);
        click(new Object[] { scan }, "File", "Import TSB");
        assertEquals(25, window.getObjectGeometry().getVertices().size());
        assertEquals(8, window.getObjectGeometry().getImage().getWidth());
        assertEquals("Morph Analyser - " + scan.getPath(), window.getTitle());
        // After the import, the scan is recent entry 1 and the OBJ entry 2. The test expects the
        // same numbering still after the OBJ is reopened from the list.
        click(new Object[] {}, "File", "2. " + obj.getPath());
        assertEquals(81, window.getObjectGeometry().getVertices().size());
        click(new Object[] {}, "File", "1. " + scan.getPath());
        assertEquals(25, window.getObjectGeometry().getVertices().size());

        JCheckBoxMenuItem remap = (JCheckBoxMenuItem) GuiDriver.find(window.getJMenuBar(), "File", "TSB Auto remap texture");
        // The check box is set on the event thread and cleared after the import, so later imports
        // in the shared window don't remap. With it on, the import must leave the Delineator
        // showing its blended view.
        SwingUtilities.invokeAndWait(() -> remap.setSelected(true));
        click(new Object[] { tsb("remap.tsb", 40, 30) }, "File", "Import TSB");
        SwingUtilities.invokeAndWait(() -> remap.setSelected(false));
        assertEquals(ImageZoomPanel.DISPLAY_BLENDED, window.del.getIZP().state);
        assertTrue(window.del.isVisible());
        // Hidden again because the window is shared.
        window.del.setVisible(false);

        click(new Object[] { tfm("range.tfm") }, "File", "Import TFM");
        // The 3 x 3 range image gives 9 vertices and 2 * 2 * 2 = 8 triangles.
        assertEquals(9, window.getObjectGeometry().getVertices().size());
        assertEquals(8, window.getObjectGeometry().getTriangles().size());
        image("shape.jpg", 16, 16);
        // The texture url is relative, so shape.jpg is written first in the same folder. The
        // coordIndex list gives two faces, each ended by -1.
        write("shape.wrl", "#VRML V2.0 utf8\nShape { appearance Appearance { texture ImageTexture { url \"shape.jpg\" } }\n"
            + "geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 100 0 0, 100 100 0, 0 100 0 ] }\n"
            + "texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1 ] }\ncoordIndex [ 0, 1, 2, -1, 0, 2, 3, -1 ] } }\n");
        GuiDriver d = click(new Object[] { file("shape.wrl") }, "File", "Import WRL (edited)");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        assertEquals(2, window.getObjectGeometry().getTriangles().size());
        assertEquals(16, window.getObjectGeometry().getImage().getWidth());

        // Save and Save Average both take the base name saved and write saved.obj and saved.avg.
        // getImgFile finds the texture beside each, and both must read back as the 4-vertex square
        // with its 16-pixel texture.
        click(new Object[] { file("saved") }, "File", "Save...");
        click(new Object[] { file("saved") }, "File", "Save Average");
        for (String saved : new String[] { "saved.obj", "saved.avg" }) {
            ObjectGeometry back = new ObjectGeometry();
            back.read(file(saved).getPath(), ObjectGeometry.getImgFile(file(saved).getPath()));
            assertEquals(4, back.getVertices().size());
            assertEquals(16, back.getImage().getWidth());
        }
        // The title follows the last file written.
        assertEquals("Morph Analyser - " + file("saved.avg").getPath(), window.getTitle());
    }

    @Test
    public void screenshotAndSettings() throws Exception {
        open(mesh("shot", 30, 0, 0));
        click(new Object[] {}, "File", "Capture Screenshot");
        JDialog shot = null;
        for (Window w : Window.getWindows()) {
            // The dialog is found by its title among the showing windows.
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().equals("Screenshot Control")) {
                shot = (JDialog) w;
            }
        }
        JDialog s = shot;
        // Typing the path, pressing Save and disposing all run on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            GuiDriver.first(s, JTextField.class).setText(file("shot.png").getPath());
            GuiDriver.press(s, "Save");
            s.dispose();
        });
        BufferedImage img = ImageIO.read(file("shot.png"));
        // The shot has the canvas's width, and a corner pixel that differs from the centre shows
        // the mesh was drawn over the background.
        assertEquals(window.getCanvas().getWidth(), img.getWidth());
        assertNotEquals(img.getRGB(2, 2), img.getRGB(img.getWidth() / 2, img.getHeight() / 2));

        // invokeAndWait below doesn't return until the Settings handler does. So the dialog is
        // filled from this thread, which polls every 50 ms until it shows and then queues its
        // edits on the event thread.
        Thread t = new Thread(() -> {
            SettingsDialog d;
            while ((d = showing(SettingsDialog.class)) == null) {
                pause(50);
            }
            SettingsDialog dialog = d;
            SwingUtilities.invokeLater(() -> {
                GuiDriver.first(dialog, JColorChooser.class).setColor(Color.RED);
                for (JTextField f : fields(dialog.getContentPane(), new ArrayList<JTextField>())) {
                    // Only the field reading 0.2 is changed; its new value is read back below as
                    // transp.
                    if (f.getText().equals("0.2")) {
                        f.setText("0.7");
                    }
                }
                GuiDriver.press(dialog, "OK");
            });
        });
        t.start();
        SwingUtilities.invokeAndWait(GuiDriver.find(window.getJMenuBar(), "File", "Settings")::doClick);
        Color3f c = new Color3f();
        window.bgNode.getColor(c);
        assertEquals(new Color3f(1, 0, 0), c);
        // transp is compared as a boxed Float, so it must be exactly 0.7f.
        assertEquals(0.7f, field(window, "transp"));
    }

    static List<JTextField> fields(java.awt.Container c, List<JTextField> found) {
        // Depth first, appending into found and returning the same list, so text fields inside
        // nested panels are included.
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField) {
                found.add((JTextField) k);
            } else if (k instanceof java.awt.Container) {
                fields((java.awt.Container) k, found);
            }
        }
        return found;
    }

    /** Drags with the left button on the Delineator's image panel. */
    static void drag(int x0, int y0, int x1, int y1) throws Exception {
        GuiDriver.drag(window.del.getIZP(), x0, y0, x1, y1);
    }

    @Test
    public void delineatorShowsWarpsCropsAndUpdatesTheMeshTexture() throws Exception {
        File face = mesh("del", 30, 0, 0);
        open(face);
        click(new Object[] {}, "Edit", "Launch Delineator...");
        // The Delineator shows the open mesh's 32-pixel texture.
        assertEquals(32, window.del.getIZP().getImage().getWidth(null));
        // Opens a 2D template in the Delineator; displaying it in 3D must replace the window's
        // shape with a new one.
        clickDelineator(new Object[] { write("del.tem", "3\n4 4\n28 4\n16 28\n1\n4\n0 1 2 0\n") }, "File", "Open...");
        Object shape = window.shape;
        clickDelineator(new Object[] {}, "View", "Display 3D template");
        assertNotEquals(shape, window.shape);

        float u = window.getObjectGeometry().getTexCoords().get(40).x;
        // The warp template moves point 0 from (4, 4) to (10, 4). Warping must load that template
        // and change the texture x of vertex 40, the grid centre.
        clickDelineator(new Object[] { write("shifted.tem", "3\n10 4\n28 10\n16 28\n1\n4\n0 1 2 0\n") }, "Edit", "Warp texture");
        assertEquals(10, window.del.getTemplate().getPoint(0).x, 0);
        assertNotEquals(u, window.getObjectGeometry().getTexCoords().get(40).x);

        open(face);
        clickDelineator(new Object[] {}, "View", "Display rectangle");
        // A drag from panel pixel (0, 0) to (17, 17) draws the rectangle. Cropping to it must
        // leave a 5 x 5 block of the grid: 25 vertices and 4 * 4 * 2 = 32 triangles.
        drag(0, 0, 17, 17);
        clickDelineator(new Object[] {}, "Edit", "Crop mesh to rectangle");
        assertEquals(25, window.getObjectGeometry().getVertices().size());
        assertEquals(32, window.getObjectGeometry().getTriangles().size());

        open(face);
        click(new Object[] {}, "Edit", "Remap Texture (Cylinder)");
        // A 4-pixel drag to the left from the panel's middle x at y = 5. After Update texture, the
        // mesh's texture must match the blended image at pixel (14, 9).
        drag(window.del.getIZP().getMidX(), 5, window.del.getIZP().getMidX() - 4, 5);
        clickDelineator(new Object[] {}, "Edit", "Update texture");
        BufferedImage blended = ObjectGeometry.ImageToBufferedImage(window.del.getIZP().getBlendedImage(), null);
        assertEquals(blended.getRGB(14, 9), window.getObjectGeometry().getImage().getRGB(14, 9));
        window.del.setVisible(false);
    }

    /** Answers the next file chooser that shows with the given file. */
    static void choose(File f) {
        // Must be started before the click that shows the chooser, because that click's
        // invokeAndWait only returns once the handler does. The thread polls every 50 ms, answers
        // the first showing dialog that holds a JFileChooser on the event thread, and then ends.
        Thread t = new Thread(() -> {
            for (;;) {
                for (Window w : Window.getWindows()) {
                    JFileChooser c = w instanceof JDialog && w.isShowing() ? GuiDriver.first((JDialog) w, JFileChooser.class) : null;
                    if (c != null) {
                        SwingUtilities.invokeLater(() -> {
                            c.setSelectedFile(f);
                            c.approveSelection();
                        });
                        return;
                    }
                }
                pause(50);
            }
        });
        // A daemon thread, so one left polling can't keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void previewSavesNumberedFramesAndAMovie() throws Exception {
        open(mesh("turn", 30, 0, 0));
        click(new Object[] {}, "Edit", "Launch Preview...");
        Preview p = showing(Preview.class);
        File frames = dir.newFolder("frames");
        // Private fields are set by reflection on the event thread: endY 90 over 4 steps, time 1,
        // and both the JPEG frames and the movie enabled.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((JTextField) field(p, "endYJFormattedTextField")).setText("90");
                ((JTextField) field(p, "stepsJFormattedTextField")).setText("4");
                ((JTextField) field(p, "timeJFormattedTextField")).setText("1");
                ((AbstractButton) field(p, "saveJpegCheckBox")).setSelected(true);
                ((AbstractButton) field(p, "saveMovieCheckBox")).setSelected(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Each choose is started just before the browse button whose chooser it answers.
        choose(frames);
        SwingUtilities.invokeAndWait(((AbstractButton) field(p, "browseJButton"))::doClick);
        choose(file("turn"));
        SwingUtilities.invokeAndWait(((AbstractButton) field(p, "browseMovieJButton"))::doClick);
        SwingUtilities.invokeAndWait(() -> GuiDriver.press(p, "OK"));
        SwingUtilities.invokeAndWait(((AbstractButton) field(p, "playJButton"))::doClick);
        SwingUtilities.invokeAndWait(() -> GuiDriver.press(p, "Close"));

        String[] names = frames.list();
        Arrays.sort(names);
        // Four steps give five frames, capture0 to capture4, counting the starting one.
        assertEquals("[capture0.jpg, capture1.jpg, capture2.jpg, capture3.jpg, capture4.jpg]", Arrays.toString(names));
        BufferedImage first = ImageIO.read(new File(frames, "capture0.jpg"));
        // Frames 0 and 2 must differ at the centre, showing the view turned between them.
        assertNotEquals(first.getRGB(first.getWidth() / 2, first.getHeight() / 2), ImageIO.read(new File(frames, "capture2.jpg")).getRGB(first.getWidth() / 2, first.getHeight() / 2));
        // The movie file gets .mov added to the chosen name, turn.
        assertEquals("Movie File Saved : " + file("turn.mov"), status());
        byte[] mov = Files.readAllBytes(file("turn.mov").toPath());
        // Decoding as ISO-8859-1 maps each byte to one char, so indexOf gives byte offsets. In
        // QuickTime's stsz atom the sample count sits 12 bytes after the type (4 bytes of version
        // and flags, 4 of sample size) and must be 5, one per frame. In the jpeg sample
        // description the big-endian width sits 28 bytes after the format name.
        int jpeg = new String(mov, "ISO-8859-1").indexOf("jpeg"), stsz = new String(mov, "ISO-8859-1").indexOf("stsz");
        assertEquals(5, ByteBuffer.wrap(mov, stsz + 12, 4).getInt());
        assertEquals(first.getWidth(), ByteBuffer.wrap(mov, jpeg + 28, 2).getShort());
    }

    @Test
    public void remapsSwapsAndRotatesTheTexture() throws Exception {
        open(mesh("tex", 30, 0, 0));
        click(new Object[] {}, "Edit", "Swap Left & Right Textures");
        // Swapping the halves makes the top-left pixel red. Vertex 0's u goes from 0 to 0.5, and
        // the Delineator's image is swapped too.
        assertEquals(0xc02020, window.getObjectGeometry().getImage().getRGB(2, 2) & 0xffffff);
        assertEquals(0.5f, window.getObjectGeometry().getTexCoords().get(0).x, 0);
        assertEquals(0xc02020, ((BufferedImage) window.del.getIZP().getImage()).getRGB(2, 2) & 0xffffff);
        // Rotating the whole texture turns the pixel back to green and sends vertex 0's coordinate
        // (0.5, 0) to (0.5, 1), as a half turn (1 - u, 1 - v) would.
        click(new Object[] {}, "Edit", "Rotate Whole Texture");
        assertEquals(0x20c020, window.getObjectGeometry().getImage().getRGB(2, 2) & 0xffffff);
        assertEquals(0.5f, window.getObjectGeometry().getTexCoords().get(0).x, 0);
        assertEquals(1f, window.getObjectGeometry().getTexCoords().get(0).y, 0);
        window.del.setVisible(false);

        // A linear remap leaves its result blended in the Delineator.
        click(new Object[] {}, "Edit", "Remap Texture (Linear)");
        assertEquals(ImageZoomPanel.DISPLAY_BLENDED, window.del.getIZP().state);
        assertNotNull(window.del.getIZP().getBlendedImage());
    }

    @Test
    public void trimsToAMaskOnTheDelineatorTemplate() throws Exception {
        File face = mesh("trim", 30, 0, 0);
        File mask = write("trim.msk", "0 1 2 3\n");
        open(face);
        // The four template pixels cover 0 to 16 of the 32-pixel texture that spans [-40,40], so
        // in x the mask is the half x ≤ 0. The assertion below shows it is also the y ≥ 0 half.
        clickDelineator(new Object[] { write("trim.tem", "4\n0 0\n16 0\n16 16\n0 16\n0\n") }, "File", "Open...");
        click(new Object[] { mask }, "Edit", "Trim to Mask");
        for (Point3f v : window.getObjectGeometry().getVertices()) {
            // Kept vertices may reach half a unit past the mask's edges at x = 0 and y = 0.
            assertTrue(v.toString(), v.x < 0.5 && v.y > -0.5);
        }
        open(face);
        JCheckBoxMenuItem invert = (JCheckBoxMenuItem) GuiDriver.find(window.getJMenuBar(), "Edit", "Invert Mask");
        // With Invert Mask on, the quarter itself is removed: (-20, 20) inside it goes and (20,
        // -20) outside stays. The option is cleared afterwards for later tests.
        SwingUtilities.invokeAndWait(() -> invert.setSelected(true));
        click(new Object[] { mask }, "Edit", "Trim to Mask");
        SwingUtilities.invokeAndWait(() -> invert.setSelected(false));
        assertFalse(hasVertex(-20, 20));
        assertTrue(hasVertex(20, -20));
    }

    static boolean hasVertex(double x, double y) {
        for (Point3f v : window.getObjectGeometry().getVertices()) {
            // Compares x and y within 1e-3 only and ignores z.
            if (Math.abs(v.x - x) < 1e-3 && Math.abs(v.y - y) < 1e-3) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rigidAlignmentAndProcrustesDistances() throws Exception {
        File a = mesh("rigidA", 30, 0, 0);
        File ta = template("rigidA", FOUR);
        File tb = template("rigidB", new double[][] { { -25, -30, 3.16 }, { 35, -30, 3.16 }, { 5, 0, 30 }, { 5, 30, 9.74 } });
        open(a);
        // rigidB is rigidA moved by 5 in x, so aligning the open mesh to it moves vertex 40 from x
        // 0 to x 5.
        click(new Object[] { mesh("rigidB", 30, 0, 5) }, "Edit", "Rigid Body Normalise");
        assertEquals(5, vertex(40).x, 1e-3);
        assertEquals("Rigid Body Normalise Successful.", status());
        open(a);
        click(new Object[] { ta }, "Template", "Load");
        // tb is FOUR moved by 5 in x. Normalising against it moves the mesh and the loaded
        // template together, so point 0 goes from -30 to -25.
        click(new Object[] { tb }, "Edit", "Rigid Body Normalise (T3D)");
        assertEquals(5, vertex(40).x, 1e-3);
        assertEquals(-25, window.t3d.getPoint(0).x, 1e-3);
        open(a);
        click(new Object[] { ta }, "Template", "Load");
        // Procrust Measure takes the other template and the base name for procrust.csv. The two
        // templates differ only by a translation, so after alignment every distance on row 1 is 0.
        click(new Object[] { tb, file("procrust") }, "Edit", "Procrust Measure");
        assertEquals("Procrust Distance Measures Saved.", status());
        assertEquals(5, vertex(40).x, 1e-3);
        for (String distance : Files.readAllLines(file("procrust.csv").toPath()).get(1).split(", ")) {
            assertEquals(0, Double.parseDouble(distance.trim()), 1e-3);
        }
    }

    @Test
    public void warpsOntoATemplate() throws Exception {
        File a = mesh("warpA", 30, 0, 0), ta = template("warpA", FOUR);
        // tc moves FOUR's peak point 2 from x 0 to x 10, matching warpC, whose bump is shifted to
        // x 10.
        File tc = template("warpC", new double[][] { { -30, -30, 3.16 }, { 30, -30, 3.16 }, { 10, 0, 30 }, { 0, 30, 9.74 } });
        open(a);
        click(new Object[] { ta }, "Template", "Load");
        // Warping onto warpC and its template must drag vertex 40, the old peak, to within half a
        // unit of x 10, and move template point 2 there.
        click(new Object[] { mesh("warpC", 30, 10, 0), tc }, "Edit", "Warp3D");
        assertEquals(10, vertex(40).x, 0.5);
        assertEquals(10, window.t3d.getPoint(2).x, 1e-3);
        open(a);
        click(new Object[] { ta }, "Template", "Load");
        // The template-only warp needs just tc and must give the same result.
        click(new Object[] { tc }, "Edit", "Warp3D (Template)");
        assertEquals(10, vertex(40).x, 0.5);
        assertEquals(10, window.t3d.getPoint(2).x, 1e-3);
    }

    @Test
    public void recalculatesNormals() throws Exception {
        image("normals.jpg", 8, 8);
        open(write("normals.obj", "v 0 0 0\nv 10 0 0\nv 10 10 0\nv 0 10 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 1 0 0\n"
            + "f 1/1/1 2/2/1 3/3/1\nf 1/1/1 3/3/1 4/4/1\n"));
        click(new Object[] {}, "Edit", "Recalculate Normals");
        // The square lies in z = 0, so the recalculated normal replaces the file's (1,0,0) with
        // one along z, of either sign.
        assertEquals(1, Math.abs(window.getObjectGeometry().getNormals().get(0).z), 1e-6);
    }

    @Test
    public void orientatesOnThreeTemplatePoints() throws Exception {
        open(mesh("orient", 30, 0, 0));
        click(new Object[] { template("orient", FOUR) }, "Template", "Load");
        click(new Object[] {}, "Edit", "Orientate 3 Point");
        // Point 0 goes to the origin, point 1 onto y = 0, and points 1 and 2 to the same z. The
        // move is rigid, so point 3 stays |(30, 60, 9.74 - 3.16)| from point 0.
        assertEquals(new Point3d(), window.t3d.getPoint(0));
        assertEquals(0, window.t3d.getPoint(1).y, 1e-9);
        assertEquals(window.t3d.getPoint(1).z, window.t3d.getPoint(2).z, 1e-9);
        assertEquals(window.t3d.getPoint(3).distance(window.t3d.getPoint(0)), new javax.vecmath.Vector3d(30, 60, 9.74 - 3.16).length(), 1e-6);
        assertTrue(checked("Template", "Display"));
    }

    @Test
    public void matchesAFaceToTheBase() throws Exception {
        open(mesh("base", 30, 0, 0));
        // base.tem and target.tem mark the same four pixels. target.jpg and target.tem are written
        // beside target.obj rather than passed as answers.
        clickDelineator(new Object[] { write("base.tem", "4\n4 4\n28 4\n28 28\n4 28\n0\n") }, "File", "Open...");
        File target = write("target.obj", "v -30 -30 0\nv 30 -30 0\nv 30 30 0\nv -30 30 0\nv 0 0 20\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvt 0.5 0.5\n"
            + "f 1/1 2/2 5/5\nf 2/2 3/3 5/5\nf 3/3 4/4 5/5\nf 4/4 1/1 5/5\n");
        image("target.jpg", 32, 32);
        write("target.tem", "4\n4 4\n28 4\n28 28\n4 28\n0\n");
        ObjectGeometry base = window.getObjectGeometry();
        click(new Object[] { target }, "Statistics", "Match to Base Face...");
        // Matching must replace the geometry object with one that has the target's 5 vertices.
        assertNotEquals(base, window.getObjectGeometry());
        assertEquals(5, window.getObjectGeometry().getVertices().size());
    }

    @Test
    public void averagesComparesAndTransforms() throws Exception {
        StringBuilder list = new StringBuilder();
        // Four meshes with bump heights 20, 25, 30 and 35.
        for (int i = 0; i < 4; i++) {
            mesh("av" + i, 20 + 5 * i, 0, 0);
            list.append("av" + i + ".obj\n");
        }
        open(file("av0.obj"));
        click(new Object[] { file("av1.obj") }, "Statistics", "Add to Average ...");
        click(new Object[] {}, "Statistics", "Display N");
        // Adding one mesh to the open one gives N = 2. The list of four then gives N = 4, not 6,
        // so its average does not build on the earlier two.
        assertEquals("N = 2", status());
        click(new Object[] { write("avlist.txt", list.toString()) }, "Statistics", "Average List");
        click(new Object[] {}, "Statistics", "Display N");
        assertEquals("N = 4", status());
        assertEquals(4, window.getObjectGeometry().N);
        // Saved under the base name avg as avg.avg, which the comparisons below read.
        click(new Object[] { file("avg") }, "File", "Save Average");

        open(file("av3.obj"));
        Object shape = window.shape;
        // Each comparison must raise no message and must replace the drawn shape.
        GuiDriver d = click(new Object[] { file("avg.avg") }, "Statistics", "Compare Individual");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        assertNotEquals(shape, window.shape);
        open(file("avg.avg"));
        shape = window.shape;
        d = click(new Object[] { file("avg.avg") }, "Statistics", "Compare Averages");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        assertNotEquals(shape, window.shape);

        open(file("av0.obj"));
        // Transforming between av0 and itself at 0.5 leaves vertex 40 at av0's peak height of 20.
        // Between av0 and av2, whose peak is 30, at weight 1 it must move by more than 1.
        click(new Object[] { file("av0.obj"), file("av0.obj"), "0.5" }, "Statistics", "Transform");
        assertEquals(20, vertex(40).z, 1e-3);
        click(new Object[] { file("av0.obj"), file("av2.obj"), "1" }, "Statistics", "Transform");
        assertNotEquals(20, vertex(40).z, 1);
    }

    @Test
    public void shapePcaAnalyseAndReconstruct() throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            mesh("pc" + i, 20 + 5 * i, 0, 0);
            list.append("pc" + i + ".obj\n");
        }
        File faces = write("pclist.txt", list.toString());
        open(file("pc0.obj"));
        // Shape PCA takes the list and a base name. memory.pc3 must name average.avg on its second
        // line and hold 4 on its fourth, and pca3.obj must be written in the folder.
        click(new Object[] { faces, file("memory") }, "Statistics", "Shape PCA ...");
        List<String> pc3 = Files.readAllLines(file("memory.pc3").toPath());
        assertEquals("average.avg", pc3.get(1));
        assertEquals("4", pc3.get(3));
        assertTrue(file("pca3.obj").exists());
        // the files version takes the open mesh as the average
        File files = dir.newFolder("pcfiles");
        open(file("average.avg"));
        click(new Object[] { faces, new File(files, "files") }, "Statistics", "Shape PCA (Files)");
        // The first four lines of both .pc3 files must agree. files.pc3 goes into pcfiles together
        // with an average.avg, which is read at the end.
        assertEquals(pc3.subList(0, 4), Files.readAllLines(new File(files, "files.pc3").toPath()).subList(0, 4));

        // Analysing with 1 component writes a header and one score per face. Heights 20 and 35 lie
        // on either side of the mean, 27.5, so faces 0 and 3 must score with opposite signs.
        click(new Object[] { faces, new File(files, "files.pc3"), "1", file("scores.csv") }, "Statistics", "PCA Analyse Shape");
        List<String> scores = Files.readAllLines(file("scores.csv").toPath());
        assertEquals("Name, shape 0, ", scores.get(0));
        double s0 = Double.parseDouble(scores.get(1).split(", ")[1]), s3 = Double.parseDouble(scores.get(4).split(", ")[1]);
        assertTrue(s0 + " " + s3, s0 * s3 < 0);

        // Reconstructing at score 0 must give back the average, and at face 3's score a peak more
        // than 2 above it. The output paths nest under the answer rec.
        write("recon.csv", "Name, shape 0\nout/mean.obj, 0\nout/far.obj, " + s3 + "\n");
        click(new Object[] { file("recon.csv"), new File(files, "files.pc3"), "1", "rec" }, "Statistics", "PCA Reconstruct");
        ObjectGeometry mean = new ObjectGeometry(), far = new ObjectGeometry(), average = new ObjectGeometry();
        mean.read(file("rec/out/mean.obj").getPath(), file("rec/out/mean.jpg").getPath());
        far.read(file("rec/out/far.obj").getPath(), file("rec/out/far.jpg").getPath());
        average.read(new File(files, "average.avg").getPath(), new File(files, "average.jpg").getPath());
        assertEquals(average.getVertices().get(40).z, mean.getVertices().get(40).z, 1e-3);
        assertTrue(far.getVertices().get(40).z > mean.getVertices().get(40).z + 2);
    }

    @Test
    public void templateDisplayFilesAndEditingAids() throws Exception {
        open(mesh("tem", 30, 0, 0));
        // Four named points, with one edge (0, 1) and one angle (0, 2, 1).
        click(new Object[] { write("tem.t3d", "5\n4\n(-30, -30, 5) Green \"le\" true\n(30, -30, 5) Green \"re\" true\n"
            + "(0, 0, 35) Green \"nose\" true\n(0, 30, 5) Green \"chin\" true\n1\n0 1\n1\n0 2 1\n0\n") }, "Template", "Load");
        assertTrue(checked("Template", "Display"));
        assertEquals(4, window.tbg.numChildren());
        // Each item is clicked once to turn it on: four name labels, one edge path, one angle, and
        // transparency on the shape's appearance.
        for (String item : new String[] { "Display Names", "Display Edges", "Display Angles", "Display Transparent", "Display Axis" }) {
            click(new Object[] {}, "Template", item);
        }
        assertEquals(4, window.tnbg.numChildren());
        assertEquals(1, window.paths.numChildren());
        assertEquals(1, window.angles.numChildren());
        assertNotNull(window.shape.getAppearance().getTransparencyAttributes());
        Object axis = field(window, "axisRoot");
        int children = window.objRoot.numChildren();
        // Clicking each again turns it off: objRoot loses four children, the transparency
        // attributes go, and the axis is no longer attached.
        for (String item : new String[] { "Display Names", "Display Edges", "Display Angles", "Display Transparent", "Display Axis" }) {
            click(new Object[] {}, "Template", item);
        }
        assertEquals(children - 4, window.objRoot.numChildren());
        assertNull(window.shape.getAppearance().getTransparencyAttributes());
        for (int i = 0; i < window.objRoot.numChildren(); i++) {
            assertNotEquals(axis, window.objRoot.getChild(i));
        }

        // Move to Face must put point 0 onto the bump surface 30 * e^(-(x² + y²)/800), within half
        // a unit.
        click(new Object[] {}, "Template", "Move to Face");
        Point3d p = window.t3d.getPoint(0);
        assertEquals(30 * Math.exp(-(p.x * p.x + p.y * p.y) / 800), p.z, 0.5);
        // Answers are strings, as if typed into the input dialog.
        click(new Object[] { "3.5" }, "Template", "Set Sphere Size");
        assertEquals(3.5f, window.t3d.getSphereSize(), 0);
        // The names are given in point order and must survive the save and reread.
        click(new Object[] { write("names.txt", "left_eye right_eye tip chin\n") }, "Template", "Load Names");
        click(new Object[] { file("saved") }, "Template", "Save");
        Template3D saved = new Template3D();
        saved.readTemplate(file("saved.t3d").getPath());
        assertEquals(Arrays.asList("left_eye", "right_eye", "tip", "chin"), saved.getNames());
        // the point now lies on an edge, and StreamTokenizer reads its 17-digit x back one ulp off
        assertEquals(0, p.distance(saved.getPoint(0)), 1e-12);
        assertEquals(1, saved.getAngles().size());

        // Delete all must empty the template and leave Add Point selected.
        click(new Object[] {}, "Template", "Delete all");
        assertEquals(0, window.t3d.getCount());
        assertTrue(checked("Template", "Add Point"));
        // Pixels 8 and 16 of the 32-pixel texture over [-40,40] map to x = 8/32 * 80 - 40 = -20
        // and 16/32 * 80 - 40 = 0. Each point gets its own child in tbg.
        clickDelineator(new Object[] { write("tem.tem", "2\n8 8\n16 16\n0\n") }, "File", "Open...");
        click(new Object[] {}, "Template", "Create from 2D");
        assertEquals(2, window.t3d.getCount());
        assertEquals(-20, window.t3d.getPoint(0).x, 1e-6);
        assertEquals(0, window.t3d.getPoint(1).x, 1e-6);
        assertEquals(2, window.tbg.numChildren());
    }

    @Test
    public void measuresToTheConsoleToAFileAndInBatch() throws Exception {
        open(mesh("measure", 30, 0, 0));
        // Points (0,0,0), (3,0,0) and (0,4,0), with an edge from point 1 to point 2 and an angle
        // at point 0 between points 1 and 2: a 3-4-5 right triangle.
        File t = write("measure.t3d", "5\n3\n(0, 0, 0) Green \"a\" true\n(3, 0, 0) Green \"b\" true\n(0, 4, 0) Green \"c\" true\n1\n1 2\n1\n1 0 2\n0\n");
        click(new Object[] { t }, "Template", "Load");
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Measure Face prints to System.out, which is captured here and restored in finally even
        // if the click throws.
        System.setOut(new PrintStream(console));
        try {
            click(new Object[] {}, "Template", "Measure Face");
        } finally {
            System.setOut(out);
        }
        String[] lines = console.toString().split("\n");
        // The last two printed lines are the header and the row. Splitting with -1 keeps trailing
        // empty fields so the two counts compare; the edge must measure 5 and the angle 90.
        String[] header = lines[lines.length - 2].split(",", -1), row = lines[lines.length - 1].split(",", -1);
        assertEquals(Arrays.asList(header).toString(), header.length, row.length);
        assertEquals("Edge_0", header[0].trim());
        assertEquals(5, Double.parseDouble(row[0]), 1e-9);
        assertEquals(90, Double.parseDouble(row[1]), 1e-9);

        click(new Object[] { file("measure") }, "Template", "Measure Face to File");
        // The file version must write exactly those two lines.
        assertEquals(Arrays.asList(lines[lines.length - 2], lines[lines.length - 1]), Files.readAllLines(file("measure.csv").toPath()));

        template("other", new double[] { 0, 0, 0 }, new double[] { 6, 0, 0 }, new double[] { 0, 8, 0 });
        click(new Object[] { write("t3ds.txt", "measure.t3d\nother.t3d\n"), file("batch") }, "Template", "Batch Measure...");
        List<String> batch = Files.readAllLines(file("batch.csv").toPath());
        // Batch Measure writes a Name column and one row per template in the list's order.
        assertTrue(batch.get(0).startsWith("Name, Edge_0, Angle_0, "));
        assertTrue(batch.get(1).startsWith("measure.t3d, 5.0, 90.0, "));
        assertTrue(batch.get(2).startsWith("other.t3d, "));
    }

    @Test
    public void symmetryPairsMeasureAndMirror() throws Exception {
        open(mesh("sym", 30, 0, 0));
        // Point 1 sits at x 31 instead of 30, and point 2 at x 1. Against the X = 0 mirror they
        // are off by |31 - 30| = 1 for the pair and |1 - (-1)| = 2 for point 2, the values
        // expected in columns 0 and 2.
        click(new Object[] { template("sym", new double[] { -30, -30, 3 }, new double[] { 31, -30, 3 }, new double[] { 1, 0, 30 }) }, "Template", "Load");
        click(new Object[] { write("sym.sym2", "1 (0, 1)\n") }, "Symmetry", "Load Point Pairs");
        assertEquals(file("sym.sym2") + " loaded. Pairs:1", status());
        click(new Object[] { file("saved") }, "Symmetry", "Save Point Pairs");
        // The pair is saved back without the space inside the parentheses and with a trailing
        // space.
        assertEquals("1 (0,1) ", Files.readAllLines(file("saved.sym2").toPath()).get(0));

        click(new Object[] { file("pairs") }, "Symmetry", "Measure Pairs Differences (X=0 Mirror)");
        assertEquals("Mirror X=0 Distance Measures Saved.", status());
        String[] distances = Files.readAllLines(file("pairs.csv").toPath()).get(1).split(", ");
        assertEquals(1, Double.parseDouble(distances[0]), 1e-9);
        assertEquals(2, Double.parseDouble(distances[2]), 1e-9);
        // Measuring must leave the template where it was.
        assertEquals(new Point3d(-30, -30, 3), window.t3d.getPoint(0));
        assertEquals(new Point3d(31, -30, 3), window.t3d.getPoint(1));

        click(new Object[] {}, "Symmetry", "Mirror Template (X=0 Plane)");
        // Mirroring negates each x: point 0 goes from -30 to 30 and point 2 from 1 to -1.
        assertEquals(new Point3d(30, -30, 3), window.t3d.getPoint(0));
        assertEquals(-1, window.t3d.getPoint(2).x, 0);
    }

    /** After mirroring, the template's points are picked where they are now drawn. */
    @Test
    public void picksTheMirroredTemplate() throws Exception {
        open(mesh("mirror", 30, 0, 0));
        click(new Object[] { template("mirror", FOUR) }, "Template", "Load");
        click(new Object[] {}, "Symmetry", "Mirror Template (X=0 Plane)");
        click(new Object[] {}, "Template", "Select Point");
        // point(0) reads the mirrored position, so the click lands where the point is now drawn,
        // and selecting it must report p0.
        click(point(0));
        assertTrue(status(), status().startsWith("<html><b>Name:</b> p0 "));
    }

    /** The canvas pixel at which a point of the mesh is drawn. */
    static Point2d pixel(Point3d p) {
        Canvas3D canvas = window.getCanvas();
        Point3d q = new Point3d(p);
        Transform3D t = new Transform3D();
        // objScale's transform takes mesh coordinates into the virtual world. The canvas then maps
        // world to image plate, and image plate to a pixel.
        window.objScale.getTransform(t);
        t.transform(q);
        canvas.getVworldToImagePlate(t);
        t.transform(q);
        Point2d pixel = new Point2d();
        canvas.getPixelLocationFromImagePlate(q, pixel);
        return pixel;
    }

    /** A right-button mouse event of the given kind on the canvas over the given point, answering dialogs. */
    static void mouse(int id, Point3d at, Object... answers) throws Exception {
        Thread.sleep(300);
        Point2d p = pixel(at);
        Canvas3D canvas = window.getCanvas();
        // A right-button event carrying BUTTON3 both as modifier mask and as button, at the
        // rounded pixel.
        MouseEvent e = new MouseEvent(canvas, id, 0, InputEvent.BUTTON3_MASK, (int) Math.round(p.x), (int) Math.round(p.y), 1, false, MouseEvent.BUTTON3);
        // GuiDriver.run dispatches the event while answering any dialog it opens with the given
        // answers.
        GuiDriver.run(answers, () -> canvas.dispatchEvent(e), () -> true);
    }

    static void click(Point3d at, Object... answers) throws Exception {
        mouse(MouseEvent.MOUSE_CLICKED, at, answers);
    }

    static Point3d point(int i) {
        return new Point3d(window.t3d.getPoint(i));
    }

    static double surface(double x, double y) {
        // The height of a mesh(name, 30, 0, 0) grid at (x, y), used to aim clicks at the surface.
        return 30 * Math.exp(-(x * x + y * y) / 800);
    }

    static void near(Point3d expected, Point3d actual) {
        assertTrue(expected + " " + actual, expected.epsilonEquals(actual, 0.5));
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String label(int i) {
        Group bg = (Group) window.tnbg.getChild(i);
        // The Text2D sits three group levels down inside each child of tnbg.
        return ((Text2D) ((Group) ((Group) bg.getChild(0)).getChild(0)).getChild(0)).getString();
    }

    @Test
    public void editsTheTemplateWithTheMouse() throws Exception {
        open(mesh("mouse", 30, 0, 0));
        click(new Object[] { template("mouse", FOUR) }, "Template", "Load");
        click(new Object[] {}, "Template", "Display Names");

        click(new Object[] {}, "Template", "Add Point");
        // Adding a point where (20, 10) is drawn on the surface appends point 4, labelled Point 4
        // because names are displayed.
        click(new Point3d(20, 10, surface(20, 10)));
        assertEquals(5, window.t3d.getCount());
        assertEquals(20, window.t3d.getPoint(4).x, 0.5);
        assertEquals(surface(20, 10), window.t3d.getPoint(4).z, 0.5);
        assertEquals("Point 4", label(4));

        click(new Object[] {}, "Template", "Name Point");
        // The answer tip names point 2; its label is replaced rather than added, so there are
        // still 5 labels. A second click with no answer leaves the name unchanged.
        click(point(2), "tip");
        assertEquals("tip", window.t3d.getName(2));
        assertEquals(5, window.tnbg.numChildren());
        assertEquals("tip", label(2));
        click(point(2));
        assertEquals("tip", window.t3d.getName(2));

        click(new Object[] {}, "Template", "Add Point Same X");
        // The first click picks point 2, at x 0, and the second picks where (10, 10) is drawn. The
        // new point takes x 0 exactly and keeps that place's y on the surface.
        click(point(2));
        click(new Point3d(10, 10, surface(10, 10)));
        assertEquals(0, window.t3d.getPoint(5).x, 0);
        near(new Point3d(0, 10, surface(0, 10)), window.t3d.getPoint(5));
        click(new Object[] {}, "Template", "Add Point Same Y");
        click(point(2));
        click(new Point3d(10, 10, surface(10, 10)));
        assertEquals(0, window.t3d.getPoint(6).y, 0);
        near(new Point3d(10, 0, surface(10, 0)), window.t3d.getPoint(6));

        click(new Object[] {}, "Template", "Add Mid Point (XY)");
        Point3d first = point(0);
        // The midpoint in x and y of points 0 and 1, at (±30, -30), is (0, -30), placed on the
        // surface as point 7; point 0 must not move.
        click(point(0));
        click(point(1));
        assertEquals(first, window.t3d.getPoint(0));
        near(new Point3d(0, -30, surface(0, -30)), window.t3d.getPoint(7));

        click(new Object[] {}, "Template", "Add Edge");
        click(point(0));
        click(point(2));
        assertEquals(1, window.t3d.getEdges().size());
        assertEquals(1, window.paths.numChildren());

        // Adding an angle attaches one more child to objRoot, and clicking Display Angles removes
        // it again.
        int children = window.objRoot.numChildren();
        click(new Object[] {}, "Template", "Add Angle");
        click(point(0));
        click(point(2));
        click(point(1));
        assertEquals(1, window.t3d.getAngles().size());
        assertEquals(1, window.angles.numChildren());
        assertEquals(children + 1, window.objRoot.numChildren());
        click(new Object[] {}, "Template", "Display Angles");
        assertEquals(children, window.objRoot.numChildren());

        click(new Object[] {}, "Template", "Pair 2 Points");
        click(point(0));
        click(point(1));
        // After points 0 and 1 are paired by hand, the automated mode with a click on point 3 must
        // add the pair (2, 3).
        assertEquals("[(0,1)]", window.t3d.getPairs().toString());
        click(new Object[] {}, "Template", "Automated Pair Points");
        click(point(3));
        assertEquals("[(0,1), (2,3)]", window.t3d.getPairs().toString());

        click(new Object[] {}, "Template", "Select Point");
        click(point(1));
        // Selecting point 1 reports its name and coordinates in the status label.
        assertEquals("<html><b>Name:</b> p1  <b>X:</b> 30.0  <b>Y:</b> -30.0  <b>Z:</b> 3.16", status());

        click(new Object[] {}, "Template", "Move Point");
        Point3d to = new Point3d(-10, 20, surface(-10, 20));
        // Move Point needs a press on point 3, then a drag and a release at the target, which must
        // leave the point there within 0.5.
        mouse(MouseEvent.MOUSE_PRESSED, point(3));
        mouse(MouseEvent.MOUSE_DRAGGED, to);
        mouse(MouseEvent.MOUSE_RELEASED, to);
        near(to, window.t3d.getPoint(3));

        click(new Object[] {}, "Template", "Delete Point");
        // Points 0 to 3 plus the four added make 8, so deleting point 7 leaves 7.
        click(point(7));
        assertEquals(7, window.t3d.getCount());
    }
}

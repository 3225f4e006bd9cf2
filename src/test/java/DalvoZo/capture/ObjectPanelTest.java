/*
 * Runs ObjectPanel.main with one object and a list file holding two objects, then presses the
 * shown MorphPanel window's Grab button. It then checks the colour PNG and depth .fimg files that
 * appear in the temporary folder under each listed object's name. The face helper writes a 9 by 9
 * grid mesh with an optional Gaussian bump and a texture whose left half is red and right half
 * blue. The colour capture is checked for a black background and for red and blue on either side
 * of the centre. The depth images are checked for the bump standing nearer than its sides, and for
 * the flat face being level across its centre and receding from row to row.
 */
package DalvoZo.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalvoZo.GuiDriver;
import DalvoZo.ObjectGeometry;
import Facemorph.FloatImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The "MorphPanel" window of ObjectPanel.main (needs an X display, e.g. xvfb-run). */
public class ObjectPanelTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A 160-unit square grid facing the viewer with a central bump; texture red left, blue right. */
    File face(String name, float bump) throws Exception {
        // Nine points a side give 81 vertices and 8 by 8 cells.
        int n = 9;
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < n; j++)
            for (int i = 0; i < n; i++) {
                // x and y run from -80 to 80 in steps of 20, so i = 4 is the centre.
                float x = -80 + 160f * i / (n - 1), y = -80 + 160f * j / (n - 1);
                // Height is bump at the centre and falls off with distance; at x = 60, y = 0 it is
                // exp(-1.2), about 0.30 of bump, which is about 18 for a bump of 60.
                sb.append("v " + x + " " + y + " " + bump * Math.exp(-(x * x + y * y) / 3000.0) + "\n");
                // u = i / 8, so vertices left of centre sample the red half of the texture.
                sb.append("vt " + i / (float) (n - 1) + " " + j / (float) (n - 1) + "\n");
            }
        for (int j = 0; j < n - 1; j++)
            for (int i = 0; i < n - 1; i++) {
                // OBJ indices are 1-based: a is the cell's corner, b is its right neighbour, c is
                // the vertex one row up and d is diagonal to a; for i = j = 0 these are 1, 2, 10
                // and 11.
                int a = j * n + i + 1, b = a + 1, c = a + n, d = c + 1;
                // Each cell is split into the triangles a-b-d and a-d-c.
                sb.append("f " + a + "/" + a + " " + b + "/" + b + " " + d + "/" + d + "\n");
                sb.append("f " + a + "/" + a + " " + d + "/" + d + " " + c + "/" + c + "\n");
            }
        File obj = new File(dir.getRoot(), name + ".obj");
        Files.write(obj.toPath(), sb.toString().getBytes());
        BufferedImage tex = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = tex.getGraphics();
        g.setColor(Color.RED);
        // Columns 0 to 31 are red and 32 to 63 are blue; JPEG is lossy, so the colour checks below
        // use loose thresholds.
        g.fillRect(0, 0, 32, 64);
        g.setColor(Color.BLUE);
        g.fillRect(32, 0, 32, 64);
        ImageIO.write(tex, "jpg", new File(ObjectGeometry.getImgFile(obj.getPath())));
        return obj;
    }

    @Test
    public void grabCapturesColourAndDepthOfEachListedObject() throws Exception {
        File flat = face("flat", 0), bump = face("bump", 60);
        File list = new File(dir.getRoot(), "list.txt");
        // Both objects are listed one per line, so a capture is expected for each of them.
        Files.write(list.toPath(), (flat + "\n" + bump + "\n").getBytes());

        ObjectPanel.main(new String[] { flat.getPath(), list.getPath() });
        JFrame frame = null;
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && "MorphPanel".equals(f.getTitle()) && f.isShowing())
                frame = (JFrame) f;
        JFrame window = frame;
        // The panel is taken to be the centre component of the content pane's BorderLayout.
        ObjectPanel panel = (ObjectPanel) ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
        try {
            // invokeAndWait presses the button on the event dispatch thread and blocks until that
            // call returns; the files are read only afterwards.
            SwingUtilities.invokeAndWait(() -> GuiDriver.press(window.getContentPane(), "Grab"));
        } finally {
            // Done in finally, so the animation and window are shut down even when the press
            // throws.
            panel.animator.stop();
            window.dispose();
        }

        BufferedImage capture = ImageIO.read(new File(dir.getRoot(), "flat_capture.png"));
        int w = capture.getWidth(), h = capture.getHeight();
        assertEquals(panel.canvas.getWidth(), w);
        // The corner pixel (2, 2) lies outside the mesh.
        assertEquals(Color.BLACK.getRGB(), capture.getRGB(2, 2)); // background
        // The two samples sit 60 pixels either side of the image centre, one over each texture
        // half.
        Color left = new Color(capture.getRGB(w / 2 - 60, h / 2)), right = new Color(capture.getRGB(w / 2 + 60, h / 2));
        assertTrue(left.toString(), left.getRed() > 200 && left.getBlue() < 50);
        assertTrue(right.toString(), right.getBlue() > 200 && right.getRed() < 50);
        assertTrue(new File(dir.getRoot(), "bump_capture.png").exists());

        // Depth from the nearest surface: the bump's top is nearer than its sides; the flat
        // face, turned 10 degrees about x, is as near at its centre as on either side and
        // recedes steadily from row to row (about 0.1 units a row, which a 24-bit depth buffer
        // resolves).
        FloatImage depth = new FloatImage();
        depth.read(new File(dir.getRoot(), "bump_depth.fimg").getPath());
        assertEquals(w, depth.getWidth());
        float centre = depth.get(w / 2, h / 2), side = depth.get(w / 2 + 60, h / 2);
        // Smaller depth is nearer, and the centre must be nearer than the side by more than 1e-4.
        assertTrue(centre + " < " + side, centre + 1e-4 < side);
        assertTrue(side < depth.get(2, 2));
        depth.read(new File(dir.getRoot(), "flat_depth.fimg").getPath());
        // The flat face has the same depth at its centre and 60 pixels to the right, to within
        // 1e-6.
        assertEquals(depth.get(w / 2, h / 2), depth.get(w / 2 + 60, h / 2), 1e-6);
        // Over the ten rows around the centre, depth must rise strictly from each row to the next.
        for (int y = h / 2 - 5; y < h / 2 + 5; y++)
            assertTrue("row " + y, depth.get(w / 2, y) < depth.get(w / 2, y + 1));
    }
}

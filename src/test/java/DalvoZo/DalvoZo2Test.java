package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main window's jobs, each through its own menu item and handler. */
public class DalvoZo2Test {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static DalvoZo2 window;

    @BeforeClass
    public static void open() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> window = new DalvoZo2(null));
    }

    @AfterClass
    public static void close() {
        window.dispose();
    }

    /** A unit square of two triangles with a textured .jpg beside it. */
    static File square(String name) throws Exception {
        File obj = new File(dir.getRoot(), name + ".obj");
        FileWriter w = new FileWriter(obj);
        w.write("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3\nf 1/1 3/3 4/4\n");
        w.close();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir.getRoot(), name + ".jpg"));
        return obj;
    }

    @Test
    public void opensAMeshFromTheFileMenu() throws Exception {
        File obj = square("open");
        GuiDriver d = GuiDriver.click(window.getJMenuBar(), new Object[] { obj }, "File", "Open...");
        assertTrue(d.messages.toString(), d.messages.isEmpty());
        assertEquals(4, window.getObjectGeometry().getVertices().size());
        assertTrue(window.getTitle().contains("open.obj"));
    }
}

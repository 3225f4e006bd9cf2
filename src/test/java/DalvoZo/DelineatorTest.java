package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Delineator started on its own by its main, with an image and a .tem template. */
public class DelineatorTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static Delineator del;

    /** The subject image is the average image moved by (DX, DY). */
    static final int W = 96, DX = 6, DY = 4;

    /**
     * A noise image as the average of an ASM model, its 97-point template (points 0, 1 and 96
     * being the eyes and the mouth), a one-component shape model and the .asm naming them; the
     * subject image is the same noise moved by (DX, DY).
     */
    @BeforeClass
    public static void open() throws Exception {
        Random r = new Random(1);
        float[][] noise = new float[W + 20][W + 20];
        for (float[] row : noise) {
            for (int i = 0; i < row.length; i++) {
                row[i] = r.nextFloat();
            }
        }
        BufferedImage av = new BufferedImage(W, W, BufferedImage.TYPE_INT_RGB);
        BufferedImage subject = new BufferedImage(W, W, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < W; y++) {
                av.setRGB(x, y, (int) (255 * noise[x + 10][y + 10]) * 0x10101);
                subject.setRGB(x, y, (int) (255 * noise[x + 10 - DX][y + 10 - DY]) * 0x10101);
            }
        }
        ImageIO.write(av, "png", file("av.png"));
        ImageIO.write(subject, "png", file("subject.png"));
        StringBuilder tem = new StringBuilder("97\n"), pca = new StringBuilder("194 1\n"), comp = new StringBuilder();
        for (int i = 0; i < 97; i++) {
            int[] p = point(i);
            tem.append(p[0] + " " + p[1] + "\n");
            pca.append(p[0] + " " + p[1] + " ");
            comp.append(1 / Math.sqrt(97) + " 0 ");
        }
        write("av.tem", tem + "0\n");
        write("av.pca", pca + "\n1\n" + comp + "\n");
        write("model.asm", "1 0 1 96 \"av.png\" \"av.tem\" \"av.pca\"\n");
        SwingUtilities.invokeAndWait(() -> Delineator.main(new String[] { file("subject.png").getPath(), file("av.tem").getPath() }));
        for (Window w : Window.getWindows()) {
            if (w instanceof Delineator && w.isShowing()) {
                del = (Delineator) w;
            }
        }
    }

    @AfterClass
    public static void close() {
        del.dispose();
    }

    /** Point i of the average template: a grid, with the eyes and the mouth as points 0, 1 and 96. */
    static int[] point(int i) {
        return i == 0 ? new int[] { 30, 30 } : i == 1 ? new int[] { 60, 30 } : i == 96 ? new int[] { 45, 65 }
            : new int[] { 24 + (i % 10) * 5, 24 + (i / 10) * 5 };
    }

    static File file(String name) {
        return new File(dir.getRoot(), name);
    }

    static void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(file(name));
        w.write(text);
        w.close();
    }

    static void click(Object[] answers, String... path) throws Exception {
        GuiDriver.click(del.getJMenuBar(), answers, path);
    }

    /** Drags with the left button on the image panel. */
    static void drag(int x0, int y0, int x1, int y1) throws Exception {
        GuiDriver.drag(del.getIZP(), x0, y0, x1, y1);
    }

    /** A point dragged on the zoomed image moves in image pixels; the template saves and opens again. */
    @Test
    public void editsTheTemplateOnTheImageAndSavesAndOpensIt() throws Exception {
        assertEquals(W, del.getIZP().getImage().getWidth(null));
        click(new Object[] {}, "View", "Display Off");
        click(new Object[] { file("av.tem") }, "File", "Open...");
        click(new Object[] {}, "View", "Display Template");
        click(new Object[] {}, "Zoom", "200%");
        drag(2 * 34, 2 * 24, 2 * 37, 2 * 26);
        click(new Object[] {}, "Zoom", "100%");
        assertEquals(new Point2D.Float(37, 26), del.getTemplate().getPoint(2));

        click(new Object[] { file("edited.tem") }, "File", "Save...");
        assertEquals("Delineator - edited.tem", del.getTitle());
        assertEquals("37.0 26.0", Files.readAllLines(file("edited.tem").toPath()).get(3));
        click(new Object[] { file("av.tem") }, "File", "Open...");
        assertEquals(new Point2D.Float(34, 24), del.getTemplate().getPoint(2));
    }

    /** Cancelling Save writes no template and leaves the title as it was. */
    @Test
    public void cancellingSaveLeavesTheTitle() throws Exception {
        String title = del.getTitle();
        click(new Object[] { null }, "File", "Save...");
        assertEquals(title, del.getTitle());
    }

    /** The eye and mouth markers placed on the subject, the ASM fit finds every point on it. */
    @Test
    public void autoDelineatesFromAnAsmModel() throws Exception {
        click(new Object[] {}, "View", "Display Off");
        click(new Object[] { file("av.tem") }, "File", "Open...");
        click(new Object[] {}, "View", "Display three points");
        for (int i : new int[] { 0, 1, 96 }) {
            drag(point(i)[0], point(i)[1], point(i)[0] + DX, point(i)[1] + DY);
        }
        click(new Object[] { file("model.asm") }, "Edit", "Auto delineate");
        for (int i = 0; i < 97; i++) {
            Point2D.Float p = del.getTemplate().getPoint(i);
            assertTrue(i + " " + p, p.distance(point(i)[0] + DX, point(i)[1] + DY) < 1);
        }
    }
}

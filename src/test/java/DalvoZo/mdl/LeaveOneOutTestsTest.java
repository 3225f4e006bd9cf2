package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalvoZo.ObjectGeometry;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.vecmath.Point3f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LeaveOneOutTestsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A 6 x 6 grid, 100 units wide, raised by k times a round bump at (cx, 0). */
    String face(String name, double k, double cx) throws Exception {
        File obj = new File(dir.getRoot(), name + ".obj");
        try (PrintWriter w = new PrintWriter(obj)) {
            for (int j = 0; j < 6; j++)
                for (int i = 0; i < 6; i++) {
                    double x = -50 + 20 * i, y = -50 + 20 * j;
                    w.println("v " + x + " " + y + " " + (10 + k * 8 * Math.exp(-((x - cx) * (x - cx) + y * y) / 800.0)));
                }
            for (int j = 0; j < 5; j++)
                for (int i = 0; i < 5; i++) {
                    int a = j * 6 + i + 1;
                    w.println("f " + a + " " + (a + 1) + " " + (a + 7));
                    w.println("f " + a + " " + (a + 7) + " " + (a + 6));
                }
        }
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir.getRoot(), name + ".jpg"));
        return obj.getPath();
    }

    /**
     * Each of three faces lies on the line through the other two, so each leave-one-out
     * reconstruction gives it back, written as recon0..2.obj, with no error; a fourth face with its
     * bump elsewhere can't be built from them.
     */
    @Test
    public void faceInTheSpanOfTheOthersIsRebuilt() throws Exception {
        ArrayList<String> files = new ArrayList<String>();
        for (int k = 0; k < 3; k++) files.add(face("face" + k, k, 0));
        files.add(face("face3", 1, 30));
        ObjectGeometry average = new ObjectGeometry();
        average.read(face("average", 1, 0));
        String root = new File(dir.getRoot(), "recon").getPath();
        double[] error = new LeaveOneOutTests(files, average).estimateAll(root);
        for (int k = 0; k < 3; k++) {
            assertEquals("error of face " + k, 0, error[k], 1e-2);
            ObjectGeometry in = new ObjectGeometry(), out = new ObjectGeometry();
            in.read(files.get(k));
            out.read(root + k + ".obj");
            Vector<Point3f> a = in.getVertices(), b = out.getVertices();
            for (int i = 0; i < a.size(); i++)
                assertEquals("z of vertex " + i + " of face " + k, a.get(i).z, b.get(i).z, 0.05);
        }
        assertTrue(error[3] > 10);
    }

    /** The same when a face is stored turned a quarter round z: it is summed aligned, as its weight was solved. */
    @Test
    public void faceInTheSpanOfATurnedFaceIsRebuilt() throws Exception {
        ArrayList<String> files = new ArrayList<String>();
        for (int k = 0; k < 3; k++) files.add(face("face" + k, k, 0));
        ObjectGeometry turned = new ObjectGeometry();
        turned.read(files.get(2));
        for (Point3f p : turned.getVertices()) p.set(-p.y, p.x, p.z);
        turned.write(files.get(2), files.get(2).replace(".obj", ".jpg"));
        ObjectGeometry average = new ObjectGeometry();
        average.read(face("average", 1, 0));
        double[] error = new LeaveOneOutTests(files, average).estimateAll(new File(dir.getRoot(), "recon").getPath());
        for (int k = 0; k < 3; k++)
            assertEquals("error of face " + k, 0, error[k], 1e-2);
    }
}

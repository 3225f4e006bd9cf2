package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import DalvoZo.util.Pair;
import Facemorph.BigMat;
import Facemorph.Template;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import javax.media.j3d.BranchGroup;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Template3DTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Template3D withPoints(Point3d... points) {
        Template3D t3d = new Template3D();
        for (Point3d p : points) {
            t3d.addPoint(p, new BranchGroup());
        }
        return t3d;
    }

    /** A pair sharing a point replaces the old pair; the pairs save and load back. */
    @Test
    public void pairsReplaceIntersectingPairsAndSaveAndLoad() throws Exception {
        Template3D t3d = withPoints(new Point3d(), new Point3d(), new Point3d(), new Point3d());
        t3d.addPair(0, 1);
        assertTrue(t3d.addPair(1, 0).startsWith("Pair Already Added."));
        t3d.addPair(1, 2);
        t3d.addPair(0, 3);
        assertEquals(2, t3d.getPairs().size());
        assertEquals(1, (int) t3d.findIntersectingPair(new Pair<Integer, Integer>(2, 5)).getFirst());
        assertEquals(-1, t3d.nextPointToPair());

        String file = new File(dir.getRoot(), "face.pairs").getPath();
        assertTrue(t3d.savePointPairs(file));
        Template3D back = withPoints(new Point3d(), new Point3d(), new Point3d(), new Point3d());
        assertEquals(2, back.loadPointPairs(file));
        assertEquals(2, (int) back.getPairs().get(0).getSecond());
        assertEquals(3, (int) back.getPairs().get(1).getSecond());
        assertFalse(back.getPaired().contains(false));
    }

    /**
     * A 3D template laid on the texture as a 2D template, saved as .tem and opened again (as the
     * Delineator does), lifts back onto the same surface points.
     */
    @Test
    public void temRoundTripLiftsBackOntoTheMesh() throws Exception {
        File obj = new File(dir.getRoot(), "square.obj");
        FileWriter w = new FileWriter(obj);
        w.write("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3\nf 1/1 3/3 4/4\n");
        w.close();
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(ObjectGeometry.getImgFile(obj.getPath())));
        ObjectGeometry geom = new ObjectGeometry();
        geom.read(obj.getPath(), ObjectGeometry.getImgFile(obj.getPath()));

        Point3d[] points = {new Point3d(0.25, 0.25, 0), new Point3d(0.75, 0.5, 0), new Point3d(0.5, 0.8, 0)};
        Template tem = withPoints(points).create2DTemplate(geom, new Dimension(100, 100));
        File temFile = new File(dir.getRoot(), "square.tem");
        PrintStream out = new PrintStream(new FileOutputStream(temFile));
        tem.write(out);
        out.close();
        Template read = new Template();
        DataInputStream in = new DataInputStream(new FileInputStream(temFile));
        read.read(in);
        in.close();

        Template3D lifted = new Template3D(read, geom);
        assertEquals(3, lifted.getCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(lifted.getActive(i));
            assertEquals(0, points[i].distance(lifted.getPoint(i)), 1e-4);
        }
    }

    /**
     * An edge along the normal of a 45 degree angle's plane meets it at 0 degrees, and two skew
     * edges, along x at z = 0 and along y through (2, 3, 1), are 1 apart at (2, 0, 0) and (2, 0, 1).
     */
    @Test
    public void measuresAnEdgeToAPlaneAndTwoEdges() throws Exception {
        File file = new File(dir.getRoot(), "m.t3d");
        FileWriter w = new FileWriter(file);
        w.write("4\n7\n(-1, 0, 0) Green \"a\"\n(1, 0, 0) Green \"b\"\n(2, 3, 1) Green \"c\"\n(2, 4, 1) Green \"d\"\n"
                + "(0, 0, 0) Green \"e\"\n(1, 1, 0) Green \"f\"\n(0, 0, 1) Green \"g\"\n3\n0 1\n2 3\n6 4\n1\n1 4 5\n"
                + "2\nANGLE_LINE_PLANE 2 0 \"tilt\"\nDISTANCE_LINE_LINE 0 1 \"gap\"\n");
        w.close();
        Template3D t3d = new Template3D();
        t3d.readTemplate(file.getPath());
        StringWriter out = new StringWriter();
        t3d.writeAllMeasures(out);
        // three edge lengths and one angle come first
        String[] m = out.toString().split(", ");
        double[] expect = { 0, 1, 2, 0, 0, 2, 0, 1 };
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i], Double.parseDouble(m[4 + i]), 1e-6);
        }
    }

    /** One point whose mode moves it 2 in depth: its projection at weight 1 gives back weight 1. */
    @Test
    public void fitTo2DPCAWeighsTheModeInDepth() {
        BigMat K = new BigMat(3, 4);
        K.put(0, 0, 1);
        K.put(1, 1, 1);
        K.put(2, 2, 0.1);
        K.put(2, 3, 1);
        // (1, 1, 2) projects to 1 / 1.2 in both x and y, pixels (91.67, 7.33) of a 100 x 100 image
        Template tem = new Template();
        tem.addPoint(50 / 1.2f + 50, 49 - 50 / 1.2f);
        ArrayList<Boolean> active = new ArrayList<Boolean>();
        active.add(true);
        ArrayList<Point3d> mode = new ArrayList<Point3d>();
        mode.add(new Point3d(0, 0, 2));
        double[] w = withPoints(new Point3d(1, 1, 0)).fitTo2DPCA(tem, K, 100, 100, new Point3f(), new ArrayList[] { active, mode });
        assertEquals(1, w[0], 1e-4);
    }
}

package DalvoZo.mdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalvoZo.MorphableModel;
import DalvoZo.MorphableModelTest;
import DalvoZo.ObjectGeometry;
import Facemorph.FloatImage;
import Facemorph.PCI;
import java.io.File;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MorphFitterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static double rms(Vector<Point3f> a, Vector<Point3f> b) {
        double e = 0;
        for (int i = 0; i < a.size(); i++) e += a.get(i).distanceSquared(b.get(i));
        return Math.sqrt(e / a.size());
    }

    /**
     * main on a model whose two shape components (a tilt in z and a shear in x) have variances
     * 459070 and 100000: stepped by a tenth of their standard deviations, the shape derivatives stay
     * within the ICP trace's reach, so the one-step fit of the test head (the average scaled by 1.02
     * and moved 15 in x) ends nearer to it than the start (scale 1). main writes
     * sample_test\warped.obj into its working directory, so it runs in the temporary folder.
     */
    @Test
    public void fitEndsNearerTheTestHead() throws Exception {
        File d = dir.getRoot(), face = new File(d, "face.obj");
        multiScaleEdgeMDLFileTest.writeFace(face, 10, 16);
        MorphableModel mm = new MorphableModel();
        mm.read(face.getPath(), new File(d, "face.jpg").getPath());
        Vector<Point3f> average = mm.getVertices();
        Vector3f[][] components = new Vector3f[2][average.size()];
        for (int j = 0; j < average.size(); j++) {
            Point3f p = average.get(j);
            // 300 wide, so the translation steps of 10 stay within the ICP trace's reach too
            p.scale(3);
            components[0][j] = new Vector3f(0, 0, p.x / 150);
            components[1][j] = new Vector3f(p.y / 150, 0, 0);
        }
        mm.calculateNormals();
        mm.setShapeComponents(components);
        mm.setShapeCovariances(new double[] { 459070, 100000 });
        mm.writeShapeComponents(new File(d, "model.pc3").getPath());
        PCI pci = MorphableModelTest.randomColourModel(3, 16);
        pci.write(new File(d, "model.pci").getPath());

        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "DalvoZo.mdl.MorphFitter", new File(d, "model.pc3").getPath(),
                new File(d, "model.pci").getPath(), "deriv", "test.obj", "fit.obj")
                .directory(d).redirectErrorStream(true).redirectOutput(new File(d, "log.txt")).start();
        boolean done = p.waitFor(60, TimeUnit.SECONDS);
        if (!done) p.destroyForcibly();
        assertTrue("main did not finish", done);
        assertEquals(0, p.exitValue());
        ObjectGeometry test = new ObjectGeometry(), fit = new ObjectGeometry();
        test.read(new File(d, "test.obj").getPath(), new File(d, "test.jpg").getPath());
        fit.read(new File(d, "fit.obj").getPath(), new File(d, "fit.jpg").getPath());
        for (Point3f q : average) q.x += 15;
        double before = rms(test.getVertices(), average), after = rms(test.getVertices(), fit.getVertices());
        assertTrue("rms " + before + " -> " + after, after < before);

        // the derivatives main wrote read back with their float textures as written
        MorphFitter mf = new MorphFitter();
        mf.readShapeComponents(new File(d, "model.pc3").getPath(), 5);
        mf.readColourComponents(new File(d, "model.pci").getPath(), 5);
        mf.readDerivatives(new File(d, "deriv").getPath());
        FloatImage written = new FloatImage();
        written.read(new File(d, "deriv0_0.fimg").getPath());
        assertArrayEquals(written.getData(), mf.derivatives[0].getFloatImage()[0].getData(), 0);
    }
}

package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;

import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;
import javax.vecmath.Point3f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDLdataTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Saves name.t3d holding five landmarks on writeFace's bump, raised by dz. */
    File template(String name, double dz) throws Exception {
        File f = new File(dir.getRoot(), name + ".t3d");
        try (PrintWriter w = new PrintWriter(f)) {
            w.println("1\n5");
            for (double[] p : new double[][] { { -20, 15 }, { 20, 15 }, { 0, 0 }, { -15, -25 }, { 15, -25 } })
                w.println(p[0] + " " + p[1] + " " + (30 * Math.exp(-(p[0] * p[0] + p[1] * p[1]) / 1800.0) + dz));
        }
        return f;
    }

    /**
     * The model lies 20 below two listed faces; as buildModel does for each, MDLdata warps a copy
     * of it onto the face by the model's and the face's templates, and each vertex ends on the
     * face's own.
     */
    @Test
    public void modelIsWarpedOntoEachFace() throws Exception {
        File list = new File(dir.getRoot(), "list.txt");
        try (PrintWriter w = new PrintWriter(list)) {
            for (int k = 0; k < 2; k++) {
                multiScaleEdgeMDLFileTest.writeFace(new File(dir.getRoot(), "face" + k + ".obj"), 12, 16);
                template("face" + k, 0);
                w.println("face" + k + ".obj");
            }
        }
        ArrayList[] data = MDLdata.readOGs(list.getPath());
        ObjectGeometry model = new ObjectGeometry();
        model.read(new File(dir.getRoot(), "face0.obj").getPath());
        for (Point3f p : model.getVertices())
            p.z -= 20;
        Template3D modelT3d = new Template3D();
        modelT3d.readTemplate(template("model", -20).getPath());
        for (int k = 0; k < 2; k++) {
            ObjectGeometry face = (ObjectGeometry) data[0].get(k);
            MDLdata mdl = new MDLdata(face, model, (Template3D) data[1].get(k), modelT3d, false);
            Vector<Point3f> a = face.getVertices(), b = mdl.modelObj.getVertices();
            for (int i = 0; i < a.size(); i++)
                assertEquals("vertex " + i + " of face " + k, 0, a.get(i).distance(b.get(i)), 1.0);
        }
    }
}

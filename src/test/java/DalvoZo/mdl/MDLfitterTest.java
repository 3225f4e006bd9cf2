package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;

import DalvoZo.ObjectGeometry;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Vector;
import javax.vecmath.Point3f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MDLfitter's main writes its steps into the working directory's tmp\ files, so it is run by hand. */
public class MDLfitterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The model adapted to a face, each of its vertices at its parameterised texture point: the
     * face's point map gives the face's surface there, where the vertex already lies.
     */
    @Test
    public void pointMapAtTheParameterisationGivesTheSurface() throws Exception {
        File f = new File(dir.getRoot(), "face.obj");
        multiScaleEdgeMDLFileTest.writeFace(f, 20, 16);
        ObjectGeometry face = new ObjectGeometry(), model = new ObjectGeometry();
        face.read(f.getPath());
        model.read(f.getPath());
        MDLfitter fitter = new MDLfitter(face, model, false);
        Vector<Point3f> v = fitter.modelObj.getVertices();
        for (int i = 0; i < v.size(); i++) {
            Point2D.Double q = fitter.parameterisation.get(i);
            if (fitter.activeMask.sample((float) q.x, (float) q.y) == 1f) {
                Point3f p = v.get(i);
                assertEquals("x at vertex " + i, p.x, fitter.samples[0].sample((float) q.x, (float) q.y), 3);
                assertEquals("y at vertex " + i, p.y, fitter.samples[1].sample((float) q.x, (float) q.y), 3);
                assertEquals("z at vertex " + i, p.z, fitter.samples[2].sample((float) q.x, (float) q.y), 3);
            }
        }
    }
}

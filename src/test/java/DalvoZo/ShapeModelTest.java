/*
 * Tests ObjectGeometry and MorphableModel on a small tetrahedron mesh written into a temporary
 * folder. The tetrahedron helper writes an OBJ file with four vertices, four texture coordinates
 * and four faces, plus a blank JPEG texture at the path ObjectGeometry.getImgFile derives from it,
 * and returns the OBJ path for read. One test reads a rotated, scaled and shifted copy and
 * normalises it onto the original. The other builds three shapes that differ along one
 * displacement and checks the shape PCA's variances and first component.
 */
package DalvoZo;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapeModelTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Origin and the unit points on x, y and z; vertex i of every mesh and shape below is row i.
     */
    static final float[][] TETRA = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

    /** Writes a textured tetrahedron with the given vertices. */
    private String tetrahedron(String name, float[][] v) throws IOException {
        File obj = new File(dir.getRoot(), name + ".obj");
        StringBuilder sb = new StringBuilder();
        for (float[] p : v)
            sb.append("v ").append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append('\n');
        sb.append("vt 0 0\nvt 1 0\nvt 0 1\nvt 1 1\n");
        // OBJ indices start at 1, so 1/1 pairs the first vertex with the first texture coordinate,
        // and each vertex keeps its own texture coordinate throughout.
        sb.append("f 1/1 3/3 2/2\nf 1/1 2/2 4/4\nf 1/1 4/4 3/3\nf 2/2 3/3 4/4\n");
        try (FileWriter w = new FileWriter(obj)) {
            w.write(sb.toString());
        }
        // The texture goes where getImgFile points, which is the same path the tests pass to read
        // as its second argument.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(ObjectGeometry.getImgFile(obj.getPath())));
        return obj.getPath();
    }

    /** A turned, doubled and shifted copy is brought back onto the original. */
    @Test
    public void rigidBodyNormaliseUndoesRotationScaleAndShift() throws Exception {
        float[][] moved = new float[4][];
        for (int i = 0; i < 4; i++) // 90 degrees about z, scale 2, then (5, 0, -1)
            moved[i] = new float[] { -2 * TETRA[i][1] + 5, 2 * TETRA[i][0], 2 * TETRA[i][2] - 1 };
        String a = tetrahedron("a", TETRA), b = tetrahedron("b", moved);
        ObjectGeometry target = new ObjectGeometry();
        target.read(a, ObjectGeometry.getImgFile(a));
        ObjectGeometry og = new ObjectGeometry();
        og.read(b, ObjectGeometry.getImgFile(b));

        og.rigidBodyNormalise(target);
        for (int i = 0; i < 4; i++) {
            Point3f p = og.getVertices().get(i);
            assertEquals(TETRA[i][0], p.x, 1e-4);
            assertEquals(TETRA[i][1], p.y, 1e-4);
            assertEquals(TETRA[i][2], p.z, 1e-4);
        }
    }

    /** Shapes varying along one displacement give one mode along it, with its variance, first. */
    @Test
    public void shapePCAFindsTheSingleMode() throws Exception {
        String a = tetrahedron("average", TETRA);
        MorphableModel mm = new MorphableModel();
        mm.read(a, ObjectGeometry.getImgFile(a));
        // Squared lengths 0.04 + 0.01 + 0.04 give 0.09.
        float[][] d = { { 0, 0, 0 }, { 0.2f, 0, 0 }, { 0, 0, 0 }, { 0, 0.1f, 0.2f } }; // |d|^2 = 0.09
        // The weights sum to zero, so the mean of the three shapes is TETRA itself, and their
        // squares sum to 2, giving 0.09 * 2 / 2 = 0.09.
        float[] t = { -1, 0, 1 };
        Vector<Vector<Point3f>> shapes = new Vector<Vector<Point3f>>();
        for (float s : t) {
            Vector<Point3f> v = new Vector<Point3f>();
            for (int i = 0; i < 4; i++)
                v.add(new Point3f(TETRA[i][0] + s * d[i][0], TETRA[i][1] + s * d[i][1], TETRA[i][2] + s * d[i][2]));
            shapes.add(v);
        }

        mm.shapePCA(shapes, false);
        // variance = |d|^2 * sum(t^2) / (3 - 1)
        assertEquals(0.09, mm.getShapeCovariances()[0], 1e-5);
        // All three shapes lie on one line through the mean, so no variance is left for a second
        // mode.
        assertEquals(0, mm.getShapeCovariances()[1], 1e-5);
        double dot = 0;
        for (int i = 0; i < 4; i++) {
            Vector3f c = mm.getVertexComponent(0, i);
            dot += c.x * d[i][0] + c.y * d[i][1] + c.z * d[i][2];
        }
        // The sign of a principal component is arbitrary, so only the size of the dot product is
        // checked.
        assertEquals(0.3, Math.abs(dot), 1e-4); // unit component along d, |d| = 0.3
    }
}

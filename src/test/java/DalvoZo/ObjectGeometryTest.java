/*
 * Checks ObjectGeometry's .obj reading and writing, averaging of meshes, neighbour lookup between
 * triangles, and the closest point on a triangle. Each test writes its input with square, which
 * puts a textured unit square into the per-test temporary folder. The test then reads it back
 * through the texture path that getImgFile derives from the mesh path. Because the textures are
 * JPEG, colour checks use wide thresholds rather than exact values.
 */
package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import javax.imageio.ImageIO;
import DalvoZo.math.Triangle3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjectGeometryTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Writes a unit square of two triangles at height z, and an 8x8 texture beside it. */
    private String square(String name, float z, int leftRgb, int rightRgb) throws IOException {
        File obj = new File(dir.getRoot(), name + ".obj");
        FileWriter w = new FileWriter(obj);
        // Vertices and texture coordinates both run (0,0), (1,0), (1,1), (0,1). The 1-based faces
        // 1 2 3 and 1 3 4 become 0-based triangles (0,1,2) and (0,2,3).
        w.write("v 0 0 " + z + "\nv 1 0 " + z + "\nv 1 1 " + z + "\nv 0 1 " + z + "\n"
                + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3\nf 1/1 3/3 4/4\n");
        w.close();
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Columns 0 to 3 take leftRgb and columns 4 to 7 take rightRgb.
                img.setRGB(x, y, x < 4 ? leftRgb : rightRgb);
            }
        }
        ImageIO.write(img, "jpg", new File(ObjectGeometry.getImgFile(obj.getPath())));
        return obj.getPath();
    }

    /** An .obj with its texture reads in and writes back out to the same mesh and colours. */
    @Test
    public void readsAndWritesObjWithTexture() throws Exception {
        String in = square("face", 0, 0xff0000, 0x0000ff);
        ObjectGeometry obj = new ObjectGeometry();
        obj.read(in, ObjectGeometry.getImgFile(in));
        assertEquals(4, obj.getVertices().size());
        assertEquals(2, obj.getTriangles().size());
        // A flat square at constant z has a normal whose z component is 1.
        assertEquals(1f, obj.getNormals().get(2).z, 1e-6);

        String out = new File(dir.getRoot(), "copy.obj").getPath();
        obj.write(out, ObjectGeometry.getImgFile(out));
        ObjectGeometry back = new ObjectGeometry();
        back.read(out, ObjectGeometry.getImgFile(out));

        assertEquals(4, back.getVertices().size());
        assertEquals(new Point3f(1, 1, 0), back.getVertices().get(2));
        assertEquals(new TexCoord2f(0, 1), back.getTexCoords().get(3));
        // Triangle 1 is face "1/1 3/3 4/4", so its 0-based vertex at position 1 is 2 and its
        // texture coordinate at position 2 is 3.
        assertEquals(2, back.getTriangles().get(1).vertices[1]);
        assertEquals(3, back.getTriangles().get(1).texCoords[2]);
        assertEquals(1f, back.getNormals().get(0).z, 1e-6);
        assertEquals(8, back.red.getWidth());
        // Pixel (1, 4) lies in the red half and (6, 4) in the blue half. The 200 and 60 bounds
        // leave room for JPEG error.
        assertTrue(back.red.get(1, 4) > 200 && back.blue.get(1, 4) < 60);
        assertTrue(back.blue.get(6, 4) > 200 && back.red.get(6, 4) < 60);
    }

    /** Adding a second mesh to an average gives the mean shape and texture, and saves as .avg. */
    @Test
    public void averagesTwoMeshes() throws Exception {
        String a = square("a", 0, 0x202020, 0x202020);
        String b = square("b", 2, 0xa0a0a0, 0xa0a0a0);
        ObjectGeometry average = new ObjectGeometry();
        average.read(a, ObjectGeometry.getImgFile(a));
        ObjectGeometry other = new ObjectGeometry();
        other.read(b, ObjectGeometry.getImgFile(b));

        // Heights 0 and 2 average to 1, so vertex 2 goes from (1,1,0) and (1,1,2) to (1,1,1). The
        // greys 0x20 and 0xa0 average to 0x60, which is 96, within 4 to allow for JPEG.
        assertTrue(average.addToAverage(other, false));
        assertEquals(new Point3f(1, 1, 1), average.getVertices().get(2));
        assertEquals(0x60, average.green.get(3, 3), 4);

        String avg = new File(dir.getRoot(), "average.avg").getPath();
        average.writeAverage(avg, ObjectGeometry.getImgFile(avg));
        ObjectGeometry back = new ObjectGeometry();
        back.read(avg, ObjectGeometry.getImgFile(avg));
        // N, read back from the .avg file, counts the two meshes averaged.
        assertEquals(2, back.N);
        assertEquals(new Point3f(1, 1, 1), back.getVertices().get(2));
        // sum of z*z over the two meshes
        assertEquals(4f, back.covariances.get(2).m22, 1e-4);
    }

    /** Each triangle's neighbour across an edge is the other triangle on it, and -1 at the border. */
    @Test
    public void trianglesKnowTheirNeighbours() throws Exception {
        String in = square("face", 0, 0, 0);
        ObjectGeometry obj = new ObjectGeometry();
        obj.read(in, ObjectGeometry.getImgFile(in));
        Triangle3D first = obj.getTriangles3D().get(0);
        // In texture space, triangle 0 is (0,0), (1,0), (1,1), and (0.75, 0.25) lies inside it.
        // Moving to (0.25, 0.75) crosses the diagonal into triangle 1. Moving to (0.75, -0.5)
        // crosses the bottom edge v = 0, which has no neighbour.
        TexCoord2f from = new TexCoord2f(0.75f, 0.25f);
        assertEquals(1, first.findCrossPoint(from, new TexCoord2f(0.25f, 0.75f), new Point3d(), new TexCoord2f()));
        assertEquals(-1, first.findCrossPoint(from, new TexCoord2f(0.75f, -0.5f), new Point3d(), new TexCoord2f()));
    }

    /** A target beside an edge of a triangle is nearest a point on that edge. */
    @Test
    public void closestPointLiesOnTheNearestEdge() {
        Point3f[] triangle = { new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 1, 0) };
        // Both targets sit 1 above the triangle's plane and outside one edge. (-1, 0.5) lands on
        // the edge x = 0 at (0, 0.5), and (0.5, -1) lands on the edge y = 0 at (0.5, 0).
        assertEquals(new Point3f(0, 0.5f, 0), ObjectGeometry.getClosestPoint(new Point3f(-1, 0.5f, 1), triangle));
        assertEquals(new Point3f(0.5f, 0, 0), ObjectGeometry.getClosestPoint(new Point3f(0.5f, -1, 1), triangle));
    }
}

/*
 * Checks that PLYImporter reads the same four-vertex quad from an ASCII PLY file and from a binary
 * little-endian one. Each vertex carries uchar colours, and the single face has an extra uchar
 * flags property after its index list. check asserts the same result for every file. The quad must
 * be split into a fan of two triangles, with one normal per vertex, and the colour 200, 10, 0 must
 * be painted into a 1024-pixel-wide texture at each vertex's texture coordinate.
 */
package DalvoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PLYImporterTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Point 2 is raised 0.02 in z, so the quad is not flat.
     */
    private static final float[][] POINTS = { {0, 0, 0}, {0.1f, 0, 0}, {0.1f, 0.1f, 0.02f}, {0, 0.1f, 0} };

    /**
     * Faces are a uchar count followed by uint indices, and the importer has to step over the
     * flags property that comes after them.
     */
    private static final String HEADER = "element vertex 4\nproperty float x\nproperty float y\n"
            + "property float z\nproperty uchar red\nproperty uchar green\nproperty uchar blue\n"
            + "element face 1\nproperty list uchar uint vertex_indices\nproperty uchar flags\n"
            + "end_header\n";

    /** The quad comes in as the fan (0,1,2), (0,2,3), with normals and a texture painted from vertex colours. */
    private void check(ObjectGeometry obj) {
        assertNotNull(obj);
        assertEquals(4, obj.getVertices().size());
        assertEquals(new Point3f(POINTS[2]), obj.getVertices().get(2));
        assertEquals(2, obj.getTriangles().size());
        // The second fan triangle is (0, 2, 3).
        assertEquals(2, obj.getTriangles().get(1).vertices[1]);
        assertEquals(3, obj.getTriangles().get(1).vertices[2]);
        assertEquals(4, obj.getNormals().size());
        assertEquals(1024, obj.red.getWidth());
        TexCoord2f t = obj.getTexCoords().get(1);
        // Texture coordinates map to pixels as x = u * 1023 and y = (1 - v) * 1023, with v flipped
        // so that image rows run downward. The colours are painted, not compressed, so they must
        // match almost exactly.
        int x = (int) (t.x * 1023);
        int y = (int) ((1 - t.y) * 1023);
        assertEquals(200, obj.red.get(x, y), 1e-3);
        assertEquals(10, obj.green.get(x, y), 1e-3);
        assertEquals(0, obj.blue.get(x, y), 1e-3);
    }

    @Test
    public void importsAsciiPly() throws Exception {
        // The comment line before the elements has to be skipped.
        check(new PLYImporter().importPLY(asciiPly("comment made by a test\n" + HEADER)));
    }

    @Test
    public void importsPlyWithAnotherElementAfterTheFaces() throws Exception {
        // An empty edge element is declared after the faces, and the importer must still read the
        // faces correctly.
        check(new PLYImporter().importPLY(
                asciiPly(HEADER.replace("end_header", "element edge 0\nproperty int vertex1\nend_header"))));
    }

    /** Writes the quad as an ascii PLY file with the given header after the format line; returns its path. */
    String asciiPly(String header) throws Exception {
        File f = new File(dir.getRoot(), "quad.ply");
        StringBuilder s = new StringBuilder("ply\nformat ascii 1.0\n" + header);
        for (float[] p : POINTS) {
            s.append(p[0]).append(' ').append(p[1]).append(' ').append(p[2]).append(" 200 10 0\n");
        }
        // The face line gives a count of 4, the indices 0 1 2 3, and a flags value of 7.
        s.append("4 0 1 2 3 7\n");
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.toString().getBytes("US-ASCII"));
        out.close();
        return f.getPath();
    }

    @Test
    public void importsBinaryLittleEndianPly() throws Exception {
        File f = new File(dir.getRoot(), "quad.ply");
        // Each vertex takes 15 bytes (three 4-byte floats and three uchar colours), and the face
        // takes 18 bytes (a count byte, four 4-byte indices and a flags byte), 78 in all.
        ByteBuffer body = ByteBuffer.allocate(4 * 15 + 1 + 16 + 1).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] p : POINTS) {
            body.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]).put((byte) 200).put((byte) 10).put((byte) 0);
        }
        body.put((byte) 4).putInt(0).putInt(1).putInt(2).putInt(3).put((byte) 7);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        // The ASCII header is followed directly by the little-endian binary body, with no
        // separator.
        out.write(("ply\nformat binary_little_endian 1.0\n" + HEADER).getBytes("US-ASCII"));
        out.write(body.array());
        out.close();
        check(new PLYImporter().importPLY(f.getPath()));
    }
}

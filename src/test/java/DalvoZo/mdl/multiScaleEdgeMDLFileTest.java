/*
 * Tests for multiScaleEdgeMDLFile, built on writeFace, which writes a synthetic face: an OBJ grid
 * over a smooth bump with per-vertex texture points and a JPEG of the same base name. One test
 * runs a single face through construction, optimiseFixed and then writeObjects, and checks that
 * each remapped vertex lies within 1 unit of its input. The other checks that a quoted list entry
 * is read as one name.
 */
package DalvoZo.mdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import DalvoZo.ObjectGeometry;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.vecmath.Point3f;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class multiScaleEdgeMDLFileTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A g x g grid over a bump, 100 units wide, textured by a ts x ts pattern. */
    static void writeFace(File obj, int g, int ts) throws Exception {
        try (PrintWriter w = new PrintWriter(obj)) {
            for (int j = 0; j < g; j++)
                for (int i = 0; i < g; i++) {
                    // The grid step is 100 / (g - 1), so g = 16 gives 6.67 units across -50..50; g
                    // must be at least 2, since g = 1 gives 0/0, a NaN coordinate.
                    double x = -50 + 100.0 * i / (g - 1), y = -50 + 100.0 * j / (g - 1);
                    // The height is 30 at the centre and falls to about 1.87 at a corner, where x²
                    // + y² = 5000.
                    w.println("v " + x + " " + y + " " + 30 * Math.exp(-(x * x + y * y) / 1800.0));
                }
            // Texture points stay 0.05 inside each image edge, and the vt index matches the v
            // index, so each face corner can use one number for both.
            for (int j = 0; j < g; j++)
                for (int i = 0; i < g; i++)
                    w.println("vt " + (0.05 + 0.9 * i / (g - 1)) + " " + (0.05 + 0.9 * j / (g - 1)));
            for (int j = 0; j < g - 1; j++)
                for (int i = 0; i < g - 1; i++) {
                    // OBJ indices start at 1; for g = 16 at i = j = 0, a = 1, b = 2, c = 18 and d
                    // = 17, so each grid square splits along its a–c diagonal.
                    int a = j * g + i + 1, b = a + 1, c = a + g + 1, d = a + g;
                    w.println("f " + a + "/" + a + " " + b + "/" + b + " " + c + "/" + c);
                    w.println("f " + a + "/" + a + " " + c + "/" + c + " " + d + "/" + d);
                }
        }
        BufferedImage img = new BufferedImage(ts, ts, BufferedImage.TYPE_INT_RGB);
        // Red varies with x and green with y, giving the texture structure in both directions; red
        // stays within 90..210 and green within 70..170.
        for (int y = 0; y < ts; y++)
            for (int x = 0; x < ts; x++)
                img.setRGB(x, y, (150 + (int) (60 * Math.sin(x * 0.5))) << 16 | (120 + (int) (50 * Math.cos(y * 0.4))) << 8 | 90);
        String name = obj.getPath();
        // The last three characters are swapped, so the path must end in "obj".
        ImageIO.write(img, "jpg", new File(name.substring(0, name.length() - 3) + "jpg"));
    }

    /**
     * The Groupwise Align List job on one face: aligned to its own average and remapped, the face
     * comes back where it was (the surface maps sampled at each vertex's texture point give the
     * vertex back).
     */
    @Test
    public void alignedFaceIsRemappedInPlace() throws Exception {
        writeFace(new File(dir.getRoot(), "face0.obj"), 16, 16);
        ArrayList<String> objs = new ArrayList<String>();
        objs.add("face0.obj");
        String base = dir.getRoot().getPath() + File.separator;
        multiScaleEdgeMDLFile gir = new multiScaleEdgeMDLFile(objs, 0, base);
        gir.optimiseFixed();
        gir.writeObjects("final");
        assertTrue(new File(base + "GIR_av_final.jpg").exists());
        ObjectGeometry in = new ObjectGeometry(), out = new ObjectGeometry();
        in.read(base + "face0.obj");
        out.read(base + "final0.obj");
        // A 1-unit tolerance is well under the 6.67 grid step.
        Vector<Point3f> a = in.getVertices(), b = out.getVertices();
        assertEquals(a.size(), b.size());
        for (int i = 0; i < a.size(); i++) {
            assertEquals("x of vertex " + i, a.get(i).x, b.get(i).x, 1.0);
            assertEquals("y of vertex " + i, a.get(i).y, b.get(i).y, 1.0);
            assertEquals("z of vertex " + i, a.get(i).z, b.get(i).z, 1.0);
        }
    }

    /** Groupwise Align List reads a quoted list entry whole, spaces and all. */
    @Test
    public void quotedNameWithASpaceIsOneEntry() {
        // A plain next() would split "face 0.obj" at the space; nextQuotedString must take both
        // tokens up to the closing quote and leave the scanner at the next entry.
        Scanner sc = new Scanner("\"face 0.obj\" face1.obj");
        assertEquals("face 0.obj", multiScaleEdgeMDLFile.nextQuotedString(sc));
        assertEquals("face1.obj", sc.next());
    }
}

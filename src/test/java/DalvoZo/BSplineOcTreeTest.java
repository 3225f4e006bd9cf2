/*
 * Checks that a BSplineOcTree built with calculateInterpConstraints from three points and their
 * shift vectors gives back each shift at its own point, to within 0.5 in x, y and z.
 */
package DalvoZo;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

public class BSplineOcTreeTest {

    /** The multilevel B-spline warp that the mesh warps build reproduces the shifts at its points. */
    @Test
    public void interpolatesShiftsAtConstraintPoints() {
        BSplineOcTree tree = new BSplineOcTree(300.0, 300.0, 300.0);
        Point3d[] coords = { new Point3d(150, 150, 50), new Point3d(100, 50, 150), new Point3d(250, 200, 20) };
        Vector3d[] shifts = { new Vector3d(5, 0, -3), new Vector3d(-2, 4, 1), new Vector3d(0, -6, 2) };
        tree.calculateInterpConstraints(7, coords, shifts);
        for (int i = 0; i < coords.length; i++) {
            // The test reads the tree at exactly the points it was built from.
            Vector3d v = tree.bsplineinterp(coords[i]);
            assertEquals(shifts[i].x, v.x, 0.5);
            assertEquals(shifts[i].y, v.y, 0.5);
            assertEquals(shifts[i].z, v.z, 0.5);
        }
    }
}

/*
 * Builds a 3D thin-plate spline warp from six source landmarks to destinations bent by squared and
 * product terms, then checks that calculate maps every source landmark onto its destination within
 * 1e-4 on each axis.
 */
package DalvoZo.math;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.vecmath.Point3d;

import org.junit.Test;

public class TPSWarp3DTest {

    /** The spline warp takes every source landmark onto its destination, bends included. */
    @Test
    public void mapsLandmarksOntoDestinations() {
        double[][] pts = { { 0, 0, 0 }, { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 1, 1, 1 }, { 0.5, 0.2, 0.8 } };
        ArrayList<Point3d> src = new ArrayList<Point3d>(), dst = new ArrayList<Point3d>();
        for (double[] p : pts) {
            src.add(new Point3d(p[0], p[1], p[2]));
            // The destinations are not an affine image of the sources, so hitting each one exactly
            // depends on the spline's bending terms.
            dst.add(new Point3d(p[0] + 0.3 * p[1] * p[2], p[1] - 0.2, p[2] + 0.5 * p[0] * p[0]));
        }
        TPSWarp3D warp = new TPSWarp3D(src, dst);
        for (int i = 0; i < pts.length; i++) {
            Point3d q = warp.calculate(src.get(i));
            assertEquals(dst.get(i).x, q.x, 1e-4);
            assertEquals(dst.get(i).y, q.y, 1e-4);
            assertEquals(dst.get(i).z, q.z, 1e-4);
        }
    }
}

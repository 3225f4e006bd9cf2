// Stand-in for the Facemorph library class GridWarp2D, written for DalvoZo from its callers.
package Facemorph;

import java.awt.geom.Point2D;

/**
 * A 2-D warp of a w x h image: an affine map plus a cubic B-spline offset field over a gw x gh
 * grid of cells, which has (gw+3) x (gh+3) control nodes (node i sits at (i-1) cell widths).
 * The offsets start at zero and the affine part at the identity.
 */
public class GridWarp2D {
    private final int gw, gh;
    private final double cellW, cellH;
    private final double[][] gx, gy;
    private double a = 1, b = 0, c = 0, d = 0, e = 1, f = 0;

    public GridWarp2D(int gw, int gh, int w, int h) {
        this.gw = gw;
        this.gh = gh;
        cellW = w / (double) gw;
        cellH = h / (double) gh;
        gx = new double[gw + 3][gh + 3];
        gy = new double[gw + 3][gh + 3];
    }

    /** Affine rows: x' = r1.x*x + r1.y*y + r1.z and y' = r2.x*x + r2.y*y + r2.z. */
    public void setAffine(Vector3 r1, Vector3 r2) {
        a = r1.x; b = r1.y; c = r1.z;
        d = r2.x; e = r2.y; f = r2.z;
    }

    /** Sets the offset of control node (x, y), 0 <= x < gw+3, 0 <= y < gh+3. */
    public void setGridValue(int x, int y, double dx, double dy) {
        gx[x][y] = dx;
        gy[x][y] = dy;
    }

    /** The warped position of (x, y): the affine map plus the B-spline offset at (x, y). */
    public Point2D.Double get(double x, double y) {
        double u = x / cellW, v = y / cellH;
        int i = (int) Math.floor(u), j = (int) Math.floor(v);
        i = Math.min(Math.max(i, 0), gw - 1);
        j = Math.min(Math.max(j, 0), gh - 1);
        double[] bu = basis(u - i), bv = basis(v - j);
        double ox = 0, oy = 0;
        for (int l = 0; l < 4; l++)
            for (int m = 0; m < 4; m++) {
                double wgt = bu[l] * bv[m];
                ox += wgt * gx[i + l][j + m];
                oy += wgt * gy[i + l][j + m];
            }
        return new Point2D.Double(a * x + b * y + c + ox, d * x + e * y + f + oy);
    }

    /** The four uniform cubic B-spline weights at t in [0,1]. */
    private static double[] basis(double t) {
        double s = 1 - t;
        return new double[] { s * s * s / 6, (3 * t * t * t - 6 * t * t + 4) / 6,
                (-3 * t * t * t + 3 * t * t + 3 * t + 1) / 6, t * t * t / 6 };
    }
}

// Stand-in for the Facemorph library class MultiscaleInterpolate, written for DalvoZo from its
// callers. It hands the work on to the project's DalvoZo.math.MultiscaleInterpolator.
package Facemorph;

import DalvoZo.math.MultiscaleInterpolator;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Fills a w x h scalar image from the pixels that a mask marks as known (mask >= 0.5): the
 * known values are kept and the holes get a smooth multiscale interpolation.
 */
public class MultiscaleInterpolate {
    private final int width;
    private final int height;
    private MultiscaleInterpolator interp;

    public MultiscaleInterpolate(int w, int h) {
        width = w;
        height = h;
    }

    /** Interpolates values over the grid from the pixels where mask is set. */
    public void interpolate(FloatImage mask, FloatImage values) {
        Vector<Point2D.Float> pos = new Vector<Point2D.Float>();
        Vector<float[]> val = new Vector<float[]>();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (mask.get(x, y) >= 0.5f) {
                    pos.add(new Point2D.Float(x, y));
                    val.add(new float[] { values.get(x, y) });
                }
        interp = new MultiscaleInterpolator(1, width, height);
        if (!interp.interpolate(pos, val))
            throw new RuntimeException("Interpolation failed in MultiscaleInterpolate");
    }

    public float get(int x, int y) {
        return interp.get(x, y)[0];
    }

    /** Bilinear sample at real pixel co-ordinates, clamped to the grid. */
    public float sample(float x, float y) {
        x = Math.min(Math.max(x, 0), width - 1);
        y = Math.min(Math.max(y, 0), height - 1);
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        float top = (1 - fx) * get(x0, y0) + fx * get(x0 + 1, y0);
        float bottom = (1 - fx) * get(x0, y0 + 1) + fx * get(x0 + 1, y0 + 1);
        return (1 - fy) * top + fy * bottom;
    }
}

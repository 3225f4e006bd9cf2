// Stand-in for the Facemorph library class MultiscaleWarp, written for DalvoZo from its callers.
package Facemorph;

import DalvoZo.math.MultiscaleInterpolator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import javax.vecmath.TexCoord2f;

/**
 * A dense 2-D warp over a width x height pixel grid. Pixel (x, y) maps to (x + xshift[i],
 * y + yshift[i]) with i = x + y*width, a position in the image that is sampled (of size
 * targetWidth x targetHeight). warpImage and warpFloatImage pull: output pixel p takes the
 * input's value at get(p). interpolate fits the field through control pairs so that
 * get(src[i]) is dst[i], filling the rest by the project's multiscale interpolator.
 * Serializable, since multiScaleEdgeMDLFile stores warps with Java serialization.
 */
public class MultiscaleWarp implements Serializable {
    private static final long serialVersionUID = 1L;

    public int width;
    public int height;
    public float[] xshift;
    public float[] yshift;
    private int targetWidth;
    private int targetHeight;

    /** The identity warp of a w x h image onto itself. */
    public MultiscaleWarp(int w, int h) {
        this(w, h, w, h);
    }

    /** The identity warp over a w x h grid into an image of tw x th. */
    public MultiscaleWarp(int w, int h, int tw, int th) {
        width = w;
        height = h;
        targetWidth = tw;
        targetHeight = th;
        xshift = new float[w * h];
        yshift = new float[w * h];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The mapped position {x', y'} of pixel (x, y); outside the grid the nearest shift is used. */
    public float[] get(int x, int y) {
        int cx = Math.min(Math.max(x, 0), width - 1), cy = Math.min(Math.max(y, 0), height - 1);
        int i = cx + cy * width;
        return new float[] { x + xshift[i], y + yshift[i] };
    }

    /** The mapped position at real pixel co-ordinates, the shifts bilinearly interpolated. */
    public float[] sample(float x, float y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        return new float[] { x + bilinear(xshift, x0, y0, fx, fy), y + bilinear(yshift, x0, y0, fx, fy) };
    }

    private float bilinear(float[] f, int x0, int y0, float fx, float fy) {
        int xa = Math.min(Math.max(x0, 0), width - 1), xb = Math.min(Math.max(x0 + 1, 0), width - 1);
        int ya = Math.min(Math.max(y0, 0), height - 1), yb = Math.min(Math.max(y0 + 1, 0), height - 1);
        float top = (1 - fx) * f[xa + ya * width] + fx * f[xb + ya * width];
        float bottom = (1 - fx) * f[xa + yb * width] + fx * f[xb + yb * width];
        return (1 - fy) * top + fy * bottom;
    }

    /**
     * Fits the warp through the first n pairs so that get(src[i]) = dst[i]. The project's
     * MultiscaleInterpolator fits the affine part by least squares and fills the grid between
     * the points by pull-push, which serves both sparse control points (callers pass true) and
     * dense samples (false) alike; it needs at least three points that are not collinear.
     */
    public void interpolate(int n, Point2D.Float[] src, Point2D.Float[] dst, boolean sparse) {
        Vector<Point2D.Float> pos = new Vector<Point2D.Float>(n);
        Vector<float[]> val = new Vector<float[]>(n);
        for (int i = 0; i < n; i++) {
            pos.add(src[i]);
            val.add(new float[] { dst[i].x, dst[i].y });
        }
        MultiscaleInterpolator mi = new MultiscaleInterpolator(2, width, height);
        mi.interpolate(pos, val);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                float[] u = mi.getNoCheck(x, y);
                xshift[x + y * width] = u[0] - x;
                yshift[x + y * width] = u[1] - y;
            }
    }

    /**
     * The same from texture co-ordinates (0..1, v up): src is taken over this grid, dst over the
     * target image.
     */
    public void interpolate(List<TexCoord2f> src, List<TexCoord2f> dst, boolean sparse) {
        int n = Math.min(src.size(), dst.size());
        Point2D.Float[] a = new Point2D.Float[n], b = new Point2D.Float[n];
        for (int i = 0; i < n; i++) {
            TexCoord2f s = src.get(i), d = dst.get(i);
            a[i] = new Point2D.Float(s.x * width, (1 - s.y) * height);
            b[i] = new Point2D.Float(d.x * targetWidth, (1 - d.y) * targetHeight);
        }
        interpolate(n, a, b, sparse);
    }

    /** The same from the points of two templates (getPoints(samples) of each). */
    public void interpolate(Template src, Template dst, boolean sparse, boolean samples) {
        Vector<Point2D.Float> a = src.getPoints(samples), b = dst.getPoints(samples);
        int n = Math.min(a.size(), b.size());
        interpolate(n, a.toArray(new Point2D.Float[0]), b.toArray(new Point2D.Float[0]), sparse);
    }

    /**
     * Copies the pairs whose first point lies inside aw x ah and second inside bw x bh into
     * newA and newB, and returns how many there are.
     */
    public int stripPoints(Point2D.Float[] a, Point2D.Float[] b, Point2D.Float[] newA, Point2D.Float[] newB,
            int n, int aw, int ah, int bw, int bh) {
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (a[i] == null || b[i] == null) continue;
            if (a[i].x < 0 || a[i].y < 0 || a[i].x >= aw || a[i].y >= ah) continue;
            if (b[i].x < 0 || b[i].y < 0 || b[i].x >= bw || b[i].y >= bh) continue;
            newA[count] = a[i];
            newB[count] = b[i];
            count++;
        }
        return count;
    }

    /**
     * This becomes the warp that, applied to an image, gives the image warped by a and then by b:
     * pixel p maps to a.sample(b.get(p)). This may be a or b.
     */
    public void concatenate(MultiscaleWarp a, MultiscaleWarp b) {
        int w = b.width, h = b.height;
        float[] xs = new float[w * h], ys = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = x + y * w;
                float[] u = a.sample(x + b.xshift[i], y + b.yshift[i]);
                xs[i] = u[0] - x;
                ys[i] = u[1] - y;
            }
        targetWidth = a.targetWidth;
        targetHeight = a.targetHeight;
        width = w;
        height = h;
        xshift = xs;
        yshift = ys;
    }

    /** Writes the x and y shifts into two width x height images. */
    public void convert(FloatImage wx, FloatImage wy) {
        System.arraycopy(xshift, 0, wx.getData(), 0, xshift.length);
        System.arraycopy(yshift, 0, wy.getData(), 0, yshift.length);
    }

    /**
     * Scales the shifts down, if needed, so that every mapped position stays within margin
     * (a fraction of the size) of the target image, and returns the scale used (1 = unchanged).
     */
    public float overlap(float margin) {
        float minX = -margin * targetWidth, maxX = (1 + margin) * (targetWidth - 1);
        float minY = -margin * targetHeight, maxY = (1 + margin) * (targetHeight - 1);
        float s = 1;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = x + y * width;
                s = Math.min(s, limit(x, xshift[i], minX, maxX));
                s = Math.min(s, limit(y, yshift[i], minY, maxY));
            }
        if (s < 1)
            for (int i = 0; i < xshift.length; i++) {
                xshift[i] *= s;
                yshift[i] *= s;
            }
        return s;
    }

    /** Largest factor in [0,1] keeping p + f*d inside [lo, hi]. */
    private static float limit(float p, float d, float lo, float hi) {
        if (p + d > hi && d > 0) return Math.max(0, (hi - p) / d);
        if (p + d < lo && d < 0) return Math.max(0, (lo - p) / d);
        return 1;
    }

    /** The image resampled (bilinear, clamped at its edges) through the warp, width x height. */
    public FloatImage warpFloatImage(FloatImage fimg) {
        int iw = fimg.getWidth(), ih = fimg.getHeight();
        FloatImage out = new FloatImage(width, height);
        float[] o = out.getData();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = x + y * width;
                o[i] = fimg.sample(Math.min(Math.max(x + xshift[i], 0), iw - 1),
                        Math.min(Math.max(y + yshift[i], 0), ih - 1));
            }
        return out;
    }

    /** The image resampled (bilinear, clamped at its edges) through the warp, width x height. */
    public BufferedImage warpImage(BufferedImage img) {
        int iw = img.getWidth(), ih = img.getHeight();
        int[] in = img.getRGB(0, 0, iw, ih, null, 0, iw);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int i = x + y * width;
                out[i] = sampleARGB(in, iw, ih, x + xshift[i], y + yshift[i]);
            }
        BufferedImage res = new BufferedImage(width, height,
                img.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        res.setRGB(0, 0, width, height, out, 0, width);
        return res;
    }

    /** Bilinear sample of packed ARGB pixels, each channel separately, clamped to the image. */
    static int sampleARGB(int[] pix, int w, int h, float x, float y) {
        x = Math.min(Math.max(x, 0), w - 1);
        y = Math.min(Math.max(y, 0), h - 1);
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        float fx = x - x0, fy = y - y0;
        int p00 = pix[x0 + y0 * w], p10 = pix[x1 + y0 * w], p01 = pix[x0 + y1 * w], p11 = pix[x1 + y1 * w];
        int res = 0;
        for (int s = 0; s < 32; s += 8) {
            float top = (1 - fx) * ((p00 >>> s) & 255) + fx * ((p10 >>> s) & 255);
            float bottom = (1 - fx) * ((p01 >>> s) & 255) + fx * ((p11 >>> s) & 255);
            int v = Math.round((1 - fy) * top + fy * bottom);
            res |= Math.min(255, Math.max(0, v)) << s;
        }
        return res;
    }
}

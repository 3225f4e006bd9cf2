// Stand-in for the Facemorph library class FloatImage, written for DalvoZo from its callers.
package Facemorph;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A single-channel image of floats, stored row by row (index x + y*width). Colour images are
 * held as three planes (R, G, B with values 0..255, or Y, U, V). The .fimg file holds the width
 * and height as two big-endian ints followed by width*height big-endian floats in the same order.
 */
public class FloatImage {

    private int width;
    private int height;
    private float[] data;

    /** An empty 0x0 image, sized later by read, convertImage, reduce or addToAverage. */
    public FloatImage() {
        this(0, 0);
    }

    /** A width x height image, all zero. */
    public FloatImage(int width, int height) {
        setSize(width, height);
    }

    private void setSize(int w, int h) {
        width = w;
        height = h;
        data = new float[w * h];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The live pixel array (index x + y*width); writes into it change the image. */
    public float[] getData() {
        return data;
    }

    public FloatImage copy() {
        FloatImage c = new FloatImage(width, height);
        System.arraycopy(data, 0, c.data, 0, data.length);
        return c;
    }

    // ------------------------------------------------------------------ pixels

    /** Pixel (x, y), or 0 outside the image. */
    public float get(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return 0f;
        return data[x + y * width];
    }

    public float get_nocheck(int x, int y) {
        return data[x + y * width];
    }

    /** Sets pixel (x, y); positions outside the image are ignored. */
    public void set(int x, int y, float v) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        data[x + y * width] = v;
    }

    public void set_nocheck(int x, int y, float v) {
        data[x + y * width] = v;
    }

    /** Bilinear sample at real pixel co-ordinates; pixel centres are at whole numbers. */
    public float sample(float x, float y) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        float fx = x - x0, fy = y - y0;
        float top = (1 - fx) * get(x0, y0) + fx * get(x0 + 1, y0);
        float bottom = (1 - fx) * get(x0, y0 + 1) + fx * get(x0 + 1, y0 + 1);
        return (1 - fy) * top + fy * bottom;
    }

    public float getMax() {
        float m = Float.NEGATIVE_INFINITY;
        for (float v : data) if (v > m) m = v;
        return m;
    }

    public float getMin() {
        float m = Float.POSITIVE_INFINITY;
        for (float v : data) if (v < m) m = v;
        return m;
    }

    // ------------------------------------------------------------------ arithmetic

    public void add(FloatImage o) {
        for (int i = 0; i < data.length; i++) data[i] += o.data[i];
    }

    /** this += w*o */
    public void add(FloatImage o, float w) {
        for (int i = 0; i < data.length; i++) data[i] += w * o.data[i];
    }

    public void subtract(FloatImage o) {
        for (int i = 0; i < data.length; i++) data[i] -= o.data[i];
    }

    /** Element-wise product, in place. */
    public void multiply(FloatImage o) {
        for (int i = 0; i < data.length; i++) data[i] *= o.data[i];
    }

    /** Element-wise product, in place. */
    public void scale(FloatImage o) {
        multiply(o);
    }

    public void scale(float s) {
        for (int i = 0; i < data.length; i++) data[i] *= s;
    }

    /** A new image holding offset + scale*this. */
    public FloatImage shift(float offset, float scale) {
        FloatImage r = new FloatImage(width, height);
        for (int i = 0; i < data.length; i++) r.data[i] = offset + scale * data[i];
        return r;
    }

    /** Moves this along the difference from src to dst: this += s*(dst - src). */
    public void transform(FloatImage src, FloatImage dst, float s) {
        for (int i = 0; i < data.length; i++) data[i] += s * (dst.data[i] - src.data[i]);
    }

    /** Running mean: after the call this is the mean of the n earlier images and o. */
    public void addToAverage(FloatImage o, int n) {
        if (n == 0 || data.length != o.data.length) {
            setSize(o.width, o.height);
            System.arraycopy(o.data, 0, data, 0, data.length);
            return;
        }
        for (int i = 0; i < data.length; i++) data[i] = (n * data[i] + o.data[i]) / (n + 1);
    }

    /** Running mean of the squared difference (a-b)^2 over n earlier pairs and this one. */
    public void addToVariance(FloatImage a, FloatImage b, int n) {
        if (n == 0 || data.length != a.data.length) {
            setSize(a.width, a.height);
            n = 0;
        }
        for (int i = 0; i < data.length; i++) {
            float d = a.data[i] - b.data[i];
            data[i] = (n * data[i] + d * d) / (n + 1);
        }
    }

    /** Sum of this*o over all pixels; o == this gives the sum of squares. */
    public float dotProduct(FloatImage o) {
        double s = 0;
        for (int i = 0; i < data.length; i++) s += data[i] * o.data[i];
        return (float) s;
    }

    /** Sum of this*o*mask over all pixels. */
    public float dotProduct(FloatImage o, FloatImage mask) {
        double s = 0;
        for (int i = 0; i < data.length; i++) s += data[i] * o.data[i] * mask.data[i];
        return (float) s;
    }

    /** Normalised cross-correlation with o, each pixel weighted by mask (1 = perfect match). */
    public float ncc(FloatImage o, FloatImage mask) {
        double sw = 0, sa = 0, sb = 0;
        for (int i = 0; i < data.length; i++) {
            double m = mask.data[i];
            sw += m;
            sa += m * data[i];
            sb += m * o.data[i];
        }
        if (sw == 0) return 0f;
        double ma = sa / sw, mb = sb / sw, sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < data.length; i++) {
            double m = mask.data[i], a = data[i] - ma, b = o.data[i] - mb;
            sab += m * a * b;
            saa += m * a * a;
            sbb += m * b * b;
        }
        if (saa == 0 || sbb == 0) return 0f;
        return (float) (sab / Math.sqrt(saa * sbb));
    }

    /**
     * This image is a horizontal strip of square patches whose side is the image height; returns
     * the normalised cross-correlation of each patch with the same patch of model.
     */
    public float[] nccPatchArray(FloatImage model) {
        int side = height;
        int count = side == 0 ? 0 : width / side;
        float[] r = new float[count];
        for (int p = 0; p < count; p++) {
            double sa = 0, sb = 0, n = side * side;
            for (int y = 0; y < side; y++)
                for (int x = p * side; x < (p + 1) * side; x++) {
                    sa += get_nocheck(x, y);
                    sb += model.get_nocheck(x, y);
                }
            double ma = sa / n, mb = sb / n, sab = 0, saa = 0, sbb = 0;
            for (int y = 0; y < side; y++)
                for (int x = p * side; x < (p + 1) * side; x++) {
                    double a = get_nocheck(x, y) - ma, b = model.get_nocheck(x, y) - mb;
                    sab += a * b;
                    saa += a * a;
                    sbb += b * b;
                }
            r[p] = (saa == 0 || sbb == 0) ? 0f : (float) (sab / Math.sqrt(saa * sbb));
        }
        return r;
    }

    /** Sum of the per-patch correlations of nccPatchArray. */
    public float nccPatches(FloatImage model) {
        float s = 0;
        for (float v : nccPatchArray(model)) s += v;
        return s;
    }

    // ------------------------------------------------------------------ geometry

    /** The w x h region with top left (x, y); parts outside this image are 0. */
    public FloatImage getSubImage(int x, int y, int w, int h) {
        FloatImage r = new FloatImage(w, h);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) r.data[i + j * w] = get(x + i, y + j);
        return r;
    }

    /** A new image resampled to w x h (area average when shrinking, linear when enlarging). */
    public FloatImage resize(int w, int h) {
        FloatImage rows = new FloatImage(w, height);
        float[] in = new float[width], out = new float[w];
        for (int y = 0; y < height; y++) {
            System.arraycopy(data, y * width, in, 0, width);
            resample(in, out);
            System.arraycopy(out, 0, rows.data, y * w, w);
        }
        FloatImage r = new FloatImage(w, h);
        in = new float[height];
        out = new float[h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < height; y++) in[y] = rows.data[x + y * w];
            resample(in, out);
            for (int y = 0; y < h; y++) r.data[x + y * w] = out[y];
        }
        return r;
    }

    private static void resample(float[] in, float[] out) {
        int n = in.length, m = out.length;
        if (n == 0) return;
        double ratio = (double) n / m;
        for (int i = 0; i < m; i++) {
            if (ratio > 1) {
                // Average of the source span [i*ratio, (i+1)*ratio), partial pixels weighted.
                double a = i * ratio, b = (i + 1) * ratio, s = 0;
                for (int k = (int) a; k < Math.min(n, (int) Math.ceil(b)); k++)
                    s += in[k] * (Math.min(b, k + 1) - Math.max(a, k));
                out[i] = (float) (s / ratio);
            } else {
                double c = (i + 0.5) * ratio - 0.5;
                int k = (int) Math.floor(c);
                double f = c - k;
                float v0 = in[Math.max(0, Math.min(n - 1, k))];
                float v1 = in[Math.max(0, Math.min(n - 1, k + 1))];
                out[i] = (float) ((1 - f) * v0 + f * v1);
            }
        }
    }

    // ------------------------------------------------------------------ filtering

    /** Index reflected into 0..n-1, as a mirror image beyond each border. */
    private static int mirror(int k, int n) {
        int two = 2 * n;
        int j = Math.abs(k) % two;
        return j >= n ? two - j - 1 : j;
    }

    /**
     * Convolves this along x with the 1-D filter into dst: dst(x) = sum_i f[i]*this(x+(i-c)*step),
     * with mirrored borders. c is the index of the filter's centre tap.
     */
    public void convolve_x(FloatImage dst, float[] f, int c, int step) {
        if (dst.data.length != data.length) dst.setSize(width, height);
        float[] out = new float[data.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                float s = 0;
                for (int i = 0; i < f.length; i++)
                    s += f[i] * data[mirror(x + (i - c) * step, width) + y * width];
                out[x + y * width] = s;
            }
        System.arraycopy(out, 0, dst.data, 0, out.length);
    }

    /** The vertical counterpart of convolve_x. */
    public void convolve_y(FloatImage dst, float[] f, int c, int step) {
        if (dst.data.length != data.length) dst.setSize(width, height);
        float[] out = new float[data.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                float s = 0;
                for (int i = 0; i < f.length; i++)
                    s += f[i] * data[x + mirror(y + (i - c) * step, height) * width];
                out[x + y * width] = s;
            }
        System.arraycopy(out, 0, dst.data, 0, out.length);
    }

    /**
     * Makes this the half-size version of src: blurred by the separable filter f (c = index of
     * its centre tap) and sampled at every other pixel, giving (w+1)/2 x (h+1)/2.
     */
    public void reduce(FloatImage src, float[] f, int c) {
        FloatImage tmp = new FloatImage(src.width, src.height);
        src.convolve_x(tmp, f, c, 1);
        tmp.convolve_y(tmp, f, c, 1);
        setSize((src.width + 1) / 2, (src.height + 1) / 2);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                data[x + y * width] = tmp.data[2 * x + 2 * y * src.width];
    }

    /** Sobel gradient magnitude (per pixel, kernel divided by 8) at every pixel, borders mirrored. */
    private float[] sobelMagnitude() {
        float[] m = new float[data.length];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int xm = mirror(x - 1, width), xp = mirror(x + 1, width);
                int ym = mirror(y - 1, height), yp = mirror(y + 1, height);
                float gx = (get_nocheck(xp, ym) + 2 * get_nocheck(xp, y) + get_nocheck(xp, yp)
                        - get_nocheck(xm, ym) - 2 * get_nocheck(xm, y) - get_nocheck(xm, yp)) / 8f;
                float gy = (get_nocheck(xm, yp) + 2 * get_nocheck(x, yp) + get_nocheck(xp, yp)
                        - get_nocheck(xm, ym) - 2 * get_nocheck(x, ym) - get_nocheck(xp, ym)) / 8f;
                m[x + y * width] = (float) Math.sqrt(gx * gx + gy * gy);
            }
        return m;
    }

    /** Edge map: 1 where the Sobel gradient magnitude exceeds the threshold, else 0. */
    public FloatImage sobelEdge(double threshold) {
        FloatImage r = new FloatImage(width, height);
        float[] m = sobelMagnitude();
        for (int i = 0; i < m.length; i++) r.data[i] = m[i] > threshold ? 1f : 0f;
        return r;
    }

    /**
     * Euclidean distance from every pixel to the nearest non-zero (edge) pixel; with no edge
     * pixel at all every distance is the image diagonal.
     */
    public FloatImage edgeDistance() {
        double inf = (double) width * width + (double) height * height;
        double[] f = new double[data.length];
        for (int i = 0; i < data.length; i++) f[i] = data[i] != 0 ? 0 : inf;
        double[] line = new double[Math.max(width, height)];
        double[] res = new double[line.length];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) line[y] = f[x + y * width];
            distance1D(line, height, res, inf);
            for (int y = 0; y < height; y++) f[x + y * width] = res[y];
        }
        for (int y = 0; y < height; y++) {
            System.arraycopy(f, y * width, line, 0, width);
            distance1D(line, width, res, inf);
            System.arraycopy(res, 0, f, y * width, width);
        }
        FloatImage r = new FloatImage(width, height);
        for (int i = 0; i < f.length; i++) r.data[i] = (float) Math.sqrt(Math.min(f[i], inf));
        return r;
    }

    /** Squared distance transform of a sampled function (lower envelope of parabolas). */
    private static void distance1D(double[] f, int n, double[] d, double inf) {
        int[] v = new int[n];
        double[] z = new double[n + 1];
        int k = 0;
        v[0] = 0;
        z[0] = Double.NEGATIVE_INFINITY;
        z[1] = Double.POSITIVE_INFINITY;
        for (int q = 1; q < n; q++) {
            double s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k])) / (2.0 * q - 2.0 * v[k]);
            while (s <= z[k]) {
                k--;
                s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k])) / (2.0 * q - 2.0 * v[k]);
            }
            k++;
            v[k] = q;
            z[k] = s;
            z[k + 1] = Double.POSITIVE_INFINITY;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            d[q] = Math.min(inf, (double) (q - v[k]) * (q - v[k]) + f[v[k]]);
        }
    }

    /** A new mask that is 1 where this pixel and its 8 neighbours are all set (>= 0.5), else 0. */
    public FloatImage erodeMask() {
        FloatImage r = new FloatImage(width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                boolean in = true;
                for (int j = -1; j <= 1 && in; j++)
                    for (int i = -1; i <= 1 && in; i++)
                        if (get(x + i, y + j) < 0.5f) in = false;
                r.data[x + y * width] = in ? 1f : 0f;
            }
        return r;
    }

    // ------------------------------------------------------------------ polygons

    /**
     * Rasterises the polygon (the last point may repeat the first), interpolating the per-vertex
     * values linearly over each triangle of a fan from the first vertex. A pixel is covered when
     * its centre (x, y), where sample reads it, is inside.
     */
    public void fillPolygon(Point2D.Float[] p, float[] v) {
        int n = p.length;
        if (n > 1 && p[n - 1].equals(p[0])) n--;
        for (int i = 1; i + 1 < n; i++)
            fillTriangle(p[0], p[i], p[i + 1], v[0], v[i], v[i + 1]);
    }

    private void fillTriangle(Point2D.Float a, Point2D.Float b, Point2D.Float c, float va, float vb, float vc) {
        double det = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
        if (det == 0) return;
        int x0 = Math.max(0, (int) Math.floor(Math.min(a.x, Math.min(b.x, c.x))));
        int x1 = Math.min(width - 1, (int) Math.ceil(Math.max(a.x, Math.max(b.x, c.x))));
        int y0 = Math.max(0, (int) Math.floor(Math.min(a.y, Math.min(b.y, c.y))));
        int y1 = Math.min(height - 1, (int) Math.ceil(Math.max(a.y, Math.max(b.y, c.y))));
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                double px = x - a.x, py = y - a.y;
                double l1 = (px * (c.y - a.y) - (c.x - a.x) * py) / det;
                double l2 = ((b.x - a.x) * py - px * (b.y - a.y)) / det;
                if (l1 < 0 || l2 < 0 || l1 + l2 > 1) continue;
                // Written relative to va, so equal vertex values give exactly that value.
                data[x + y * width] = (float) (va + l1 * (vb - va) + l2 * (vc - va));
            }
    }

    /**
     * Fills the polygon with a constant value, blended with opacity alpha:
     * pixel = alpha*value + (1-alpha)*pixel (alpha 1 overwrites).
     */
    public void fillPolygon(Point2D.Float[] p, float value, float alpha) {
        java.awt.geom.Path2D.Float path = new java.awt.geom.Path2D.Float();
        path.moveTo(p[0].x, p[0].y);
        for (int i = 1; i < p.length; i++) path.lineTo(p[i].x, p[i].y);
        path.closePath();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (path.contains(x + 0.5, y + 0.5)) {
                    int k = x + y * width;
                    data[k] = alpha * value + (1 - alpha) * data[k];
                }
    }

    // ------------------------------------------------------------------ curvature

    /**
     * Curvature maps of the surface given by position maps pmap[0..2] (x, y, z per texture
     * pixel; pmap[3], if present, masks the valid pixels). Derivatives are central differences
     * over scale pixels. Result: [0] k1 (larger principal curvature), [1] k2, [2] mean H,
     * [3] Gaussian K, [4] curvedness sqrt((k1^2+k2^2)/2). Pixels whose neighbourhood leaves the
     * mask or the image are 0.
     */
    public static FloatImage[] calculateCurvature(FloatImage[] pmap, int scale) {
        int w = pmap[0].width, h = pmap[0].height, s = Math.max(1, scale);
        FloatImage mask = pmap.length > 3 ? pmap[3] : null;
        FloatImage[] r = new FloatImage[5];
        for (int k = 0; k < 5; k++) r[k] = new FloatImage(w, h);
        double[] c = new double[3], xp = new double[3], xm = new double[3], yp = new double[3],
                ym = new double[3], pp = new double[3], pm = new double[3], mp = new double[3], mm = new double[3];
        for (int y = s; y < h - s; y++)
            for (int x = s; x < w - s; x++) {
                if (mask != null && (mask.get(x - s, y - s) < 0.5f || mask.get(x + s, y - s) < 0.5f
                        || mask.get(x - s, y + s) < 0.5f || mask.get(x + s, y + s) < 0.5f
                        || mask.get(x, y) < 0.5f || mask.get(x - s, y) < 0.5f || mask.get(x + s, y) < 0.5f
                        || mask.get(x, y - s) < 0.5f || mask.get(x, y + s) < 0.5f))
                    continue;
                for (int k = 0; k < 3; k++) {
                    FloatImage p = pmap[k];
                    c[k] = p.get(x, y);
                    xp[k] = p.get(x + s, y);
                    xm[k] = p.get(x - s, y);
                    yp[k] = p.get(x, y + s);
                    ym[k] = p.get(x, y - s);
                    pp[k] = p.get(x + s, y + s);
                    pm[k] = p.get(x + s, y - s);
                    mp[k] = p.get(x - s, y + s);
                    mm[k] = p.get(x - s, y - s);
                }
                double[] fu = new double[3], fv = new double[3], fuu = new double[3], fvv = new double[3], fuv = new double[3];
                for (int k = 0; k < 3; k++) {
                    fu[k] = (xp[k] - xm[k]) / (2.0 * s);
                    fv[k] = (yp[k] - ym[k]) / (2.0 * s);
                    fuu[k] = (xp[k] - 2 * c[k] + xm[k]) / ((double) s * s);
                    fvv[k] = (yp[k] - 2 * c[k] + ym[k]) / ((double) s * s);
                    fuv[k] = (pp[k] - pm[k] - mp[k] + mm[k]) / (4.0 * s * s);
                }
                double nx = fu[1] * fv[2] - fu[2] * fv[1];
                double ny = fu[2] * fv[0] - fu[0] * fv[2];
                double nz = fu[0] * fv[1] - fu[1] * fv[0];
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (nl == 0) continue;
                nx /= nl; ny /= nl; nz /= nl;
                double E = dot(fu, fu), F = dot(fu, fv), G = dot(fv, fv);
                double L = fuu[0] * nx + fuu[1] * ny + fuu[2] * nz;
                double M = fuv[0] * nx + fuv[1] * ny + fuv[2] * nz;
                double N = fvv[0] * nx + fvv[1] * ny + fvv[2] * nz;
                double den = E * G - F * F;
                if (den == 0) continue;
                double K = (L * N - M * M) / den;
                double H = (E * N - 2 * F * M + G * L) / (2 * den);
                double disc = Math.sqrt(Math.max(0, H * H - K));
                double k1 = H + disc, k2 = H - disc;
                int i = x + y * w;
                r[0].data[i] = (float) k1;
                r[1].data[i] = (float) k2;
                r[2].data[i] = (float) H;
                r[3].data[i] = (float) K;
                r[4].data[i] = (float) Math.sqrt((k1 * k1 + k2 * k2) / 2);
            }
        return r;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    // ------------------------------------------------------------------ registration

    /**
     * Edge-driven registration of this image (already roughly aligned) to target. Control points
     * lie on a grid with spacing div; each one is moved to the offset, within half a grid step,
     * where the gradient-magnitude maps of this image and of pmap[0..2] best match those of
     * target and targetPmap[0..2] over a div x div block (mode 0: least squared difference,
     * mode 1: highest normalised cross-correlation). Points outside the masks pmap[3] and
     * targetPmap[3] and on the border stay put. The dense warp through the control pairs is
     * written into warp, so that warp.warpFloatImage(this) lines up with target.
     */
    public void multiEdgeWarp(FloatImage target, FloatImage[] pmap, FloatImage[] targetPmap,
            MultiscaleWarp warp, int div, int mode) {
        int channels = 1 + (pmap != null && targetPmap != null ? 3 : 0);
        float[][] src = new float[channels][], dst = new float[channels][];
        src[0] = sobelMagnitude();
        dst[0] = target.sobelMagnitude();
        for (int k = 1; k < channels; k++) {
            src[k] = pmap[k - 1].sobelMagnitude();
            dst[k] = targetPmap[k - 1].sobelMagnitude();
        }
        // Each channel is scaled by the mean of its target edge map, so they weigh alike.
        for (int k = 0; k < channels; k++) {
            double m = 0;
            for (float v : dst[k]) m += v;
            m /= Math.max(1, dst[k].length);
            if (m > 0)
                for (int i = 0; i < data.length; i++) {
                    src[k][i] /= m;
                    dst[k][i] /= m;
                }
        }
        FloatImage srcMask = pmap != null && pmap.length > 3 ? pmap[3] : null;
        FloatImage dstMask = targetPmap != null && targetPmap.length > 3 ? targetPmap[3] : null;
        java.util.ArrayList<Point2D.Float> from = new java.util.ArrayList<Point2D.Float>();
        java.util.ArrayList<Point2D.Float> to = new java.util.ArrayList<Point2D.Float>();
        int step = Math.max(1, div);
        int half = step / 2;
        int stride = Math.max(1, step / 16);
        for (int gy = 0; gy <= height - 1 + step - 1; gy += step)
            for (int gx = 0; gx <= width - 1 + step - 1; gx += step) {
                int px = Math.min(gx, width - 1), py = Math.min(gy, height - 1);
                int dx = 0, dy = 0;
                boolean border = px == 0 || py == 0 || px == width - 1 || py == height - 1;
                boolean masked = (srcMask != null && srcMask.get(px, py) < 0.5f)
                        || (dstMask != null && dstMask.get(px, py) < 0.5f);
                if (!border && !masked) {
                    double best = blockCost(src, dst, px, py, 0, 0, half, stride, mode);
                    // Step-halving search around the best offset so far.
                    for (int s = Math.max(1, half / 2); s >= 1; s /= 2) {
                        boolean moved = true;
                        while (moved) {
                            moved = false;
                            int bx = dx, by = dy;
                            for (int j = -1; j <= 1; j++)
                                for (int i = -1; i <= 1; i++) {
                                    int cx = bx + i * s, cy = by + j * s;
                                    if ((i == 0 && j == 0) || Math.abs(cx) > half || Math.abs(cy) > half) continue;
                                    double c = blockCost(src, dst, px, py, cx, cy, half, stride, mode);
                                    if (c < best) {
                                        best = c;
                                        dx = cx;
                                        dy = cy;
                                        moved = true;
                                    }
                                }
                        }
                    }
                }
                from.add(new Point2D.Float(px, py));
                to.add(new Point2D.Float(px + dx, py + dy));
            }
        Point2D.Float[] a = from.toArray(new Point2D.Float[0]);
        Point2D.Float[] b = to.toArray(new Point2D.Float[0]);
        warp.interpolate(a.length, a, b, false);
    }

    /** Mismatch of the block around target point (px, py) with this image's block moved by (dx, dy). */
    private double blockCost(float[][] src, float[][] dst, int px, int py, int dx, int dy,
            int half, int stride, int mode) {
        double ss = 0, sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        int n = 0;
        for (int y = py - half; y <= py + half; y += stride)
            for (int x = px - half; x <= px + half; x += stride) {
                int sx = x + dx, sy = y + dy;
                if (x < 0 || y < 0 || x >= width || y >= height
                        || sx < 0 || sy < 0 || sx >= width || sy >= height) continue;
                for (int k = 0; k < src.length; k++) {
                    double a = src[k][sx + sy * width], b = dst[k][x + y * width];
                    ss += (a - b) * (a - b);
                    sa += a; sb += b; saa += a * a; sbb += b * b; sab += a * b;
                    n++;
                }
            }
        if (n == 0) return Double.POSITIVE_INFINITY;
        if (mode == 0) return ss / n;
        double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
        if (va <= 0 || vb <= 0) return 1.0;
        return 1.0 - (sab - sa * sb / n) / Math.sqrt(va * vb);
    }

    // ------------------------------------------------------------------ colour conversion

    /** Grey levels 0..255 (luminance) from an image; resizes this. */
    public void convertImage(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        convertImage(img.getRGB(0, 0, w, h, null, 0, w), w, h);
    }

    /** Grey levels 0..255 (luminance) from packed ARGB pixels, w x h row by row; resizes this. */
    public void convertImage(int[] pix, int w, int h) {
        setSize(w, h);
        for (int i = 0; i < w * h; i++) {
            int p = pix[i];
            data[i] = 0.299f * ((p >> 16) & 255) + 0.587f * ((p >> 8) & 255) + 0.114f * (p & 255);
        }
    }

    /** Splits an image into R, G, B planes with values 0..255 (the planes are resized). */
    public static void convertImage(BufferedImage img, FloatImage r, FloatImage g, FloatImage b) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pix = img.getRGB(0, 0, w, h, null, 0, w);
        r.setSize(w, h);
        g.setSize(w, h);
        b.setSize(w, h);
        for (int i = 0; i < pix.length; i++) {
            r.data[i] = (pix[i] >> 16) & 255;
            g.data[i] = (pix[i] >> 8) & 255;
            b.data[i] = pix[i] & 255;
        }
    }

    private static int clamp(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : i > 255 ? 255 : i;
    }

    /** R, G, B planes (clamped to 0..255) as an RGB image; the same plane three times gives grey. */
    public static BufferedImage reconvertImage(FloatImage r, FloatImage g, FloatImage b) {
        int w = r.width, h = r.height;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pix = new int[w * h];
        for (int i = 0; i < pix.length; i++)
            pix[i] = (clamp(r.data[i]) << 16) | (clamp(g.data[i]) << 8) | clamp(b.data[i]);
        img.setRGB(0, 0, w, h, pix, 0, w);
        return img;
    }

    public static Image convertToImage(FloatImage r, FloatImage g, FloatImage b) {
        return reconvertImage(r, g, b);
    }

    /**
     * Splits an image into Y (0..255) and the colour differences U = 0.492(B-Y) and
     * V = 0.877(R-Y); alpha, when not null, gets the alpha channel scaled to 0..1.
     */
    public static void convertImageYUV(BufferedImage img, FloatImage y, FloatImage u, FloatImage v,
            FloatImage alpha) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pix = img.getRGB(0, 0, w, h, null, 0, w);
        y.setSize(w, h);
        u.setSize(w, h);
        v.setSize(w, h);
        if (alpha != null) alpha.setSize(w, h);
        for (int i = 0; i < pix.length; i++) {
            float r = (pix[i] >> 16) & 255, g = (pix[i] >> 8) & 255, b = pix[i] & 255;
            float l = 0.299f * r + 0.587f * g + 0.114f * b;
            y.data[i] = l;
            u.data[i] = 0.492f * (b - l);
            v.data[i] = 0.877f * (r - l);
            if (alpha != null) alpha.data[i] = ((pix[i] >>> 24) & 255) / 255f;
        }
    }

    /** The inverse of convertImageYUV, as an RGB image. */
    public static BufferedImage reconvertImageYUV(FloatImage y, FloatImage u, FloatImage v) {
        int w = y.width, h = y.height;
        FloatImage r = new FloatImage(w, h), g = new FloatImage(w, h), b = new FloatImage(w, h);
        for (int i = 0; i < w * h; i++) {
            float l = y.data[i];
            r.data[i] = l + v.data[i] / 0.877f;
            b.data[i] = l + u.data[i] / 0.492f;
            g.data[i] = (l - 0.299f * r.data[i] - 0.114f * b.data[i]) / 0.587f;
        }
        return reconvertImage(r, g, b);
    }

    public static Image convertToImageYUV(FloatImage y, FloatImage u, FloatImage v) {
        return reconvertImageYUV(y, u, v);
    }

    /**
     * R, G, B planes (0..255, sRGB) to CIE L*a*b* planes (D65 white, L 0..100). Pixels where mask
     * (if not null) is below 0.5 are set to 0. The output planes are resized.
     */
    public static void convertImageLAB(FloatImage r, FloatImage g, FloatImage b, FloatImage l,
            FloatImage a, FloatImage bb, FloatImage mask) {
        int w = r.width, h = r.height;
        l.setSize(w, h);
        a.setSize(w, h);
        bb.setSize(w, h);
        for (int i = 0; i < w * h; i++) {
            if (mask != null && mask.data[i] < 0.5f) continue;
            double R = linear(r.data[i]), G = linear(g.data[i]), B = linear(b.data[i]);
            double X = (0.4124 * R + 0.3576 * G + 0.1805 * B) / 0.95047;
            double Y = 0.2126 * R + 0.7152 * G + 0.0722 * B;
            double Z = (0.0193 * R + 0.1192 * G + 0.9505 * B) / 1.08883;
            double fx = labF(X), fy = labF(Y), fz = labF(Z);
            l.data[i] = (float) (116 * fy - 16);
            a.data[i] = (float) (500 * (fx - fy));
            bb.data[i] = (float) (200 * (fy - fz));
        }
    }

    private static double linear(float c) {
        double v = Math.max(0, Math.min(255, c)) / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double labF(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    // ------------------------------------------------------------------ files

    /**
     * Loads a .fimg file (width, height, then the pixels row by row). Callers expect only a
     * missing file as a checked exception; a file that cannot be read through raises
     * UncheckedIOException.
     */
    public void read(String file) throws FileNotFoundException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try (in) {
            int w = in.readInt(), h = in.readInt();
            if (w < 0 || h < 0) throw new IOException("Bad .fimg size in " + file);
            setSize(w, h);
            for (int i = 0; i < data.length; i++) data[i] = in.readFloat();
        } catch (IOException e) {
            throw new UncheckedIOException(file, e);
        }
    }

    /** Saves as a .fimg file; a failure is reported on standard error. */
    public void write(String file) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(width);
            out.writeInt(height);
            for (float v : data) out.writeFloat(v);
        } catch (IOException e) {
            System.err.println("FloatImage.write(" + file + "): " + e);
        }
    }
}

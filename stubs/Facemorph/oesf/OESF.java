// Stand-in for the Facemorph library class oesf.OESF, written for DalvoZo from its callers.
package Facemorph.oesf;

import Facemorph.Complex;
import Facemorph.FloatImage;
import Facemorph.haar.HaarReader;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Scanner;

/**
 * Helpers of the correlation-filter landmark finders in clm/: images to and from complex
 * arrays, the frequency-domain filtering and the preprocessing that the filters are trained
 * with (a filter H is stored conjugated, as sum(G.F*)/sum(F.F*), so the response is F.H), the
 * Gaussian peak that trains them, face detection with a Haar cascade, and reading of file
 * names that may be quoted in list files.
 */
public class OESF {
    /** Standard deviation, in pixels, of the Gaussian peak that a filter is trained to give. */
    static final double SIGMA = 2.0;

    /** The pixels as complex numbers with zero imaginary part (index x + y*width). */
    public static Complex[] convert(FloatImage fimg) {
        float[] d = fimg.getData();
        Complex[] c = new Complex[d.length];
        for (int i = 0; i < d.length; i++) c[i] = new Complex(d[i], 0);
        return c;
    }

    /** The real parts as a w x h image. */
    public static FloatImage convert(Complex[] c, int w, int h) {
        FloatImage fimg = new FloatImage(w, h);
        float[] d = fimg.getData();
        for (int i = 0; i < w * h; i++) d[i] = (float) c[i].x;
        return fimg;
    }

    /** The Fourier transform of a Gaussian peak at (x, y) over a dim[0] x dim[1] image. */
    public static Complex[] getResponse(float x, float y, int[] dim) {
        Complex[] c = new Complex[dim[0] * dim[1]];
        for (int j = 0; j < dim[1]; j++)
            for (int i = 0; i < dim[0]; i++) {
                double dx = i - x, dy = j - y;
                c[i + j * dim[0]] = new Complex(Math.exp(-(dx * dx + dy * dy) / (2 * SIGMA * SIGMA)), 0);
            }
        Complex.fftNd(c, dim, false);
        return c;
    }

    /** The correlation of the (preprocessed) image with a frequency-domain filter. */
    public static FloatImage filter(FloatImage fimg, Complex[] filter, int[] dim) {
        Complex[] f = convert(fimg);
        Complex.fftNd(f, dim, false);
        for (int i = 0; i < f.length; i++) f[i] = filter[i].multiply(f[i]);
        Complex.fftNd(f, dim, true);
        return convert(f, dim[0], dim[1]);
    }

    /**
     * In place: log(1 + v), then zero mean and unit norm, then a cosine (Hann) window that
     * takes the edges to zero.
     */
    public static void preprocess(FloatImage fimg) {
        float[] d = fimg.getData();
        int w = fimg.getWidth(), h = fimg.getHeight();
        double mean = 0;
        for (int i = 0; i < d.length; i++) {
            d[i] = (float) Math.log(1 + Math.max(0, d[i]));
            mean += d[i];
        }
        mean /= Math.max(1, d.length);
        double norm = 0;
        for (int i = 0; i < d.length; i++) {
            d[i] -= mean;
            norm += d[i] * d[i];
        }
        norm = norm > 0 ? Math.sqrt(norm) : 1;
        for (int y = 0; y < h; y++) {
            double wy = h > 1 ? Math.sin(Math.PI * y / (h - 1)) : 1;
            for (int x = 0; x < w; x++) {
                double wx = w > 1 ? Math.sin(Math.PI * x / (w - 1)) : 1;
                d[x + y * w] = (float) (d[x + y * w] / norm * wx * wx * wy * wy);
            }
        }
    }

    /** The largest face the cascade finds in the image, or null if it finds none. */
    public static Rectangle detectFace(BufferedImage img, HaarReader haar) {
        List<Rectangle> faces = haar.detect(img, 3);
        Rectangle best = null;
        for (Rectangle r : faces)
            if (best == null || r.width * r.height > best.width * best.height) best = r;
        return best;
    }

    /** Whether the next token starts with a double quote. */
    public static boolean hasNextQuotedString(Scanner sc) {
        return sc.hasNext("\".*");
    }

    /** The next "..." string (which may hold spaces), without its quotes. */
    public static String nextQuotedString(Scanner sc) {
        String s = sc.findWithinHorizon("\"[^\"]*\"", 0);
        return s.substring(1, s.length() - 1);
    }
}

// Stand-in for the Facemorph library class Complex, written for DalvoZo from its callers.
package Facemorph;

/** A complex number x + iy, with an in-place N-dimensional FFT over arrays of them. */
public class Complex {

    public double x;
    public double y;

    public Complex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Complex add(Complex c) {
        return new Complex(x + c.x, y + c.y);
    }

    public Complex multiply(Complex c) {
        return new Complex(x * c.x - y * c.y, x * c.y + y * c.x);
    }

    public Complex conjugate() {
        return new Complex(x, -y);
    }

    public double magnitudeSquared() {
        return x * x + y * y;
    }

    /**
     * In-place discrete Fourier transform of data laid out with dims[0] varying fastest (index
     * x + y*dims[0] in 2-D). The forward transform is unscaled; the inverse divides by the
     * number of elements, so inverse(forward(a)) = a. The values are written back into the
     * existing Complex objects.
     */
    public static void fftNd(Complex[] data, int[] dims, boolean inverse) {
        int stride = 1;
        for (int d = 0; d < dims.length; d++) {
            int n = dims[d];
            int block = stride * n;
            double[] re = new double[n], im = new double[n];
            for (int start = 0; start < data.length; start += block)
                for (int off = 0; off < stride; off++) {
                    int base = start + off;
                    for (int i = 0; i < n; i++) {
                        re[i] = data[base + i * stride].x;
                        im[i] = data[base + i * stride].y;
                    }
                    transform(re, im, inverse);
                    for (int i = 0; i < n; i++) {
                        Complex c = data[base + i * stride];
                        c.x = inverse ? re[i] / n : re[i];
                        c.y = inverse ? im[i] / n : im[i];
                    }
                }
            stride = block;
        }
    }

    /** 1-D transform: radix-2 for power-of-two lengths, a direct sum otherwise. */
    private static void transform(double[] re, double[] im, boolean inverse) {
        int n = re.length;
        double sign = inverse ? 1 : -1;
        if (n < 2) return;
        if ((n & (n - 1)) != 0) {
            double[] r = new double[n], s = new double[n];
            for (int k = 0; k < n; k++)
                for (int t = 0; t < n; t++) {
                    double a = sign * 2 * Math.PI * ((long) k * t % n) / n;
                    r[k] += re[t] * Math.cos(a) - im[t] * Math.sin(a);
                    s[k] += re[t] * Math.sin(a) + im[t] * Math.cos(a);
                }
            System.arraycopy(r, 0, re, 0, n);
            System.arraycopy(s, 0, im, 0, n);
            return;
        }
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double a = sign * 2 * Math.PI / len;
            double wr = Math.cos(a), wi = Math.sin(a);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    int p = i + k, q = i + k + len / 2;
                    double tr = re[q] * cr - im[q] * ci, ti = re[q] * ci + im[q] * cr;
                    re[q] = re[p] - tr;
                    im[q] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                    double nr = cr * wr - ci * wi;
                    ci = cr * wi + ci * wr;
                    cr = nr;
                }
            }
        }
    }
}

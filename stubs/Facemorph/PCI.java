// Stand-in for the Facemorph library class PCI, written for DalvoZo from its callers.
package Facemorph;

import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Principal components of colour images (three planes each, all of one size). The components
 * are unit vectors over all three planes, so analyse gives weights whose variance is the
 * component's variance. getVariance(i) is component i's fraction of the total variance
 * (getTotalVariance), the form in which the callers combine the two.
 * <p>
 * File form (.pci, binary): a marker int, count, width, height, the total variance and the count
 * variances, the template the images were normalised to (point count, -1 for none, then x, y of
 * each point), the three average planes and then the three planes of each component, row by row.
 */
public class PCI
{
    static final int MAGIC = 0x50434931; // "PCI1"

    FloatImage[] average = new FloatImage[0];
    FloatImage[][] components = new FloatImage[0][];
    double[] variances = new double[0];
    double totalVariance;
    Template template;
    float[] meanWeights;

    public PCI()
    {
    }

    public FloatImage[] getAverage()
    {
        return average;
    }

    public FloatImage[] getComponent(int i)
    {
        return components[i];
    }

    public int getCount()
    {
        return components.length;
    }

    /** Fraction of the total variance carried by component i. */
    public double getVariance(int i)
    {
        return variances[i] / totalVariance;
    }

    public double getTotalVariance()
    {
        return totalVariance;
    }

    /** Template the images were warped to by build (null for other models). */
    public Template getTemplate()
    {
        return template;
    }

    /** average + sum of w[i] * component i. */
    public FloatImage[] reconstruct(float[] w)
    {
        FloatImage[] r = new FloatImage[average.length];
        for (int k = 0; k < average.length; k++)
        {
            r[k] = average[k].copy();
            for (int i = 0; i < Math.min(w.length, components.length); i++)
                r[k].add(components[i][k], w[i]);
        }
        return r;
    }

    /**
     * reconstruct with each weight scaled by the component's largest weight found by
     * calculateMeanWeights (range 0..255 if it has not run), so weights of +/-1 reach the range.
     */
    public FloatImage[] reconstructMaxWeights(float[] w)
    {
        if (meanWeights == null)
            calculateMeanWeights(0, 255);
        float[] s = new float[Math.min(w.length, meanWeights.length)];
        for (int i = 0; i < s.length; i++)
            s[i] = w[i] * meanWeights[i];
        return reconstruct(s);
    }

    /** Keeps the largest weights of the components about the average within [min, max]. */
    public void calculateMeanWeights(int min, int max)
    {
        meanWeights = getMaxWeights(min, max);
    }

    /**
     * For each component the largest |w| for which average +/- w * component stays within
     * [min, max] at every pixel.
     */
    public float[] getMaxWeights(int min, int max)
    {
        float[] r = new float[components.length];
        for (int i = 0; i < components.length; i++)
        {
            double best = Float.MAX_VALUE;
            for (int k = 0; k < average.length; k++)
            {
                float[] a = average[k].getData(), c = components[i][k].getData();
                for (int p = 0; p < a.length; p++)
                {
                    double m = Math.abs(c[p]);
                    if (m > 0)
                        best = Math.min(best, Math.max(0, Math.min(max - a[p], a[p] - min)) / m);
                }
            }
            r[i] = (float) best;
        }
        return r;
    }

    /**
     * For each component the scale ([i][0]) and shift ([i][1]) that map its value range over the
     * three planes onto [min, max] (for display).
     */
    public float[][] getMaxShiftScale(float min, float max)
    {
        float[][] r = new float[components.length][2];
        for (int i = 0; i < components.length; i++)
        {
            float smallest = Float.MAX_VALUE, biggest = -Float.MAX_VALUE;
            for (FloatImage plane : components[i])
            {
                smallest = Math.min(smallest, plane.getMin());
                biggest = Math.max(biggest, plane.getMax());
            }
            float scale = (max - min) / (biggest - smallest);
            r[i][0] = scale;
            r[i][1] = min - smallest * scale;
        }
        return r;
    }

    /** Weights of img: projections of img - average onto the components. */
    public float[] analyse(FloatImage[] img)
    {
        return analyse(img, null);
    }

    /** Weights of img projected over the mask (a null mask takes every pixel). */
    public float[] analyse(FloatImage[] img, FloatImage mask)
    {
        FloatImage[] d = deviation(img, mask);
        float[] w = new float[components.length];
        for (int i = 0; i < w.length; i++)
            w[i] = (float) dot(d, components[i]);
        return w;
    }

    /**
     * Weights that fit img best in the least-squares sense inside the mask; unlike analyse this
     * stays right where the mask cuts the components' orthogonality.
     */
    public double[] analyseLS(FloatImage[] img, FloatImage mask)
    {
        int n = components.length;
        FloatImage[] d = deviation(img, mask);
        FloatImage[][] mc = new FloatImage[n][];
        for (int i = 0; i < n; i++)
            mc[i] = masked(components[i], mask);
        BigMat g = new BigMat(n, n);
        double[] b = new double[n];
        for (int i = 0; i < n; i++)
        {
            b[i] = dot(d, mc[i]);
            for (int j = i; j < n; j++)
            {
                double v = dot(mc[i], mc[j]);
                g.put(i, j, v);
                g.put(j, i, v);
            }
        }
        BigMat v = new BigMat(n, n);
        double[] s = new double[n];
        g.svdcmp(v, s);
        double smax = 0;
        for (double e : s)
            smax = Math.max(smax, e);
        double[] x = new double[n];
        g.svbksb(s, v, b, x, 1e-10 * smax);
        return x;
    }

    /** Replaces the components and their variances (the total becomes their sum). */
    public void setComponents(FloatImage[][] comps, double[] vars)
    {
        components = comps;
        variances = vars;
        totalVariance = 0;
        for (double v : vars)
            totalVariance += v;
        meanWeights = null;
    }

    /**
     * Warps every image from its template to the average template, at the size of the average
     * image avImg, and builds the components of the warped images about avImg inside the mask
     * (null = everywhere), keeping components until the fraction frac of the variance is covered.
     */
    public void build(Template averageTemplate, FloatImage[] avImg, Image[] imgs, Template[] tems,
            FloatImage mask, double frac)
    {
        int w = avImg[0].getWidth(), h = avImg[0].getHeight();
        Point2D.Float[] avPts = points(averageTemplate);
        ArrayList<FloatImage[]> warped = new ArrayList<FloatImage[]>();
        for (int i = 0; i < imgs.length; i++)
        {
            BufferedImage bimg = toBufferedImage(imgs[i]);
            FloatImage[] rgb = { new FloatImage(), new FloatImage(), new FloatImage() };
            FloatImage.convertImage(bimg, rgb[0], rgb[1], rgb[2]);
            Point2D.Float[] pts = points(tems[i]);
            MultiscaleWarp warp = new MultiscaleWarp(w, h, bimg.getWidth(), bimg.getHeight());
            warp.interpolate(Math.min(avPts.length, pts.length), avPts, pts, true);
            for (int k = 0; k < 3; k++)
                rgb[k] = warp.warpFloatImage(rgb[k]);
            warped.add(rgb);
        }
        FloatImage[] mean = new FloatImage[avImg.length];
        for (int k = 0; k < avImg.length; k++)
            mean[k] = avImg[k].copy();
        build(warped, mean, mask, frac);
        template = averageTemplate;
    }

    /**
     * Builds the components of images already in one frame about their mean, inside the mask
     * (null = everywhere), keeping components until the fraction frac of the variance is covered.
     */
    public void buildFloatImage(ArrayList<FloatImage[]> imgs, FloatImage mask, double frac)
    {
        FloatImage[] mean = new FloatImage[imgs.get(0).length];
        for (int k = 0; k < mean.length; k++)
        {
            mean[k] = new FloatImage();
            for (int i = 0; i < imgs.size(); i++)
                mean[k].addToAverage(imgs.get(i)[k], i);
        }
        build(imgs, mean, mask, frac);
        template = null;
    }

    /** Components from the eigenvectors of the matrix of dot products between the samples. */
    void build(ArrayList<FloatImage[]> imgs, FloatImage[] mean, FloatImage mask, double frac)
    {
        average = mean;
        int n = imgs.size();
        FloatImage[][] dev = new FloatImage[n][];
        for (int i = 0; i < n; i++)
            dev[i] = deviation(imgs.get(i), mask);
        BigMat gram = new BigMat(n, n);
        for (int i = 0; i < n; i++)
            for (int j = i; j < n; j++)
            {
                double v = dot(dev[i], dev[j]);
                gram.put(i, j, v);
                gram.put(j, i, v);
            }
        double[] lambda = new double[n];
        BigMat v = new BigMat(n, n);
        gram.jacobi(lambda, v, new int[1]);
        int[] order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        double[] sorted = lambda.clone();
        PCA.quickSort(sorted, order, 0, n);

        double divisor = n > 1 ? n - 1 : 1;
        double sum = 0;
        for (int i = 0; i < n; i++)
            if (sorted[i] > 0)
                sum += sorted[i];
        totalVariance = sum / divisor;
        int count = 0;
        double covered = 0;
        while (count < n && covered < frac && sorted[count] > 1e-12 * sorted[0])
        {
            covered += sorted[count] / sum;
            count++;
        }
        components = new FloatImage[count][];
        variances = new double[count];
        for (int c = 0; c < count; c++)
        {
            int e = order[c];
            double norm = Math.sqrt(sorted[c]);
            FloatImage[] comp = new FloatImage[mean.length];
            for (int k = 0; k < mean.length; k++)
            {
                comp[k] = new FloatImage(mean[k].getWidth(), mean[k].getHeight());
                for (int i = 0; i < n; i++)
                    comp[k].add(dev[i][k], (float) (v.get(i, e) / norm));
            }
            components[c] = comp;
            variances[c] = sorted[c] / divisor;
        }
        meanWeights = null;
    }

    /** Loads a model written by write, keeping at most max components. */
    public void read(String file, int max) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            if (in.readInt() != MAGIC)
                throw new IOException(file + " is not a PCI file");
            int count = in.readInt(), w = in.readInt(), h = in.readInt();
            totalVariance = in.readDouble();
            double[] vars = new double[count];
            for (int i = 0; i < count; i++)
                vars[i] = in.readDouble();
            int points = in.readInt();
            template = null;
            if (points >= 0)
            {
                template = new Template();
                for (int i = 0; i < points; i++)
                {
                    float x = in.readFloat();
                    template.addPoint(x, in.readFloat());
                }
            }
            average = readPlanes(in, w, h);
            int keep = Math.min(count, max);
            components = new FloatImage[keep][];
            variances = new double[keep];
            for (int i = 0; i < keep; i++)
            {
                components[i] = readPlanes(in, w, h);
                variances[i] = vars[i];
            }
            meanWeights = null;
        }
    }

    public void write(String file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            out.writeInt(MAGIC);
            out.writeInt(components.length);
            out.writeInt(average[0].getWidth());
            out.writeInt(average[0].getHeight());
            out.writeDouble(totalVariance);
            for (double v : variances)
                out.writeDouble(v);
            if (template == null)
                out.writeInt(-1);
            else
            {
                out.writeInt(template.size());
                for (int i = 0; i < template.size(); i++)
                {
                    out.writeFloat(template.getPoint(i).x);
                    out.writeFloat(template.getPoint(i).y);
                }
            }
            writePlanes(out, average);
            for (FloatImage[] comp : components)
                writePlanes(out, comp);
        }
    }

    static FloatImage[] readPlanes(DataInputStream in, int w, int h) throws IOException
    {
        FloatImage[] planes = new FloatImage[3];
        for (int k = 0; k < 3; k++)
        {
            planes[k] = new FloatImage(w, h);
            float[] d = planes[k].getData();
            for (int p = 0; p < d.length; p++)
                d[p] = in.readFloat();
        }
        return planes;
    }

    static void writePlanes(DataOutputStream out, FloatImage[] planes) throws IOException
    {
        for (int k = 0; k < 3; k++)
            for (float f : planes[k].getData())
                out.writeFloat(f);
    }

    /** (img - average), times the mask when there is one. */
    FloatImage[] deviation(FloatImage[] img, FloatImage mask)
    {
        FloatImage[] d = new FloatImage[average.length];
        for (int k = 0; k < average.length; k++)
        {
            d[k] = img[k].copy();
            d[k].subtract(average[k]);
            if (mask != null)
                d[k].multiply(mask);
        }
        return d;
    }

    static FloatImage[] masked(FloatImage[] planes, FloatImage mask)
    {
        if (mask == null)
            return planes;
        FloatImage[] m = new FloatImage[planes.length];
        for (int k = 0; k < planes.length; k++)
        {
            m[k] = planes[k].copy();
            m[k].multiply(mask);
        }
        return m;
    }

    /** Dot product over all planes, summed in double. */
    static double dot(FloatImage[] a, FloatImage[] b)
    {
        double s = 0;
        for (int k = 0; k < a.length; k++)
        {
            float[] x = a[k].getData(), y = b[k].getData();
            for (int p = 0; p < x.length; p++)
                s += (double) x[p] * y[p];
        }
        return s;
    }

    static Point2D.Float[] points(Template t)
    {
        Point2D.Float[] p = new Point2D.Float[t.size()];
        for (int i = 0; i < p.length; i++)
            p[i] = t.getPoint(i);
        return p;
    }

    static BufferedImage toBufferedImage(Image img)
    {
        if (img instanceof BufferedImage)
            return (BufferedImage) img;
        BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(img, 0, 0, null);
        return b;
    }
}

// Stand-in for the Facemorph library class PCA, written for DalvoZo from its callers.
package Facemorph;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.math.BigDecimal;

/**
 * Principal components of vectors (shape models). The components are unit vectors held in a
 * BigMat with {@code get(k, d)} = element d of component k, so {@code getComponents().multiply(b)}
 * gives the offset from the mean for weights b; the variances are in descending order.
 * <p>
 * Text form (readText): dimension n and count k, the n mean values, then per component its
 * variance followed by its n values. Binary form (writeBinary): the component matrix as written
 * by BigMat.writeBinary (so BigMat.read loads it), then k and the variances, then n and the mean.
 */
public class PCA
{
    double[] mean = new double[0];
    BigMat components = new BigMat(0, 0);
    double[] variances = new double[0];

    public PCA()
    {
    }

    /**
     * Reads the next number. StreamTokenizer stops a number at an exponent, so "1.5E-5" arrives as
     * 1.5 and the word "E-5" (and "1e+05" as 1, "e", '+', 5); these are joined again. The words
     * NaN and Infinity (after '-' too) are read as well.
     */
    public static double readDouble(StreamTokenizer st) throws IOException
    {
        st.nextToken();
        if (st.ttype == '-')
        {
            st.nextToken();
            if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equals("Infinity"))
                return Double.NEGATIVE_INFINITY;
            throw new IOException("Number expected, " + st);
        }
        if (st.ttype == StreamTokenizer.TT_WORD)
        {
            if (st.sval.equals("NaN"))
                return Double.NaN;
            if (st.sval.equals("Infinity"))
                return Double.POSITIVE_INFINITY;
        }
        if (st.ttype != StreamTokenizer.TT_NUMBER)
            throw new IOException("Number expected, " + st);
        double v = st.nval;
        st.nextToken();
        if (st.ttype == StreamTokenizer.TT_WORD && (st.sval.startsWith("e") || st.sval.startsWith("E")))
        {
            String exp = st.sval.substring(1);
            if (exp.isEmpty())
            {
                st.nextToken();
                if (st.ttype == '+')
                {
                    st.nextToken();
                    if (st.ttype == StreamTokenizer.TT_NUMBER)
                        return scale(v, (int) st.nval);
                }
                st.pushBack();
                return v;
            }
            try
            {
                return scale(v, Integer.parseInt(exp));
            }
            catch (NumberFormatException e)
            {
                // A word that merely starts with 'e' belongs to what follows.
            }
        }
        st.pushBack();
        return v;
    }

    /** v * 10^exp, rounded once. */
    static double scale(double v, int exp)
    {
        return new BigDecimal(Double.toString(v)).scaleByPowerOfTen(exp).doubleValue();
    }

    /**
     * Sorts a[lo..hi) in place into descending order, applying the same moves to order.
     */
    public static void quickSort(double[] a, int[] order, int lo, int hi)
    {
        while (hi - lo > 1)
        {
            double pivot = a[(lo + hi) >>> 1];
            int i = lo, j = hi - 1;
            while (i <= j)
            {
                while (a[i] > pivot)
                    i++;
                while (a[j] < pivot)
                    j--;
                if (i <= j)
                {
                    double t = a[i];
                    a[i] = a[j];
                    a[j] = t;
                    int o = order[i];
                    order[i] = order[j];
                    order[j] = o;
                    i++;
                    j--;
                }
            }
            // Recurse into the smaller part, loop on the larger.
            if (j + 1 - lo < hi - i)
            {
                quickSort(a, order, lo, j + 1);
                lo = i;
            }
            else
            {
                quickSort(a, order, i, hi);
                hi = j + 1;
            }
        }
    }

    /**
     * Builds the model from data holding one sample per second index: data.get(d, s) is element d
     * of sample s. Components with (numerically) zero variance are dropped; variances are sample
     * variances (divided by the sample count less one).
     */
    public void build(BigMat data)
    {
        int n = data.getWidth(), s = data.getHeight();
        mean = new double[n];
        for (int d = 0; d < n; d++)
        {
            for (int i = 0; i < s; i++)
                mean[d] += data.get(d, i);
            mean[d] /= s;
        }
        BigMat dev = new BigMat(n, s);
        for (int d = 0; d < n; d++)
            for (int i = 0; i < s; i++)
                dev.put(d, i, data.get(d, i) - mean[d]);

        // Eigen decomposition of the smaller of the two scatter matrices.
        boolean gram = s <= n;
        BigMat scatter = dev.multiplySelfTranspose(gram, false);
        int m = scatter.getWidth();
        double[] lambda = new double[m];
        BigMat v = new BigMat(m, m);
        scatter.jacobi(lambda, v, new int[1]);
        int[] order = new int[m];
        for (int i = 0; i < m; i++)
            order[i] = i;
        double[] sorted = lambda.clone();
        quickSort(sorted, order, 0, m);

        int k = 0;
        while (k < m && sorted[k] > 1e-12 * sorted[0])
            k++;
        double divisor = s > 1 ? s - 1 : 1;
        components = new BigMat(k, n);
        variances = new double[k];
        for (int c = 0; c < k; c++)
        {
            int e = order[c];
            variances[c] = sorted[c] / divisor;
            if (gram)
            {
                // Component = deviations weighted by the sample-space eigenvector, normalised.
                double norm = Math.sqrt(sorted[c]);
                for (int d = 0; d < n; d++)
                {
                    double sum = 0;
                    for (int i = 0; i < s; i++)
                        sum += v.get(i, e) * dev.get(d, i);
                    components.put(c, d, sum / norm);
                }
            }
            else
            {
                for (int d = 0; d < n; d++)
                    components.put(c, d, v.get(d, e));
            }
        }
    }

    public void readText(String file) throws IOException
    {
        try (BufferedReader r = new BufferedReader(new FileReader(file)))
        {
            StreamTokenizer st = new StreamTokenizer(r);
            int n = (int) readDouble(st);
            int k = (int) readDouble(st);
            mean = new double[n];
            for (int d = 0; d < n; d++)
                mean[d] = readDouble(st);
            components = new BigMat(k, n);
            variances = new double[k];
            for (int c = 0; c < k; c++)
            {
                variances[c] = readDouble(st);
                for (int d = 0; d < n; d++)
                    components.put(c, d, readDouble(st));
            }
        }
    }

    public void writeBinary(String file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            components.writeBinary(out);
            out.writeInt(variances.length);
            for (double v : variances)
                out.writeDouble(v);
            out.writeInt(mean.length);
            for (double m : mean)
                out.writeDouble(m);
        }
    }

    public double[] getMean()
    {
        return mean;
    }

    public BigMat getComponents()
    {
        return components;
    }

    public double getVariance(int i)
    {
        return variances[i];
    }

    public int getCount()
    {
        return variances.length;
    }
}

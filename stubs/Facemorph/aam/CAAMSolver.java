// Stand-in for the Facemorph library class aam.CAAMSolver, written for DalvoZo from its callers.
package Facemorph.aam;

/**
 * The same first-order model as TaylorSolver, I(u) = f + sum_j u[j]*df[j], fitted to a vector
 * g up to brightness and contrast, as normalised correlation compares them: g is matched by
 * a*(f + df.u) + b in least squares (linear in a, b and a*u), and u is returned.
 */
public class CAAMSolver {
    private final int n;
    /** Least squares over the vectors df[0..n-1], f and a vector of ones. */
    private final TaylorSolver fit;

    public CAAMSolver(double[] f, double[][] df) {
        n = df.length;
        double[][] basis = new double[n + 2][];
        System.arraycopy(df, 0, basis, 0, n);
        basis[n] = f;
        basis[n + 1] = new double[f.length];
        java.util.Arrays.fill(basis[n + 1], 1.0);
        fit = new TaylorSolver(new double[f.length], basis);
    }

    /** The parameter update u for which f + df.u best matches g up to gain and offset. */
    public double[] getUpdate(double[] g) {
        double[] c = fit.getUpdate(g);
        double gain = c[n];
        double[] u = new double[n];
        for (int j = 0; j < n; j++) u[j] = gain != 0 ? c[j] / gain : 0;
        return u;
    }

    /** Normalised cross-correlation of two vectors (1 = equal up to brightness and contrast). */
    public static double ncc(double[] a, double[] b) {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= a.length;
        mb /= b.length;
        double sab = 0, saa = 0, sbb = 0;
        for (int i = 0; i < a.length; i++) {
            double da = a[i] - ma, db = b[i] - mb;
            sab += da * db;
            saa += da * da;
            sbb += db * db;
        }
        if (saa == 0 || sbb == 0) return 0;
        return sab / Math.sqrt(saa * sbb);
    }
}

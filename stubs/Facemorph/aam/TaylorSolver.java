// Stand-in for the Facemorph library class aam.TaylorSolver, written for DalvoZo from its callers.
package Facemorph.aam;

/**
 * A first-order (Taylor) model of a vector that depends on parameters u: I(u) = f + sum_j
 * u[j]*df[j]. getUpdate finds the u whose model is closest, in least squares, to a given
 * vector.
 */
public class TaylorSolver {
    private final double[] f;
    private final double[][] df;
    /** Inverse of the Gram matrix df.df^T of the derivative vectors. */
    private final double[][] gramInverse;

    public TaylorSolver(double[] f, double[][] df) {
        this.f = f;
        this.df = df;
        int n = df.length;
        double[][] gram = new double[n][n];
        for (int i = 0; i < n; i++)
            for (int j = i; j < n; j++)
                gram[i][j] = gram[j][i] = dot(df[i], df[j]);
        gramInverse = invert(gram);
    }

    /** The least-squares u with f + sum_j u[j]*df[j] closest to g. */
    public double[] getUpdate(double[] g) {
        int n = df.length;
        double[] b = new double[n];
        for (int j = 0; j < n; j++)
            for (int i = 0; i < g.length; i++) b[j] += df[j][i] * (g[i] - f[i]);
        double[] u = new double[n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++) u[i] += gramInverse[i][j] * b[j];
        return u;
    }

    /** The model vector f + sum_j u[j]*df[j]. */
    public double[] reconstruct(double[] u) {
        double[] r = f.clone();
        for (int j = 0; j < df.length; j++)
            for (int i = 0; i < r.length; i++) r[i] += u[j] * df[j][i];
        return r;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    /**
     * Gauss-Jordan inverse with partial pivoting of a symmetric positive semi-definite matrix.
     * A direction with no (relative) pivot left, i.e. a derivative that is a combination of the
     * others, gets a zero row and column, so its coefficient is 0.
     */
    private static double[][] invert(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        double scale = 0;
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
            scale = Math.max(scale, Math.abs(m[i][i]));
        }
        boolean[] dead = new boolean[n];
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++)
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) piv = r;
            if (Math.abs(a[piv][col]) <= 1e-12 * scale) {
                dead[col] = true;
                continue;
            }
            double[] t = a[piv]; a[piv] = a[col]; a[col] = t;
            double p = a[col][col];
            for (int k = 0; k < 2 * n; k++) a[col][k] /= p;
            for (int r = 0; r < n; r++) {
                if (r == col || a[r][col] == 0) continue;
                double fct = a[r][col];
                for (int k = 0; k < 2 * n; k++) a[r][k] -= fct * a[col][k];
            }
        }
        double[][] inv = new double[n][n];
        for (int i = 0; i < n; i++)
            if (!dead[i])
                for (int j = 0; j < n; j++)
                    if (!dead[j]) inv[i][j] = a[i][n + j];
        return inv;
    }
}

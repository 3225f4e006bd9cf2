// Stand-in for the Facemorph library class BigMat, written for DalvoZo from its callers.
package Facemorph;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;

/**
 * Dense matrix of doubles. {@code new BigMat(w,h)} holds {@code a[w][h]} and get/put(x,y)
 * address {@code a[x][y]}.
 * <p>
 * The products, the triangular routines, qrdcmp and magnitude read x as the column and y as the
 * row, so the matrix has h rows and w columns. svdcmp, svbksb, jacobi and invertSVD read
 * {@code a[i][j]} with i as the row (w rows, h columns), as their callers do.
 * <p>
 * Text form (write/read(StreamTokenizer)): width and height, then the values row by row
 * (y outer, x inner). Binary form (writeBinary): a marker int, width, height, then the values in
 * the same order. read(String) accepts either.
 */
public class BigMat
{
    /** First int of the binary form ("BMAT"); a text file starts with a digit or a space. */
    static final int MAGIC = 0x424D4154;

    int width;
    int height;
    double[][] a;

    public BigMat()
    {
        this(0, 0);
    }

    public BigMat(int width, int height)
    {
        this.width = width;
        this.height = height;
        a = new double[width][height];
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public double get(int x, int y)
    {
        return a[x][y];
    }

    public void put(int x, int y, double v)
    {
        a[x][y] = v;
    }

    public void add(int x, int y, double v)
    {
        a[x][y] += v;
    }

    public BigMat copy()
    {
        BigMat m = new BigMat();
        m.copy(this);
        return m;
    }

    /** this = a deep copy of m (taking m's size). */
    public void copy(BigMat m)
    {
        width = m.width;
        height = m.height;
        a = new double[width][];
        for (int x = 0; x < width; x++)
            a[x] = m.a[x].clone();
    }

    /** this * b with x as the column: C[x][y] = sum_k this[k][y] * b[x][k]. */
    public BigMat multiply(BigMat b)
    {
        BigMat c = new BigMat(b.width, height);
        for (int x = 0; x < b.width; x++)
            for (int y = 0; y < height; y++)
            {
                double s = 0;
                for (int k = 0; k < width; k++)
                    s += a[k][y] * b.a[x][k];
                c.a[x][y] = s;
            }
        return c;
    }

    /** this * v: r[y] = sum_x this[x][y] * v[x]. */
    public double[] multiply(double[] v)
    {
        double[] r = new double[height];
        for (int y = 0; y < height; y++)
        {
            double s = 0;
            for (int x = 0; x < width; x++)
                s += a[x][y] * v[x];
            r[y] = s;
        }
        return r;
    }

    /** transpose(this) * b with x as the column: C[x][y] = sum_k this[y][k] * b[x][k]. */
    public BigMat multiplyTranspose(BigMat b)
    {
        BigMat c = new BigMat(b.width, width);
        for (int x = 0; x < b.width; x++)
            for (int y = 0; y < width; y++)
            {
                double s = 0;
                for (int k = 0; k < height; k++)
                    s += a[y][k] * b.a[x][k];
                c.a[x][y] = s;
            }
        return c;
    }

    /**
     * Gram matrix of this. With overWidth the sum runs over the first index, giving the
     * height x height matrix R[x][y] = sum_k this[k][x] * this[k][y]; otherwise over the second
     * index, giving width x width. The second flag is false at every call and changes nothing.
     */
    public BigMat multiplySelfTranspose(boolean overWidth, boolean flag)
    {
        int n = overWidth ? height : width;
        int len = overWidth ? width : height;
        BigMat r = new BigMat(n, n);
        for (int x = 0; x < n; x++)
            for (int y = x; y < n; y++)
            {
                double s = 0;
                for (int k = 0; k < len; k++)
                    s += overWidth ? a[k][x] * a[k][y] : a[x][k] * a[y][k];
                r.a[x][y] = s;
                r.a[y][x] = s;
            }
        return r;
    }

    /** Copy without column x = i and row y = j. */
    public BigMat subMat(int i, int j)
    {
        BigMat m = new BigMat(width - 1, height - 1);
        for (int x = 0, X = 0; x < width; x++)
        {
            if (x == i)
                continue;
            for (int y = 0, Y = 0; y < height; y++)
            {
                if (y == j)
                    continue;
                m.a[X][Y++] = a[x][y];
            }
            X++;
        }
        return m;
    }

    public BigMat transposeCopy()
    {
        BigMat t = new BigMat(height, width);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                t.a[y][x] = a[x][y];
        return t;
    }

    /**
     * Solves this * x = b for an upper-triangular this (row y, column x: zero where x < y).
     */
    public void upperTriangularBacksub(double[] b, double[] x)
    {
        int n = height;
        for (int r = n - 1; r >= 0; r--)
        {
            double s = b[r];
            for (int k = r + 1; k < n; k++)
                s -= a[k][r] * x[k];
            x[r] = s / a[r][r];
        }
    }

    /** inverse(this) * b for an upper-triangular this, solved column by column. */
    public BigMat upperTriangularInverseMultiply(BigMat b)
    {
        BigMat r = new BigMat(b.width, height);
        for (int c = 0; c < b.width; c++)
            upperTriangularBacksub(b.a[c], r.a[c]);
        return r;
    }

    /**
     * QR decomposition by Householder reflections: this = q * r with q orthogonal and r upper
     * triangular with a non-negative diagonal. this is left unchanged; q and r take the sizes
     * height x height and width x height.
     */
    public void qrdcmp(BigMat q, BigMat r)
    {
        int n = height, m = width;
        double[][] R = new double[n][m]; // R[row][col]
        double[][] Q = new double[n][n];
        for (int i = 0; i < n; i++)
        {
            Q[i][i] = 1;
            for (int j = 0; j < m; j++)
                R[i][j] = a[j][i];
        }
        for (int k = 0; k < Math.min(n - 1, m); k++)
        {
            double norm = 0;
            for (int i = k; i < n; i++)
                norm += R[i][k] * R[i][k];
            norm = Math.sqrt(norm);
            if (norm == 0)
                continue;
            double alpha = R[k][k] > 0 ? -norm : norm;
            double[] v = new double[n - k];
            for (int i = k; i < n; i++)
                v[i - k] = R[i][k];
            v[0] -= alpha;
            double vv = 0;
            for (double e : v)
                vv += e * e;
            if (vv == 0)
                continue;
            for (int j = 0; j < m; j++)
            {
                double s = 0;
                for (int i = k; i < n; i++)
                    s += v[i - k] * R[i][j];
                s *= 2 / vv;
                for (int i = k; i < n; i++)
                    R[i][j] -= s * v[i - k];
            }
            for (int i = 0; i < n; i++)
            {
                double s = 0;
                for (int l = k; l < n; l++)
                    s += Q[i][l] * v[l - k];
                s *= 2 / vv;
                for (int l = k; l < n; l++)
                    Q[i][l] -= s * v[l - k];
            }
        }
        for (int k = 0; k < Math.min(n, m); k++)
        {
            if (R[k][k] < 0)
            {
                for (int j = 0; j < m; j++)
                    R[k][j] = -R[k][j];
                for (int i = 0; i < n; i++)
                    Q[i][k] = -Q[i][k];
            }
        }
        q.resize(n, n);
        r.resize(m, n);
        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < n; j++)
                q.a[j][i] = Q[i][j];
            for (int j = 0; j < m; j++)
                r.a[j][i] = j < i ? 0 : R[i][j];
        }
    }

    /** Determinant (LU with partial pivoting on a copy). */
    public double magnitude()
    {
        int n = width;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++)
            m[i] = a[i].clone();
        double det = 1;
        for (int k = 0; k < n; k++)
        {
            int p = k;
            for (int i = k + 1; i < n; i++)
                if (Math.abs(m[i][k]) > Math.abs(m[p][k]))
                    p = i;
            if (m[p][k] == 0)
                return 0;
            if (p != k)
            {
                double[] t = m[p];
                m[p] = m[k];
                m[k] = t;
                det = -det;
            }
            det *= m[k][k];
            for (int i = k + 1; i < n; i++)
            {
                double f = m[i][k] / m[k][k];
                for (int j = k + 1; j < n; j++)
                    m[i][j] -= f * m[k][j];
            }
        }
        return det;
    }

    /**
     * Singular value decomposition this = U * diag(w) * transpose(V), reading a[i][j] with i as
     * the row (m = width rows, n = height columns). this is replaced by U (m x n), v receives V
     * (n x n, v.get(j,k) = component j of vector k) and w the n singular values, unsorted.
     * One-sided Jacobi rotations; returns false if they do not converge.
     */
    public boolean svdcmp(BigMat v, double[] w)
    {
        int m = width, n = height;
        v.resize(n, n);
        double frob = 0;
        for (int i = 0; i < n; i++)
        {
            java.util.Arrays.fill(v.a[i], 0);
            v.a[i][i] = 1;
        }
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                frob += a[i][j] * a[i][j];
        // Columns this small count as zero (rank-deficient input).
        double tiny = 1e-30 * frob;
        boolean converged = false;
        for (int sweep = 0; sweep < 100 && !converged; sweep++)
        {
            converged = true;
            for (int p = 0; p < n - 1; p++)
                for (int q = p + 1; q < n; q++)
                {
                    double alpha = 0, beta = 0, gamma = 0;
                    for (int i = 0; i < m; i++)
                    {
                        alpha += a[i][p] * a[i][p];
                        beta += a[i][q] * a[i][q];
                        gamma += a[i][p] * a[i][q];
                    }
                    if (alpha <= tiny || beta <= tiny || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
                        continue;
                    converged = false;
                    double zeta = (beta - alpha) / (2 * gamma);
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1 + zeta * zeta));
                    if (zeta == 0)
                        t = 1;
                    double c = 1 / Math.sqrt(1 + t * t), s = c * t;
                    for (int i = 0; i < m; i++)
                    {
                        double up = a[i][p], uq = a[i][q];
                        a[i][p] = c * up - s * uq;
                        a[i][q] = s * up + c * uq;
                    }
                    for (int i = 0; i < n; i++)
                    {
                        double vp = v.a[i][p], vq = v.a[i][q];
                        v.a[i][p] = c * vp - s * vq;
                        v.a[i][q] = s * vp + c * vq;
                    }
                }
        }
        for (int j = 0; j < n; j++)
        {
            double norm = 0;
            for (int i = 0; i < m; i++)
                norm += a[i][j] * a[i][j];
            norm = Math.sqrt(norm);
            w[j] = norm;
            for (int i = 0; i < m; i++)
                a[i][j] = norm > 0 ? a[i][j] / norm : 0;
        }
        return converged;
    }

    /**
     * Solves A x = b from the decomposition made by svdcmp (this = U, with w and v); singular
     * values below tol are treated as zero.
     */
    public void svbksb(double[] w, BigMat v, double[] b, double[] x, double tol)
    {
        int m = width, n = height;
        double[] tmp = new double[n];
        for (int j = 0; j < n; j++)
        {
            if (w[j] < tol)
                continue;
            double s = 0;
            for (int i = 0; i < m; i++)
                s += a[i][j] * b[i];
            tmp[j] = s / w[j];
        }
        for (int k = 0; k < n; k++)
        {
            double s = 0;
            for (int j = 0; j < n; j++)
                s += v.a[k][j] * tmp[j];
            x[k] = s;
        }
    }

    /**
     * Pseudo-inverse through svdcmp, with singular values below tol dropped. this is unchanged.
     */
    public BigMat invertSVD(double tol)
    {
        BigMat u = copy();
        BigMat v = new BigMat(height, height);
        double[] w = new double[height];
        u.svdcmp(v, w);
        BigMat r = new BigMat(height, width);
        for (int i = 0; i < height; i++)
            for (int j = 0; j < width; j++)
            {
                double s = 0;
                for (int k = 0; k < height; k++)
                    if (w[k] >= tol)
                        s += v.a[i][k] * u.a[j][k] / w[k];
                r.a[i][j] = s;
            }
        return r;
    }

    /**
     * Eigen decomposition of a symmetric matrix by cyclic Jacobi rotations: d receives the
     * eigenvalues (unsorted), v the eigenvectors (v.get(j,k) = component j of vector k) and
     * nrot[0] the number of rotations. this is unchanged. Returns false if it does not converge.
     */
    public boolean jacobi(double[] d, BigMat v, int[] nrot)
    {
        int n = width;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++)
            m[i] = a[i].clone();
        v.resize(n, n);
        for (int i = 0; i < n; i++)
        {
            java.util.Arrays.fill(v.a[i], 0);
            v.a[i][i] = 1;
        }
        double frob = 0;
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                frob += m[i][j] * m[i][j];
        double tiny = 1e-18 * Math.sqrt(frob);
        nrot[0] = 0;
        boolean converged = false;
        for (int sweep = 0; sweep < 100 && !converged; sweep++)
        {
            converged = true;
            for (int p = 0; p < n - 1; p++)
                for (int q = p + 1; q < n; q++)
                {
                    double apq = m[p][q];
                    if (Math.abs(apq) <= tiny || Math.abs(apq) <= 1e-16 * (Math.abs(m[p][p]) + Math.abs(m[q][q])))
                    {
                        m[p][q] = m[q][p] = 0;
                        continue;
                    }
                    converged = false;
                    double theta = (m[q][q] - m[p][p]) / (2 * apq);
                    double t = (theta >= 0 ? 1 : -1) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    m[p][p] -= t * apq;
                    m[q][q] += t * apq;
                    m[p][q] = m[q][p] = 0;
                    for (int r = 0; r < n; r++)
                    {
                        if (r != p && r != q)
                        {
                            double arp = m[r][p], arq = m[r][q];
                            m[r][p] = m[p][r] = c * arp - s * arq;
                            m[r][q] = m[q][r] = s * arp + c * arq;
                        }
                        double vp = v.a[r][p], vq = v.a[r][q];
                        v.a[r][p] = c * vp - s * vq;
                        v.a[r][q] = s * vp + c * vq;
                    }
                    nrot[0]++;
                }
        }
        for (int i = 0; i < n; i++)
            d[i] = m[i][i];
        return converged;
    }

    /** Prints the matrix under its name, one row (y) per line. */
    public void display(String name)
    {
        System.out.println(name + " (" + width + " x " + height + ")");
        for (int y = 0; y < height; y++)
        {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < width; x++)
                sb.append(x == 0 ? "" : " ").append(a[x][y]);
            System.out.println(sb);
        }
    }

    public void write(PrintStream ps) throws IOException
    {
        ps.println(width + " " + height);
        for (int y = 0; y < height; y++)
        {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < width; x++)
                sb.append(x == 0 ? "" : " ").append(a[x][y]);
            ps.println(sb);
        }
        ps.flush();
    }

    public void write(String file) throws IOException
    {
        try (PrintStream ps = new PrintStream(file))
        {
            write(ps);
        }
    }

    public void read(StreamTokenizer st) throws IOException
    {
        int w = (int) PCA.readDouble(st);
        int h = (int) PCA.readDouble(st);
        resize(w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                a[x][y] = PCA.readDouble(st);
    }

    public void writeBinary(String file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            writeBinary(out);
        }
    }

    void writeBinary(DataOutputStream out) throws IOException
    {
        out.writeInt(MAGIC);
        out.writeInt(width);
        out.writeInt(height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out.writeDouble(a[x][y]);
    }

    /** Loads a matrix saved by writeBinary or write (the first matrix in the file). */
    public void read(String file) throws IOException
    {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
        {
            in.mark(4);
            DataInputStream din = new DataInputStream(in);
            if (din.readInt() == MAGIC)
            {
                int w = din.readInt(), h = din.readInt();
                resize(w, h);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        a[x][y] = din.readDouble();
            }
            else
            {
                in.reset();
                read(new StreamTokenizer(new BufferedReader(new InputStreamReader(in))));
            }
        }
    }

    void resize(int w, int h)
    {
        if (w != width || h != height || a == null)
        {
            width = w;
            height = h;
            a = new double[w][h];
        }
    }
}

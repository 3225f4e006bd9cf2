// Stand-in for the Facemorph library class Powell, written for DalvoZo from its callers.
package Facemorph;

import java.util.Random;

/**
 * Base class of the optimisers: a subclass supplies the cost {@link #func} and the hook
 * {@link #onIteration}, and calls one of the searches on its parameter vector, which is updated
 * in place. powell is Powell's direction-set method (line searches by bracketing and Brent's
 * method), spsa simultaneous-perturbation stochastic approximation.
 */
public abstract class Powell
{
    static final double TINY = 1.0e-25;
    static final double GOLD = 1.618034;
    static final double GLIMIT = 100.0;
    static final double CGOLD = 0.3819660;
    static final double ZEPS = 1.0e-10;

    public Powell()
    {
    }

    /** Cost to minimise. */
    public abstract double func(double[] params);

    /** Called with the current parameters after each iteration of a search. */
    public abstract void onIteration(double[] params);

    /** powell starting from the unit directions, over all of p. */
    public void powell(double[] p, double ftol, int[] iter, int itmax) throws PowellException
    {
        int n = p.length;
        double[][] xi = new double[n][n];
        for (int i = 0; i < n; i++)
            xi[i][i] = 1.0;
        powell(p, xi, n, ftol, iter, new double[1], itmax);
    }

    /**
     * Minimises func over the first n entries of p, starting from the directions in the columns
     * of xi (xi[j][i] = component j of direction i), which are updated. Stops when one iteration
     * lowers the cost by less than the fraction ftol; iter[0] receives the iteration count and
     * fret[0] the cost at p. Throws PowellException after itmax iterations, leaving p at the best
     * point found.
     */
    public void powell(double[] p, double[][] xi, int n, double ftol, int[] iter, double[] fret, int itmax)
            throws PowellException
    {
        double[] pt = new double[n], ptt = p.clone(), xit = new double[n];
        fret[0] = func(p);
        for (int j = 0; j < n; j++)
            pt[j] = p[j];
        for (iter[0] = 1;; iter[0]++)
        {
            double fp = fret[0];
            int ibig = 0;
            double del = 0.0;
            for (int i = 0; i < n; i++)
            {
                for (int j = 0; j < n; j++)
                    xit[j] = xi[j][i];
                double fptt = fret[0];
                linmin(p, xit, n, fret);
                if (fptt - fret[0] > del)
                {
                    del = fptt - fret[0];
                    ibig = i;
                }
            }
            onIteration(p);
            if (2.0 * (fp - fret[0]) <= ftol * (Math.abs(fp) + Math.abs(fret[0])) + TINY)
                return;
            if (iter[0] >= itmax)
                throw new PowellException("powell: no convergence in " + itmax + " iterations");
            // Extrapolated point and average direction of this iteration.
            for (int j = 0; j < n; j++)
            {
                ptt[j] = 2.0 * p[j] - pt[j];
                xit[j] = p[j] - pt[j];
                pt[j] = p[j];
            }
            double fptt = func(ptt);
            if (fptt < fp)
            {
                double t = 2.0 * (fp - 2.0 * fret[0] + fptt) * (fp - fret[0] - del) * (fp - fret[0] - del)
                        - del * (fp - fptt) * (fp - fptt);
                if (t < 0.0)
                {
                    // Move to the minimum along the new direction and let it replace the
                    // direction of largest decrease.
                    linmin(p, xit, n, fret);
                    for (int j = 0; j < n; j++)
                    {
                        xi[j][ibig] = xi[j][n - 1];
                        xi[j][n - 1] = xit[j];
                    }
                }
            }
        }
    }

    /**
     * Line minimisation: moves the first n entries of p to the minimum of func along xi, replaces
     * xi by the displacement made and sets fret[0] to the cost there.
     */
    public void linmin(double[] p, double[] xi, int n, double[] fret)
    {
        Line line = new Line(p, xi, n);
        double[] br = line.bracket(0.0, 1.0);
        double[] min = line.brent(br[0], br[1], br[2], br[4], 2.0e-4);
        double xmin = min[0];
        for (int j = 0; j < n; j++)
        {
            xi[j] *= xmin;
            p[j] += xi[j];
        }
        fret[0] = min[1];
    }

    /**
     * Simultaneous-perturbation stochastic approximation. Iteration k (from 0) perturbs all
     * parameters by +/- c_k = c/(k+1)^gamma with random signs, estimates the gradient from the two
     * costs and steps by a_k = a/(k+1+A)^alpha times it. Stops after maxIter iterations or when a
     * step is shorter than tol.
     */
    public void spsa(double[] p, double a, double c, double A, double alpha, double gamma, double tol, int maxIter)
    {
        int n = p.length;
        Random random = new Random();
        double[] delta = new double[n], plus = new double[n], minus = new double[n];
        for (int k = 0; k < maxIter; k++)
        {
            double ak = a / Math.pow(k + 1 + A, alpha);
            double ck = c / Math.pow(k + 1, gamma);
            for (int i = 0; i < n; i++)
            {
                delta[i] = random.nextBoolean() ? 1.0 : -1.0;
                plus[i] = p[i] + ck * delta[i];
                minus[i] = p[i] - ck * delta[i];
            }
            double diff = func(plus) - func(minus);
            double step = 0;
            for (int i = 0; i < n; i++)
            {
                double d = ak * diff / (2.0 * ck * delta[i]);
                p[i] -= d;
                step += d * d;
            }
            onIteration(p);
            if (Math.sqrt(step) < tol)
                break;
        }
    }

    /** func restricted to the line p + x xi. */
    class Line
    {
        final double[] p, xi, xt;
        final int n;

        Line(double[] p, double[] xi, int n)
        {
            this.p = p;
            this.xi = xi;
            this.n = n;
            xt = p.clone();
        }

        double f(double x)
        {
            for (int j = 0; j < n; j++)
                xt[j] = p[j] + x * xi[j];
            return func(xt);
        }

        /**
         * Brackets a minimum starting from ax, bx: returns {a, b, c, fa, fb, fc} with b between a
         * and c and fb no higher than fa and fc.
         */
        double[] bracket(double ax, double bx)
        {
            double fa = f(ax), fb = f(bx);
            if (fb > fa)
            {
                double t = ax;
                ax = bx;
                bx = t;
                t = fa;
                fa = fb;
                fb = t;
            }
            double cx = bx + GOLD * (bx - ax), fc = f(cx);
            while (fb > fc)
            {
                // Parabolic extrapolation through a, b, c.
                double r = (bx - ax) * (fb - fc);
                double q = (bx - cx) * (fb - fa);
                double denom = Math.max(Math.abs(q - r), TINY);
                double u = bx - ((bx - cx) * q - (bx - ax) * r) / (2.0 * (q - r >= 0 ? denom : -denom));
                double ulim = bx + GLIMIT * (cx - bx), fu;
                if ((bx - u) * (u - cx) > 0.0)
                {
                    fu = f(u);
                    if (fu < fc)
                        return new double[] { bx, u, cx, fb, fu, fc };
                    else if (fu > fb)
                        return new double[] { ax, bx, u, fa, fb, fu };
                    u = cx + GOLD * (cx - bx);
                    fu = f(u);
                }
                else if ((cx - u) * (u - ulim) > 0.0)
                {
                    fu = f(u);
                    if (fu < fc)
                    {
                        bx = cx;
                        cx = u;
                        u = cx + GOLD * (cx - bx);
                        fb = fc;
                        fc = fu;
                        fu = f(u);
                    }
                }
                else if ((u - ulim) * (ulim - cx) >= 0.0)
                {
                    u = ulim;
                    fu = f(u);
                }
                else
                {
                    u = cx + GOLD * (cx - bx);
                    fu = f(u);
                }
                ax = bx;
                bx = cx;
                cx = u;
                fa = fb;
                fb = fc;
                fc = fu;
            }
            return new double[] { ax, bx, cx, fa, fb, fc };
        }

        /**
         * Brent's method on the bracket (ax, bx, cx) with f(bx) = fb: returns {xmin, f(xmin)} to
         * the fractional precision tol (the best point so far after 100 iterations).
         */
        double[] brent(double ax, double bx, double cx, double fb, double tol)
        {
            double a = Math.min(ax, cx), b = Math.max(ax, cx);
            double x = bx, w = bx, v = bx, fx = fb, fw = fb, fv = fb;
            double d = 0.0, e = 0.0;
            for (int iter = 0; iter < 100; iter++)
            {
                double xm = 0.5 * (a + b);
                double tol1 = tol * Math.abs(x) + ZEPS, tol2 = 2.0 * tol1;
                if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a))
                    break;
                boolean golden = true;
                if (Math.abs(e) > tol1)
                {
                    // Try a parabola through x, w, v.
                    double r = (x - w) * (fx - fv);
                    double q = (x - v) * (fx - fw);
                    double pp = (x - v) * q - (x - w) * r;
                    q = 2.0 * (q - r);
                    if (q > 0.0)
                        pp = -pp;
                    q = Math.abs(q);
                    double etemp = e;
                    e = d;
                    if (!(Math.abs(pp) >= Math.abs(0.5 * q * etemp) || pp <= q * (a - x) || pp >= q * (b - x)))
                    {
                        golden = false;
                        d = pp / q;
                        double u = x + d;
                        if (u - a < tol2 || b - u < tol2)
                            d = xm - x >= 0 ? tol1 : -tol1;
                    }
                }
                if (golden)
                {
                    e = x >= xm ? a - x : b - x;
                    d = CGOLD * e;
                }
                double u = Math.abs(d) >= tol1 ? x + d : x + (d >= 0 ? tol1 : -tol1);
                double fu = f(u);
                if (fu <= fx)
                {
                    if (u >= x)
                        a = x;
                    else
                        b = x;
                    v = w;
                    w = x;
                    x = u;
                    fv = fw;
                    fw = fx;
                    fx = fu;
                }
                else
                {
                    if (u < x)
                        a = u;
                    else
                        b = u;
                    if (fu <= fw || w == x)
                    {
                        v = w;
                        w = u;
                        fv = fw;
                        fw = fu;
                    }
                    else if (fu <= fv || v == x || v == w)
                    {
                        v = u;
                        fv = fu;
                    }
                }
            }
            return new double[] { x, fx };
        }
    }
}

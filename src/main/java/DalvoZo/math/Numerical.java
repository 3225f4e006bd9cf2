package DalvoZo.math;

/**
 * Numerical routines for the incomplete gamma and beta functions.
 */
public class Numerical {

    /**
     * Shared limit for the gser and gcf loops; after that many steps they report failure and leave
     * res[1] at 0.
     */
    public static final int ITMAX = 100; // Maximum allowed number of iterations
    public static final float EPS = 3.0e-7f; // Relative accuracy
    public static final float FPMIN = 1.0e-30f; // Number near smallest representable floating point number

    /**
     * Returns incomplete gamma function computed via either series or
     * continued fraction
     */
    public static float gammaq(float a, float x) {
        float gamser;
        float gammcf;

        // Invalid input prints a message and returns 0, which is indistinguishable from a real
        // result of 0.
        if (x < 0.0 || a <= 0.0) {
            System.out.println("Invalid arguments to routine gammaq\n");
            return 0.0f;
        } else if (x < (a+1.0)) {
            float[] res = gser(a, x); // Use the series representation
            gamser = res[1]; // and take its complement
            return 1.0f - gamser;
        } else {
            float[] res = gcf(a, x); // Use the continued fraction representation
            gammcf = res[1];
            return gammcf;
        }
    }

    /**
     * Returns the incomplete gamma function p(a,x) evaluated
     * by its series representation as gamser.  Also return ln (gamma)
     * as res[0] (using gammln).
     */
    public static float[] gser(float a, float x) {
        float gln; // Natural log of the value of the gamma function
        float[] res = new float[2];

        gln = gammln(a);
        res[0] = gln;

        // P(a,0) is 0. A negative x is reported but also yields 0.
        if (x <= 0.0) {
            if (x < 0.0) {
                System.out.println("x less than 0 in routine Numerical.gser");
            }
            res[1] = 0.0f;
            return res;
        } else {
            float del, sum;
            float ap = a;
            sum = del = 1.0f / a;
            int n = 1;
            do {
                ap += 1.0f;
                // Each term is the previous one times x/(a+n); the sum stops once a term falls
                // below EPS relative to the total.
                del *= x / ap;
                sum += del;
                if (Math.abs(del) < Math.abs(sum) * EPS) {
                    // Scaled by e^-x·x^a/Gamma(a), computed in logs to avoid overflow.
                    float gamser = (float)(sum*Math.exp(-x + a*Math.log(x) - gln));
                    res[1] = gamser;
                    return res;
                }
                n++;
            } while (n <= ITMAX);
            System.out.println("a too large, ITMAX too small in routine gser");
            return res;
        }
    }

    /**
     * Returns incomplete gamma function Q(a,x) evaluated by its
     * continued fraction representation as gammcf.  Also returns ln
     * of gamma function as res[0].
     */
    public static float[] gcf(float a, float x) {
        float[] res = new float[2];
        float gammcf;
        float gln;

        int n;
        float an;
        float b, c, d, del, h;

        gln = gammln(a);
        res[0] = gln;

        b = x+1.0f-a; // Set up for evaluating continued fraction
        // by modified Lentz's method with b0=0
        c = 1.0f/FPMIN;
        // FPMIN stands in for zero divisors so the Lentz recurrences never divide by 0.
        d = 1.0f/b;
        h = d;
        for (n = 1; n <= ITMAX; n++) {
            an = -n*(n-a); // an = (for all n) i(i-a)
            b += 2.0f; // bi = (for all n) 2i+1-a
            d = an*d+b;
            if (Math.abs(d) < FPMIN)
                d = FPMIN;
            c = b+an/c;
            if (Math.abs(c) < FPMIN)
                c = FPMIN;
            d = 1.0f/d;
            del = d*c;
            h *= del;
            if (Math.abs(del-1.0f) < EPS)
                break;
        }

        // n is ITMAX+1 only when the loop ran out without converging; res[1] is then left at 0.
        if (n > ITMAX) {
            System.out.println("a too large, IMAX too small in gcf");
            return res;
        } else {
            gammcf = (float) (Math.exp(-x + a*Math.log(x) - gln)*h);
            res[1] = gammcf;
            return res;
        }
    }

    /**
     * Returns the value ln(Gamma(xx)) for xx>0
     */
    public static float gammln(float xx) {
        double x, y, tmp, ser;
        double[] cof = {76.18009172947146, -86.50532032941678,
                        24.01409824083091, -1.231739572450155,
                        0.1208650973866179e-2, -0.5395239384953e-5};
        int j;
        // Series approximation of ln Gamma using fixed coefficients; valid only for xx > 0, since
        // ln(x) of a non-positive value is NaN.
        y = x = xx;
        tmp = x+5.5;
        tmp -= (x+0.5)*Math.log(tmp);
        ser = 1.000000000190015;
        for (j = 0; j <= 5; j++) {
            ser += cof[j]/++y;
        }
        return (float)(-tmp+Math.log(2.5066282746310007*ser/x));
    }

    /**
     * Returns the incomplete beta function Ix(a,b)
     */
    public static float betai(float a, float b, float x) {
        float bt;
        // Out-of-range x returns -1 as an error marker, since a valid result always lies in [0,
        // 1].
        if (x < 0.0f || x > 1.0f) {
            return -1.0f;
        }

        // The prefactor x^a·(1-x)^b vanishes at the endpoints; this avoids evaluating log(0).
        if (x == 0.0f || x == 1.0f) {
            bt = 0.0f;
        } else {
            bt = (float)Math.exp(gammln(a+b)-gammln(a) - gammln(b)
              +a*Math.log(x)+b*Math.log(1.0f-x));
        }

        // Below (a+1)/(a+b+2) the fraction converges directly. Above it, the symmetry I_x(a,b) = 1
        // - I_{1-x}(b,a) is used instead.
        if (x < (a + 1.0)/(a + b + 2.0)) {
            return bt*betacf(a, b, x)/a;
        } else {
            return 1.0f - bt*betacf(b, a, 1.0f - x)/b;
        }
    }

    /**
     * Used by betai: evaluates continued fraction for the incomplete beta
     * function by modified Lentz's method
     */
    public static float betacf(float a, float b, float x) {
        int MAXIT = 100;
        float EPS = 2.0e-7f;
        // The local EPS here shadows the class constant for this routine.

        int m, m2;
        float aa, c, d, del;
        float h, qab, qam, qap;

        qab = a + b; // These q's will be used in factors
        qap = a + 1.0f; // that occur in the coefficients.
        qam = a - 1.0f;
        c = 1.0f;
        d = 1.0f - qab*x/qap;
        if (Math.abs(d) < FPMIN) {
            d = FPMIN;
        }

        d = 1.0f/d;
        h = d;
        // Each pass applies one even and one odd coefficient of the fraction. The loop stops once
        // the odd step changes h by less than EPS; otherwise it returns the last estimate after
        // MAXIT passes.
        for (m = 1; m <= MAXIT; m++) {
            m2 = 2*m;
            aa = m*(b - m)*x/((qam+m2)*(a + m2));
            d = 1.0f+aa*d; // One step (the even one) of the recurrence
            if (Math.abs(d) < FPMIN) d = FPMIN;
            c = 1.0f+aa/c;
            if (Math.abs(c) < FPMIN) c = FPMIN;
            d = 1.0f/d;
            h *= d*c;
            aa = -(a+m)*(qab+m)*x/((a+m2)*(qap+m2));
            d = 1.0f+aa*d; // Next step of the recurrence (the odd one)
            if (Math.abs(d) < FPMIN) d = FPMIN;
            c = 1.0f+aa/c;
            if (Math.abs(c) < FPMIN) c = FPMIN;
            d = 1.0f/d;
            del = d*c;
            h *= del;
            if (Math.abs(del-1.0f) < EPS) break;
        }
        return h;
    }

}

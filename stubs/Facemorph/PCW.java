// Stand-in for the Facemorph library class PCW, written for DalvoZo from its callers.
package Facemorph;

/**
 * Principal components of wavelet pyramids: an average pyramid and unit-norm component
 * pyramids. Nothing in DalvoZo fills one, so a new PCW holds no components.
 */
public class PCW
{
    Pyramid average = new Pyramid();
    Pyramid[] components = new Pyramid[0];

    public Pyramid getAverage()
    {
        return average;
    }

    public Pyramid getComponent(int i)
    {
        return components[i];
    }

    public int getCount()
    {
        return components.length;
    }

    /** Projections of p - average onto the components. */
    public double[] analyse(Pyramid p)
    {
        Pyramid d = new Pyramid();
        d.copy(p);
        d.addWeighted(average, -1f);
        double[] w = new double[components.length];
        for (int i = 0; i < w.length; i++)
            w[i] = d.dotProduct(components[i]);
        return w;
    }

    /** average + sum of w[i] * component i. */
    public Pyramid reconstruct(double[] w)
    {
        Pyramid r = new Pyramid();
        r.copy(average);
        for (int i = 0; i < Math.min(w.length, components.length); i++)
            r.addWeighted(components[i], (float) w[i]);
        return r;
    }

    public Pyramid reconstruct(float[] w)
    {
        double[] d = new double[w.length];
        for (int i = 0; i < w.length; i++)
            d[i] = w[i];
        return reconstruct(d);
    }
}

// Stand-in for the Facemorph library interface Vectorisable, written for DalvoZo from its callers.
package Facemorph;

/**
 * An object that can be flattened into a parameter vector and set back from one.
 */
public interface Vectorisable
{
    double[] vectorise();

    void unvectorise(double[] v);
}

// Stand-in for the Facemorph library class PowellException, written for DalvoZo from its callers.
package Facemorph;

/**
 * Thrown by Powell.powell when the search has not converged within the allowed iterations; the
 * parameters then hold the best point found so far.
 */
public class PowellException extends Exception
{
    public PowellException(String message)
    {
        super(message);
    }
}

// Stand-in for the Facemorph library class Vector3, written for DalvoZo from its callers.
package Facemorph;

/**
 * Triple of floats (one row of an affine map for GridWarp2D.setAffine).
 */
public class Vector3
{
    public float x, y, z;

    public Vector3(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

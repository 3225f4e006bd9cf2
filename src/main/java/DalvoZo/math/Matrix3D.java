package DalvoZo.math;

/**
 * A 3x3 matrix held as mat[row][column].
 */
public class Matrix3D {

    public double[][] mat = new double[3][3];

    /** The identity matrix.
     */
    public Matrix3D()
    {
    	for (int i = 0; i < 3; i++)
    		mat[i][i] = 1;
    }

    /** The nine entries in row order.
     */
    public Matrix3D(double m00, double m01, double m02,
    				double m10, double m11, double m12,
    				double m20, double m21, double m22)
    {
    	mat[0][0] = m00; mat[0][1] = m01; mat[0][2] = m02;
    	mat[1][0] = m10; mat[1][1] = m11; mat[1][2] = m12;
    	mat[2][0] = m20; mat[2][1] = m21; mat[2][2] = m22;
    }

    /** Inverts the matrix in place through its adjugate; a singular matrix is left unchanged.
     */
    public void inverse()
    {
    	double[][] adj = new double[3][3];
    	for (int i = 0; i < 3; i++)
    	{
    		for (int j = 0; j < 3; j++)
    		{
    			// cofactor of entry (j,i), which gives the transpose directly
    			int r0 = (j + 1) % 3, r1 = (j + 2) % 3;
    			int c0 = (i + 1) % 3, c1 = (i + 2) % 3;
    			adj[i][j] = mat[r0][c0]*mat[r1][c1] - mat[r0][c1]*mat[r1][c0];
    		}
    	}
    	double det = mat[0][0]*adj[0][0] + mat[0][1]*adj[1][0] + mat[0][2]*adj[2][0];
    	if (det == 0) return;
    	for (int i = 0; i < 3; i++)
    		for (int j = 0; j < 3; j++)
    			mat[i][j] = adj[i][j] / det;
    }

    /** Returns mat times v as a new vector.
     */
    public Vector3D transform(Vector3D v)
    {
    	return new Vector3D(mat[0][0]*v.x + mat[0][1]*v.y + mat[0][2]*v.z,
    						mat[1][0]*v.x + mat[1][1]*v.y + mat[1][2]*v.z,
    						mat[2][0]*v.x + mat[2][1]*v.y + mat[2][2]*v.z);
    }
}

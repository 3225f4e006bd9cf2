package DalvoZo.math;

import Facemorph.BigMat;

/**
 *
 * Setup to allow quaternions to be used for rotating about an arbitrary axis
 * and access to the equivalent 3x3 rotation matrix.
 */
public class Quaternion {

    /**
     * Components are stored as (a,b,c,d) with a the scalar part and (b,c,d) the vector part; the
     * default is the identity rotation (1,0,0,0).
     */
    double a,b,c,d;
    
    public Quaternion()
    {
    	a = 1;
    	b = 0;
    	c = 0;
    	d = 0;
    }
    
    /** Create a quaternion directly with the four components
     */
    public Quaternion(double a, double b, double c, double d)
    {
    	this.a = a;
    	this.b = b;
    	this.c = c;
    	this.d = d;
    }
    
    public String toString()
    {
    	return "(" + a + ", " + b + ", " + c + ", " + d + ")";
    }
    
    /** Create a quaternion that will represent a rotation by angle theta (degrees)
     * around the axis (x,y,z).
     * Does not need to be normalised; a zero length axis gives no rotation axis.
     */
    public void setAngleAxis(double theta, double x, double y, double z)
    {
    	// The angle is taken in degrees and converted here; the quaternion uses half the angle, so
    	// 60 degrees gives a = cos(30 deg), about 0.866.
    	theta = degToRad(theta);
    	a = Math.cos(theta/2.0);
    	double s = Math.sin(theta/2.0);
    	double mag = Math.sqrt(x*x + y*y + z*z);
    	// A zero-length axis leaves only the scalar part, which is a unit quaternion only when
    	// theta is a multiple of 360 degrees.
    	if (mag == 0) {
    		d = c = b = 0;
    	} else {
    		b = s*x/mag;
    		c = s*y/mag;
    		d = s*z/mag;
    	}
    }
    
    /** Multiply this quaternion by another quaternion q and return their product.
     */ 
    public Quaternion multiply(Quaternion q)
    {
    	// Hamilton product; the order matters, so this.multiply(q) applies q first and then this
    	// when both are rotations.
    	double A = a*q.a - b*q.b - c*q.c - d*q.d;
    	double B = a*q.b + b*q.a + c*q.d - d*q.c;
    	double C = a*q.c + c*q.a + d*q.b - b*q.d;
    	double D = a*q.d + d*q.a + b*q.c - c*q.b;
    	return new Quaternion(A,B,C,D);
    }
    
    /** Return the angle and axis of the rotation represented by this quaternion.
     * The four elements of the returned array are the angle in degrees, then
     * the x, y and z components of the axis.
     */
    public double[] getAngleAxis()
    {
    	double[] res = new double[4];
    	
    	// acos needs a in [-1,1]; a quaternion that is not unit length can give NaN here, so
    	// normalise first if in doubt.
    	res[0] = 2.0 * Math.acos(a);
    	double s = Math.sin(res[0]/2.0);
    	// s is zero for a zero angle, so the axis is undefined and is returned as all zeros.
    	if (s == 0) {
    		res[3] = res[2] = res[1] = 0;
    	} else {
    		res[1] = b/s;
    		res[2] = c/s;
    		res[3] = d/s;
    	}
    	res[0] = radToDeg(res[0]);
    	
    	return res;
    }
    
    /** Return the equivalent 4x4 rotation matrix as a flat array of 16 values.
     */
    public double[] getMatrix()
    {
    	double[] mat = new double[16];
    	
    	// The values are stored row by row: mat[0..3] is the first row and mat[3], mat[7] and
    	// mat[11] are the zero translation.
    	mat[0] = 1.0 - 2.0*c*c - 2.0*d*d;
    	mat[1] = 2.0*b*c - 2.0*a*d;
    	mat[2] = 2.0*b*d + 2.0*a*c;
    	mat[3] = 0;
    	
    	mat[4] = 2.0*b*c + 2.0*a*d;
    	mat[5] = 1.0 - 2.0*b*b - 2.0*d*d;
    	mat[6] = 2.0*c*d - 2.0*a*b;
    	mat[7] = 0;

    	mat[8] = 2.0*b*d - 2.0*a*c;
    	mat[9] = 2.0*c*d + 2.0*a*b;
    	mat[10] = 1.0 - 2.0*b*b - 2.0*c*c;
    	mat[11] = 0;

    	mat[12] = 0;
    	mat[13] = 0;
    	mat[14] = 0;
    	mat[15] = 1;

    	return mat;
    }
    
    /** Return the equivalent 3x3 rotation matrix in the form of the
     * Matrix3D class.
     */
    public Matrix3D getMatrix3D()
    {
    	double[] mat = new double[9];
    	
    	// These use the same rotation entries as getMatrix, and they are exact only for a unit
    	// quaternion.
    	mat[0] = 1.0 - 2.0*c*c - 2.0*d*d;
    	mat[1] = 2.0*b*c - 2.0*a*d;
    	mat[2] = 2.0*b*d + 2.0*a*c;    	
    	mat[3] = 2.0*b*c + 2.0*a*d;
    	mat[4] = 1.0 - 2.0*b*b - 2.0*d*d;
    	mat[5] = 2.0*c*d - 2.0*a*b;
    	mat[6] = 2.0*b*d - 2.0*a*c;
    	mat[7] = 2.0*c*d + 2.0*a*b;
    	mat[8] = 1.0 - 2.0*b*b - 2.0*c*c;
    	return new Matrix3D(mat[0], mat[1], mat[2], 
    						mat[3], mat[4], mat[5], 
    						mat[6], mat[7], mat[8]);
    }
    
    /** Get the rotation matrix corresponding to this quaternion
     * in the BigMat format
     */
    public BigMat getBigMat()
    {
    	BigMat R = new BigMat(3,3);
    	R.put(0,0,1.0 - 2.0*c*c - 2.0*d*d);
    	R.put(0,1,2.0*b*c - 2.0*a*d);
    	R.put(0,2,2.0*b*d + 2.0*a*c);
    	
    	R.put(1,0,2.0*b*c + 2.0*a*d);
    	R.put(1,1,1.0 - 2.0*b*b - 2.0*d*d);
    	R.put(1,2,2.0*c*d - 2.0*a*b);
    	
    	R.put(2,0,2.0*b*d - 2.0*a*c);
    	R.put(2,1,2.0*c*d + 2.0*a*b);
    	R.put(2,2,1.0 - 2.0*b*b - 2.0*c*c);
    	
    	return R;
    }
  
    /** Change the quaternion to represent the same rotation as the supplied
     * rotation matrix.
     */
    public void setMatrix3D(Matrix3D m1)
    {
    	// This assumes the trace is greater than -1; a rotation near 180 degrees makes a about
    	// zero and the divisions by w4 blow up.
    	a = Math.sqrt(1 + m1.mat[0][0] + m1.mat[1][1] + m1.mat[2][2]) / 2;
    	double w4 = 4*a;
    	b = (m1.mat[2][1] - m1.mat[1][2]) / w4;
    	c = (m1.mat[0][2] - m1.mat[2][0]) / w4;
    	d = (m1.mat[1][0] - m1.mat[0][1]) / w4;
    }
    
    /** Convert degrees to radians.
     */
    public static double degToRad(double a)
    {
    	return a*Math.PI/180.0;
    }
    
    /** Convert radians to degrees.
     */
    public static double radToDeg(double a)
    {
    	return a*180.0/Math.PI;
    }
    
    /** Normalise the quaternion.
     */
    public void normalise()
    {
    	double mag = Math.sqrt(a*a + b*b + c*c + d*d);
    	if (mag == 0) return;
    	a /= mag;
    	b /= mag;
    	c /= mag;
    	d /= mag;
    }
   
    /**
     * Round trip check: q and q2 should print the same values, up to rounding.
     */
    public static void main(String[] args)
    {
    	Quaternion q = new Quaternion();
    	q.setAngleAxis(60, 1, 1, 1);
    	Matrix3D m = q.getMatrix3D();
    	Quaternion q2 = new Quaternion();
    	q2.setMatrix3D(m);
    	System.out.println("q = " + q + "\nq2 = " + q2);
    }
}

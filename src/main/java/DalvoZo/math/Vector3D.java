package DalvoZo.math;

/**
 * A vector of three doubles. scale, add, subtract and crossProduct return a new vector and leave this one
 * unchanged; normalise works in place.
 */
public class Vector3D {

    public double x, y, z;

    public Vector3D()
    {
    	x = 0;
    	y = 0;
    	z = 0;
    }

    public Vector3D(double x, double y, double z)
    {
    	this.x = x;
    	this.y = y;
    	this.z = z;
    }

    public Vector3D scale(double s)
    {
    	return new Vector3D(x*s, y*s, z*s);
    }

    public Vector3D add(Vector3D v)
    {
    	return new Vector3D(x + v.x, y + v.y, z + v.z);
    }

    public Vector3D subtract(Vector3D v)
    {
    	return new Vector3D(x - v.x, y - v.y, z - v.z);
    }

    public Vector3D crossProduct(Vector3D v)
    {
    	return new Vector3D(y*v.z - z*v.y, z*v.x - x*v.z, x*v.y - y*v.x);
    }

    public double scalarProduct(Vector3D v)
    {
    	return x*v.x + y*v.y + z*v.z;
    }

    public double magnitude()
    {
    	return Math.sqrt(x*x + y*y + z*z);
    }

    /** Scales the vector to unit length; a zero vector is left as it is.
     */
    public void normalise()
    {
    	double mag = magnitude();
    	if (mag == 0) return;
    	x /= mag;
    	y /= mag;
    	z /= mag;
    }
}

/*
 * Tests a ray against a triangle by first hitting the triangle's plane, then checking whether that
 * point lies inside the triangle projected onto the coordinate plane that drops the normal's
 * largest component. The projection is an integer Polygon with coordinates scaled by 1000 and
 * rounded. intersection stores the hit point and ray parameter, which getIntersection and
 * getDistance return afterwards.
 */
package DalvoZo.math;

import java.awt.Polygon;

import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

/**
 * Optimised ray intersection with a triangle. Vertices are projected
 * into one of the principal planes for fast intersection calculations.
 */
public class TraceTriangle 
{
	Vector3f v1;
	Vector3f v2;
	Vector3f v3;
	
	// Local coordinate system attached to triangle
	Vector3f N;
	Vector3f U;
	Vector3f V;
	
	Vector3f intersectionPoint;
	/**
	 * Plane equation Ax + By + Cz + D = 0 with the unit normal, so D is minus the normal's dot
	 * product with v1.
	 */
	float A,B,C,D;
	float tval;
	Polygon triangle;
	
	static final int PROJECT_X = 0;
	static final int PROJECT_Y = 1;
	static final int PROJECT_Z = 2;
	
	int projectionDirection = PROJECT_X; 
	
	/**
	 * With a scale of 1000, a y of 0.0123 becomes (int)(12.3 + 0.5) = 12, giving 0.001-unit
	 * resolution.
	 */
	float scale = 1000f;
	
	public TraceTriangle(Vector3f v1, Vector3f v2, Vector3f v3)
	{
		this.v1 = v1;
		this.v2 = v2;
		this.v3 = v3;

		U = new Vector3f();
		U.sub(v2,v1);
		U.normalize();
		Vector3f Vtmp = new Vector3f();
		Vtmp.sub(v3,v1);
		N = new Vector3f();
		V = new Vector3f();
		N.cross(Vtmp,U);
		N.normalize();
		V.cross(N,U);
		V.normalize();
		intersectionPoint = new Vector3f();

		A = N.x;
		B = N.y;
		C = N.z;
		D = -1.f*(A*v1.x + B*v1.y + C*v1.z);
		
		// Project into the principal plane perpendicular to the largest component of the triangle normal
		if (Math.abs(A) >= Math.abs(B) && Math.abs(A) >= Math.abs(C))
		{
			// Ties go to X, then Y.
			projectionDirection = PROJECT_X;
		    triangle = new Polygon();
		    triangle.addPoint((int)(scale*v1.y + 0.5), (int)(scale*v1.z + 0.5));
	    	triangle.addPoint((int)(scale*v2.y + 0.5), (int)(scale*v2.z + 0.5));
	    	triangle.addPoint((int)(scale*v3.y + 0.5), (int)(scale*v3.z + 0.5));
		}
		else if (Math.abs(B) >= Math.abs(A) && Math.abs(B) >= Math.abs(C))
		{
			projectionDirection = PROJECT_Y;
	    	triangle = new Polygon();
	    	triangle.addPoint((int)(scale*v1.x + 0.5), (int)(scale*v1.z + 0.5));
	    	triangle.addPoint((int)(scale*v2.x + 0.5), (int)(scale*v2.z + 0.5));
	    	triangle.addPoint((int)(scale*v3.x + 0.5), (int)(scale*v3.z + 0.5));
		}
		else
		{
			projectionDirection = PROJECT_Z;
	    	triangle = new Polygon();
	    	triangle.addPoint((int)(scale*v1.x + 0.5), (int)(scale*v1.y + 0.5));
	    	triangle.addPoint((int)(scale*v2.x + 0.5), (int)(scale*v2.y + 0.5));
	    	triangle.addPoint((int)(scale*v3.x + 0.5), (int)(scale*v3.y + 0.5));
		}
		
		
	}
	
	public TraceTriangle(Tuple3f[] verts)
	{
		this(new Vector3f(verts[0]), new Vector3f(verts[1]), new Vector3f(verts[2]));
	}
	
	public boolean intersection(Vector3f start, Vector3f direction, float tol)
	{
		float a = A*direction.x + B*direction.y + C*direction.z;
		// a is the normal's dot product with direction; rays this close to parallel are rejected.
		if (Math.abs(a) <= 1e-4f)
		{
			return false;
		}
		float b = A*start.x + B*start.y + C*start.z + D;
		// Solves A(s + t·dir) + ... + D = 0, giving t = -b/a in units of direction's length.
		tval = (-1.f*b/a);
		// The absolute value also rejects hits farther than tol behind the start.
		if (Math.abs(tval) >= tol) return false;
		Vector3f scaledir = new Vector3f(direction);
		scaledir.scale(tval);
		// The shared vector is overwritten on every call that gets this far, even if the
		// containment test then fails.
		intersectionPoint.add(start, scaledir);
	    switch (projectionDirection)
	    {
	    	case PROJECT_X: return (triangle.contains(intersectionPoint.y*scale,intersectionPoint.z*scale));
	    	case PROJECT_Y: return (triangle.contains(intersectionPoint.x*scale,intersectionPoint.z*scale));
	    	case PROJECT_Z: return (triangle.contains(intersectionPoint.x*scale,intersectionPoint.y*scale));
	    }
	    // Reached only if projectionDirection is not one of the three constants.
	    System.out.println("Error: undefined projectionDirection");
	    return false;
	}
	
	public Vector3f getIntersection()
	{
		return intersectionPoint;
	}
	
	public float getDistance()
	{
		return tval;
	}
}

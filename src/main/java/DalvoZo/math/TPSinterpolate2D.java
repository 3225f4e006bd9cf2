package DalvoZo.math;

import Facemorph.BigMat;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Interpolates data values within a plane, values at specified 
 * points in the plane being specified.
 * 
 * This is essentially a reduced dimension version of TPSWarp3D.
 */

public class TPSinterpolate2D 
{
	BigMat L;
	/**
	 * Matrix containing singular vectors of L 
	 */

	BigMat V;
	/**
	 * Vector used to store singular values on output from svd.
	 */

	double w[];
	/** 
	 * Final solution vectors 
	 */

	double w1[], w2[], w3[]; 

	ArrayList<Point2D.Double> points;
	ArrayList<Double> values;

	/**
	 * Number of landmark points
	 */
	int n;

	/**
	 * The points and values lists must have the same length; three or more points that are not
	 * collinear are needed for the affine part.
	 */
	public TPSinterpolate2D(ArrayList<Point2D.Double> pts, ArrayList<Double> vals)
	{
		this.points = pts;
		this.values = vals;
		setup();
		
		/**
		 * vector containing data points forming RHS of system
		 */
		double X[] = new double[n+3];
		w1 = new double[n+3];
		
		for (int i=0 ; i<n ; i++) 
		{
			double p = values.get(i);
			X[i] = p;
		}

		/* solve */
		L.svbksb(w, V, X, w1, 1e-14);
	}
	
	private double U(double x)
	{
		// This is -r^2 log(r^2) on the squared distance; d=0 maps to 0, the limit, which avoids
		// log(0).
		return (x <= 0)? 0: -x * Math.log(x);
	}
	
	/**
	 * Setup - build the L and V matrices for the system.
	 */
	private void setup()
	{
		n = points.size();
		/* create L matrix as n+3 x n+3 */
		L = new BigMat (n+3, n+3); /* leave zero'ed */
		/* create V matrix and temp vector w for use by svd */
		V = new BigMat (n+3, n+3);
		w = new double [n+3];

		/* distance calculation */
		/* upper left diagonal n x n */
		for (int j=0 ; j<(n) ; j++) 
		{
			L.put(j,j,0.0);
			for (int i=(j+1) ; i<(n) ; i++)
			{
				Point2D.Double p = points.get(i);
				Point2D.Double q = points.get(j);
				double dx = p.x - q.x;
				double dy = p.y - q.y;
				double d = 1.0f * (dx*dx + dy*dy);
				double u = U(d);
				L.put(i,j,u);
				L.put(j,i,u);
			}
		}

		/* Right hand columns */
		for (int i=0 ; i<n ; i++)
		{
			Point2D.Double p = points.get(i);
			L.put(i, n, 1.0);
			L.put(i, n+1, p.x);
			L.put(i, n+2, p.y);
			L.put(n, i, 1.0);
			L.put(n+1, i, p.x);
			L.put(n+2, i, p.y);
		}

		/* Singular value decomposition */
		if(true != L.svdcmp(V, w)) 
		{
			return; // fatal error 
		}
	}
	
	public double calculate(Point2D.Double p)
	{
		double newVal = 0.0f;
		double xs = 0.0f; 
		for (int i=0 ; i<(n) ; i++) 
		{
			Point2D.Double q = points.get(i);
			double dx = q.x - p.x;
			double dy = q.y - p.y;
			double d = 1.0f * (dx * dx + dy * dy);
			double u = (float)U(d); 
			xs += ((float)(w1[i] * u));
		}
		// Constant and planar terms come from the last three weights; for example, w1[n] alone is
		// the value where the other terms vanish.
		newVal = (float)(w1[n] + w1[n+1] * p.x + w1[n+2] * p.y + xs);
		return newVal;
	}
}

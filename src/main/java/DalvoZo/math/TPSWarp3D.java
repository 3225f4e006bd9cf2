package DalvoZo.math;

import Facemorph.BigMat;

import java.util.ArrayList;

import javax.vecmath.Point3d;

public class TPSWarp3D
{
	/**
	 * matrix for solving 
	 */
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

	ArrayList<Point3d> source;
	ArrayList<Point3d> dest;

	/**
	 * Number of landmark points
	 */
	int n;

	/**
	 * The source and dest lists are kept by reference and must have the same size, with dest at
	 * least as long as source.
	 */
	public TPSWarp3D(ArrayList<Point3d> sp, ArrayList<Point3d> dp)
	{
		source = sp;
		dest = dp;
		setup();
		
		/**
		 * vector containing data points forming RHS of system
		 */
		double X[] = new double[n+4];
		double Y[] = new double[n+4];
		double Z[] = new double[n+4];
		w1 = new double[n+4];
		w2 = new double[n+4];
		w3 = new double[n+4];
		
		for (int i=0 ; i<n ; i++) 
		{
			Point3d p = dest.get(i);
			X[i] = p.x;
			Y[i] = p.y;
			Z[i] = p.z;
		}

		/* solve */
		L.svbksb(w, V, X, w1, 1e-14);
		L.svbksb(w, V, Y, w2, 1e-14);
		L.svbksb(w, V, Z, w3, 1e-14);
	}
	
	private double U(double x)
	{
		// The radial kernel is sqrt(squared distance), which is the Euclidean distance; for
		// example, points 3 and 4 apart on two axes give 5.
		return (x == 0)? 0: Math.sqrt(x);
	}
	
	
	/**
	 * Setup - build the L and V matrices for the system.
	 */
	private void setup()
	{
		n = source.size();
		/* create L matrix as n+4 x n+4 */
		L = new BigMat (n+4, n+4); /* leave zero'ed */
		/* create V matrix and temp vector w for use by svd */
		V = new BigMat (n+4, n+4);
		w = new double [n+4];

		/* distance calculation */
		/* upper left diagonal n x n */
		for (int j=0 ; j<(n) ; j++) 
		{
			L.put(j,j,0.0);
			for (int i=(j+1) ; i<(n) ; i++)
			{
				Point3d p = source.get(i);
				Point3d q = source.get(j);
				double dx = p.x - q.x;
				double dy = p.y - q.y;
				double dz = p.z - q.z;
				double d = 1.0f * (dx*dx + dy*dy + dz*dz);
				double u = U(d);
				L.put(i,j,u);
				L.put(j,i,u);
			}
		}

		/* Right hand columns */
		for (int i=0 ; i<n ; i++)
		{
			Point3d p = source.get(i);
			L.put(i, n, 1.0);
			L.put(i, n+1, p.x);
			L.put(i, n+2, p.y);
			L.put(i, n+3, p.z);
			L.put(n, i, 1.0);
			L.put(n+1, i, p.x);
			L.put(n+2, i, p.y);
			L.put(n+3, i, p.z);
		}

		/* Singular value decomposition */
		if(true != L.svdcmp(V, w)) 
		{
			// If the decomposition fails, construction still carries on and uses whatever L, V and
			// w then hold.
			return; // fatal error 
		}
	}
	
	
	public Point3d calculate(Point3d p)
	{
		Point3d newP = new Point3d();
		double xs = 0.0f ,ys = 0.0f, zs = 0.0f;
		for (int i=0 ; i<(n) ; i++) 
		{
			Point3d q = source.get(i);
			double dx = q.x - p.x;
			double dy = q.y - p.y;
			double dz = q.z - p.z;
			double d = 1.0f * (dx * dx + dy * dy + dz * dz);
			// The float casts reduce each term to single precision, so the results match to about
			// 7 digits and not to full double precision.
			double u = (float)U(d); 
			xs += ((float)(w1[i] * u));
			ys += ((float)(w2[i] * u));
			zs += ((float)(w3[i] * u));
		}
		// Affine part: constant term plus a linear term per axis, then the radial sum.
		newP.x = (float)(w1[n] + w1[n+1] * p.x + w1[n+2] * p.y + w1[n+3] * p.z + xs); 
		newP.y = (float)(w2[n] + w2[n+1] * p.x + w2[n+2] * p.y + w2[n+3] * p.z + ys); 
		newP.z = (float)(w3[n] + w3[n+1] * p.x + w3[n+2] * p.y + w3[n+3] * p.z + zs);
		return newP;
	}
}

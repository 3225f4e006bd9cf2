/*
 * Stores 3D points with their list indices in an octree over a fixed box, so a point near a query
 * can be found without checking every point. Each node is either a leaf holding at most one point
 * or has a 2x2x2 array of child boxes split at the box centre. addPoint builds the tree. The two
 * closestPoint methods descend only into children whose box meets a sphere of radius maxR around
 * the query, which sphereIntersectsBox decides. Box_Sphere_Intersect is a standalone n-dimensional
 * test that no method here calls.
 */
package DalvoZo;

import java.util.Vector;

import javax.vecmath.Point3f;

public class OctTree
{
	OctTree[][][] subTrees;
	Point3f point;
	Point3f min,max;
	Point3f mid;
	/**
	 * Position of point in the list the tree was built from; the three-argument closestPoint
	 * returns it.
	 */
	int index;
	public OctTree(Point3f min, Point3f max)
	{
		this.min=min;
		this.max=max;
		mid=new Point3f((min.x+max.x)/2,(min.y+max.y)/2,(min.z+max.z)/2);
	}
	public OctTree(Vector points,Point3f min, Point3f max)
	{
		this.min=min;
		this.max=max;
		mid=new Point3f((min.x+max.x)/2,(min.y+max.y)/2,(min.z+max.z)/2);
		// A single point is stored directly; its index stays 0, which is its position in the list.
		if(points.size()==0) return;
		if(points.size()==1)
		{
			point=(Point3f)points.elementAt(0);
			return;
		}
		for(int i=0;i<points.size();i++)
		{
			Point3f p=(Point3f)points.elementAt(i);
			addPoint(p,i);
		}
	}
	public Point3f getMin()
	{
		return min;
	}
	public Point3f getMax()
	{
		return max;
	}
	public void addPoint(Point3f p,int i)
	{
		
		if(subTrees==null)
		{
			if(point==null)
			{
				point=p;
				this.index=i;
				return;
			}
			// a point with the same coordinates is already stored here: keep the existing one
			if(point.equals(p)) return;
			// leaf already holds a point: subdivide and push the existing point down
			subTrees=new OctTree[2][2][2];
			Point3f q=point;
			point=null;
			addPoint(q,index);
		}
		// The child index on each axis is 0 below the centre and 1 from the centre up. With min 0
		// and max 10, x=7 gives (int)1.4=1 and x=5 gives 1, while x=10 gives 2 and is rejected, so
		// points must lie below max on every axis.
		int xindex=(int)(2*(p.x-min.x)/(max.x-min.x));
		int yindex=(int)(2*(p.y-min.y)/(max.y-min.y));
		int zindex=(int)(2*(p.z-min.z)/(max.z-min.z));
		if(xindex<0 || xindex>=2 || yindex<0 || yindex>=2 || zindex<0 ||zindex>=2)
		{
			System.out.println("Error, point out of range.");
			return;
		}
		if(subTrees[xindex][yindex][zindex]==null)
		{
			// Child 0 covers min to mid on each axis and child 1 covers mid to max.
			Point3f newmin=new Point3f(min.x+xindex*(mid.x-min.x),min.y+yindex*(mid.y-min.y),min.z+zindex*(mid.z-min.z));
			Point3f newmax=new Point3f(mid.x+xindex*(max.x-mid.x),mid.y+yindex*(max.y-mid.y),mid.z+zindex*(max.z-mid.z));
			subTrees[xindex][yindex][zindex]=new OctTree(newmin,newmax);
			if(p.x<newmin.x || p.y<newmin.y || p.z<newmin.z)
			System.out.println("Error p<min\nnewmin = "+newmin+"\np = "+p+"\nmin = "+min+"\nmid = "+mid+"\nindex = "+xindex+", "+yindex+", "+zindex);
		}

		subTrees[xindex][yindex][zindex].addPoint(p,i);
	}
	public Point3f closestPoint(Point3f p,float maxR)
	{
		// A leaf returns its point without checking the distance, so the result can lie farther
		// than maxR; maxR only prunes child boxes.
		if(point!=null) return point;
		float minDist=-1;
		Point3f minP=null;
		for(int x=0;x<2;x++)
		for(int y=0;y<2;y++)
		for(int z=0;z<2;z++)
		{
			if(subTrees==null || subTrees[x]==null || subTrees[x][y]==null || subTrees[x][y][z]==null) continue;
			if(subTrees[x][y][z].sphereIntersectsBox(p,maxR))
			{
				Point3f q=subTrees[x][y][z].closestPoint(p,maxR);
				if(q!=null)
				{
					float dist=q.distance(p);
					if(minDist<0 || dist<minDist)
					{
						minDist=dist;
						minP=q;
					}
				}
			}

			
		}

		// Stays null when no child box meets the sphere or no child yields a point.
		return minP;
		
	}
	public int closestPoint(Point3f p,float maxR, Point3f rtnPt)
	{
		if(point!=null) 
		{
			rtnPt.x=point.x;
			rtnPt.y=point.y;
			rtnPt.z=point.z;
			return index;
		}
		float minDist=-1;
		Point3f minP=null;
		int minIndex=-1;
		for(int x=0;x<2;x++)
		for(int y=0;y<2;y++)
		for(int z=0;z<2;z++)
		{
			if(subTrees==null || subTrees[x]==null || subTrees[x][y]==null || subTrees[x][y][z]==null) 
			{
				continue;
			}
			if(subTrees[x][y][z].sphereIntersectsBox(p,maxR))
			{
				// A new point for each child keeps the best coordinates so far from being
				// overwritten by a later candidate.
				Point3f q=new Point3f();
				int ind=subTrees[x][y][z].closestPoint(p,maxR,q);
				if(ind!=-1)
				{
					float dist=q.distance(p);
					if(minDist<0 || dist<minDist)
					{
						minDist=dist;
						minP=q;
						minIndex=ind;
					}
				}
			}
			
		}
		if(minP!=null)
		{
			rtnPt.x=minP.x;
			rtnPt.y=minP.y;
			rtnPt.z=minP.z;
		}
			
		// -1 means nothing was found, and rtnPt is then left unchanged.
		return minIndex;
	}
	public boolean sphereIntersectsBox(Point3f centre, float radius)
    {
	// Sums, along each axis where the centre lies outside the box, the squared distance to the
	// nearer face; a centre inside on all axes gives 0. Example: box 0..1, centre (2,0.5,0.5),
	// radius 1 gives 1 <= 1, so touching counts as intersecting.
	float r2=SQR(radius);
	float dmin=0;
	if(centre.x<min.x) dmin+=SQR(centre.x-min.x);
	else if(centre.x>max.x) dmin+=SQR(centre.x-max.x);
	if(centre.y<min.y) dmin+=SQR(centre.y-min.y);
	else if(centre.y>max.y) dmin+=SQR(centre.y-max.y);
	if(centre.z<min.z) dmin+=SQR(centre.z-min.z);
	else if(centre.z>max.z) dmin+=SQR(centre.z-max.z);
	if(dmin<=r2) 
		return true;
	else	
		return false;
	}
	public static float SQR(float r){return r*r;}
	public static boolean Box_Sphere_Intersect(int n, float[] Bmin, float[] Bmax, float[] C, float r, int mode)
    {

		float r2 = SQR(r);
		float dmin=0;
		float dmax=0;
		boolean face=false;
		// Mode 3 tests a solid sphere against the box as sphereIntersectsBox does. Mode 2 needs r²
		// between the summed minimum and maximum squared distances to the box. Modes 0 and 1 also
		// need the face flag. Any other mode returns false.
		switch(mode)
		{
			case 0:    //intersection test by comparison of subsets of squared distances
				for(int i=0;i<n;i++)
				{
					float a=SQR(C[i]-Bmin[i]);   //sdist x to left boundary
					float b=SQR(C[i]-Bmax[i]);  //sdist x to right boundary

					float min=(a>b)?(b):(a);
					dmax += (a>b)?(a):(b);     //sum all max sdist across all coordinates

					if(C[i]<Bmin[i]) { face=true; dmin+=a; }

					else if(C[i]>Bmax[i]) { face=true; dmin+=b; }

					else if(min<=r2) { face=true; }//if min is less than r^2 there is face intsec
				}
				if(face && dmin<=r2 && r2 <= dmax) //face intersection if
												   //1) a min sdist < r2
												   //2) sum of min sdist < r2 < sum max sdist
				return true;
			break;
			case 1://portion inside or overlapping
				dmin=0; face=false;
				for(int i=0;i<n;i++)
				{
					if(C[i]<Bmin[i]) { face=true; dmin+=SQR(C[i]-Bmin[i]); }
					else if(C[i]>Bmax[i]) { face=true; dmin+=SQR(C[i]-Bmax[i]); }
					else if(C[i]-Bmin[i] <= r) { face=true; }
					else if(Bmax[i]-C[i] <= r) { face=true; }
				}
				if(face && dmin<=r2) return true;
			break;
			case 2:   //sum of min sdist <= r2 <= sum of max sdist

				dmax=0;dmin=0;
				for(int i=0;i<n;i++)
				{
					float a=SQR(C[i]-Bmin[i]);
					float b=SQR(C[i]-Bmax[i]);

					dmax += (a>b)?(a):(b);

					if(C[i]<Bmin[i]) dmin+=a;

					else if(C[i]>Bmax[i]) dmin+=b;
					
				}
				if(dmin<=r2 && r2 <= dmax)
				{
					return true;
				}
			break;
			case 3:   //squared distance from centre to box
				dmin=0;
				for(int i=0;i<n;i++)
				{
					if(C[i]<Bmin[i]) dmin+=SQR(C[i]-Bmin[i]);
					else if(C[i]>Bmax[i]) dmin+=SQR(C[i]-Bmax[i]);
				}
				if(dmin<=r2) return true;

			break;
		}
		return false;   //no intersection found
    }
}

/*
 * Clips, re-shades and inspects a triangle mesh stored as parallel lists of positions, texture
 * coordinates and normals, with triangles holding separate index triples into each list.
 * trimToPlane2 keeps the part of the mesh on the negative side of a plane, using getIntersection
 * to add interpolated points for each crossing edge, and then optionally rebuilds derived data
 * through tidy. calculateNormals replaces the normal list with one area-weighted normal per
 * vertex. The neighbour-list methods build per-index adjacency sets from the triangles.
 * getBoundaries walks the half-edge list, whose user data it overwrites, to find one starting edge
 * per boundary loop.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.Vectorisable;

import DalvoZo.halfedge.HalfEdge;
import DalvoZo.math.Triangle;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class ObjectGeometry implements Vectorisable
{
  Vector<Point3f> vertices;            // vertex x,y,z
  Vector<TexCoord2f> texCoords;        // uv texture coordinates
  Vector<Vector3f>normals;             // x,y,z normal for each vertex
  /**
   * Each triangle indexes vertices, normals and texCoords separately, so one position can carry
   * different normals or texture coordinates in different triangles.
   */
  Vector<Triangle>triangles;           // vertices and links to other structures
  /**
   * Half-edges over the triangles; getBoundaries overwrites the user data of every edge here with
   * visited flags.
   */
  Vector<HalfEdge>   edges; 	       // edges 

  /**
   * Keep only the parts of the triangles on the negative side of the plane
   * (a*x+b*y+c*z+d<0), splitting the triangles that cross it.
   */
  public void trimToPlane2(float[] plane, boolean tidy)
  {
	// Surviving and split triangles collect here and replace the list only after the loop, so
	// triangles are never added to the list being iterated.
	Vector<Triangle>newTriangles=new Vector<Triangle>();
	boolean[] inside=new boolean[3]; 
	for (int i=0; i<triangles.size(); ++i) {
	  Triangle t=triangles.elementAt(i);
	  int countIn=0;
	  Point3f[] pts=new Point3f[3];
	  for (int j=0; j<3; ++j) {
	    pts[j]=vertices.get(t.vertices[j]);
	  	// A corner exactly on the plane (value 0) counts as outside, so a triangle touching the
	  	// plane only at corners is dropped or split there.
	  	if (plane[0]*pts[j].x+plane[1]*pts[j].y+ plane[2]*pts[j].z+plane[3]>=0 ) {
   	  	  inside[j]=false;
	    } else {
	      inside[j]=true;
	      ++countIn;
	    }
	  }	  
	  // With 1 or 2 corners inside, exactly two of the three edges straddle the plane, so exactly
	  // two intersections are made and tindex ends at 2; with 0 inside the triangle is dropped.
	  if (countIn==3) {
	    // this one stays
	    newTriangles.add(t);
	  } else if (countIn==2) {
	    // generate two intersections and two new triangles
	    TexCoord2f[] ntc=new TexCoord2f[2];
	    Point3f[]np=new Point3f[2];
	    Vector3f[] nn=new Vector3f[2];
	    
	    // order these things appropriately
	    int tindex=0;
	    // Edges are tested in the fixed order (0,1), (0,2), (2,1), so np[0] is always on the first
	    // straddling edge in that order; the triangle-building branches below rely on this.
	    if (inside[0]&&!inside[1]||!inside[0]&&inside[1]) {
  		  np[tindex]=new Point3f();
  		  ntc[tindex]=new TexCoord2f();
   		  nn[tindex]=new Vector3f();
		  getIntersection(plane,pts[0],pts[1],normals.elementAt(t.normals[0]),normals.elementAt(t.normals[1]),texCoords.elementAt(t.texCoords[0]),texCoords.elementAt(t.texCoords[1]), np[tindex], nn[tindex],ntc[tindex]); 
		  tindex++;
	    }
	    if (inside[0]&&!inside[2]||!inside[0]&&inside[2]) {
  		  np[tindex]=new Point3f();
  		  ntc[tindex]=new TexCoord2f();
   		  nn[tindex]=new Vector3f();
		  getIntersection(plane,pts[0],pts[2],normals.elementAt(t.normals[0]),normals.elementAt(t.normals[2]),texCoords.elementAt(t.texCoords[0]),texCoords.elementAt(t.texCoords[2]),np[tindex],nn[tindex],ntc[tindex]); 
		  tindex++;
	    }
	    if (inside[2]&&!inside[1]||!inside[2]&&inside[1]) {
  		  np[tindex]=new Point3f();
  		  ntc[tindex]=new TexCoord2f();
   		  nn[tindex]=new Vector3f();
		  getIntersection(plane,pts[2],pts[1],normals.elementAt(t.normals[2]),normals.elementAt(t.normals[1]),texCoords.elementAt(t.texCoords[2]),texCoords.elementAt(t.texCoords[1]), np[tindex], nn[tindex], ntc[tindex]); 
		  tindex++;
	    }
	    if (np[0]==null||np[1]==null) System.out.println("Oops");
	    // The new points are appended at the ends of the shared lists, so they sit at size()-2
	    // (np[0]) and size()-1 (np[1]); a neighbouring crossing triangle appends its own copies of
	    // the same edge point.
	    vertices.add(np[0]);
	    vertices.add(np[1]);
	    normals.add(nn[0]);
	    normals.add(nn[1]);
	    texCoords.add(ntc[0]);
	    texCoords.add(ntc[1]);
	    
	    // add the new triangles
	    if (!inside[0]) {
		  // Corner 0 is outside: np[0] is on edge 0-1 and np[1] on edge 0-2, and the quad v1, v2,
		  // np[1], np[0] is split into two triangles.
		  Triangle tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[1];
	      tnew.vertices[1]=t.vertices[2];
	      tnew.vertices[2]=vertices.size()-2;
	      tnew.normals[0]=t.normals[1];
	      tnew.normals[1]=t.normals[2];
	      tnew.normals[2]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[1];
	      tnew.texCoords[1]=t.texCoords[2];
	      tnew.texCoords[2]=texCoords.size()-2;
		  newTriangles.add(tnew);
		  
		  tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[2];
	      tnew.vertices[1]=vertices.size()-1;
	      tnew.vertices[2]=vertices.size()-2;
	      tnew.normals[0]=t.normals[2];
	      tnew.normals[1]=normals.size()-1;
	      tnew.normals[2]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[2];
	      tnew.texCoords[1]=texCoords.size()-1;
	      tnew.texCoords[2]=texCoords.size()-2;
		  newTriangles.add(tnew);
        } else if (!inside[1]) {
		  // Corner 1 is outside: np[0] is on edge 0-1 and np[1] on edge 2-1, giving the quad v0,
		  // np[0], np[1], v2.
		  Triangle tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[0];
	      tnew.vertices[2]=t.vertices[2];
	      tnew.vertices[1]=vertices.size()-2;
	      tnew.normals[0]=t.normals[0];
	      tnew.normals[2]=t.normals[2];
	      tnew.normals[1]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[0];
	      tnew.texCoords[2]=t.texCoords[2];
	      tnew.texCoords[1]=texCoords.size()-2;
		  newTriangles.add(tnew);
		  
		  tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[2];
	      tnew.vertices[2]=vertices.size()-1;
	      tnew.vertices[1]=vertices.size()-2;
	      tnew.normals[0]=t.normals[2];
	      tnew.normals[2]=normals.size()-1;
	      tnew.normals[1]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[2];
	      tnew.texCoords[2]=texCoords.size()-1;
	      tnew.texCoords[1]=texCoords.size()-2;
		  newTriangles.add(tnew);
        } else if (!inside[2]) {
		  // Corner 2 is outside: np[0] is on edge 0-2 and np[1] on edge 2-1, giving the quad v0,
		  // v1, np[1], np[0].
		  Triangle tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[0];
	      tnew.vertices[1]=t.vertices[1];
	      tnew.vertices[2]=vertices.size()-2;
	      tnew.normals[0]=t.normals[0];
	      tnew.normals[1]=t.normals[1];
	      tnew.normals[2]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[0];
	      tnew.texCoords[1]=t.texCoords[1];
	      tnew.texCoords[2]=texCoords.size()-2;
		  newTriangles.add(tnew);
		  
		  tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[1];
	      tnew.vertices[1]=vertices.size()-1;
	      tnew.vertices[2]=vertices.size()-2;
	      tnew.normals[0]=t.normals[1];
	      tnew.normals[1]=normals.size()-1;
	      tnew.normals[2]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[1];
	      tnew.texCoords[1]=texCoords.size()-1;
	      tnew.texCoords[2]=texCoords.size()-2;
		  newTriangles.add(tnew);
        } 
	  } else if (countIn==1) {
	    // generate two intersections and one new triangle
	    TexCoord2f[] ntc=new TexCoord2f[2];
	    Point3f[]np=new Point3f[2];
	    Vector3f[] nn=new Vector3f[2];

	    // order these things appropriately
	  	int tindex=0;
	    // The intersections are found in the same edge order as the two-inside case; only one new
	    // triangle is built from the inside corner and the two points.
	    if (inside[0]&&!inside[1]||!inside[0]&&inside[1]) {
  		  np[tindex]=new Point3f();
  		  ntc[tindex]=new TexCoord2f();
   		  nn[tindex]=new Vector3f();
		  getIntersection(plane,pts[0],pts[1],normals.elementAt(t.normals[0]),normals.elementAt(t.normals[1]),texCoords.elementAt(t.texCoords[0]),texCoords.elementAt(t.texCoords[1]), np[tindex], nn[tindex],ntc[tindex]); 
		  tindex++;
	    }
	    if (inside[0]&&!inside[2]||!inside[0]&&inside[2]) {
  		  np[tindex]=new Point3f();
  		  ntc[tindex]=new TexCoord2f();
   		  nn[tindex]=new Vector3f();
		  getIntersection(plane,pts[0],pts[2],normals.elementAt(t.normals[0]),normals.elementAt(t.normals[2]),texCoords.elementAt(t.texCoords[0]),texCoords.elementAt(t.texCoords[2]),np[tindex],nn[tindex],ntc[tindex]); 
		  tindex++;
	    }
	    if (inside[2]&&!inside[1]||!inside[2]&&inside[1]) {
  		  np[tindex]=new Point3f();
  		  ntc[tindex]=new TexCoord2f();
   		  nn[tindex]=new Vector3f();
		  getIntersection(plane,pts[2],pts[1],normals.elementAt(t.normals[2]),normals.elementAt(t.normals[1]),texCoords.elementAt(t.texCoords[2]),texCoords.elementAt(t.texCoords[1]), np[tindex], nn[tindex], ntc[tindex]); 
		  tindex++;
	    }
	    if (np[0]==null||np[1]==null) System.out.println("Oops");
	    vertices.add(np[0]);
	    vertices.add(np[1]);
	    normals.add(nn[0]);
	    normals.add(nn[1]);
	    texCoords.add(ntc[0]);
	    texCoords.add(ntc[1]);
	    
	    // add the new triangle
	    if (inside[0]) {
		  // Corner 0 is inside: np[0] is on 0-1 and np[1] on 0-2, so v0, np[0], np[1] follows the
		  // original corner order.
		  Triangle tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[0];
	      tnew.vertices[2]=vertices.size()-1;
	      tnew.vertices[1]=vertices.size()-2;
	      tnew.normals[0]=t.normals[0];
	      tnew.normals[2]=normals.size()-1;
	      tnew.normals[1]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[0];
	      tnew.texCoords[2]=texCoords.size()-1;
	      tnew.texCoords[1]=texCoords.size()-2;
		  newTriangles.add(tnew);		  
        } else if (inside[1]) {
		  // Corner 1 is inside: np[0] is on 0-1 and np[1] on 2-1, so v1, np[1], np[0] keeps the
		  // original winding.
		  Triangle tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[1];
	      tnew.vertices[1]=vertices.size()-1;
	      tnew.vertices[2]=vertices.size()-2;
	      tnew.normals[0]=t.normals[1];
	      tnew.normals[1]=normals.size()-1;
	      tnew.normals[2]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[1];
	      tnew.texCoords[1]=texCoords.size()-1;
	      tnew.texCoords[2]=texCoords.size()-2;
		  newTriangles.add(tnew);
        } else if (inside[2]) {
		  // Corner 2 is inside: np[0] is on 0-2 and np[1] on 2-1, giving v2, np[0], np[1].
		  Triangle tnew=new Triangle();
	      tnew.vertices[0]=t.vertices[2];
	      tnew.vertices[2]=vertices.size()-1;
	      tnew.vertices[1]=vertices.size()-2;
	      tnew.normals[0]=t.normals[2];
	      tnew.normals[2]=normals.size()-1;
	      tnew.normals[1]=normals.size()-2;
	      tnew.texCoords[0]=t.texCoords[2];
	      tnew.texCoords[2]=texCoords.size()-1;
	      tnew.texCoords[1]=texCoords.size()-2;
		  newTriangles.add(tnew);
        }
	  }
	}
	// Positions, normals and texCoords are not pruned here, so dropped triangles leave
	// unreferenced entries unless tidy runs.
	triangles=newTriangles;
    // Runs after the triangle list is replaced, so the tidy steps see only the trimmed triangles.
    if (tidy) tidy();
  }

  private void tidy() {
    removeUnusedData();
    groupPoints();
    computeHalfEdges();
  }

   /**
    * Writes the point where segment p1-p2 meets the plane into np, and linearly blends the normals
    * and texture coordinates at the same fraction into nn and ntc.
    */
   void getIntersection(float plane[], Point3f p1, Point3f p2,Vector3f n1,Vector3f n2, TexCoord2f t1, TexCoord2f t2, Point3f np, Vector3f nn, TexCoord2f ntc) {
	 Vector3f d=new Vector3f();
	 d.sub(p2,p1);
	 // alpha = -f(p1)/(f(p2)-f(p1)), where f is the plane value; for example f(p1)=-1 and f(p2)=3
	 // give alpha 0.25. Callers pass only straddling edges, so the denominator is non-zero and
	 // alpha stays in [0,1].
	 float alpha=(-plane[3]-plane[0]*p1.x-plane[1]*p1.y-plane[2]*p1.z)/(plane[0]*d.x+plane[1]*d.y+plane[2]*d.z);

	 np.set(p1.x+alpha*d.x,p1.y+alpha*d.y,p1.z+alpha*d.z);
     // The normal is a plain linear blend, so its length can be below 1 between differently
     // oriented normals.
     nn.set(n1.x+alpha*(n2.x-n1.x),n1.y+alpha*(n2.y-n1.y),n1.z+alpha*(n2.z-n1.z));
	 ntc.set(t1.x+alpha*(t2.x-t1.x),t1.y+alpha*(t2.y-t1.y));
  }
  
    /**
     * Bisect between a texture coordinate inside the mask and one outside it
     * until they are less than a pixel apart, and return the midpoint.
     */
    public TexCoord2f crossPoint(TexCoord2f start, boolean startIn, TexCoord2f end, boolean endIn, FloatImage maskFimg,int w,int h) {
	  // Stops when the endpoints are under one pixel apart on both axes; for example, a span of
	  // 1.0 with w=8 halves through 8, 4, 2, 1 and 0.5 pixels, so four recursive calls are made
	  // before the midpoint is returned.
	  if (Math.abs(start.x-end.x)*w<1 && Math.abs(start.y-end.y)*h<1) {
	    final TexCoord2f tmp=new TexCoord2f((start.x+end.x)/2,(start.y+end.y)/2);
		return tmp;
	  } else {
	    TexCoord2f mid=new TexCoord2f((start.x+end.x)/2,(start.y+end.y)/2);
		// The v coordinate is flipped, (1-y)*h, to get the image row; a mask value of at least 0.5
		// counts as inside.
		if (maskFimg.sample(mid.x*w,(1-mid.y)*h)>=0.5f) {
		  // Each branch keeps one inside and one outside endpoint. Only startIn is read, and end
		  // is taken to have the opposite state.
		  if (startIn) return crossPoint(mid,true, end,false, maskFimg, w,h);
		  else return crossPoint(mid,true,  start, false,maskFimg,w,h);
		}
		else {
		  // mid is outside here, so it is paired with whichever endpoint is inside.
		  if (startIn)	return crossPoint(mid, false, start, true,maskFimg,w,h);
		  else return crossPoint(mid, false, end, true, maskFimg,w,h);
		}
	  }
	}
  
  /**
   * Calculate area weighted normals
   */
  public void calculateNormals() {
	// first calculate normals for each face
	Vector3f[] faceNormals=new Vector3f[triangles.size()];
	float areas[]=new float[triangles.size()];
	// The cross product of two edge vectors has length equal to twice the triangle area.
	for (int i=0; i<triangles.size(); ++i){
	  final Triangle tri=triangles.elementAt(i);
	  Vector3f d1=new Vector3f(),d2=new Vector3f();
	  Point3f p1=vertices.elementAt(tri.vertices[0]);
	  Point3f p2=vertices.elementAt(tri.vertices[1]);
	  Point3f p3=vertices.elementAt(tri.vertices[2]);	
	  d1.sub(new Vector3f(p2),new Vector3f(p1));
	  d2.sub(new Vector3f(p3),new Vector3f(p1));
	  d1.cross(d1,d2);
	  // store area as half the length of the cross product
	  areas[i]=0.5f*d1.length();
	  // Degenerate triangles get (1,0,0), but their zero area means they add nothing to the vertex
	  // sums below.
	  if (d1.length()!=0) d1.normalize();
	  else {d1.x=1;d1.z=0;d1.y=0;}
	  faceNormals[i]=d1;
	}
	
	// now area weight
	normals=new Vector<Vector3f>();
	// The old normal list is discarded; the new list has one entry per vertex, and vertices used
	// by no triangle end with (1,0,0).
	for (int i=0; i<vertices.size(); ++i) normals.add(new Vector3f());
	int ncount[]=new int[vertices.size()];
	for (int i=0;i<triangles.size(); ++i) {
	  final Triangle tri=triangles.elementAt(i);
	  for (int v=0; v<3; ++v) {
	    // Normal indices are rewritten to equal vertex indices, so any earlier per-triangle normal
	    // splits are lost.
	    tri.normals[v]=tri.vertices[v];
	    final int count=ncount[tri.vertices[v]];
		final float oldWeight=1f/(count+1f);
		final float newWeight=count/(count+1f);
		final Vector3f n=normals.elementAt(tri.vertices[v]);
		// Adding area times unit normal weights each face by its area; for example, areas 2 and 1
		// with normals (0,0,1) and (0,1,0) sum to (0,1,2), which normalises to about
		// (0,0.447,0.894).
		n.x+=areas[i]*faceNormals[i].x;
		n.y+=areas[i]*faceNormals[i].y;
		n.z+=areas[i]*faceNormals[i].z;
		ncount[tri.vertices[v]]++;
	  }
	}
	// finally normalise all of these as smoothed vertex normals
	for (int i=0;i<normals.size();++i) {
	  Vector3f n=normals.elementAt(i);
	  if (n.length()!=0) n.normalize();
      else {n.x=1;n.z=0;n.y=0;}
	}
  }
  
  /**
   * Return, for each vertex, the deduplicated set of indices of the vertices
   * it shares an edge with.
   */
  public Vector<TreeSet<Integer>> getVertexEdgeList() {
    // Sets are indexed by vertex index, so every triangle index must be below vertices.size(); a
    // vertex is never added to its own set.
    Vector<TreeSet<Integer>> edgeList=new Vector<TreeSet<Integer>>();
	for (int i=0; i<vertices.size(); ++i) edgeList.add(new TreeSet<Integer>());
	for (int i=0; i<triangles.size(); ++i) {
	  Triangle t=triangles.elementAt(i);
	  TreeSet<Integer> tm=edgeList.elementAt(t.vertices[0]);
	  tm.add(new Integer(t.vertices[1]));
	  tm.add(new Integer(t.vertices[2]));
	  tm=edgeList.elementAt(t.vertices[1]);
	  tm.add(new Integer(t.vertices[0]));
	  tm.add(new Integer(t.vertices[2]));
	  tm=edgeList.elementAt(t.vertices[2]);
	  tm.add(new Integer(t.vertices[1]));
	  tm.add(new Integer(t.vertices[0]));
	}
	return edgeList;
  }

  /**
   * Return, for each vertex, the union of the previous sets of the vertices
   * of the triangles it belongs to.
   * @return augmented edge list
   */
  public Vector<TreeSet<Integer>> getVertexEdgeList(Vector<TreeSet<Integer>> prevList) {
    // Each vertex receives the union of prevList's sets for all corners of every triangle it is
    // in; passing getVertexEdgeList() output gives a two-ring, and feeding results back grows the
    // neighbourhood by one ring per call.
    Vector<TreeSet<Integer>> edgeList=new Vector<TreeSet<Integer>>();
	for (int i=0; i<vertices.size(); ++i) edgeList.add(new TreeSet<Integer>());
	for (int i=0; i<triangles.size(); ++i) {
	  // add neighbouring edges of 1st neighbours
	  Triangle t=triangles.elementAt(i);
	  TreeSet<Integer> tm=edgeList.elementAt(t.vertices[0]);
	  TreeSet<Integer> pm=prevList.elementAt(t.vertices[0]);
	  // A neighbour's previous set usually contains this vertex, so the result can include the
	  // vertex itself.
	  tm.addAll(pm); pm=prevList.elementAt(t.vertices[1]);
	  tm.addAll(pm); pm=prevList.elementAt(t.vertices[2]);	  
	  tm.addAll(pm);
	  tm=edgeList.elementAt(t.vertices[1]);
	  pm=prevList.elementAt(t.vertices[1]);
	  tm.addAll(pm); pm=prevList.elementAt(t.vertices[0]);
	  tm.addAll(pm);pm=prevList.elementAt(t.vertices[2]);
	  tm.addAll(pm);
	  tm=edgeList.elementAt(t.vertices[2]);
	  pm=prevList.elementAt(t.vertices[2]);
	  tm.addAll(pm); pm=prevList.elementAt(t.vertices[1]);
	  tm.addAll(pm); pm=prevList.elementAt(t.vertices[0]);
	  tm.addAll(pm); 
	  // Adds corners 1 and 0 directly, without prevList, into corner 2's set, which is still the
	  // set held in tm.
	  tm.add(new Integer(t.vertices[1]));
	  tm.add(new Integer(t.vertices[0])); 
	}
	return edgeList;
  }
  
  /**
   * Return, for each normal, the deduplicated set of indices of the normals
   * it shares an edge with.
   */
  public Vector<TreeSet<Integer>> getNormalEdgeList() {
    // Same as getVertexEdgeList but over normal indices, so sets are indexed up to normals.size()
    // and follow any normal splits.
    Vector<TreeSet<Integer>> edgeList=new Vector<TreeSet<Integer>>();
	for (int i=0; i<normals.size(); ++i) edgeList.add(new TreeSet<Integer>());
	for (int i=0; i<triangles.size(); ++i) {
	  Triangle t=triangles.elementAt(i);
	  TreeSet<Integer> tm=edgeList.elementAt(t.normals[0]);
	  tm.add(new Integer(t.normals[1]));
	  tm.add(new Integer(t.normals[2]));
	  tm=edgeList.elementAt(t.normals[1]);
	  tm.add(new Integer(t.normals[0]));
	  tm.add(new Integer(t.normals[2]));
	  tm=edgeList.elementAt(t.normals[2]);
	  tm.add(new Integer(t.normals[1]));
	  tm.add(new Integer(t.normals[0]));
	}
	return edgeList;
  }
  
  /**
   * Find all boundary loops and return one starting edge for each of them.
   * @return a list of boundary edges, one per boundary loop
   */
  public ArrayList<HalfEdge> getBoundaries() {
	// Needs the edges list to be built for the current triangles.
	ArrayList<HalfEdge>boundaries=new ArrayList<HalfEdge>();
    // setup all userdata to false, ie unchecked
    for (int i=0; i<edges.size(); ++i) {
	  HalfEdge e=edges.get(i);
      // Every edge is reset to unvisited first, so any earlier user data on the edges is replaced.
      e.setUserData(new Boolean(false));
    }
    // loop until we run out of boundaries
    for (int i=0; i<edges.size(); ++i) {
	  HalfEdge start=edges.get(i);
	  // Only edges whose triangle is BOUNDARY start a walk; an edge already marked by an earlier
	  // walk is skipped, so each loop is reported once.
	  if (((Boolean)start.getUserData()).booleanValue()==false && start.getTriangle()==HalfEdge.BOUNDARY) {
		// got a new boundary, follow the trail
		boolean visited;
        HalfEdge e=start;
		boundaries.add(start);
		do {
		  // The flag is read before it is set, so the walk stops one step after reaching an edge
		  // marked by an earlier walk, or when next is null.
		  visited=((Boolean)e.getUserData()).booleanValue();
		  e.setUserData(new Boolean(true));
		  e=e.getNext();
		} while(e!=start && !visited && e!=null);
		// Prints a message when the walk ended without returning to its start edge; that edge is
		// still kept in the result.
		if (e!=start) System.out.println("Dodgy loop");
	  }
	}
    return boundaries;
  }

  private HalfEdge longestBoundary(ArrayList<HalfEdge>boundaries) {
	// Ties keep the earlier loop because the comparison is strict; an empty list leaves longest at
	// -1 and get(-1) throws.
	int longest=-1;
	int maxLen=-1;
	for (int i=0; i<boundaries.size(); ++i) {
	  HalfEdge start=boundaries.get(i);
	  HalfEdge e=start;
	  int length=0;
	  // Counts next-steps until the walk returns to start; a step that reaches null is also
	  // counted.
	  do {
	    e=e.getNext();
		length++;
	  } while (e!=start && e!=null);
	  if (length>maxLen) { maxLen=length; longest=i; }
	}
	return boundaries.get(longest);
  }

  // return the texCoord index of the edge's vertex in its triangle
  private int findTexCoord(HalfEdge e) {
	// The edge must belong to a real triangle, since its triangle value is used directly as an
	// index into the triangle list.
	Triangle t=triangles.get(e.getTriangle());
	for (int i=0; i<3; ++i) {
	  // Matches by position index, then returns the texture index stored for the same corner of
	  // that triangle.
	  if (t.vertices[i]==e.getVertex()) return t.texCoords[i];
	}
	// vertex not found in the triangle
	return -1;
  }

}

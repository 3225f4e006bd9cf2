/*
 * Holds a triangle mesh as parallel lists of vertex positions, texture coordinates, normals,
 * triangles and half-edges, plus its texture split into red, green and blue float channels.
 * flattenTexture maps the mesh onto a unit square or disc. It pins the longest boundary loop to
 * the rim by arc length, solves a sparse linear system for the interior vertices, resamples the
 * texture onto the new coordinates, and then replaces every list and rebuilds the half-edges. The
 * smoothing methods rebuild vertices or normals from per-vertex neighbour sets, reading only the
 * old values. shortestPath runs a priority-queue search over the same adjacency, and
 * getSurfaceShortestPaths gathers per-edge path shapes into one scene group.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.PQ;
import Facemorph.Vectorisable;

import DalvoZo.halfedge.HalfEdge;
import DalvoZo.halfedge.MeshBFSIterator;
import DalvoZo.halfedge.RingGroupIterator;
import DalvoZo.halfedge.TextureMapRenderer;
import DalvoZo.math.Edge;
import DalvoZo.math.Triangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixEntry;
import no.uib.cipr.matrix.sparse.BiCGstab;
import no.uib.cipr.matrix.sparse.CompRowMatrix;
import no.uib.cipr.matrix.sparse.FlexCompRowMatrix;
import no.uib.cipr.matrix.sparse.ICC;
import no.uib.cipr.matrix.sparse.IterativeSolver;
import no.uib.cipr.matrix.sparse.IterativeSolverNotConvergedException;
import no.uib.cipr.matrix.sparse.OutputIterationReporter;
import no.uib.cipr.matrix.sparse.Preconditioner;

/**
 * Provides the geometry of a 3D object.  Used in conjunction with Template3D.
 */
public class ObjectGeometry implements Vectorisable
{
    /**
     * Vertex positions, indexed by the integers that triangles, half-edges and the neighbour sets
     * use.
     */
    Vector<Point3f> vertices;
    Vector<TexCoord2f> texCoords;
    Vector<Vector3f> normals;
    Vector<Triangle> triangles;
    Vector<HalfEdge> edges;
    /**
     * Texture channels; flattenTexture converts them to an image and overwrites them with the
     * resampled result.
     */
    FloatImage red;
    FloatImage green;
    FloatImage blue;
    int N;

    // Flatten texture
    // If square is true, uses a mapping which conforms to a square
    // If square is false, uses a circular mapping
    public void flattenTexture(boolean square)   throws IterativeSolverNotConvergedException
    {
	// visited marks vertices already given a slot, boundaryVert marks the outer loop, and the two
	// mapping arrays give each vertex its interior row or its position along the loop.
	boolean visited[] =new boolean[vertices.size()];
        boolean boundaryVert[] =new boolean[vertices.size()]; 
        int vertexMapping[] = new int[vertices.size()];
        int boundaryVertexMapping[] = new int[vertices.size()];

	ArrayList boundaries = getBoundaries();
	Vector newEdges=new Vector();

	System.out.println(boundaries.size() + " boundaries found");

	// A mesh with no boundary loop cannot be pinned to a rim, so it is left unchanged.
	if (boundaries.size() < 1) return;

	HalfEdge he = (HalfEdge)longestBoundary(boundaries);
	HalfEdge start = he;

	Point3f p = (Point3f)vertices.get(he.getVertex());
	visited[he.getVertex()] = true;

	double length = 0;
	int count = 0;
	
	// Walks the loop once, summing edge lengths; count ends as the number of loop vertices, and
	// the last step marks the start vertex as boundary too.
	do {
	    he = he.getNext();
	    Point3f q = (Point3f)vertices.get(he.getVertex());
	    length += (double)p.distance(q);
	    p = q;
	    visited[he.getVertex()] = true;
	    boundaryVert[he.getVertex()] = true;
	    count++;
	}
	while (he != start);

	System.out.println(count + " boundary length " + length);

        // b and c hold the rim U and V coordinates, one entry per loop vertex in walk order, and
        // later form the right-hand sides.
        DenseVector b = new DenseVector(count);
	DenseVector c = new DenseVector(count);

	Vector newTexCoords = new Vector();
	Vector oldTexCoords = new Vector();
	Vector newVertices = new Vector();


	he=start;
	p = (Point3f)vertices.get(he.getVertex());
	// angle grows by 2π times each edge's share of the loop length. Four equal edges give 0, π/2,
	// π and 3π/2, which the disc mapping places at (1,0.5), (0.5,1), (0,0.5) and (0.5,0).
	double angle = 0;
	int i=0;

	double X=0, Y=0;

	do {
	    if (square)
	    {
		// Each quarter turn maps to one side of the square through tan. For example, angle 0 gives
		// (0,0.5), π/4 gives the corner (0,1), and π/2 gives (0.5,1).
		if (angle<Math.PI/4) 
		{ 
		    X=0; 
		    Y=0.5+0.5*Math.tan(angle); 
		}
		else if (angle<3*Math.PI/4)
		{
		    Y=1; 
		    X=0.5+0.5*Math.tan(angle-Math.PI/2);
		}
		else if (angle<5*Math.PI/4)
		{ 
		    X=1;
		    Y=0.5+0.5*Math.tan(Math.PI-angle);
		}
		else if (angle<7*Math.PI/4)  
		{
		    Y=0; 
		    X=0.5+0.5*Math.tan(3*Math.PI/2-angle);
		}
		else 
		{
		    X=0; 
		    Y=0.5+0.5*Math.tan(angle-2*Math.PI);
		}
		System.out.println("("+X + ", " + Y + ")");
	    }
	    else
	    {
		X = 0.5+0.5*Math.cos(angle);
		Y = 0.5+0.5*Math.sin(angle);
	    }
	    b.set(i,X);  c.set(i,Y);
	    newTexCoords.add(new TexCoord2f((float)X, (float)Y));
	    oldTexCoords.add(texCoords.get(findTexCoord(he.getOpposite())));

	    // Boundary vertices take columns 0..count-1, and the same order puts them first in
	    // newVertices and newTexCoords.
	    boundaryVertexMapping[he.getVertex()]=i;

	    newVertices.add(p);

	    i++;

	    he = he.getNext();
	    Point3f q = (Point3f)vertices.get(he.getVertex());
	    angle += 2*Math.PI*p.distance(q)/length;
	    p=q;
	} 
	while (he != start);

	// clear edges
	for (i=0; i<edges.size(); i++)
	{
	    HalfEdge e = (HalfEdge)edges.get(i);
	    e.setUserData(null);
	}

        System.out.println("Setting up equations");

	int internalVertexCount=0;

	// The breadth-first walk from the rim reaches every connected half-edge; these become the new
	// edge list, and their triangles become the kept triangles.
	MeshBFSIterator iter = new MeshBFSIterator(start);

	// One weighted link from a centre vertex to a neighbour, flagged when the neighbour is on the
	// rim so it can feed the right-hand side.
	class LinearSystemEntry { 
	    public double weight;
	    int centreVertex, targetVertex;
	    boolean isBoundary;
	}

	ArrayList linearSystem = new ArrayList();

	// The set drops repeated triangle indices and keeps them ascending, which fixes the order of
	// the new triangle list.
	TreeSet tris = new TreeSet();

	while(iter.hasNext()) 
	{
	    HalfEdge e = (HalfEdge)iter.next();
	    newEdges.add(e);
	    if (e.getTriangle()!=HalfEdge.BOUNDARY)
		tris.add(new Integer(e.getTriangle()));
	    // Rim vertices were marked visited already, so only interior vertices enter here, each
	    // once, taking the next interior row.
	    if (!visited[e.getVertex()]) 
	    {
		visited[e.getVertex()] = true;

		int tc;
		if (e.getTriangle()==HalfEdge.BOUNDARY)
		    tc = findTexCoord(e.getOpposite().getNext().getNext());
		else tc = findTexCoord(e);
		// When no texture coordinate is found, the vertex index itself is used to look one up.
		if (tc==-1) 
		{
		    System.out.println("Error finding texcoord");
		    tc = findTexCoord(e);
		    oldTexCoords.add(texCoords.get(e.getVertex()));
		}
		else 
		    oldTexCoords.add(texCoords.get(tc));

		newVertices.add(vertices.get(e.getVertex()));

		vertexMapping[e.getVertex()]=internalVertexCount;
		internalVertexCount++;

		RingGroupIterator rg = new RingGroupIterator(e);

		Point3f v0 = (Point3f)vertices.get(e.getVertex());
		ArrayList weights = new ArrayList();
		double totalWeight = 0;

		// For each neighbour around the vertex, this measures the angles at v0 between the edge to
		// that neighbour and the edges to the next and previous neighbours.
		while (rg.hasNext()) 
		{
		    HalfEdge e2 = (HalfEdge)rg.next();
		    HalfEdge e2opp = e2.getOpposite();
		    Point3f vi = (Point3f)vertices.get(e2opp.getVertex());
		    double l = v0.distance(vi);

		    // A zero-length edge would divide the weight by zero, so that neighbour is skipped.
		    if (l==0.0) { System.out.println("l=0"); continue; }

		    HalfEdge e2next = e2.getNext();
		    Point3f vip1 = (Point3f)vertices.get(e2next.getVertex());

		    HalfEdge e2oppnext = e2opp.getNext();
		    if (e2oppnext==null) { System.out.println("e2oppnext null!");
		    continue; }
		    Point3f vim1 = (Point3f)vertices.get(e2oppnext.getVertex());

		    Vector3f v1 = new Vector3f(), v2= new Vector3f(), v3 = new Vector3f();
		    v1.sub(vi, v0); v2.sub(vip1, v0); v3.sub(vim1, v0);
		    
		    double alphai = v1.angle(v2);
		    double alphaim1 = v1.angle(v3);

		    // Both comparisons fail only for NaN, so a NaN angle drops the neighbour.
		    if (alphai>0.0 || alphai<=0.0) {}
		    else { System.out.println("alphai=NaN");
		    continue; }
		    if (alphaim1>0.0 || alphaim1<=0.0) {}
		    else { System.out.println("alphaim1=NaN");
		    continue; }

		    // Tangent-of-half-angle weight over edge length. For example, two right angles and l=2
		    // give (1+1)/2=1.
		    double w = (Math.tan(alphai/2) + Math.tan(alphaim1/2))/l;

		    if (w>0.0 || w<=0.0) {}
		    else { System.out.println("alphai=NaN");
		    continue; }

		    LinearSystemEntry lse = new LinearSystemEntry();
		    lse.weight=w;
		    lse.centreVertex = e2.getVertex();
		    lse.targetVertex = e2opp.getVertex();
		    lse.isBoundary = boundaryVert[e2opp.getVertex()];

		    weights.add(lse);
		    totalWeight += w;
		}
		
		// Dividing by the total makes one vertex's weights sum to 1, so each interior coordinate
		// becomes a weighted average of its neighbours.
		Iterator witer = weights.iterator(); 
		while(witer.hasNext()) { 
                    LinearSystemEntry lse = (LinearSystemEntry)witer.next();
		    lse.weight /= totalWeight; 

		    linearSystem.add(lse);
                }  

	    }
	}

	System.out.println("Building matrices "+internalVertexCount);

	// A has 1 on the diagonal and minus the interior weights off it; B holds the rim weights.
	// Solving A·x = B·b gives the interior U values, and likewise V from c.
	FlexCompRowMatrix smA = new FlexCompRowMatrix(internalVertexCount, internalVertexCount);
	FlexCompRowMatrix smB = new FlexCompRowMatrix(internalVertexCount, count);

	for (i=0; i<internalVertexCount; i++) smA.set(i,i,1);

 	Iterator lsiter = linearSystem.iterator();

	while (lsiter.hasNext()) {
	    LinearSystemEntry lse = (LinearSystemEntry)lsiter.next();
	    if (!lse.isBoundary) {
		int row = vertexMapping[lse.targetVertex];
		int col = vertexMapping[lse.centreVertex];
		smA.add(col,row,-lse.weight);
	    }
	    else {
		int col = boundaryVertexMapping[lse.targetVertex];
		int row = vertexMapping[lse.centreVertex];
		smB.add(row, col, lse.weight);
	    }
	}

	DenseVector Bb = new DenseVector(internalVertexCount);
	DenseVector Bc = new DenseVector(internalVertexCount);
	DenseVector x = new DenseVector(internalVertexCount);
	DenseVector y = new DenseVector(internalVertexCount);

	// Right-hand sides are the rim coordinates pushed through the rim weights.
	smB.mult(b, Bb);
	smB.mult(c, Bc);

        System.out.println("Solving matrices");

	// One BiCGstab solver with an ICC preconditioner serves both coordinates; non-convergence
	// raises IterativeSolverNotConvergedException out of this method.
	IterativeSolver solver = new BiCGstab(x);
	Preconditioner M = new ICC(new CompRowMatrix(smA));
	M.setMatrix(smA);
	solver.setPreconditioner(M);
	solver.getIterationMonitor().setIterationReporter(new OutputIterationReporter());

	// These scans only print NaN entries; solving goes ahead regardless.
	for (int z=0; z<Bb.size(); z++)
	    if (Bb.get(z)>0 || Bb.get(z)<=0) {}
	    else System.out.println("Bb["+z+"] = NaN");
	
	for (int z=0; z<Bc.size(); z++)
	    if (Bc.get(z)>0 || Bc.get(z)<=0) {}
	    else System.out.println("Bc["+z+"] = NaN");
	
	Iterator<MatrixEntry> miter = smA.iterator();

	while (miter.hasNext()) { MatrixEntry me = (MatrixEntry)miter.next(); double v = me.get();

	if (v >=0 || v <0) {}
	else System.out.println("smA("+me.column()+","+me.row()+")=NaN");
      }
	miter = smB.iterator();

	while (miter.hasNext()) { MatrixEntry me = (MatrixEntry)miter.next(); double v = me.get();

	if (v >=0 || v <0) {}
	else System.out.println("smB("+me.column()+","+me.row()+")=NaN");
      }

	solver.solve(smA, Bb, x);
	solver.solve(smA, Bc, y);
	

	System.out.println("Creating flattened mesh");

	Vector newTriangles = new Vector();
	Vector oldTriangles = new Vector();

	Iterator iterT = tris.iterator();

	// Renumbers triangle corners into the new lists: rim vertices keep their loop position, and
	// interior vertices are offset by count. With count=10, interior row 3 becomes index 13.
	while (iterT.hasNext()) {
	    Triangle t = (Triangle)triangles.get(((Integer)iterT.next()).intValue());
	    Triangle t2 = new Triangle(); 
            for (int j=0; j<3; j++)
	    { 
		t2.normals[j] = t.normals[j];
		if (boundaryVert[t.vertices[j]]) 
		{
		    t2.texCoords[j] = (int)(boundaryVertexMapping[t.vertices[j]]);
		    t2.vertices[j] = boundaryVertexMapping[t.vertices[j]];
		}
		else
		{
		    t2.texCoords[j] = (int)(count+vertexMapping[t.vertices[j]]);
		    t2.vertices[j] = count+vertexMapping[t.vertices[j]];
		}
	    }
	    newTriangles.add(t2);
	    oldTriangles.add(t);
	}

        // Interior texture coordinates are appended after the rim ones, matching the offset used
        // in the renumbering.
        for (i=0; i<x.size(); i++)
	{
	    TexCoord2f tc = new TexCoord2f((float)x.get(i), (float)y.get(i));
	    newTexCoords.add(tc);
	}
	
	BufferedImage bimg = FloatImage.reconvertImage(red,green,blue);

	// Draws the old triangles, sampled at their old coordinates, at the new coordinates into a
	// 1024×1024 image, which is then read back into the channels.
	TextureMapRenderer tmr = new TextureMapRenderer(bimg, oldTriangles, newTriangles, texCoords, newTexCoords, 1024, 1024);
	tmr.setVisible(true);

	BufferedImage grabbed = tmr.getImage();
	FloatImage.convertImage(grabbed, red,green,blue);

	// Replaces the mesh state wholesale; computeHalfEdges rebuilds the connectivity from these
	// lists.
	triangles = newTriangles;
	texCoords = newTexCoords;
	vertices = newVertices;
	edges = newEdges;

	tmr.setVisible(false);
	tmr.dispose();

	computeHalfEdges();
    }



    public void smoothNormals()
    {
        Vector normalList = getNormalEdgeList();

	Vector newNormals = new Vector();

	for (int i=0; i<vertices.size(); i++)
	{
	    Vector3f norm = new Vector3f((Vector3f)normals.elementAt(i));
	    TreeSet t = (TreeSet)normalList.elementAt(i);
	    Iterator iter = t.iterator();
            // Running mean: after k neighbours, norm equals the own normal plus the k neighbour
            // normals, all weighted 1/(k+1). At N=2 each of the three terms has weight 1/3.
            int N=1;
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
		float u = 1.0f/(N+1.0f);
		float v = (float)N/(N+1.0f);
                Vector3f n = new Vector3f((Vector3f)normals.elementAt(ival.intValue()));
		n.scale(u);
		norm.scaleAdd(v,norm,n);
		N++;
	    }
	    norm.normalize();
	    newNormals.add(norm);
	}
	// Neighbours are read from the old list, so updates in this pass never feed each other.
	normals=newNormals;
    }

    public void smoothVertices()
    {
	Vector vertexList = getVertexEdgeList();

	Vector newVerts = new Vector();

	for (int i=0; i<vertices.size(); i++)
	{
	    Point3f vert = new Point3f((Point3f)vertices.elementAt(i));
	    TreeSet t = (TreeSet)vertexList.elementAt(i);
	    Iterator iter = t.iterator();
            // Same equal-weight running mean as smoothNormals, applied to positions without
            // normalising.
            int N=1;
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
		float u = 1.0f/(N+1.0f);
		float v = (float)N/(N+1.0f);
                Point3f n = new Point3f((Point3f)vertices.elementAt(ival.intValue()));
		n.scale(u);
		vert.scaleAdd(v,vert,n);
		N++;
	    }
	    newVerts.add(vert);
	}
	vertices=newVerts;
    }

    public void smoothVertices(double s)
    {
	Vector vertexList = getVertexEdgeList();
	// The adjacency is passed through the overload that takes the previous list before it is used.
	vertexList = getVertexEdgeList(vertexList);

	Vector newVerts = new Vector();

	for (int i=0; i<vertices.size(); i++)
	{
	    Vector3f normal = (Vector3f)normals.get(i);
	    // Normalises the stored normal in place, so the normals list is changed too.
	    normal.normalize();
	    Point3f vert = new Point3f((Point3f)vertices.elementAt(i));
	    Point3f newVert = new Point3f();

	    TreeSet t = (TreeSet)vertexList.elementAt(i);

	    // pollFirst removes the lowest index; if that is the vertex itself, the highest is taken
	    // instead. Removed entries do not join the weighted average below.
	    Integer K = (Integer)t.pollFirst();
	    if (K==null) { newVerts.add(vert); continue; }
	    int k = K.intValue()==i ? ((Integer)t.pollLast()).intValue() : K.intValue();

	    if (k==i) { newVerts.add(vert); continue; }

	    // Neighbour k's offset, projected into the tangent plane, fixes the binorm axis; trinorm
	    // completes the frame.
	    Vector3f binorm = new Vector3f((Point3f)vertices.elementAt(k));
	    binorm.sub(vert);
	    float m = binorm.dot(normal);
	    binorm.scaleAdd(-m, normal, binorm);
	    binorm.normalize();
	    Vector3f trinorm = new Vector3f();
	    trinorm.cross(normal,binorm);
	    trinorm.normalize();

	    Iterator iter = t.iterator();
	    double sum = 0;
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
                Point3f p = (Point3f)vertices.elementAt(ival.intValue());
		Vector3f n = new Vector3f(p);
		n.sub(vert);
		float len = n.length();
		float newLen;
		float u=0.0f, v=0.0f;

		// The neighbour offset is projected onto the tangent plane and rescaled to its full
		// length, giving plane coordinates (u,v); a zero projection leaves u=v=0.
		m = n.dot(normal);
	    	n.scaleAdd(-m, normal, n);
		newLen = n.length();
		if (newLen > 0)
		{
		    n.scale(len/newLen);
	    	    u = binorm.dot(n);
		    v = trinorm.dot(n);
		}

		// Gaussian weight with width s. For example, s=1 and u=1, v=0 give exp(-0.5)≈0.61.
		double weight = Math.exp(-(u*u+v*v)/(2*s*s));
		sum += weight;
		newVert.scaleAdd((float)weight, p, newVert);
	    }
	    // The result is the weighted mean of neighbour positions only; with no weight, the old
	    // position is kept.
	    if (sum>0)
		newVert.scale(1.0f/(float)sum);
	    else
		newVert = (Point3f)vertices.get(i);
	    newVerts.add(newVert);
	}
	vertices=newVerts;
    }



    public Vector<Edge> getEdgeList()
    {
        Vector vertexEdgeList = getVertexEdgeList();
	
	Vector<Edge> edgeList = new Vector<Edge>();

	for (int i=0; i<vertexEdgeList.size(); i++)
	{
            Point3f p1 = (Point3f)vertices.elementAt(i);
	    TreeSet t = (TreeSet)vertexEdgeList.elementAt(i);
	    Iterator iter = t.iterator();
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
		int j = ival.intValue();
		// Keeping only j>i emits each undirected edge once, from its lower index.
		if (j <= i) continue;
                Point3f p2 = (Point3f)vertices.elementAt(j);
        	double length = p1.distance(p2);
	
		Edge e = new Edge(i,j,length);
		edgeList.add(e);
	    }
	}

	return edgeList;
    }

    /**
     * Returns a predecessor array: paths[x] is the next vertex back toward v1, and -1 marks v1 and
     * unreached vertices. Follow it from v2 to recover the route.
     */
    public int[] shortestPath(int v1, int v2)
    {
        boolean visited[] =new boolean[vertices.size()];
        double distances[] = new double[vertices.size()];
        int n1;

        for (n1=0; n1<vertices.size(); n1++)
	    visited[n1]=false;

	visited[v1]=true;

	Vector edgeList = getVertexEdgeList();

	PQ pq = new PQ();
	int paths[] = new int[vertices.size()];

        for (n1=0; n1<vertices.size(); n1++)
	    paths[n1]=-1;

	int current=v1;

	do {
            visited[current] = true;
            Point3f p1 = (Point3f)vertices.elementAt(current);
	    TreeSet t = (TreeSet)edgeList.elementAt(current);
	    Iterator iter = t.iterator();
	    while(iter.hasNext()) {
  		Integer ival = (Integer)iter.next();
  		int j = ival.intValue();
	 	if (visited[j]) continue;
                Point3f p2 = (Point3f)vertices.elementAt(j);
	    	// Each queued edge carries the accumulated distance from v1 as its length, and
	    	// removeLeast takes the next one out.
	    	double length = p1.distance(p2) + distances[current];
	
  		Edge e = new Edge(current,j,length);
  		pq.add(e);
	    }
	    Edge e=null;
	    if (!pq.isEmpty()) 
		e = (Edge)pq.removeLeast();
	    // Stale edges whose ends are both already settled are discarded.
	    while (!pq.isEmpty() && visited[e.getSource()] && visited[e.getTarget()]) 	
		e = (Edge)pq.removeLeast();
	    if (e!=null) 
	    {
		// The unvisited end is settled, records the other end as its predecessor, and takes the
		// edge's accumulated length.
		if (!visited[e.getSource()]) 
		{
		    paths[e.getSource()]=e.getTarget();
		    current=e.getSource();
		    distances[current] = e.getLength();
		}
		else if (!visited[e.getTarget()])
		{
		    paths[e.getTarget()]=e.getSource();
		    current=e.getTarget();
		    distances[current] = e.getLength();
		}
	    }
	} while (!pq.isEmpty() && current!=v2);
	return paths;
    }

    public BranchGroup getSurfaceShortestPaths(Template3D t3d)
    {
	ArrayList edges = t3d.getEdges();

	Iterator iter = edges.iterator();
        BranchGroup group = new BranchGroup();

	while (iter.hasNext())
	{
	    Edge e = (Edge)iter.next();

	    System.out.println("Calculating edge from " + e.getSource() + " to "  + e.getTarget());
    	    // Each template edge yields one path shape between its source and target vertex
    	    // indices.
    	    Shape3D sh = getSurfaceShortestPath(e.getSource(), e.getTarget(), t3d);
	    group.addChild(sh);
	}

	// Java 3D capability bits
	group.setCapability(14);
	group.setCapability(13);
	group.setCapability(12);
	group.setCapability(17);

	return group;
    }
	 
}

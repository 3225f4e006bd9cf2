/*
 * Holds a triangle mesh as parallel vectors of positions, texture coordinates and normals, plus
 * triangles that index into them, three colour-channel images, a per-vertex 3x3 matrix and a
 * half-edge structure over the triangles. One constructor builds a mesh from a template's active
 * points, borrowing each point's normal and texture coordinate from the nearest vertex of another
 * object and triangulating in texture space. computeHalfEdges drops triangles on over-shared
 * edges, then links three half edges per triangle. It then pairs opposite half edges through
 * shared vertex-triangle sets, makes winding consistent by breadth-first traversal, and finally
 * adds and chains boundary half edges.
 */
package DalvoZo;
import Facemorph.DelaunayTriangle;
import Facemorph.FloatImage;
import Facemorph.TessGen;
import Facemorph.Vectorisable;

import DalvoZo.halfedge.HalfEdge;
import DalvoZo.math.Triangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class ObjectGeometry implements Vectorisable
{

    Vector<Point3f> vertices;
    Vector<TexCoord2f> texCoords;
    Vector<Vector3f> normals;
    Vector<Triangle> triangles;
    /**
     * Triangle i owns half edges 3i, 3i+1 and 3i+2, so code below finds a triangle's edges by
     * arithmetic; boundary half edges are appended after index 3 times the triangle count.
     */
    Vector<HalfEdge> edges; // half edges, three per triangle followed by boundary edges
    FloatImage red, green, blue;
    /**
     * Filled only by the template constructor, one outer-product matrix per active template point.
     */
    Vector<Matrix3f> covariances; // if a template object covariance[i] corresponds to vertex[i]
    int N;
    File objectFile=null;

    public ObjectGeometry()
    {
        vertices = new Vector<Point3f>();
        texCoords = new Vector<TexCoord2f>();
        normals = new Vector<Vector3f>();
        triangles = new Vector<Triangle>();
        covariances = new Vector<Matrix3f>();
        edges = new Vector<HalfEdge>();
        N=0;
    }

    /**
     * Only active template points become vertices, so k counts the vertices kept so far and is the
     * index of the one being added.
     */
    public ObjectGeometry(Template3D template, ObjectGeometry obj)
    {
        vertices = new Vector<Point3f>();
        texCoords = new Vector<TexCoord2f>();
        normals = new Vector<Vector3f>();
        triangles = new Vector<Triangle>();
        covariances = new Vector<Matrix3f>();
        edges = new Vector<HalfEdge>();
        N=1;

        // triangulate the uv points
        Point2D.Float[] points = new Point2D.Float[template.getCount()];

        int k = 0;
        for (int i = 0; i < template.getCount(); i++)
        {
            if (template.getActive(i))
            {
                Point3d p = template.getPoint(i);
                vertices.add(new Point3f(p));
                // Normal and texture coordinate are copied, not shared, from the nearest vertex of
                // obj; all three vectors therefore stay the same length and index-aligned.
                int j = obj.closestVertex(vertices.get(k));
                normals.add(new Vector3f(obj.normals.get(j)));
                texCoords.add(new TexCoord2f(obj.texCoords.get(j)));
                // The 2D triangulation runs on texture coordinates, not on 3D positions.
                points[k] = new Point2D.Float(texCoords.get(k).x, texCoords.get(k).y);

                // Stores the outer product p times p-transpose in row-major order, e.g. p = (1, 2,
                // 0) gives rows (1, 2, 0), (2, 4, 0), (0, 0, 0).
                Matrix3f M = new Matrix3f();
                float[] c = new float[9];
                c[0] = (float) (p.x * p.x);
                c[1] = (float) (p.x * p.y);
                c[2] = (float) (p.x * p.z);
                c[3] = (float) (p.y * p.x);
                c[4] = (float) (p.y * p.y);
                c[5] = (float) (p.y * p.z);
                c[6] = (float) (p.z * p.x);
                c[7] = (float) (p.z * p.y);
                c[8] = (float) (p.z * p.z);
                M.set(c);
                covariances.add(M);

                k++;
            }
        }

        TessGen tess = new TessGen();
        // Only the first k slots of points are filled, so k is passed as the count and the null
        // slots beyond it are not used.
        DelaunayTriangle[] t = tess.delaunay(points, k, 0.0f, 1.0f, 0.0f, 1.0f);

        // A first vertex of -1 is treated as the end of the valid triangles in the returned array.
        for (int i = 0; i < t.length && t[i].v[0] != -1; i++)
        {
            Triangle tr = new Triangle();
            for (int j = 0; j < 3; j++)
            {
                tr.vertices[j] = t[i].v[j];
                // Because vertices, normals and texture coordinates are index-aligned here, each
                // corner uses the same index for all three.
                tr.normals[j] = t[i].v[j];
                tr.texCoords[j] = t[i].v[j];
            }
            triangles.add(tr);
        }

        // Colour images are copies, so later edits to either object's images do not affect the
        // other.
        red = obj.red.copy();
        green = obj.green.copy();
        blue = obj.blue.copy();
    }

    /**
     * removes all triangles on an edge shared by more than two triangles
     */
    private void tidyMesh()
    {
        // Indexed by vertex, each set holds the indices of the triangles using that vertex, so
        // intersecting the sets of an edge's two endpoints gives the triangles sharing that edge.
        Vector<TreeSet<Integer>> vertexTriangles = getVertexTriangleList();

        // Corner pairs (0,1), (1,2), (2,0) name the three edges of a triangle.
        int[] start = new int[]
        { 0, 1, 2 }
        ;
        int[] end = new int[]
        { 1, 2, 0 }
        ;
        boolean[] toDelete = new boolean[triangles.size()];
        for (int i = 0; i < triangles.size(); i++)
        {
            Triangle t = triangles.elementAt(i);
            for (int j = 0; j < 3; j++)
            {
                TreeSet<Integer> ts1 = vertexTriangles.elementAt(t.vertices[start[j]]);
                TreeSet<Integer> ts2 = vertexTriangles.elementAt(t.vertices[end[j]]);
                TreeSet<Integer> intersection = new TreeSet<Integer>(ts1);
                intersection.retainAll(ts2);
                // Every triangle on such an edge is flagged, including triangle i itself; e.g.
                // three triangles sharing one edge are all removed, leaving a hole rather than
                // picking two to keep.
                if (intersection.size() > 2)
                {
                    Iterator iter = intersection.iterator();
                    while (iter.hasNext())
                    {
                        int triIndex = ((Integer) iter.next()).intValue();
                        toDelete[triIndex] = true;
                    }
                }
            }
        }
        Vector<Triangle> newTriangles = new Vector<Triangle>();
        for (int i = 0; i < triangles.size(); i++)
        {
            if (!toDelete[i])
                newTriangles.add(triangles.get(i));
        }
        // Removal renumbers the surviving triangles, so any earlier triangle indices or half edges
        // become stale; computeHalfEdges rebuilds both afterwards.
        triangles = newTriangles;

    }

    public void computeHalfEdges()
    {
        // Must run first: the pairing below assumes each edge has at most two triangles.
        tidyMesh();

        edges = new Vector<HalfEdge>(triangles.size() * 3);
        Vector<TreeSet<Integer>> vertexTriangles = getVertexTriangleList();
        Runtime.getRuntime().gc();

        // create 3 half edges for each triangle
        for (int i = 0; i < triangles.size(); i++)
        {
            Triangle t = triangles.get(i);
            for (int j = 0; j < 3; j++)
            {
                // The half edge stores corner j's vertex as its end, so half edge j runs from the
                // previous corner into corner j.
                HalfEdge e = new HalfEdge(t.vertices[j], i);
                edges.add(e);
            }
            for (int j = 0; j < 3; j++)
            {
                int k = (j + 1) % 3;
                // The last three entries are triangle i's edges, so half edge 3i+j gets 3i+(j+1)%3
                // as its next.
                HalfEdge e = edges.get((edges.size() - 3) + j);
                HalfEdge nextInFace = edges.get((edges.size() - 3) + k);
                assert(nextInFace != null);
                e.setNext(nextInFace);
            }
        }

        int errorCount = 0;
        int[] start = new int[]
        { 0, 1, 2 }
        ;
        int[] end = new int[]
        { 1, 2, 0 }
        ;
        for (int i = 0; i < triangles.size(); i++)
        {
            Triangle t = triangles.elementAt(i);
            for (int j = 0; j < 3; j++)
            {
                TreeSet<Integer> ts1 = vertexTriangles.elementAt(t.vertices[start[j]]);
                TreeSet<Integer> ts2 = vertexTriangles.elementAt(t.vertices[end[j]]);
                TreeSet<Integer> intersection = new TreeSet<Integer>(ts1);
                intersection.retainAll(ts2);
                // A size of 1 means only triangle i uses the edge; it stays unpaired here and gets
                // a boundary half edge later.
                if (intersection.size() > 1)
                {
                    if (intersection.size() != 2)
                    {
                        System.out.println("intersections(" + i + ", " + j + ") = " + intersection.size());
                        Iterator iter = intersection.iterator();
                        while (iter.hasNext())
                        {
                            int triIndex = ((Integer) iter.next()).intValue();
                            Triangle tri = triangles.elementAt(triIndex);
                            System.out.println(triIndex + ", vertices = " + tri.vertices[0] + ", " + tri.vertices[1] + ", " + tri.vertices[2] + ", texCoords = " + tri.texCoords[0] + ", " + tri.texCoords[1] + ", " + tri.texCoords[2]);
                        }
                    }
                    // Picks the lowest triangle index other than i, since i is itself in the
                    // intersection.
                    Integer integ = intersection.first();
                    if (integ.intValue() == i)
                    {
                        intersection.remove(integ);
                        integ = intersection.first();
                    }
                    int neighbour = integ.intValue();

                    // Walking the face keeps e1 as the half edge from s to e; the match accepts
                    // either direction because winding may not yet be consistent.
                    HalfEdge e1 = edges.get(i * 3 + start[j]);
                    int s = e1.getVertex();
                    e1 = e1.getNext();
                    int e = e1.getVertex();

                    int k = 0;
                    for (; k < 3; s = e, e = e1.getVertex())
                    {
                        if (e == t.vertices[start[j]] && s == t.vertices[end[j]])
                            break;
                        if (s == t.vertices[start[j]] && e == t.vertices[end[j]])
                            break;
                        k++;
                        e1 = e1.getNext();
                    }
                    if (k == 3)
                    {
                        System.out.println("Error in finding edge");
                    }
                    else
                    {

                        // Same walk inside the neighbour to find its half edge over the same two
                        // vertices.
                        HalfEdge e2 = edges.get(neighbour * 3);
                        s = e2.getVertex();
                        e2 = e2.getNext();
                        e = e2.getVertex();

                        k = 0;
                        for (; k < 3; s = e, e = e2.getVertex())
                        {
                            if (e == t.vertices[start[j]] && s == t.vertices[end[j]])
                                break;
                            if (s == t.vertices[start[j]] && e == t.vertices[end[j]])
                                break;
                            k++;
                            e2 = e2.getNext();
                        }
                        if (k == 3)
                        {
                            System.out.println("Error in finding edge");
                        }
                        else
                        {
                            // Each shared edge is visited once from each triangle, so the pair is
                            // linked twice with the same result.
                            e1.setOpposite(e2);
                            e2.setOpposite(e1);

                            if (e1.getNext() == null || e2.getNext() == null)
                            {
                                System.out.println("opposite edge null");
                            }
                        }
                    }
                }
            }
        }
        
        // Runs before boundary edges exist, so the traversal only sees interior half edges.
        correctWindingOrder();

        errorCount = 0;

        // Indexed by vertex, holds the boundary half edges that start at that vertex.
        ArrayList<TreeSet<Integer>> outVertexBoundaryEdges = new ArrayList<TreeSet<Integer>>();
        for (int i = 0; i < vertices.size(); i++)
        {
            TreeSet<Integer> ts = new TreeSet<Integer>();
            outVertexBoundaryEdges.add(ts);
        }

        // add boundary edges
        for (int i = 0; i < triangles.size() * 3; i++)
        {
            HalfEdge e = edges.get(i);

            if (e.getOpposite() == null)
            {
                // e ends at its own vertex and starts at the vertex of its predecessor, next of
                // next in a triangle, so the boundary twin ends there and starts at e's vertex.
                int oppVert = e.getNext().getNext().getVertex();
                HalfEdge opp = new HalfEdge(oppVert, HalfEdge.BOUNDARY);
                opp.setOpposite(e);
                e.setOpposite(opp);
                edges.add(opp);
                TreeSet<Integer> ts = outVertexBoundaryEdges.get(e.getVertex());
                // Keyed by e's vertex because that is where the new boundary half edge starts.
                ts.add(edges.size() - 1);
            }
        }

        for (int i = 0; i < edges.size(); i++)
        {
            HalfEdge e = edges.get(i);
            // Marks which boundary half edges have already been chosen as some other boundary
            // edge's next.
            e.setUserData(new Boolean(false)); // true is assigned to a unique next edge
        }
        for (int i = triangles.size() * 3; i < edges.size(); i++)
        {
            HalfEdge e = edges.get(i);
            TreeSet<Integer> ts = outVertexBoundaryEdges.get(e.getVertex());
            if (ts.size() == 0)
                System.out.println("Error ts.size()=0, " + e.getVertex());
            Iterator<Integer> iter = ts.iterator();
            // v1 is the direction of boundary edge e, from its start r to its end p; each
            // candidate starting at p is scored by its angle with v1.
            Point3f p = vertices.get(e.getVertex());
            HalfEdge e2 = e.getOpposite();
            Point3f r = vertices.get(e2.getVertex());
            Vector3f v1 = new Vector3f();
            v1.sub(p, r);
            // Larger than any value angle can return, so the first candidate always replaces it.
            double minAngle = 1000;
            HalfEdge minHE = null;
            while (iter.hasNext())
            {
                int k = ((Integer) iter.next()).intValue();
                HalfEdge e3 = edges.get(k);
                // With several candidates, one already taken is skipped so each is used as next at
                // most once; a lone candidate is reused regardless.
                if (ts.size() > 1 && ((Boolean) e3.getUserData()).booleanValue())
                    continue; // already assigned

                Point3f q = vertices.get(e3.getVertex());
                Vector3f v2 = new Vector3f();
                v2.sub(q, p);
                double angle = v1.angle(v2);
                if (angle < minAngle)
                {
                    minAngle = angle;
                    minHE = e3;
                }
            }
            // When every candidate was taken, e keeps no next and is counted in errorCount.
            if (minHE != null)
            {
                e.setNext(minHE);
                minHE.setUserData(new Boolean(true));
            }
            else
            {
                errorCount++;
            }
        }
    }

    /**
     * Reverses the face containing e, both in the triangle record and in its half edges.
     */
    private void reverseWindingOrder(HalfEdge e)
    {
        Triangle t = (Triangle) triangles.get(e.getTriangle());
        // swap the last two vertices, normals and texture coordinates
        int tmp = t.vertices[1];
        t.vertices[1] = t.vertices[2];
        t.vertices[2] = tmp;
        tmp = t.normals[1];
        t.normals[1] = t.normals[2];
        t.normals[2] = tmp;
        tmp = t.texCoords[1];
        t.texCoords[1] = t.texCoords[2];
        t.texCoords[2] = tmp;

        // reverse the h.e. 0,1,2 order
        HalfEdge e0 = e;
        HalfEdge e1 = e.getNext();
        HalfEdge e2 = e1.getNext();
        int v0 = e0.getVertex();
        int v1 = e1.getVertex();
        int v2 = e2.getVertex();
        // Before, the cycle e0, e1, e2 ended at v0, v1, v2; after, e0 ends at v2, e2 at v1, e1 at
        // v0, and the next links run e0, e2, e1. Each half edge now covers the same two vertices
        // in the opposite direction, so opposite links stay valid.
        e0.setVertex(v2);
        e0.setNext(e2);
        e1.setVertex(v0);
        e1.setNext(e0);
        e2.setVertex(v1);
        e2.setNext(e1);
    }

    private void correctWindingOrder()
    {

        // assumes edges exist

        // clear user data
        for (int i = 0; i < edges.size(); i++)
        {
            HalfEdge e = (HalfEdge) edges.get(i);
            // null marks a half edge as not yet visited by the traversal below.
            e.setUserData(null);
        }

        for (int h = 0; h < edges.size(); h++)
        {
            HalfEdge e = (HalfEdge) edges.get(h);

            // Starts a new traversal for each part of the mesh not reached by an earlier one.
            if (e.getUserData() == null)
                correctWindingOrder(e);
        }
    }
    
    public void removeTriangles(ArrayList<BoundedTriangle> boundedTriangles)
    {
        // remove from the highest index down so lower indices stay valid
        PriorityQueue<Integer> toRemove = new PriorityQueue<Integer>();

        for (BoundedTriangle t : boundedTriangles)
            toRemove.add(new Integer(-t.getIndex()));

        while (!toRemove.isEmpty())
        {
            int i = -((Integer) toRemove.remove()).intValue();
            // Only the triangle list changes; the half edges and the indices they hold are not
            // updated here.
            triangles.removeElementAt(i);
        }
        
    }
    
    /**
     * Detaches the face containing e from its neighbours on both sides, then deletes its three
     * half edges from edges.
     */
    private void removeTriangleHE(HalfEdge e)
    {
        // Sized for three, so the face walked from e is taken to be a triangle.
        HalfEdge[] toRemove = new HalfEdge[3];
        HalfEdge current = e;
        int i = 0;
        do
        {
            toRemove[i++] = current;
            HalfEdge opp = current.getOpposite();
            System.out.println("current " + current.getTriangle() + ", " + current.getVertex() + " = " + opp);
            if (opp != null)
            {
                System.out.println("opposite " + opp.getTriangle() + ", " + opp.getVertex() + " = " + opp.getOpposite());
                opp.setOpposite(null);
            }
            current.setOpposite(null);
            current = current.getNext();
        }
        while (current != e);
        for (i = 0; i < 3; i++)
            System.out.println("Removing " + toRemove[i].getTriangle() + ", " + toRemove[i].getVertex() + ", " + edges.remove(toRemove[i]));
    }
    

    /**
     * Breadth-first flood across opposite links from start, marking half edges with true once
     * processed so that every reachable triangle agrees in winding with start's triangle.
     */
    private void correctWindingOrder(HalfEdge start)
    {
        LinkedList<HalfEdge> todo = new LinkedList<HalfEdge>();
        todo.addLast(start);
        while (!todo.isEmpty())
        {

            HalfEdge s = (HalfEdge)todo.removeFirst();

            if (s != null && s.getTriangle() != HalfEdge.BOUNDARY)
            {

                Object userData = s.getUserData();
                if (userData == null || !(userData instanceof Boolean) || !((Boolean)userData).booleanValue())
                {

                    HalfEdge e = s;
                    int k = 0;
                    do
                    {
                        e.setUserData(new Boolean(true));
                        HalfEdge opp = e.getOpposite();
                        if (opp != null && opp.getTriangle() != HalfEdge.BOUNDARY)
                        {
                            // Opposite half edges that end at the same vertex run the same way
                            // along the shared edge, so the two triangles disagree in winding.
                            if (e.getVertex() == opp.getVertex())
                            {
                                // reverse one of the triangles      
                                System.out.println("reversing "+e.getTriangle() + ", " + e.getVertex()); 
                                // If opp's triangle was already processed, reversing it could
                                // break agreement already established, so that triangle is removed
                                // instead and e loses its opposite.
                                if (opp.getUserData() != null && ((Boolean)opp.getUserData()).booleanValue())
                                {
                                    System.out.println("removing "+opp.getTriangle());
                                    removeTriangleHE(opp);
                                    e.setOpposite(null);
                                }
                                else
                                {
                                    reverseWindingOrder(opp);
                                }
                            }
                            // A removed triangle's half edges are marked true, so they are not
                            // queued.
                            if (opp.getUserData() == null)
                                todo.addLast(opp);
                        }
                        e = e.getNext();
                        k++;

                    }
                    while (e != s && k < 4); // go around the triangle

                    if (k == 4)
                        throw new RuntimeException("Error");

                }
            }
        }
    }

    /**
     * Returns the signed angle in radians between two 3D vectors.
     *
     * @return the signed angle in radians between two 3D vectors.
     *
     * @param v1 a 3D vector.
     * @param v2 a 3D vector.
     */
    public static double signedAngle(Vector3f v1, Vector3f v2)
    {
        // right hand rule
        Vector3f a = new Vector3f();
        // a and d form an orthonormal basis of the plane of v1 and v2, with d perpendicular to a
        // on the side given by c, the normalised cross product of a and b.
        Vector3f b = new Vector3f();
        Vector3f c = new Vector3f();
        Vector3f d = new Vector3f();
        // Lengths below tol only trigger a printed message; normalising continues.
        double tol = 1e-5;
        if (v1.length() < tol || v2.length() < tol)
            System.out.println("v1 = " + v1.toString() + ", v2 = " + v2.toString());

        a.normalize(v1);
        b.normalize(v2);
        c.cross(a, b);
        // Parallel or opposite inputs give a near-zero cross product and no plane, so 1000.0 is
        // returned as a marker instead of an angle.
        if (c.length() < tol)
        {
            System.out.println("c = " + c.toString());
            return 1000.0;
        }
        else
        {
            c.normalize();
        }
        d.cross(c, a);
        if (d.length() < tol)
        {
            System.out.println("d = " + d.toString());
        }
        d.normalize();

        // For example v1 = (1,0,0) and v2 = (0,1,0) give c = (0,0,1), d = (0,1,0), cos 0 and sin
        // 1, so atan2 gives pi/2.
        float cos = a.dot(b);
        float sin = b.dot(d);
        double angle = Math.atan2(sin, cos);

        // Moves negative atan2 results into the range 0 to 2 pi.
        angle = (angle < 0) ? (angle + 2 * Math.PI) : angle;
        return angle;
    }

    public boolean read(String objFile) throws FileNotFoundException, IOException
    {
        // Passes the objFile path together with the file that getImgFile returns for it to the
        // two-argument read.
        return read(objFile, ObjectGeometry.getImgFile(objFile));
    }

}

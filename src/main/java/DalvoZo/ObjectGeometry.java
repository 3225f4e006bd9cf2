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
import Facemorph.BigMat;
import Facemorph.DelaunayTriangle;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.Mask;
import Facemorph.MultiscaleInterpolate;
import Facemorph.MultiscaleWarp;
import Facemorph.PCA;
import Facemorph.Template;
import Facemorph.TessGen;
import Facemorph.Vectorisable;

import DalvoZo.halfedge.HalfEdge;
import DalvoZo.halfedge.MeshBFSIterator;
import DalvoZo.halfedge.RingGroupIterator;
import DalvoZo.halfedge.TextureMapRenderer;
import DalvoZo.math.Edge;
import DalvoZo.math.Edge3D;
import DalvoZo.math.MultiscaleInterpolator;
import DalvoZo.math.Numerical;
import DalvoZo.math.TPSWarp3D;
import DalvoZo.math.TraceTriangle;
import DalvoZo.math.Triangle;
import DalvoZo.math.Triangle3D;
import DalvoZo.mdl.OpenGLMDLfitter;
import DalvoZo.util.ColourScale;
import DalvoZo.util.PQ;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TriangleArray;
import javax.swing.ImageIcon;
import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;
import com.sun.j3d.utils.picking.PickTool;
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
                int k = iter.next().intValue();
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
        Triangle t = triangles.get(e.getTriangle());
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
            HalfEdge e = edges.get(i);
            // null marks a half edge as not yet visited by the traversal below.
            e.setUserData(null);
        }

        for (int h = 0; h < edges.size(); h++)
        {
            HalfEdge e = edges.get(h);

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
            int i = -toRemove.remove().intValue();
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

            HalfEdge s = todo.removeFirst();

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


    /**
     * Read in an object in obj and jpeg format
     * @param objFile File name of the wavefront obj format file
     * @param imgFile file containing jpeg image
     * @return true    successful
     * @return false   unsuccessful
     * @throws FileNotFoundException The obj file was not found
     * @throws IOException There was a problem reading the obj file

    the format is

    the expression f 6/4/1 3/5/3 7/6/5 specifies a polygon using three vertices, with
    vertex 6 having texture 4 and normal 1, vertex 3 with texture 5 and normal 3, and
    vertex 7 with texture 6 and normal 5.

     texture coordinate is specified as

     vt   0.500 1       for u and v

     normal is specified as

    vn  6.777    -7.382   -9.902

     vertices are specified as

    v 0.00000 10.00000 2.00000

    After the vertices:

    N 60

    vertices are specified by their covariances as:

    vc 6.773 3.554 -6.622 8.221 -7.163 -3.581

    These are the elements of the variances of x y z coordinates, and
    the covariances xy xz yz

    The image file is a jpeg format

    */
    public boolean read(String objFile, String imgFile) throws FileNotFoundException, IOException
    {
        FileReader in = new FileReader(objFile);
        StreamTokenizer st = new StreamTokenizer(in);
        st.parseNumbers();
        st.slashSlashComments(true);
        st.slashStarComments(true);
        st.ordinaryChar('_');
        st.wordChars('_','_');
        st.commentChar('#');
        st.eolIsSignificant(true);

        // set tokenizer so that "/" is treated as blank space
        st.whitespaceChars('/','/');

        vertices = new Vector<Point3f>();
        texCoords = new Vector<TexCoord2f>();
        normals = new Vector<Vector3f>();
        triangles = new Vector<Triangle>();

        covariances = new Vector<Matrix3f>();

        st.nextToken();
        N=1;
        while(st.ttype!=StreamTokenizer.TT_EOF)
        {
            if(st.ttype==StreamTokenizer.TT_EOL || st.ttype==StreamTokenizer.TT_NUMBER)
            {
                st.nextToken();
                continue;
            }

            // mtllib and the token after it are skipped
            else if(st.ttype==StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("mtllib"))
            {
                // discard
                st.nextToken();
                st.nextToken();
                continue;
            }

            // is it an allowed word? If not just skip it
            else if(st.ttype==StreamTokenizer.TT_WORD && !(st.sval.equalsIgnoreCase("v")  ||
                    st.sval.equalsIgnoreCase("vt") ||
                    st.sval.equalsIgnoreCase("vn") ||
                    st.sval.equalsIgnoreCase("f")  ||
                    st.sval.equalsIgnoreCase("N")  ||
                    st.sval.equalsIgnoreCase("vc")
            )
            )
            {
                st.nextToken();
                continue;
            }
            String s = st.sval;

            if(s==null)
            {
                // not a word token
                return false;

            }
            else if(s.compareTo("v")==0)
            {
                double x,y,z;
                x=PCA.readDouble(st);
                y=PCA.readDouble(st);
                z=PCA.readDouble(st);
                Point3f p = new Point3f((float)x,(float)y,(float)z);
                vertices.add(p);
            }
            else if(s.compareTo("vn")==0)
            {
                double x,y,z;
                x=PCA.readDouble(st);
                y=PCA.readDouble(st);
                z=PCA.readDouble(st);
                Vector3f n = new Vector3f((float)x,(float)y,(float)z);
                normals.add(n);
            }
            else if(s.compareTo("vt")==0)
            {
                double x,y;
                x=PCA.readDouble(st);
                y=PCA.readDouble(st);
                TexCoord2f t = new TexCoord2f((float)x,(float)y);
                texCoords.add(t);
            }
            else if(s.compareTo("f")==0)
            {
                ArrayList<Integer> verts = new ArrayList<Integer>();
                ArrayList<Integer> norms = new ArrayList<Integer>();
                ArrayList<Integer> tcoords = new ArrayList<Integer>();
                st.nextToken();

                while (st.ttype != StreamTokenizer.TT_EOL)
                {
                    // vertices start at 1 - vector arrays start at 0
                    verts.add((int)(st.nval-1));
                    if (texCoords.size()!=0)
                    {
                        st.nextToken();
                        tcoords.add((int)st.nval - 1);
                    }
                    if (normals.size()!=0)
                    {
                        st.nextToken();
                        norms.add((int)st.nval - 1);
                    }
                    st.nextToken();
                }
                st.pushBack();
           /* This face now has to be made into triangles */
                for (int i = 2; i < verts.size(); i++) // for each triangle
                {
                    int v[] = new int[3];
                    int vn[] = new int[3];
                    int vt[] = new int[3];

                    // Fan of triangles from the first vertex
                    v[0] = verts.get(0).intValue();
                    v[1] = verts.get(i - 1).intValue();
                    v[2] = verts.get(i).intValue();

                    if (texCoords.size()!=0)
                    {
                        vt[0] = tcoords.get(0).intValue();
                        vt[1] = tcoords.get(i - 1).intValue();
                        vt[2] = tcoords.get(i).intValue();
                    }
                    if (normals.size()!=0)
                    {
                        vn[0] = norms.get(0).intValue();
                        vn[1] = norms.get(i - 1).intValue();
                        vn[2] = norms.get(i).intValue();
                    }
                    Triangle t = new Triangle();
                    t.vertices = v;
                    t.normals = vn;
                    t.texCoords = vt;
                    triangles.add(t);
                }
            }
            else if(s.compareTo("N")==0)
            {
                st.nextToken();
                N = (int)(st.nval);
            }
            // covariances
            else if(s.compareTo("vc")==0)
            {
                float xx,yy,zz,xy,xz,yz;
                xx = (float)PCA.readDouble(st);
                yy = (float)PCA.readDouble(st);
                zz = (float)PCA.readDouble(st);
                xy = (float)PCA.readDouble(st);
                xz = (float)PCA.readDouble(st);
                yz = (float)PCA.readDouble(st);

                Matrix3f m = new Matrix3f(xx,xy,xz,xy,yy,yz,xz,yz,zz);
                covariances.add(m);
            }
            else
            {
                // then just ignore the line
                while (st.ttype != StreamTokenizer.TT_EOL)
                {
                    st.nextToken();
                }
            }

            st.nextToken();
        }

        if(N==1 || covariances.size()!=vertices.size())
        {
            // This is because there was no variance information in the file
            // Write the default variance information - 1 data value
            // use zero mean for the data
            N=1;
            covariances = new Vector<Matrix3f>();

            for(int i=0; i<vertices.size(); i++)
            {
                Point3f p = vertices.elementAt(i);
                Matrix3f m = new Matrix3f(p.x*p.x,p.x*p.y,p.x*p.z,p.y*p.x,p.y*p.y,p.y*p.z,p.z*p.x,p.z*p.y,p.z*p.z);
                covariances.add(m);
            }

        }

        // Now read in image
        try
        {
            BufferedImage img = ImageIO.read(new File(imgFile));
            red = new FloatImage(img.getWidth(), img.getHeight());
            green = new FloatImage(img.getWidth(), img.getHeight());
            blue = new FloatImage(img.getWidth(), img.getHeight());
            FloatImage.convertImage(img, red, green, blue);

            if (texCoords.size() == 0) // no texture coordinates, so create them
            {
                for (int i = 0; i < vertices.size(); i++)
                {
                    Point3f v = vertices.get(i);
                    // offset the model coordinate by half the image size
                    // to get a full frontal image texture coordinate
                    TexCoord2f t = new TexCoord2f(v.x + red.getWidth() / 2, v.y + red.getHeight() / 2);
                    texCoords.add(t);
                }

                for (int i = 0; i < triangles.size(); i++)
                {
                    Triangle t = triangles.get(i);
                    t.texCoords = new int[3]; // create new texture indices
                    for (int j = 0; j < 3; j++)
                    {
                        t.texCoords[j] = t.vertices[j];
                    }
                }
            }
        }
        catch (IOException e)
        {
            // If cannot load the image then just use a default
            System.out.println("Unable to load image: "+imgFile);
            red = new FloatImage(1,1);
            green = new FloatImage(1,1);
            blue = new FloatImage(1,1);
            red.set(0,0,255.0f);
            green.set(0,0,255.0f);
            blue.set(0,0,150.0f);
            if (texCoords.size() == 0) // no texture coordinates, so create them
            {
                texCoords.add(new TexCoord2f(0,0));
            }
        }
        computeHalfEdges();

        if(normals.size()==0)
        { // no normals - calculate them
            calculateNormals();
        }

        objectFile = new File(objFile);
        return true;
    }
    /**
     * Write an object to obj format to the specified file
     * @param objFile The obj format file
     * @param imgFile The jpeg file for the texture image
     * @return true    successful
     * @throws IOException There was a problem writing the obj file or the texture image

    the format is

    the expression f 6/4/1 3/5/3 7/6/5 specifies a polygon using three vertices, with
    vertex 6 having texture 4 and normal 1, vertex 3 with texture 5 and normal 3, and
    vertex 7 with texture 6 and normal 5.

     texture coordinate is specified as

     vt   0.500 1       for u,v

     normal is specified as

    vn  6.777    -7.382   -9.902

    vertices are specified as

    v 0.00000 10.00000 2.00000

    */

    public boolean write(String objFile, String imgFile) throws IOException
    {
        FileWriter writer = new FileWriter(objFile);

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            writer.write("v "+p.x+" "+p.y+" "+p.z+"\n");
        }

        for(int i=0; i<normals.size(); i++)
        {
            Vector3f v = normals.elementAt(i);
            writer.write("vn "+v.x+" "+v.y+" "+v.z+"\n");
        }

        for(int i=0; i<texCoords.size(); i++)
        {
            TexCoord2f t = texCoords.elementAt(i);
            writer.write("vt "+t.x+" "+t.y+"\n");
        }

        for(int i=0; i<triangles.size(); i++)
        {
            Triangle t = triangles.elementAt(i);

            writer.write("f");
            for(int j=0; j<3; j++)
            {
                int v = (t.vertices[j]+1);
                int vn = (t.normals[j]+1);
                int vt = (t.texCoords[j]+1);

                // Need to put the normal and texture coordinate in the
                // right order
                writer.write(" "+v+"/"+vt+"/"+vn);
            }
            writer.write("\n");
        }

        writer.flush();
        writer.close();

        // write texture information to file
        BufferedImage img = FloatImage.reconvertImage(red,green,blue);

        FileOutputStream imFOS = new FileOutputStream(imgFile);
        ImageToJpeg.writeJpeg(img,imFOS,img.getWidth(),img.getHeight());
        imFOS.flush();
        imFOS.close();

        return(true);
    }
    /**
     * Write the geometry together with N and the vertex covariances
     * in obj format to the specified file, and the texture as a jpeg.
     * @param objFile The obj format file
     * @param imgFile The texture image
     * @return true    successful
     * @throws IOException There was a problem writing the obj file or the texture image
     */
    public boolean writeAverage(String objFile, String imgFile) throws IOException
    {
        FileWriter writer = new FileWriter(objFile);

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            writer.write("v "+p.x+" "+p.y+" "+p.z+"\n");
        }

        for(int i=0; i<normals.size(); i++)
        {
            Vector3f v = normals.elementAt(i);
            writer.write("vn "+v.x+" "+v.y+" "+v.z+"\n");
        }

        for(int i=0; i<texCoords.size(); i++)
        {
            TexCoord2f t = texCoords.elementAt(i);
            writer.write("vt "+t.x+" "+t.y+"\n");
        }

        for(int i=0; i<triangles.size(); i++)
        {
            Triangle t = triangles.elementAt(i);

            writer.write("f");
            for(int j=0; j<3; j++)
            {
                int v = (t.vertices[j]+1);
                int vn = (t.normals[j]+1);
                int vt = (t.texCoords[j]+1);

                // Need to put the normal and texture coordinate in the
                // right order
                writer.write(" "+v+"/"+vt+"/"+vn);

            }
            writer.write("\n");
        }

        // write N to the file - average number
        writer.write("N "+N+"\n");

        // write out the covariances of the vertices
        for(int i=0; i<covariances.size(); i++)
        {
            Matrix3f m = covariances.elementAt(i);

            writer.write("vc "+m.getElement(0,0) + " "+m.getElement(1,1) + " "+m.getElement(2,2) + " "+
                    m.getElement(0,1) + " "+m.getElement(0,2) + " "+m.getElement(1,2)+"\n");
        }

        writer.flush();
        writer.close();

        // write texture information to file
        BufferedImage img = FloatImage.reconvertImage(red,green,blue);
        ImageToJpeg.writeJpeg(img , new FileOutputStream(imgFile),img.getWidth(), img.getHeight());

        return(true);
    }
    public static int readShort(FileInputStream fis) throws IOException
    {
        int lsb = fis.read();
        int msb = fis.read();
        int xval = (msb<<8)|lsb;
        return(xval);
    }
    public static int readInt(FileInputStream fis) throws IOException
    {
        int xval = 0;
        for(int i=0; i<4; i++)
        {
            int b = fis.read();
            b=b<<(8*i);
            xval = xval | b;
        }
        return(xval);
    }

    public static long readLong(FileInputStream fis) throws IOException
    {
        long xval = 0;
        for(int i=0; i<4; i++)
        {
            long b = fis.read();
            b=b<<(8*i);
            xval = xval | b;
        }
        return(xval);
    }

    public static float readFloat(FileInputStream fis) throws IOException
    {
        int xval = 0;
        for(int i=0; i<4; i++)
        {
            int b = fis.read();
            b=b<<(8*i);
            xval = xval | b;
        }
        return(Float.intBitsToFloat(xval));
    }

    public static String readString(FileInputStream fis, int len) throws IOException
    {
        // readout a string of len characters and return it
        byte[] bytes = new byte[len];
        fis.read(bytes);
        return(new String(bytes));
    }
    /**
     * Need to flip pixel data around (reflect in horizontal axis).
     * So the order of the pixel rows is reversed.
     * @param pix pixel data, row by row
     * @param w pixel width of the image
     * @param h pixel height of the image
     */
    public static int[] flipImagePixels(int[] pix, int w, int h)
    {
        int[] newPix = new int[w*h];
        for(int y=0; y<h; y++)
        {
            for(int x=0; x<w; x++)
            {
                newPix[x + y*w] = pix[x + (h-y-1)*w];
            }
        }
        return(newPix);
    }
    /**
     * Read in an object in tsb format
     * @param filename File name of the tsb format file
     * @return true    successful
     * @throws FileNotFoundException The tsb file could not be found
     * @throws IOException There was a problem reading the file
     */
    public boolean importTSB(String filename) throws FileNotFoundException,IOException
    {
        FileInputStream fis = new FileInputStream(filename);

        int version = 0;
        int sigstrlen = 0;
        byte b1 = (byte)fis.read();
        byte b2 = (byte)fis.read();
        if(b1=='0' && b2=='0')
        {
            version = 0;
        }
        else if(b1=='0' && b2=='1')
        {
            version = 1;
        }
        else if(b1=='0' && b2=='2')
        {
            version = 2;
        }
        else if(b1=='0' && b2=='3')
        {
            version = 3;
        }
        switch(version)
        {
            case 0: sigstrlen=0; break;
            case 1: sigstrlen=94; break;
            case 2: sigstrlen=readInt(fis); break;
            case 3: sigstrlen=readInt(fis); break;
            default:
        }
        readString(fis,sigstrlen);	// skip the signature

        // read in polygon matrix data
        long Npolygons = readLong(fis);
        triangles = new Vector<Triangle>();
        if(version<2)
        {
            if(Npolygons>65536)
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = new Triangle();
                    tri.vertices[0] = (int)readLong(fis);
                    tri.vertices[1] = (int)readLong(fis);
                    tri.vertices[2] = (int)readLong(fis);
                    triangles.add(tri);
                }
            }
            else
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = new Triangle();
                    tri.vertices[0] = readShort(fis);
                    tri.vertices[1] = readShort(fis);
                    tri.vertices[2] = readShort(fis);
                    triangles.add(tri);
                }
            }
        }
        else
        {
            if(Npolygons>65536)
            {
                int v0,v1;
                for(int i=0; i<Npolygons; i++)
                {
                    // polygons are stored as triangle fans
                    int Nsides = fis.read();
                    if(Nsides!=3)
                        System.out.println("Non triangle polygon");
                    v0=(int)readLong(fis);
                    v1=(int)readLong(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        // Need to create (Nsides-2) triangles for this polygon
                        Triangle tri = new Triangle();
                        tri.vertices[0] = v0;
                        tri.vertices[1] = v1;
                        tri.vertices[2] = (int)readLong(fis);
                        v1 = tri.vertices[2];
                        triangles.add(tri);
                    }
                }
            }
            else
            {
                int v0,v1;
                for(int i=0; i<Npolygons; i++)
                {
                    int Nsides = fis.read();
                    if(Nsides!=3)
                        System.out.println("Non triangle polygon");
                    v0=readShort(fis);
                    v1=readShort(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        Triangle tri = new Triangle();
                        tri.vertices[0] = v0;
                        tri.vertices[1] = v1;
                        tri.vertices[2] = readShort(fis);
                        v1 = tri.vertices[2];
                        triangles.add(tri);
                    }
                }
            }
        }
        readLong(fis);

        // read in texture matrix coordinates
        if(version<2)
        {
            if(Npolygons>65536)
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = triangles.elementAt(i);
                    tri.texCoords[0] = (int)readLong(fis);
                    tri.texCoords[1] = (int)readLong(fis);
                    tri.texCoords[2] = (int)readLong(fis);
                }
            }
            else
            {
                for(int i=0; i<Npolygons; i++)
                {
                    Triangle tri = triangles.elementAt(i);
                    tri.texCoords[0] = readShort(fis);
                    tri.texCoords[1] = readShort(fis);
                    tri.texCoords[2] = readShort(fis);
                }
            }
        }
        else
        {
            if(Npolygons>65536)
            {
                int v0,v1;
                int j=0;
                for(int i=0; i<Npolygons; i++)
                {
                    // polygons are stored as triangle fans
                    int Nsides = fis.read();
                    v0=(int)readLong(fis);
                    v1=(int)readLong(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        // (Nsides-2) triangles for this polygon
                        Triangle tri = triangles.elementAt(j);
                        tri.texCoords[0] = v0;
                        tri.texCoords[1] = v1;
                        tri.texCoords[2] = (int)readLong(fis);
                        v1 = tri.texCoords[2];
                        j++;
                    }
                }
            }
            else
            {
                int v0,v1;
                int j=0;
                for(int i=0; i<Npolygons; i++)
                {
                    int Nsides = fis.read();
                    v0=readShort(fis);
                    v1=readShort(fis);
                    for(int k=2; k<Nsides; k++)
                    {
                        Triangle tri = triangles.elementAt(j);
                        tri.texCoords[0] = v0;
                        tri.texCoords[1] = v1;
                        tri.texCoords[2] = readShort(fis);
                        v1 = tri.texCoords[2];
                        j++;
                    }
                }
            }
        }
        long NtexCoords = readLong(fis);

        // read in texture coordinates
        texCoords = new Vector<TexCoord2f>();
        for(int i=0; i<NtexCoords; i++)
        {
            float x = readFloat(fis);
            float y = readFloat(fis);
            TexCoord2f t = new TexCoord2f(x,y);
            texCoords.add(t);
        }
        long Nvertices = readLong(fis);

        // read in vertex matrix coordinates
        vertices = new Vector<Point3f>();
        for(int i=0; i<Nvertices; i++)
        {
            float x = readFloat(fis);
            float y = readFloat(fis);
            float z = readFloat(fis);
            Point3f p = new Point3f(x,y,z);
            vertices.add(p);
        }

        int imgType = fis.read(); // 1 is grey scale, otherwise RGB

        // read in image height and width in pixels
        int h=(int)readLong(fis);
        int w=(int)readLong(fis);

        // the pixel data must fit in an array and in the rest of the file
        long bytesPerPixel = (imgType==1) ? 1 : 3;
        long remaining = fis.getChannel().size() - fis.getChannel().position();
        if(w<0 || h<0 || (long)w*h > Integer.MAX_VALUE || (long)w*h*bytesPerPixel > remaining)
        {
            fis.close();
            throw new IOException("Invalid image size "+w+"x"+h+" in "+filename);
        }

        int r,g,b;
        int[] pix = new int[w*h];
        for(int i=0; i<w*h; i++)
        {
            if(imgType==1)	// grey scale
            {
                b=fis.read(); g=b; r=b;
            }
            else
            {
                r=fis.read();
                g=fis.read();
                b=fis.read();
            }
            Color c = new Color(r,g,b);
            pix[i]=c.getRGB();
        }

        BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        // Need to flip the pixels around so reflect in horizontal axis
        pix = flipImagePixels(pix,w,h);

        img.setRGB(0,0,w,h,pix,0,w);
        red = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue = new FloatImage(img.getWidth(), img.getHeight());
        FloatImage.convertImage(img, red, green, blue);

        // create half-edge data structure
        computeHalfEdges();
        calculateNormals();

        // no variance information
        N=1;
        covariances = new Vector<Matrix3f>();

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            Matrix3f m = new Matrix3f(p.x*p.x,p.x*p.y,p.x*p.z,p.y*p.x,p.y*p.y,p.y*p.z,p.z*p.x,p.z*p.y,p.z*p.z);
            covariances.add(m);
        }
        return(true);
    }

    /**
     * Read in an object in binary STL format
     * @param filename File name of the STL format file
     * @return true    successful
     * @throws FileNotFoundException The STL file could not be found
     * @throws IOException There was a problem reading the file
     */
    public boolean importSTL(String filename) throws FileNotFoundException, IOException
    {
        FileInputStream fis = new FileInputStream(filename);
        byte[] header = new byte[80];
        fis.read(header);
        int count = readInt(fis);

        vertices = new Vector<Point3f>();
        texCoords = new Vector<TexCoord2f>();
        triangles = new Vector<Triangle>();
        normals = new Vector<Vector3f>();

        float x,y,z;

        // by default, create a single texture coordinate at (0,0)
        texCoords.add(new TexCoord2f(0,0));

        for(int i=0; i<count; i++)
        {
            x = readFloat(fis);
            y = readFloat(fis);
            z = readFloat(fis);
            normals.add(new Vector3f(x,y,z));

            Triangle tri = new Triangle();
            for(int k=0; k<3; k++)
            {
                x = readFloat(fis);
                y = readFloat(fis);
                z = readFloat(fis);

                vertices.add(new Point3f(x,y,z));
                tri.vertices[k] = vertices.size()-1;

                tri.normals[k] = normals.size()-1;
                tri.texCoords[k] = 0;   // only one texture coordinate
            }
            triangles.add(tri);
            readShort(fis);   // attribute byte count
        }

        groupPoints();
        // Create a default texture - single coloured
        red = new FloatImage(256,256);
        green = new FloatImage(256,256);
        blue = new FloatImage(256,256);
        for(int y1=0; y1<256; y1++)
        {
            for(int x1=0; x1<256; x1++)
            {
                red.set(x1,y1,255.f);
                green.set(x1,y1,255.f);
                blue.set(x1,y1,150.f);
            }
        }
        // create half-edge data structure
        computeHalfEdges();

        // no variance information
        N=1;
        covariances = new Vector<Matrix3f>();

        for(int i=0; i<vertices.size(); i++)
        {
            Point3f p = vertices.elementAt(i);
            Matrix3f m = new Matrix3f(p.x*p.x,p.x*p.y,p.x*p.z,p.y*p.x,p.y*p.y,p.y*p.z,p.z*p.x,p.z*p.y,p.z*p.z);
            covariances.add(m);
        }
        return(true);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  groupPoints
    ///
    ///  Finds vertices that lie at exactly the same position and makes the
    ///  triangles refer to a single one of them.
    ////////////////////////////////////////////////////////////////////////////
    void groupPoints()
    {
        Point3f min = (Point3f) vertices.get(0).clone();
        Point3f max = (Point3f) vertices.get(0).clone();

        for (int i = 1; i < vertices.size(); i ++) {         // Bounding box of all vertices
                Point3f p = vertices.get(i);
                if (p.x < min.x) min.x = p.x;
                if (p.y < min.y) min.y = p.y;
                if (p.z < min.z) min.z = p.z;
                if (p.x > max.x) max.x = p.x;
                if (p.y > max.y) max.y = p.y;
                if (p.z > max.z) max.z = p.z;
        }

        OctTree oct = new OctTree(min, max);
        Vector<Point3f> newVerts = new Vector<Point3f>();
        int[] pointMap = new int[vertices.size()];
        Point3f q = new Point3f();
        float radius = min.distance(max) / 100.0f;          // Search radius

        for (int i = 0; i < vertices.size(); i ++) {
                Point3f p = vertices.get(i);
                int k = oct.closestPoint(p, radius, q);

                if (k < 0) {                                    // Nothing nearby
                        oct.addPoint(p, i);
                        newVerts.add(p);
                        pointMap[i] = i;
                }
                else if (p.x == q.x && p.y == q.y && p.z == q.z)   // Identical point already stored
                        pointMap[i] = k;
                else {
                        oct.addPoint(p, i);
                        newVerts.add(p);
                        pointMap[i] = i;
                }
        }

        for (int i = 0; i < triangles.size(); i ++) {
                Triangle tri = triangles.get(i);
                for (int k = 0; k < 3; k ++)
                        tri.vertices[k] = pointMap[tri.vertices[k]];
        }
    }

    public boolean importWRL(String filename) throws FileNotFoundException, IOException
    {
        String  texture_file = null;
        boolean doFaceNormals = true;
        boolean perTriangleTextures = true;
        FileReader in = new FileReader(filename);
        StreamTokenizer st = new StreamTokenizer(in);

        st.parseNumbers();
        st.lowerCaseMode(true);
        st.slashSlashComments(true);
        st.slashStarComments(true);
        st.commentChar('#');
        st.whitespaceChars(',', ',');
        st.quoteChar('"');
        st.ordinaryChar('_');
        st.ordinaryChar('{');
        st.ordinaryChar('}');
        st.wordChars('_', '_');

        vertices = new Vector<Point3f>();
        texCoords= new Vector<TexCoord2f>();
        normals  = new Vector<Vector3f>();
        triangles= new Vector<Triangle>();
        TexCoord2f[] perVertexTexCoords = null;
        covariances = new Vector<Matrix3f>();

        st.nextToken();
        N = 1;

        while (st.ttype != StreamTokenizer.TT_EOF) {
                if (st.sval != null) {
                        if (st.sval.compareTo("texture") == 0) {       // Set Texture

                                while (st.sval != null && st.sval.compareTo("url") != 0)     // Search for the url field
                                        st.nextToken();
                                st.nextToken();

                                st.nextToken();
                                File f = new File(filename);
                                if (f.getParent() != null)
                                  texture_file = f.getParent() + File.separator + st.sval;       // Get filename of the texture
                                else texture_file = st.sval;
                                st.nextToken();
                        }
                        else
                        if (st.sval.compareTo("coordinate") == 0) {   // Set Coordinates
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();                         // points [

                                while (st.ttype == StreamTokenizer.TT_NUMBER) {
                                        st.pushBack();
                                        float  xc = (float) PCA.readDouble(st);
                                        float  yc = (float) PCA.readDouble(st);
                                        float  zc = (float) PCA.readDouble(st);
                                        Point3f p = new Point3f(xc, yc, zc);

                                        vertices.add(p);
                                        st.nextToken();
                                }
                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("Normals") == 0) {
                            st.nextToken();

                            while (st.ttype == StreamTokenizer.TT_NUMBER) {
                                st.pushBack();
                                float nx = (float) PCA.readDouble(st);
                                float ny = (float) PCA.readDouble(st);
                                float nz = (float) PCA.readDouble(st);
                                Vector3f    v    = new Vector3f(nx, ny, nz);

                                normals.add(v);
                                st.nextToken();
                            }
                        }

                        else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("texturecoordinate") == 0) {   // per-vertex tex coords
                                st.nextToken();                         // texturecoordinate
                                st.nextToken();
                                st.nextToken();
                                st.nextToken();                         // point [

                                while (st.ttype == StreamTokenizer.TT_NUMBER) {
                                        st.pushBack();
                                        float    xt = (float) PCA.readDouble(st);
                                        float    yt = (float) PCA.readDouble(st);
                                        TexCoord2f  t  = new TexCoord2f(xt, yt);

                                        texCoords.add(t);
                                        st.nextToken();
                                }
                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("coordindex") == 0) {
                                st.nextToken();                         // Skip coordIndex
                                st.nextToken();                         // [

                                int k = 0;
                                while (st.ttype == StreamTokenizer.TT_NUMBER) {          // Stop at ]
                                        int indx1 = (int) st.nval;
                                        st.nextToken();
                                        int indx2 = (int) st.nval;
                                        st.nextToken();
                                        if (triangles.size() <= k) {
                                                while (st.nval != -1) {
                                                        Triangle t = new Triangle();
                                                        t.vertices[0] = indx1;
                                                        t.vertices[1] = indx2;
                                                        t.vertices[2] = (int) st.nval;
                                                        indx2         = (int) st.nval;
                                                        triangles.add(t);
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        else {
                                                while (st.nval != -1) {
                                                        Triangle t = triangles.get(k);
                                                        t.vertices[0] = indx1;
                                                        t.vertices[1] = indx2;
                                                        t.vertices[2] = (int) st.nval;
                                                        indx2         = (int) st.nval;
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        st.nextToken();
                                }

                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD &&  st.sval.compareTo("texcoordindex") == 0) {   // Set Texture Coord Indices
                                perTriangleTextures = false;
                                st.nextToken();                         // texCoordIndex
                                st.nextToken();                         // [
                                int k = 0;
                                while (st.ttype == StreamTokenizer.TT_NUMBER) {          // Stop at ]
                                        int    t2 = (int) st.nval;
                                        st.nextToken();
                                        int    t3 = (int) st.nval;
                                        st.nextToken();
                                        if (triangles.size() <= k) {
                                                while (st.nval != -1) {
                                                        Triangle t = new Triangle();
                                                        t.texCoords[0] = t2;
                                                        t.texCoords[1] = t3;
                                                        t.texCoords[2] = (int) st.nval;
                                                        t3 = (int) st.nval;
                                                        triangles.add(t);
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        else {
                                                while (st.nval != -1) {
                                                        Triangle t = triangles.get(k);
                                                        t.texCoords[0] = t2;
                                                        t.texCoords[1] = t3;
                                                        t.texCoords[2] = (int) st.nval;
                                                        t3 = (int) st.nval;
                                                        st.nextToken();
                                                        k ++;
                                                }
                                        }
                                        st.nextToken();         // ,
                                }

                        }
                        else
                        if (st.ttype == StreamTokenizer.TT_WORD && st.sval.compareTo("normalIndex") == 0) {    // Set Normal Indices
                            doFaceNormals = false;
                            st.nextToken();         // normalIndex
                            st.nextToken();         // [
                            int k = 0;

                            while (st.ttype == StreamTokenizer.TT_NUMBER) {          // Stop at ]
                                Triangle t = triangles.elementAt(k);

                                for (int j = 0; j < 3; j ++) {
                                    t.normals[j] = (int) st.nval;
                                    st.nextToken();
                                    }

                                st.nextToken();         // ,
                                k ++;
                                }

                        }
                        else
                                st.nextToken();
                }
                else st.nextToken();
        }

        if (perTriangleTextures && perVertexTexCoords == null) {  // no texCoordIndex: texture coordinates follow the vertex indices
          for (int i = 0; i < triangles.size(); i ++) {
                Triangle t = triangles.get(i);

                for (int j = 0; j < 3; j ++)
                        t.texCoords[j] = t.vertices[j];
          }
        }
        else if (perVertexTexCoords != null) {   // texCoords given for each vertex
          for (int i = 0; i < vertices.size(); i ++)
                  texCoords.add(perVertexTexCoords[i]);
        }

        computeHalfEdges();
        if (doFaceNormals)
                calculateNormals();       // calculate face normals

        if (N == 1 || covariances.size() != vertices.size()) {       // initialise our covariance estimates
            N = 1;
            covariances = new Vector<Matrix3f>();

            for (int i = 0; i < vertices.size(); i ++) {
                Point3f   p = vertices.elementAt(i);
                Matrix3f  m = new Matrix3f(p.x * p.x, p.x * p.y, p.x * p.z,
                                           p.y * p.x, p.y * p.y, p.y * p.z,
                                           p.z * p.x, p.z * p.y, p.z * p.z);
                covariances.add(m);
            }
        }


        if (texture_file != null) {
            BufferedImage img = ImageIO.read(new File(texture_file));

            red   = new FloatImage(img.getWidth(), img.getHeight());
            green = new FloatImage(img.getWidth(), img.getHeight());
            blue  = new FloatImage(img.getWidth(), img.getHeight());
            FloatImage.convertImage(img, red, green, blue);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  importTFM
    ///
    ///  Reads a TFM range image: a text header (terminated by ENDTFM), a
    ///  grid of 16 bit points and an embedded texture image.
    ////////////////////////////////////////////////////////////////////////////
    public boolean importTFM(String filename) throws FileNotFoundException, IOException, InterruptedException
    {
        int width = 0;
        int height = 0;
        float res = 0.1f;
        FileInputStream fis = new FileInputStream(filename);
        String code = "";
        byte[] line = new byte[1000];

        while (!code.equals("ENDTFM")) {                   // Read the header lines
                int i = 0;
                byte b;
                do {
                        int c = fis.read();
                        if (c < 0 || i >= line.length - 1)
                                throw new IOException("Malformed TFM header in " + filename);
                        b = (byte) c;
                        line[i] = b;
                        i ++;
                } while (b != ';');
                line[i] = 0;
                fis.read();                                 // line end
                fis.read();
                String lineString = new String(line, "UTF-8");
                StringTokenizer st = new StringTokenizer(lineString, "=;");
                code = st.nextToken();
                if (code.equals("WIDTH")) {
                        String valString = st.nextToken();
                        width = Integer.parseInt(valString);
                }
                else if (code.equals("HEIGHT")) {
                        String valString = st.nextToken();
                        height = Integer.parseInt(valString);
                }
        }

        if (width < 0 || height < 0 || (long) width * height > fis.available())
                throw new IOException("Invalid TFM grid size in " + filename);

        int[][] validPoints = new int[width][height];     // vertex index of each grid point, -1 if none
        int k = 0;
        for (int y = 0; y < height; y ++)
                for (int x = 0; x < width; x ++)
                        validPoints[x][y] = -1;

        for (int y = 0; y < height; y ++) {
                for (int x = 0; x < width; x ++) {
                        int msb = fis.read();
                        if (msb != 0) {
                                validPoints[x][y] = k;
                                k ++;
                                int lsb = fis.read();
                                int zval = msb << 8 | lsb;
                                if ((zval & 0x8000) != 0) {         // 16 bit two's complement
                                        zval ^= 0xffff;
                                        zval ++;
                                        zval *= -1;
                                }
                                lsb = fis.read();
                                msb = fis.read();
                                int xval = msb << 8 | lsb;
                                if ((xval & 0x8000) != 0) {
                                        xval ^= 0xffff;
                                        xval ++;
                                        xval *= -1;
                                }
                                lsb = fis.read();
                                msb = fis.read();
                                int yval = msb << 8 | lsb;
                                if ((yval & 0x8000) != 0) {
                                        yval ^= 0xffff;
                                        yval ++;
                                        yval *= -1;
                                }
                                fis.read();
                                fis.read();
                                Point3f p = new Point3f(xval * res, yval * res, zval * res);
                                this.vertices.add(p);
                                TexCoord2f t = new TexCoord2f((float) x / width, (float) y / height);
                                this.texCoords.add(t);
                                Vector3f n = new Vector3f(0.0f, 0.0f, 1.0f);
                                this.normals.add(n);
                        }
                        else
                                validPoints[x][y] = -1;
                }
        }

        for (int y = 0; y < height - 1; y ++) {             // Two triangles per grid cell
                for (int x = 0; x < width - 1; x ++) {
                        if (validPoints[x][y] != -1 && validPoints[x + 1][y] != -1 && validPoints[x][y + 1] != -1) {
                                Triangle tri = new Triangle();
                                tri.vertices[0] = tri.texCoords[0] = tri.normals[0] = validPoints[x][y];
                                tri.vertices[1] = tri.texCoords[1] = tri.normals[1] = validPoints[x + 1][y];
                                tri.vertices[2] = tri.texCoords[2] = tri.normals[2] = validPoints[x][y + 1];
                                triangles.add(tri);
                        }
                        if (validPoints[x + 1][y + 1] != -1 && validPoints[x + 1][y] != -1 && validPoints[x][y + 1] != -1) {
                                Triangle tri = new Triangle();
                                tri.vertices[0] = tri.texCoords[0] = tri.normals[0] = validPoints[x + 1][y + 1];
                                tri.vertices[1] = tri.texCoords[1] = tri.normals[1] = validPoints[x + 1][y];
                                tri.vertices[2] = tri.texCoords[2] = tri.normals[2] = validPoints[x][y + 1];
                                triangles.add(tri);
                        }
                }
        }

        byte[] jpegArray = new byte[fis.available()];      // The rest of the file is the texture
        fis.read(jpegArray);
        ImageIcon ii = new ImageIcon(jpegArray);
        Image im = ii.getImage();
        BufferedImage img = ImageToBufferedImage(im, ii.getImageObserver());
        red   = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue  = new FloatImage(img.getWidth(), img.getHeight());
        FloatImage.convertImage(img, red, green, blue);

        computeHalfEdges();
        calculateNormals();

        N = 1;                                              // initialise our covariance estimates
        covariances = new Vector<Matrix3f>();
        for (int i = 0; i < this.vertices.size(); i ++) {
                Point3f   p = this.vertices.elementAt(i);
                Matrix3f  m = new Matrix3f(p.x * p.x, p.x * p.y, p.x * p.z,
                                           p.y * p.x, p.y * p.y, p.y * p.z,
                                           p.z * p.x, p.z * p.y, p.z * p.z);
                covariances.add(m);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getGeometry
    ///
    ///  Function to get the visual geometry
    ////////////////////////////////////////////////////////////////////////////
    public javax.media.j3d.TriangleArray getGeometry()
    {
        TriangleArray ta = new TriangleArray(triangles.size() * 3,
                                                     GeometryArray.COORDINATES |
                                                     GeometryArray.NORMALS |
                                                     GeometryArray.TEXTURE_COORDINATE_2);
        for (int i = 0; i < triangles.size(); i ++) {
                Triangle t = triangles.elementAt(i);

                for (int j = 0; j < 3; j ++) {
                        Point3f p  = vertices.elementAt(t.vertices[j]);
                        ta.setCoordinate(3 * i + j, p);

                        Vector3f v  = normals.elementAt(t.normals[j]);
                        ta.setNormal(3 * i + j, v);

                        TexCoord2f vt = texCoords.elementAt(t.texCoords[j]);
                        ta.setTextureCoordinate(0, 3 * i + j, vt);
                }
        }

        return ta;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getAppearance
    ///
    ///  Function to get the visual appearance.
    ////////////////////////////////////////////////////////////////////////////
    public Appearance getAppearance() throws InterruptedException
    {
        return getAppearance(red, green, blue);
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getAppearance
    ///
    ///  Function to get the visual appearance from the given colour planes.
    ////////////////////////////////////////////////////////////////////////////
    public static Appearance getAppearance(FloatImage red, FloatImage green, FloatImage blue) throws InterruptedException
    {
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        int t = (int) (0.5 + Math.log(img.getWidth()) / Math.log(2));            // Round the sizes to the nearest power of two
        int w = (int) Math.pow(2, t);
        t = (int) (0.5 + Math.log(img.getHeight()) / Math.log(2));
        int h = (int) Math.pow(2, t);
        ImageIcon ii = new ImageIcon(img);

        BufferedImage imgResized = ImageToBufferedImage(img.getScaledInstance(w, h, Image.SCALE_DEFAULT), ii.getImageObserver());    // Power-of-two size

        Texture2D tex = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, imgResized.getWidth(), imgResized.getHeight());
        ImageComponent2D ic = new ImageComponent2D(ImageComponent.FORMAT_RGB, imgResized);
        tex.setMagFilter(Texture.NICEST);
        tex.setImage(0, ic);
        tex.setCapability(4);       // Set various capabilities for the texture
        tex.setCapability(7);
        tex.setCapability(0);
        tex.setCapability(1);
        tex.setEnable(true);
        ic.setCapability(ImageComponent.ALLOW_IMAGE_READ); // Set various capabilities for the image component
        ic.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
        Appearance app = new Appearance();
        app.setCapability(2);
        app.setCapability(3);
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        pa.setCapability(2);
        pa.setCapability(3);
        app.setPolygonAttributes(pa);
        app.setCapability(18);
        app.setCapability(19);
        app.setCapability(14);
        app.setCapability(15);
        app.setCapability(11);
        TextureAttributes ta = new TextureAttributes();
        ta.setTextureMode(TextureAttributes.MODULATE);
        app.setTextureAttributes(ta);
        app.setTexture(tex);
        Material mat = new Material(new Color3f(.5f,.5f,.5f),
                                    new Color3f(.0f,.0f,.0f),
                                    new Color3f(.4f,.4f,.4f),
                                    new Color3f(.1f,.1f,.1f), 
                                    16.0f);
        mat.setEmissiveColor(new Color3f(0.0f, 0.0f, 0.0f));
        mat.setLightingEnable(true);
        mat.setCapability(Material.ALLOW_COMPONENT_READ);
        mat.setCapability(Material.ALLOW_COMPONENT_WRITE);
        app.setCapability(0);
        app.setCapability(1);
        app.setMaterial(mat);
                                    
        return app;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getShape3D
    ///
    ///  Function to get a shape3D that can be displayed in our 3D display.
    ////////////////////////////////////////////////////////////////////////////
    public Shape3D getShape3D() throws InterruptedException
    {
        TriangleArray ta = getGeometry();
        Appearance app = getAppearance();
        Shape3D shape = new Shape3D(ta, app);
        GeometryArray g = (GeometryArray) shape.getGeometry();

        shape.setGeometry(g);

        shape.setBoundsAutoCompute(true);
        shape.setCapability(12);
        shape.setCapability(13);
        shape.setCapability(13);
        shape.setCapability(14);
        shape.setCapability(15);
        shape.setCapability(9);
        shape.setCapability(10);
        shape.setCapability(3);
        shape.setCapability(4);
        shape.setCapability(1);
        g.setCapability(0);
        g.setCapability(1);
        g.setCapability(6);
        g.setCapability(7);
        g.setCapability(8);
        g.setCapability(21);
        g.setCapability(19);
        g.setCapability(4);
        g.setCapability(17);
        g.setCapability(5);

        PickTool.setCapabilities(shape, 4100);

        return shape;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///  getGeometry
    ///
    ///  We can also get a version of the object where each vertex may
    ///  have a different color.
    ////////////////////////////////////////////////////////////////////////////
    public javax.media.j3d.TriangleArray getGeometry(Color3b[] color)
    {
        TriangleArray ta = new TriangleArray(triangles.size() * 3,
                                                     GeometryArray.COORDINATES |
                                                     GeometryArray.NORMALS |
                                                     GeometryArray.COLOR_3);
        for (int i = 0; i < triangles.size(); i ++) {
                Triangle t = triangles.elementAt(i);

                for (int j = 0; j < 3; j ++) {
                        Point3f p  = vertices.elementAt(t.vertices[j]);
                        ta.setCoordinate(3 * i + j, p);

                        Vector3f v  = normals.elementAt(t.normals[j]);
                        ta.setNormal(3 * i + j, v);

                        if (color[t.vertices[j]] == null)
                          System.out.println("Null Color!");
                        else
                          ta.setColor(3 * i + j, color[t.vertices[j]]);
                }
        }

        return ta;
    }    

    // create a new Shape3D from the loaded object, using the given colours.
    public Shape3D getShape3D(Color3b[] colors){
        // Vertex colours are handed straight to getGeometry, and this variant sets no texture, so
        // the colours alone give the surface its look.
        TriangleArray ta = getGeometry(colors);
        // The appearance of the object
        Appearance app = new Appearance();
        // Capability bits are passed as raw integers and must be set before the shape goes live,
        // or later reads and writes of that part fail.
        app.setCapability(11);

        PolygonAttributes pa = new PolygonAttributes();
        // Culling is off so both sides of the surface are drawn, and the back-face normal flip
        // lets the inner side be lit using reversed normals.
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        pa.setCapability(2);
        pa.setCapability(3);
        app.setPolygonAttributes(pa);

        app.setCapability(18);
        app.setCapability(19);

        // create lighting
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(0.5f, 0.5f, 0.5f), // Ambient colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Emissive colour
                    new Color3f(0.4f, 0.4f, 0.4f), // Diffuse colour
                    new Color3f(0.1f, 0.1f, 0.1f), // Specular colour
                    16.0f); // Shininess
        mat.setEmissiveColor(new Color3f(0.0f, 0.0f, 0.0f));
        // With lighting enabled, the grey ambient, diffuse and specular colours above respond to
        // the scene's lights.
        mat.setLightingEnable(true);
        mat.setCapability(0);
        mat.setCapability(1);
        app.setCapability(0);
        app.setCapability(1);
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);
        // g is the same TriangleArray passed to the constructor, fetched back so its own
        // capability bits can be set.
        GeometryArray g = (GeometryArray) shape.getGeometry();
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability(12);
        shape.setCapability(13);
        shape.setCapability(14);
        shape.setCapability(15);
        shape.setCapability(9);
        shape.setCapability(10);
        shape.setCapability(3);
        shape.setCapability(4);
        shape.setCapability(1);
        g.setCapability(0);
        g.setCapability(1);
        g.setCapability(8);
        g.setCapability(21);
        g.setCapability(19);
        g.setCapability(4);
        g.setCapability(17);
        g.setCapability(5);

        // this ensures that the objects can be picked correctly using a pickTool.
        PickTool.setCapabilities(shape, 4100);
        return shape;
    }

    // create a new Shape3D for this object with the template drawn onto its texture.
    public Shape3D getShape3D(Template template)
            throws InterruptedException {
        // Built without per-vertex colours, because here the texture supplies the surface colour.
        TriangleArray ta = getGeometry();

        // The appearance of the object
        Appearance app = new Appearance();
        app.setCapability(11);

        // now render the template onto the texture map image.
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);

        // round each image dimension to the nearest power of two
        int p = (int)(0.5+Math.log(img.getWidth()) / Math.log(2.0));
        // Rounds log2 of each side to the nearest integer. For example, a width of 300 gives log2
        // 8.23, plus 0.5 is 8.73, truncated to 8, so w is 256; a width of 400 gives 9.14, so w is
        // 512.
        int w = (int)Math.pow(2.0, p);
        p = (int)(0.5+Math.log(img.getHeight()) / Math.log(2.0));
        int h = (int)Math.pow(2.0, p);

        // The icon is used only to obtain an image observer for the conversion of the scaled
        // image.
        ImageIcon ii = new ImageIcon(img);
        // now create a new buffered image holding the resized image.
        BufferedImage imgResized = ImageToBufferedImage(
                            img.getScaledInstance(w, h, 1),
                            ii.getImageObserver());
        // The texture size is taken from the resized image so that it matches the image component
        // set on it below.
        Texture2D tex = new Texture2D(1, 5,
                                      imgResized.getWidth(),
                                      imgResized.getHeight());
        // Drawing goes onto the resized copy, so the template lines appear in the texture but
        // leave the colour channels untouched. Template coordinates are scaled from the original
        // size to the new one, so 300 pixels resized to 256 gives a factor of about 0.853.
        Graphics imgG = imgResized.getGraphics();

        // draw the template onto the resized image, scaled to its size.
        template.drawZoomed(imgG, 0, 0, 
                         (float) w / img.getWidth(), (float) h / img.getHeight());

        // The image component is created only after drawing, so it captures the template lines.
        ImageComponent2D ic = new ImageComponent2D(1, imgResized);
        tex.setImage(0, ic);

        tex.setCapability(4);
        tex.setCapability(7);
        ic.setCapability(2);
        ic.setCapability(3);

        app.setCapability(2);
        app.setCapability(3);

        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        app.setPolygonAttributes(pa);
        app.setTexture(tex);
        // create lighting
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(1.0f, 1.0f, 1.0f), // Ambient colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Emissive colour
                    new Color3f(1.0f, 1.0f, 1.0f), // Diffuse colour
                    new Color3f(0.5f, 0.5f, 0.5f), // Specular colour
                    16.0f); // Shininess
        // White ambient and diffuse colours with a grey specular highlight, brighter than the
        // untextured variant.
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);
        GeometryArray g = (GeometryArray) shape.getGeometry();
        // This reassigns the geometry the shape already holds.
        shape.setGeometry (g);
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability (12);
        shape.setCapability (13);
        shape.setCapability (14);
        shape.setCapability (15);
        shape.setCapability (9);
        shape.setCapability (10);
        shape.setCapability (3);
        shape.setCapability (4);
        shape.setCapability (1);
        app.setCapability(11);
        g.setCapability (0);
        g.setCapability (1);
        g.setCapability (6);
        g.setCapability (7);
        g.setCapability (8);
        g.setCapability (21);
        g.setCapability (19);
        g.setCapability (4);
        g.setCapability (17);
        g.setCapability (5);
        // this ensures that the objects can be picked correctly using a pickTool.
        PickTool.setCapabilities(shape, 4100);
        return shape;

    }

//-------------------------------------------------------------------------
    // creates a new array of triangles for this object in which the vertices have
    // been transformed into a cylinder map around the vertical axis. The mean centre
    // of the new vertices is returned in newCentre and their spread in R[0].
    public TriangleArray getCylinderGeometry(Point3f newCentre, Float[] R){
        // mat accumulates the sum of [p 1][p 1]^T over every triangle corner, while xvec and yvec
        // accumulate [p 1] weighted by u and by flipped v. Inverting mat and transforming the two
        // sums gives least-squares coefficients of u and v as linear functions of position, and
        // these are printed.
        Matrix4d mat = new Matrix4d();
        Vector4d yvec = new Vector4d();
        Vector4d xvec = new Vector4d();
        // The centre and maximum radius come from getCentre and getMaxRadius. For example, a maxR
        // of 10 moves the axis from z = c to z = c - 5 before any angles are measured.
        Point3f centre = getCentre();
        float maxR = getMaxRadius(centre);
        // shift the centre back along z by half the maximum radius.
        centre.sub(new Vector3f(0, 0, maxR / 2.0f));
        // compute the X and Y vectors
        for (int i = 0; i < triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            // A vertex shared by several triangles is added once per triangle, so it weighs more
            // in the fit.
            for (int v = 0; v < 3; v++) {
                Point3f p = vertices.elementAt(tri.vertices[v]);
                TexCoord2f t = texCoords.elementAt(tri.texCoords[v]);
                Matrix4d m2 = new Matrix4d((double) p.x * p.x, (double) p.x * p.y, (double) p.x * p.z, p.x,
                                           (double) p.y * p.x, (double) p.y * p.y, (double) p.y * p.z, p.y,
                                           (double) p.z * p.x, (double) p.z * p.y, (double) p.z * p.z, p.z,
                                           p.x, p.y, p.z, 1);
                mat.add(m2);
                yvec.x += p.x * (1.0 - t.y);    // flip the v direction
                yvec.y += p.y * (1.0 - t.y);
                yvec.z += p.z * (1.0 - t.y);
                yvec.w += (1.0 - t.y);
                xvec.x += p.x * t.x;
                xvec.y += p.y * t.x;
                xvec.z += p.z * t.x;
                xvec.w += t.x;
            }
        }
        mat.invert();
        mat.transform(yvec);
        mat.transform(xvec);
        System.out.println("xvec = " + xvec);
        System.out.println("yvec = " + yvec);
        // fixed axes: up is y, V is z and U is x.
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f V = new Vector3f(0, 0, 1);
        Vector3f U = new Vector3f(1, 0, 0);
        V.normalize();
        U.normalize();
        // for each vertex, calculate its X and Y values and compute
        // its position in the cylinder map.
        double startAng = Math.PI / 4.0;
        double maxAng = 3.0 * Math.PI / 2.0;
        System.out.println("maxAng = " + maxAng);
        System.out.println("startAng = " + startAng);
        // Has one entry per triangle corner, so shared vertices are duplicated and each corner
        // gets its own normal and texture coordinate.
        TriangleArray ta = new TriangleArray (triangles.size()*3,
                TriangleArray.COORDINATES | TriangleArray.NORMALS | TriangleArray.TEXTURE_COORDINATE_2);
        Vector<Point3f> newVerts = new Vector<Point3f>();
        // newCentre is an output parameter; it is zeroed here before the mapped points are summed
        // into it.
        newCentre.z = newCentre.y = newCentre.x = 0;
        // Running sum of the squared lengths of the mapped points, used below for the spread.
        float sx2y2z2 = 0.0f;
        for (int i = 0; i < vertices.size(); i++) {
            Point3f p = vertices.elementAt(i);
            Vector3f pV = new Vector3f(p);
            pV.sub(centre);
            float X = pV.dot(U);
            float Y = pV.dot(V);
            // atan2 gives -PI to PI, and the shift and scale below map startAng to 0 and startAng
            // + maxAng to 1. For example, X = 1, Y = 0 gives atan2 0, plus PI, so (PI - PI/4)/(1.5
            // PI) = 0.5; X = -1, Y = 0 gives about 1.167. Values therefore span roughly -0.167 to
            // 1.167.
            double theta = Math.atan2(Y, X);
            theta += Math.PI;   // now lies in range 0 to 2*PI
            theta = (theta - startAng) / maxAng;
            double py = pV.dot(up);
            // Distance from the vertical axis in the x-z plane, relative to the shifted centre.
            double depth = Math.sqrt(X * X + Y * Y);
           
            // The angle is scaled by 5 times maxR; with maxR 10, a theta of 0.5 gives x = 25.
            Point3f np = new Point3f ((float) (theta * maxR * 5),  // the co-ordinates are (theta, height, depth)
                               (float) py,
                               (float) depth);
            newVerts.add(np);
            newCentre.add(np);
            sx2y2z2 += (np.x * np.x + np.y * np.y + np.z * np.z);
        }
        // With no vertices, the scale factor is infinite and the centre becomes NaN.
        newCentre.scale(1.0f / vertices.size());   // compute mean centre.
        sx2y2z2 = sx2y2z2 / vertices.size();
        // Root-mean-square distance from the mean: the mean squared length minus the squared
        // length of the mean. For mapped points (0,0,0) and (2,0,0), the mean is (1,0,0) and the
        // mean squared length is 2, so sqrt(2 - 1) gives 1.
        maxR = (float)Math.sqrt(sx2y2z2 - (newCentre.x * newCentre.x + newCentre.y * newCentre.y +
                                           newCentre.z * newCentre.z));
        // Only R[0] is written, so callers must pass an array of length at least 1.
        R[0] = new Float(maxR);       // pass back the radius
        for (int i = 0; i < triangles.size(); i++) {
            Triangle t = triangles.elementAt(i);
            for (int j = 0; j < 3; j++) {
                Point3f p = newVerts.elementAt(t.vertices[j]);
                ta.setCoordinate(3 * i + j, p);
                // Normals and texture coordinates are the original ones; only the positions are
                // unrolled.
                Vector3f v = normals.elementAt(t.normals[j]);
                ta.setNormal(i * 3 + j, v);
                TexCoord2f vt = texCoords.elementAt(t.texCoords[j]);
                ta.setTextureCoordinate(0, i * 3 + j, vt);
            }
        }
        return ta;
    }

//-------------------------------------------------------------------------
    // create a new Shape3D from the cylinder geometry
    public Shape3D getCylinderShape3D(Point3f newCentre, Float[] R) throws InterruptedException {
        // Fills newCentre and R[0] through getCylinderGeometry before the texture is built.
        TriangleArray ta = getCylinderGeometry(newCentre, R);
        // The appearance of the object
        Appearance app = new Appearance();
        // The same power-of-two resampling as the other textured variants, with nothing drawn on
        // the image.
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        // round each image dimension to the nearest power of two
        int p = (int)(0.5+Math.log(img.getWidth()) / Math.log(2.0));
        int w = (int)Math.pow(2.0, p);
        p = (int)(0.5+Math.log(img.getHeight()) / Math.log(2.0));
        int h = (int)Math.pow(2.0, p);

        ImageIcon ii = new ImageIcon(img);
        // now create a new buffered image holding the resized image.
        BufferedImage imgResized = ImageToBufferedImage(
                            img.getScaledInstance(w, h, 1),
                            ii.getImageObserver());
        Texture2D tex = new Texture2D(1, 5,
                                      imgResized.getWidth(),
                                      imgResized.getHeight());

        ImageComponent2D ic = new ImageComponent2D(1, imgResized);
        tex.setImage(0, ic);

        tex.setCapability(4);
        tex.setCapability(7);
        ic.setCapability(2);
        ic.setCapability(3);

        app.setCapability(2);
        app.setCapability(3);

        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        app.setPolygonAttributes(pa);
        app.setTexture(tex);
        // A white emissive colour with black diffuse makes the shading independent of light
        // direction, apart from the specular term.
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(0.5f, 0.5f, 0.5f), // Ambient colour
                    new Color3f(1.0f, 1.0f, 1.0f), // Emissive colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Diffuse colour
                    new Color3f(0.5f, 0.5f, 0.5f), // Specular colour
                    16.0f); // Shininess
        mat.setShininess(16);
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);

        GeometryArray g = (GeometryArray) shape.getGeometry();
        shape.setGeometry (g);
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability (12);
        shape.setCapability (13);
        shape.setCapability (14);
        shape.setCapability (15);
        shape.setCapability (9);
        shape.setCapability (10);
        shape.setCapability (3);
        shape.setCapability (4);
        shape.setCapability (1);
        g.setCapability (0);
        g.setCapability (1);
        g.setCapability (6);
        g.setCapability (7);
        g.setCapability (8);
        g.setCapability (21);
        g.setCapability (19);
        g.setCapability (4);
        g.setCapability (17);
        g.setCapability (5);
        PickTool.setCapabilities(shape, 4100);
        return shape;
    }

//-------------------------------------------------------------------------
    // find vertex closest to point p
    public int closestVertex(Point3f p){
        // A linear scan from vertex 0 in which ties keep the lower index. An empty vertex list
        // makes elementAt(0) throw ArrayIndexOutOfBoundsException.
        Point3f q = vertices.elementAt(0);
        float min = p.distance(q);
        int v = 0;
        for (int i = 1; i < vertices.size(); i++){
            q = vertices.elementAt(i);
            float dist = p.distance(q);
            if (dist < min){
                min = dist;
                v = i;
            }
        }
        return v;
    }

//-------------------------------------------------------------------------
    // return true if p lies inside triangle t, tested through its texture coordinates
    public static boolean inside(Triangle3D t, Point3d p){
        // Converts p to texture coordinates through the triangle and tests those; the distance of
        // p from the triangle's plane is not checked here.
        TexCoord2f tc = t.getTexCoord(p);
        return t.inside(tc.x, tc.y);
    }

    // return which triangle in tri3d contains p in 3d, or -1 if none.
    public static int getTriangleContaining(Vector<Triangle3D> tri3d, Point3d p){
        // Returns the first match in list order, so overlapping triangles resolve to the lower
        // index.
        for (int i = 0; i < tri3d.size(); i++){
            Triangle3D t3d = tri3d.elementAt(i);
            if (inside(t3d, p)){
               // only accept triangles whose plane lies close to p
               if (Math.abs(t3d.getNormalDistance(p)) < 2){
                   return i;
               }
            }
        }
        return -1;
    }

// -------------------------------------------------------------------------

    // Finds the point in the 3d object which corresponds to the 2d texCoord tc
    public static Point3d getPointFromTexCoord(Vector tri3d, TexCoord2f tc){
        // Tests in texture space only and returns the first containing triangle's point for tc, or
        // null if tc lies in no triangle.
        for (int i = 0; i < tri3d.size(); i++){
            Triangle3D t3d = (Triangle3D)tri3d.elementAt(i);
            if (t3d.inside(tc.x, tc.y)){
                return t3d.getPoint(tc);
            }
        }
        return null;
    }

//----------------------------------------------------------------------------

    // create a Shape3D for this object with the edges of the 3D template drawn onto
    // its texture as shortest paths over the surface.
    public Shape3D getShape3D(Template3D t3d) throws InterruptedException {

        // first create the geometry, then draw the template edges onto the texture.
        TriangleArray ta = getGeometry();

        // The appearance of the object
        Appearance app = new Appearance();

        // The same power-of-two resampling as the template variant, with the drawn edges added
        // below.
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        // round each image dimension to the nearest power of two
        int p = (int)(0.5+Math.log(img.getWidth()) / Math.log(2.0));
        int w = (int)Math.pow(2.0, p);
        p = (int)(0.5+Math.log(img.getHeight()) / Math.log(2.0));
        int h = (int)Math.pow(2.0, p);

        ImageIcon ii = new ImageIcon(img);
        // now create a new buffered image holding the resized image.
        BufferedImage imgResized = ImageToBufferedImage(
                            img.getScaledInstance(w, h, 1),
                            ii.getImageObserver());
        Texture2D tex = new Texture2D(1, 5,
                                      imgResized.getWidth(),
                                      imgResized.getHeight());
        Graphics imgG = imgResized.getGraphics();

        // now set up array which maps vertex numbers of the object onto tex coordinates.
        int[] texToVert = new int [vertices.size()];
        // texToVert is indexed by vertex number and holds a texture-coordinate index. A vertex
        // used by several triangles keeps the index from the last one scanned, and a vertex in no
        // triangle keeps 0.
        for (int i = 0; i < triangles.size(); i++){   // for all triangles
            Triangle t = triangles.elementAt(i);
            for (int j = 0; j < 3; j++){    // for all vertices
                texToVert[t.vertices[j]] = t.texCoords[j];
            }
        }

        // For all the edges compute shortest paths, and draw as lines on texture.
        ArrayList edges = t3d.getEdges();
        // paths is read as a chain of links: paths[x] is the next vertex toward v1, and -1 marks a
        // vertex with no link.
        Iterator iter = edges.iterator();
        while (iter.hasNext()){
            Edge e = (Edge)iter.next();
            Point3f p1 = new Point3f(t3d.getPoint(e.getSource()));
            Point3f p2 = new Point3f(t3d.getPoint(e.getTarget()));
            // Template edge ends snap to the nearest mesh vertex, so lines start and end there
            // rather than at the exact template points.
            int v1 = closestVertex(p1);
            int v2 = closestVertex(p2);
            // compute shortest path between 'from' and 'to'.
            int[] paths = shortestPath(v1, v2);
            // now follow paths from v2 to v1
            int current = v2;
            // The walk stops on reaching v1, or at a -1 link when v2 does not connect to v1, which
            // leaves only a partial line drawn.
            imgG.setColor (Color.red);
            TexCoord2f t1 = texCoords.elementAt(texToVert[current]);
            while ((current != v1) && (current != -1)){
                int next = paths[current];
                if (next == -1) break;
                TexCoord2f t2 = texCoords.elementAt(texToVert[next]);
                // Texture coordinates scale by the power-of-two size. For example, u 0.25 at w 256
                // gives x 64, and v 0.25 at h 256 gives row 192 after the flip.
                int x1 = (int) (t1.x * w);
                int y1 = (int) ((1.0 - t1.y) * h);    // invert y axis, it's upside down.
                int x2 = (int) (t2.x * w);
                int y2 = (int) ((1.0 - t2.y) * h);
                imgG.drawLine(x1, y1, x2, y2);
                t1 = t2;
                current = next;
            }
            // mark nearest points with small circles.
            t1 = texCoords.elementAt(texToVert[v1]);
            // The green circles of radius 5 pixels mark both snapped vertices, and they are drawn
            // even when no path was found.
            TexCoord2f t2 = texCoords.elementAt(texToVert[v2]);
            int x1 = (int) (t1.x * w);
            int y1 = (int) ((1.0 - t1.y) * h);    // invert y axis, it's upside down.
            int x2 = (int) (t2.x * w);
            int y2 = (int) ((1.0 - t2.y) * h);
            imgG.setColor (Color.green);
            imgG.fillOval(x1 - 5, y1 - 5, 10, 10);
            imgG.fillOval(x2 - 5, y2 - 5, 10, 10);
        }
        // The image component is created after all edges are drawn, so it holds every line and
        // marker.
        ImageComponent2D ic = new ImageComponent2D(1, imgResized);
        tex.setImage(0, ic);

        tex.setCapability(4);
        tex.setCapability(7);
        ic.setCapability(2);
        ic.setCapability(3);

        app.setCapability(2);
        app.setCapability(3);
        app.setCapability(11);
        PolygonAttributes pa = new PolygonAttributes();
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        app.setPolygonAttributes(pa);
        app.setTexture(tex);
      
        // create lighting
        Material mat =
              new javax.media.j3d.Material(
                    new Color3f(1.0f, 1.0f, 1.0f), // Ambient colour
                    new Color3f(0.0f, 0.0f, 0.0f), // Emissive colour
                    new Color3f(1.0f, 1.0f, 1.0f), // Diffuse colour
                    new Color3f(0.5f, 0.5f, 0.5f), // Specular colour
                    16.0f); // Shininess
        app.setMaterial(mat);

        Shape3D shape = new Shape3D (ta, app);
        GeometryArray g = (GeometryArray) shape.getGeometry();
        shape.setGeometry (g);
        shape.setBoundsAutoCompute (true);
        // capability bits for reading and writing geometry, appearance and picking data
        shape.setCapability (12);
        shape.setCapability (13);
        shape.setCapability (14);
        shape.setCapability (15);
        shape.setCapability (9);
        shape.setCapability (10);
        shape.setCapability (3);
        shape.setCapability (4);
        shape.setCapability (1);
        g.setCapability (0);
        g.setCapability (1);
        g.setCapability (6);
        g.setCapability (7);
        g.setCapability (8);
        g.setCapability (21);
        g.setCapability (19);
        g.setCapability (4);
        g.setCapability (17);
        g.setCapability (5);
     
        // this ensures that the objects can be picked correctly using a pickTool.
        PickTool.setCapabilities(shape, 4100);

        return shape;
    }

    // return a branch group which contains a set of shapes, one for each complete
    // shortest path between two ends of an edge.
    public BranchGroup getShortestPaths(Template3D t3d){
        // For all the edges compute shortest paths, and build shapes
        ArrayList edges = t3d.getEdges();
        Iterator iter = edges.iterator();
        // Holds one Shape3D per template edge, each with a default Appearance.
        BranchGroup group = new BranchGroup();
        while (iter.hasNext()){
            Edge e = (Edge)iter.next();
            Point3f p1 = new Point3f(t3d.getPoint(e.getSource()));
            Point3f p2 = new Point3f(t3d.getPoint(e.getTarget()));
            int v1 = closestVertex(p1);
            int v2 = closestVertex(p2);
            // compute shortest path between 'from' and 'to'.
            int paths[] = shortestPath(v1, v2);
            // count the path length first, since a LineArray's vertex count
            // is fixed when it is created.
            int current = v2;
            // Two passes follow the same chain: the first sizes the LineArray and the second fills
            // it. For v2 → a → v1, len is 2, giving 4 coordinates: (v2, a) and (a, v1).
            int next, len = 0;
            while ((current != v1) && (current != -1)){
                next = paths[current];
                len++;
                if (next == -1) break;
                current = next;
            }
            LineArray la = new LineArray (len * 2, GeometryArray.COORDINATES);
            int i = 0;
            current = v2;
            Point3f t1 = vertices.elementAt(current);
            while ((current != v1) && (current != -1)){
                next = paths[current];
                if (next == -1) break;
                Point3f t2 = vertices.elementAt(next);
                // Both ends are written for each segment, so interior vertices appear twice, since
                // a LineArray draws independent pairs.
                la.setCoordinate(i, t1); i++;
                la.setCoordinate(i, t2); i++;
                t1 = t2;
                current = next;
            }

            Appearance app = new Appearance();
            Shape3D sh = new Shape3D(la, app);
            group.addChild(sh);
        }
        // Capabilities are set while the group is not yet live, which Java 3D requires.
        group.setCapability(14);
        group.setCapability(13);
        group.setCapability(12);
        group.setCapability(17);
        return group;
    }

    // Return a single shape which corresponds to the shortest path between
    // vertex number source and vertex number dest.
    public Shape3D getShortestPath(int source, int dest, Template3D t3d){
        // source and dest are template point numbers, not mesh vertex numbers; they are snapped to
        // mesh vertices below.
        Point3d q1 = t3d.getPoint(source);
        Point3d q2 = t3d.getPoint(dest);
        // A missing template point ends the call with a printed message and a null result, so
        // callers must check for null.
        if ((q1 == null) || (q2 == null)){
            System.out.println("getShortestPath: " + source + " or " + dest + " > coords.size (" + t3d.getCount() + ")");
            return null;
        }
        Point3f p1 = new Point3f(q1);
        Point3f p2 = new Point3f(q2);
        int v1 = closestVertex(p1);
        int v2 = closestVertex(p2);
        // compute shortest path between 'from' and 'to'.
        int paths[] = shortestPath(v1, v2);
        // count the path length first, since a LineArray's vertex count
        // is fixed when it is created.
        int current = v2;
        // The same two-pass walk as in getShortestPaths: count the segments, then fill two
        // coordinates per segment.
        int next, len = 0;
        while ((current != v1) && (current != -1)){
            next = paths[current];
            len++;
            if (next == -1) break;
            current = next;
        }
        LineArray la = new LineArray (len * 2, GeometryArray.COORDINATES);
        int i = 0;
        current = v2;
        Point3f t1 = vertices.elementAt(current);
        while ((current != v1) && (current != -1)){
            next = paths[current];
            if (next == -1) break;
            Point3f t2 = vertices.elementAt(next);
            la.setCoordinate(i, t1); i++;
            la.setCoordinate(i, t2); i++;
            t1 = t2;
            current = next;
        }

        Appearance app = new Appearance();
        Shape3D sh = new Shape3D(la, app);
        return sh;
    }

    /**
     * Copies any AWT Image into an ARGB BufferedImage by grabbing its pixels as packed ints.
     * getWidth and getHeight return -1 while the size is not yet known, so the image must be
     * loaded before the call. grabPixels blocks until the pixels arrive and can throw
     * InterruptedException.
     */
    public static BufferedImage ImageToBufferedImage(Image img, ImageObserver iob) throws InterruptedException
    {
        int width = img.getWidth(iob);
        int height = img.getHeight(iob);
        int pixels[] = new int[width * height];

        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
        pg.grabPixels();

        bimg.setRGB(0,0,width,height,pixels,0,width);

        return bimg;
    }

    //vertices with NaN coordinates fail the comparisons below;
    //exclude them from centre computation
    public Point3f getCentre()
    {
        // Accumulates in double precision to limit rounding over many vertices. If every vertex
        // has a NaN coordinate, count stays 0 and the scale factor becomes infinite.
        Point3d centre = new Point3d();
        int count = 0;
        for(int i=0;i<vertices.size();i++)
        {
            Point3f p = vertices.elementAt(i);
            if( ((p.x >= 0) || (p.x < 0)) && ((p.y >= 0) || (p.y < 0)) && ((p.z >= 0) || (p.z < 0)) )
            {
                centre.add( new Point3d(p) );
                count++;
            }
        }
        centre.scale(1.0f / (float)count);

        Point3f centre3f = new Point3f(centre);

        return(centre3f);
    }

    /**
     * Mean of the vertices whose flag in active is true; active is read by vertex index, so it
     * needs at least vertices.size() entries. Unlike the overload above it sums in float and has
     * no NaN filter.
     */
    public Point3f getCentre(ArrayList<Boolean> active)
    {
        Point3f centre = new Point3f();
        int count = 0;
        for(int i=0;i<vertices.size();i++)
            if(active.get(i))
            {
                Point3f p = vertices.elementAt(i);
                centre.add( p );
                count++;
            }
        centre.scale(1.0f / (float)count);
        return(centre);
    }

    /**
     * Per-axis minimum over the list, not necessarily one of its points. It seeds with a copy of
     * the first point so the caller's point is never modified; an empty list fails at get(0).
     */
    public static Point3f getBoxMin(AbstractList<Point3f> vertices)
    {
        Point3f min = new Point3f(vertices.get(0));

        for(int i=1;i<vertices.size();i++)
        {
            Point3f p = vertices.get(i);
            if(p.x < min.x)
                min.x = p.x;
            if(p.y < min.y)
                min.y = p.y;
            if(p.z < min.z)
                min.z = p.z;
        }

        return(min);
    }

    public Point3f getBoxMin()
    {
        return getBoxMin(vertices);
    }
    public Point3f getBoxMax()
    {
        return getBoxMax(vertices);
    }

    /**
     * Counterpart of getBoxMin keeping per-axis maxima, likewise seeded with a copy of the first
     * point.
     */
    public static Point3f getBoxMax(AbstractList<Point3f> vertices)
    {
        Point3f max = new Point3f(vertices.get(0));

        for(int i=1;i<vertices.size();i++)
        {
            Point3f p = vertices.get(i);
            if(p.x > max.x)
                max.x = p.x;
            if(p.y > max.y)
                max.y = p.y;
            if(p.z > max.z)
                max.z = p.z;
        }

        return(max);
    }


    /**
     * Skips to the first vertex flagged in used to seed the minimum, and returns null when no flag
     * is true. Example: used = {false, true, true} seeds from vertex 1 and then compares only
     * vertex 2.
     */
    public Point3f getBoxMin(ArrayList<Boolean> used)
    {
        int i =0;
        while(i< vertices.size() && !used.get(i))
            i++;
        if(i==vertices.size())
            return(null);

        Point3f min = new Point3f(vertices.get(i));

        for(i=i+1;i<vertices.size();i++)
            if(used.get(i))
            {
                Point3f p = vertices.elementAt(i);
                if(p.x < min.x)
                    min.x = p.x;
                if(p.y < min.y)
                    min.y = p.y;
                if(p.z < min.z)
                    min.z = p.z;
            }

        return(min);
    }

    /**
     * Same scan as the masked getBoxMin but keeping per-axis maxima; null when nothing is flagged.
     */
    public Point3f getBoxMax(ArrayList<Boolean> used)
    {
        int i =0;
        while(i< vertices.size() && !used.get(i))
            i++;
        if(i==vertices.size())
            return(null);

        Point3f max = new Point3f(vertices.get(i));

        for(i=i+1;i<vertices.size();i++)
            if(used.get(i))
            {
                Point3f p = vertices.elementAt(i);
                if(p.x > max.x)
                    max.x = p.x;
                if(p.y > max.y)
                    max.y = p.y;
                if(p.z > max.z)
                    max.z = p.z;
            }

        return(max);
    }

    /**
     * Largest Euclidean distance from centre to any vertex; R starts at 0, so an empty mesh gives
     * 0.
     */
    public float getMaxRadius(Point3f centre)
    {
        float R = 0;

        for(int i=0;i<vertices.size();i++)
        {
            Point3f p = vertices.elementAt(i);
            float r = centre.distance(p);
            if( r > R)
                R = r;
        }

        return(R);
    }

    /**
     * Average squared distance from centre; with no vertices the result is 0/0, which is NaN.
     */
    public float getMeanRadiusSquared(Point3f centre)
    {
        float R = 0;

        for(int i=0;i<vertices.size();i++)
        {
            Point3f p = vertices.elementAt(i);
            float r = centre.distanceSquared(p);
            R += r;
        }
        return(R/vertices.size());
    }

    /**
     * Averages only flagged vertices; count is the number of true flags, and the result is NaN if
     * there are none.
     */
    public float getMeanRadiusSquared(Point3f centre, ArrayList<Boolean> active)
    {
        float R = 0;
        int count = 0;
        for(int i=0;i<vertices.size();i++)
        {
            if(active.get(i))
            {
                Point3f p = vertices.elementAt(i);
                float r = centre.distanceSquared(p);
                R += r;
                count++;
            }
        }
        return(R/count);
    }
    /**
     * Mean of plain rather than squared distances; NaN for an empty mesh.
     */
    public float getMeanRadius(Point3f centre)
    {
        float R = 0;

        for(int i=0;i<vertices.size();i++)
        {
            Point3f p = vertices.elementAt(i);
            float r = centre.distance(p);
            R += r;
        }
        return(R/vertices.size());
    }

    /**
     * Builds a fresh RGB image from the three channels on every call.
     */
    public BufferedImage getImage()
    {
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        return(img);
    }

    /**
     * Returns the channel objects themselves in red, green, blue order, so changes made to them
     * change this geometry's texture.
     */
    public FloatImage[] getFloatImage()
    {
        FloatImage[] img = new FloatImage[3];
        img[0] = red; img[1] = green; img[2] = blue;
        return(img);
    }

    /**
     * Returns the live list, not a copy.
     */
    public Vector<Point3f> getVertices()
    {
        return(vertices);
    }

    /**
     * Also rebuilds covariances: for each point p the 3x3 matrix of products of its coordinates,
     * filled row by row. Example: p = (1, 2, 3) gives rows (1,2,3), (2,4,6), (3,6,9). The stored
     * vertex list is v itself.
     */
    public void setVertices(Vector<Point3f> v)
    {
        vertices = v;
        covariances = new Vector<Matrix3f>();
        for(Point3f p : v)
        {
            Matrix3f m = new Matrix3f();
            float vals[]={p.x*p.x, p.x*p.y, p.x*p.z, p.y*p.x, p.y*p.y, p.y*p.z, p.z*p.x, p.z*p.y, p.z*p.z};
            m.set(vals);
            covariances.add(m);
        }
        N = 1;
    }

    public void setTexCoords(Vector<TexCoord2f> tc)
    {
        texCoords = tc;
    }

    public void setNormals(Vector<Vector3f> ns)
    {
        normals = ns;
    }

    /**
     * Converts each vector to a point; unlike the Vector overload it leaves covariances and N
     * untouched.
     */
    public void setVertices(Vector3f v[])
    {
        vertices = new Vector<Point3f>();
        for( Vector3f element : v )
        {
            vertices.add(new Point3f(element));
        }
    }

    /**
     * Negates every x in place, reflecting about the plane x = 0 whatever midX is; midX only
     * controls how the texture is shifted.
     */
    public void mirrorVerticesX(int midX) throws InterruptedException
    {
        for(Point3f p : vertices)
        {
            p.x *= -1;
        }
        mirrorTexture(midX);
    }

    /**
     * Builds a new image where each pixel moves to column (x + width-1-midX) mod (width-1) and row
     * height-1-y, so rows are flipped top to bottom and columns are shifted cyclically. Example:
     * width 10 and midX 4 give shift 5 and modulus 9, so column 4 lands at 0 and column 0 at 5.
     */
    public static BufferedImage mirrorTexture(BufferedImage img, int midX) throws InterruptedException
    {
        int width = img.getWidth();
        int height = img.getHeight();
        int pixels[] = new int[width * height];
        int newpix[] = new int[width * height];

        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
        pg.grabPixels();

        int X,Y;
        for(int y=0;y<height;y++)
            for(int x=0;x<width;x++)
            {
                X = (x+(width-1-midX) ) % (width-1);
                Y = height-1-y;
                newpix[X+Y*width] = pixels[x+y*width];
            }

        BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        newImg.setRGB(0,0,width,height,newpix,0,width);
        return(newImg);
    }
    /**
     * Shifts the texture image with the static overload, then moves each texture coordinate by the
     * matching fraction so triangles keep sampling the same colours. mid is midX as a fraction of
     * the width; with mid = 0.4, x = 0.1 becomes 0.7 and x = 0.6 becomes 0.2, while y becomes 1 -
     * y to follow the row flip. Coordinates are changed in place.
     */
    public void mirrorTexture(int midX) throws InterruptedException
    {
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        img = mirrorTexture(img, midX);

        float mid = (float)midX / (float)img.getWidth();
        for(int i=0;i<texCoords.size();i++)
        {
            TexCoord2f t = texCoords.elementAt(i);

            if(t.x < mid)
                t.x += 1-mid;
            else
                t.x -= mid;

            t.y = 1-t.y;
        }

        // Writes the shifted pixels back into the existing channel objects rather than replacing
        // them.
        FloatImage.convertImage(img, red, green, blue);
    }

    /**
     * Returns a copy of this object. The padded bounding box and the template
     * points are computed but not used for the copy.
     */
    public ObjectGeometry createFakeComponent(Template3D t3d, boolean sym, double size, int scale)
    {
        ObjectGeometry obj = new ObjectGeometry();
        obj.copy(this);

        // Pads the box on each side by 5% of 1.1 times its extent. Example: x from 0 to 10 gives
        // xmax = 11 and a padded range of -0.55 to 10.55.
        Point3d lower = new Point3d( getBoxMin() );
        Point3d upper = new Point3d( getBoxMax() );

        double xmax = (upper.x-lower.x)*1.1;
        double ymax = (upper.y-lower.y)*1.1;
        double zmax = (upper.z-lower.z)*1.1;
        lower.x = lower.x-0.05*xmax;
        lower.y = lower.y-0.05*ymax;
        lower.z = lower.z-0.05*zmax;
        upper.x = upper.x+0.05*xmax;
        upper.y = upper.y+0.05*ymax;
        upper.z = upper.z+0.05*zmax;

        BSplineOcTree btree = new BSplineOcTree(xmax, ymax, zmax);

        t3d.getSymmetryPlane();

        boolean done[] = new boolean[ t3d.getCount() ];
        for(int i=0;i<t3d.getCount();i++)
            done[i] = false;

        for(int i=0;i<t3d.getCount();i++)
            if(!done[i])
            {
                t3d.getPoint(i);
            }

        return(obj);
    }

    /**
     * Makes the mesh mirror-symmetric about x = 0. A mirrored copy and its mirrored template are
     * rigidly aligned, together with this mesh, to the average of the template and its mirror,
     * then warped and averaged with an unmirrored copy. The result is cut by trimToPlane2, and the
     * kept half is duplicated with x negated. The template passed in is also updated at the end.
     */
    public void symmetrise(Template3D tem) throws InterruptedException
    {
        double tol = 5.0f * getMeanRadius(getCentre()) / (10.0 * Math.sqrt(vertices.size()));

        ObjectGeometry obj = new ObjectGeometry();
        obj.copy(this);
        ObjectGeometry obj2 = new ObjectGeometry();
        obj2.copy(this);

        // obj is mirrored in both geometry and texture, while obj2 stays an unmirrored snapshot
        // taken before this mesh is aligned.
        obj.mirrorVerticesX(0);

        Template3D tem2 = new Template3D();
        tem2.copy(tem);
        // tem2 is the template reflected at x = 0, with its paired points swapped by
        // swapPairCoords.
        tem2.mirrorPointXZero();
        tem2.swapPairCoords();

        // average holds the template and its mirror and is the shared target for both rigid
        // alignments that follow.
        Template3D average = new Template3D();
        average.addToAverage(tem, 0);
        average.addToAverage(tem2, 1);

        rigidBodyNormalise(tem, average);
        obj.rigidBodyNormalise(tem2, average);

        warpICP3DtraceTriangles(tem, tem2, obj, false);

        N = 1;
        addToAverage(obj2,true);

        float[] plane = {1,0,0,0};
        // oldPcount is the vertex count before trimToPlane2 runs with coefficients {1,0,0,0}; the
        // loops below work on the vertices, normals and triangles it leaves.
        int oldPcount = vertices.size();
        trimToPlane2(plane,false);
        int tcount = triangles.size();
        int pcount = vertices.size();

        // pindex maps each vertex index to the index of its mirror image. Kept vertices get a
        // negated copy appended at pcount + k, while vertices above oldPcount are pinned to x = 0
        // and map to themselves, so both halves share them. Example: with pcount 4 and none above
        // oldPcount, vertices 0 to 3 map to 4 to 7.
        int[] pindex = new int[pcount];
        int k=0;
        for(int i=0;i<pcount;i++)
        {
            Point3f p = vertices.get(i);
            if(i>oldPcount)
            {
                pindex[i] = i;
                p.x = 0;
                continue;
            }
            Point3f q = new Point3f(-p.x, p.y, p.z);
            vertices.add(q);
            pindex[i] = pcount + k;
            k++;
        }
        // Loops use pcount, ncount and tcount captured before appending, so the new mirror entries
        // are not mirrored again. The mirror of normal i sits at ncount + i, which the new
        // triangles rely on.
        int ncount = normals.size();
        for(int i=0;i<ncount;i++)
        {
            Vector3f p = normals.get(i);
            Vector3f q = new Vector3f(-p.x, p.y, p.z);
            normals.add(q);
        }
        // Each original triangle gets a twin with mirrored vertex and normal indices; texture
        // indices are shared, so the twin samples the same texture. Appending the twin before
        // reading triangle i does not disturb the original, because i stays below tcount.
        for(int i=0;i<tcount;i++)
        {
            Triangle t = new Triangle();
            triangles.add(t);
            Triangle ot = triangles.get(i);
            for(int j=0;j<3;j++)
            {
                t.vertices[j] = pindex[ot.vertices[j]];
                t.texCoords[j] = ot.texCoords[j];
                t.normals[j] = ot.normals[j] + ncount;
            }
        }
        // tidy and calculateNormals run only after both halves exist; tem then also takes in tem2
        // through addToAverage.
        tidy();
        calculateNormals();
        tem.addToAverage(tem2,1);
    }

    public Vector<Vector3f> getNormals()
    {
        return(normals);
    }

    public Vector<TexCoord2f> getTexCoords()
    {
        return(texCoords);
    }

    /**
     * For each vertex, the distinct texture coordinates that its triangles use at that corner.
     * TexCoord2f compares by value, so equal coordinates stored in different entries collapse into
     * one; a vertex with more than one coordinate sits where texture regions meet.
     */
    public Vector<HashSet<TexCoord2f>> getTexCoordsAtVertices()
    {
        Vector<HashSet<TexCoord2f>> texCoordsAtVertices = new Vector<HashSet<TexCoord2f>>();
        for(int i=0;i<vertices.size();i++)
        {
            HashSet<TexCoord2f> hs = new HashSet<TexCoord2f>();
            texCoordsAtVertices.add(hs);
        }
        HashSet<TexCoord2f> hs;
        for(int i=0;i<triangles.size();i++)
        {
            Triangle t= triangles.elementAt(i);
            for(int k=0;k<3;k++)
            {
                hs = texCoordsAtVertices.elementAt(t.vertices[k]);
                hs.add( texCoords.elementAt(t.texCoords[k]) );
            }
        }
        return(texCoordsAtVertices);
    }

    public Vector<Triangle> getTriangles()
    {
        return(triangles);
    }

    public void setTriangles(Vector<Triangle> tris)
    {
        triangles = tris;
    }

    /**
     * Builds standalone triangles with copied positions, texture coordinates and one neighbour per
     * edge. Edge j runs from corner start[j] to end[j], that is 0-1, 1-2 and 2-0, and its
     * neighbour is found by intersecting the triangle sets of the edge's two end vertices.
     */
    public Vector<Triangle3D> getTriangles3D()
    {
        Vector<Triangle3D> triangles3d = new Vector<Triangle3D>();

        Vector<TreeSet<Integer>> vertexTriangles = getVertexTriangleList();

        Triangle t;

        int start[] = {0,1,2};
        int end[] = {1,2,0};

        for(int i=0;i<triangles.size();i++)
        {
            t = triangles.elementAt(i);
            int neighbours[] = new int[3];
            TexCoord2f tcs[] = new TexCoord2f[3];
            Point3d verts[] = new Point3d[3];
            TreeSet<Integer> ts1, ts2;

            for(int j=0;j<3;j++)
            {
                tcs[j] = texCoords.elementAt(t.texCoords[j]);
                verts[j] = new Point3d( vertices.elementAt(t.vertices[j]) );

                ts1 = vertexTriangles.elementAt( t.vertices[ start[j] ] );
                ts2 = vertexTriangles.elementAt( t.vertices[ end[j] ] );

                TreeSet<Integer> intersection = new TreeSet<Integer>(ts1);
                intersection.retainAll( ts2 );
                intersection.remove( i );

                if(intersection.size() > 0)
                {
                    // TreeSet is sorted, so first() picks the lowest index among the other
                    // triangles on this edge.
                    Integer integ = intersection.first();
                    neighbours[j] = integ.intValue();
                }
                else //the edge doesn't have a neighbour on the same object
                    neighbours[j] = -1;
            }
            Triangle3D t3d = new Triangle3D(tcs, verts, neighbours);
            triangles3d.add(t3d);
        }
        return(triangles3d);
    }

    /**
     * Inverts the triangle list: entry v holds the indices of all triangles using vertex v, in
     * ascending order. A triangle naming the same vertex twice is stored once for it, and a vertex
     * index outside the list fails in elementAt.
     */
    public Vector<TreeSet<Integer>> getVertexTriangleList()
    {
        Vector<TreeSet<Integer>> triangleList = new Vector<TreeSet<Integer>>();
        TreeSet<Integer> tm;

        for(int i=0;i<vertices.size();i++)
            triangleList.add(new TreeSet<Integer>() );

        Triangle t;
        Integer intg;

        for(int i=0;i<triangles.size();i++)
        {
            t = triangles.elementAt(i);
            intg = new Integer(i);
            tm = triangleList.elementAt(t.vertices[0]);
            tm.add(intg);
            tm = triangleList.elementAt(t.vertices[1]);
            tm.add(intg);
            tm = triangleList.elementAt(t.vertices[2]);
            tm.add(intg);
        }

        return(triangleList);
    }
    /**
     * Allocates one empty set per triangle both in the returned list and in the caller's
     * edgeNeighbours, which is filled in place; vertexTriangles is read in the shape
     * getVertexTriangleList returns.
     */
    public Vector<TreeSet<Integer>> getTriangleNeighbourList(Vector<TreeSet> vertexTriangles, Vector<TreeSet<Integer>> edgeNeighbours)
    {
        Vector<TreeSet<Integer>> triangleList = new Vector<TreeSet<Integer>>();
        TreeSet<Integer> tm;
        TreeSet<Integer> ets;

        for(int i=0;i<triangles.size();i++)
        {
            triangleList.add(new TreeSet<Integer>() );
            edgeNeighbours.add(new TreeSet<Integer>() );
        }

        Integer intg;

        for(int i=0;i<vertexTriangles.size();i++)
        {
            TreeSet ts = vertexTriangles.elementAt(i);

            Iterator<Integer> iter = ts.iterator();
            while(iter.hasNext())
            {
                intg = iter.next();
                tm = triangleList.elementAt(intg);
                if(!tm.add(intg))
                {
                    ets = edgeNeighbours.elementAt(intg);
                    ets.add(intg);
                }
            }
        }

        return(triangleList);
    }

    /**
     * Deletes a vertex, drops every triangle that used it and lowers each higher vertex index by
     * one so the remaining triangles still point at the same positions. Triangles are walked from
     * the end so deleting one does not shift those not yet visited. Normals and texture
     * coordinates are left as they are.
     */
    public void removeVertex(int index)
    {
        vertices.removeElementAt(index);

        Triangle tri;
        boolean remove = false;
        for(int i=triangles.size()-1;i>=0;i--)
        {
            tri = triangles.elementAt(i);
            remove = false;
            for(int v=0;v<3;v++)
            {
                if(tri.vertices[v] == index)
                    remove = true;
                if(tri.vertices[v] > index)
                    tri.vertices[v] -= 1;
            }
            if(remove) triangles.removeElementAt(i);
        }
    }

    /**
     * Same pattern as removeVertex, applied to the texture-coordinate indices.
     */
    public void removeTexCoord(int index)
    {
        texCoords.removeElementAt(index);

        Triangle tri;
        boolean remove = false;
        for(int i=triangles.size()-1;i>=0;i--)
        {
            tri = triangles.elementAt(i);
            remove = false;
            for(int v=0;v<3;v++)
            {
                if(tri.texCoords[v] == index)
                    remove = true;
                if(tri.texCoords[v] > index)
                    tri.texCoords[v] -= 1;
            }
            if(remove) triangles.removeElementAt(i);
        }
    }

    /**
     * Same pattern again, applied to the normal indices.
     */
    public void removeNormal(int index)
    {
        normals.removeElementAt(index);

        Triangle tri;
        boolean remove = false;
        for(int i=triangles.size()-1;i>=0;i--)
        {
            tri = triangles.elementAt(i);
            remove = false;
            for(int v=0;v<3;v++)
            {
                if(tri.normals[v] == index)
                    remove = true;
                if(tri.normals[v] > index)
                    tri.normals[v] -= 1;
            }
            if(remove) triangles.removeElementAt(i);
        }
    }

    /**
     * Drops triangles whose texture-coordinate indices include index, but deletes no list entry
     * and renumbers nothing; removeUnusedData can clear whatever is left unreferenced.
     */
    public void removeTrianglesContaining(int index)
    {
        Triangle tri;
        boolean remove = false;
        for(int i=triangles.size()-1;i>=0;i--)
        {
            tri = triangles.elementAt(i);
            remove = false;
            for(int v=0;v<3;v++)
            {
                if(tri.texCoords[v] == index)
                    remove = true;
            }
            if(remove) triangles.removeElementAt(i);
        }
    }

    /**
     * Deletes vertices, normals and texture coordinates that no triangle refers to and renumbers
     * the triangles to match. Each map gives a kept entry's new index, equal to the number of kept
     * entries before it, and -1 for a dropped one; example: used = {true, false, true} gives map
     * {0, -1, 1}.
     */
    public void removeUnusedData()
    {
        boolean usedVertex[] = new boolean[vertices.size()];
        boolean usedNormal[] = new boolean[normals.size()];
        boolean usedTexcoord[] = new boolean[texCoords.size()];

        for(int i=0;i<vertices.size();i++)
            usedVertex[i] = false;
        for(int i=0;i<normals.size();i++)
            usedNormal[i] = false;
        for(int i=0;i<texCoords.size();i++)
            usedTexcoord[i] = false;

        Triangle tri;
        for(int i=0;i<triangles.size();i++)
        {
            tri = triangles.elementAt(i);
            for(int v=0;v<3;v++)
            {
                usedVertex[ tri.vertices[v] ] = true;
                usedTexcoord[ tri.texCoords[v] ] = true;
                usedNormal[ tri.normals[v] ] = true;
            }
        }

        int k=0;
        int vertexMap[] = new int[vertices.size()];
        for(int i=0;i<vertices.size();i++)
            if(usedVertex[i])
            {
                vertexMap[i] = k;
                k++;
            }
            else
                vertexMap[i] = -1;
        // Deletion runs from the end so the entries still to be checked keep their positions; the
        // maps were already built from the original positions.
        for(int i=vertices.size()-1;i>=0;i--)
            if(!usedVertex[i])
                vertices.removeElementAt(i);


        k=0;
        int normalMap[] = new int[normals.size()];
        for(int i=0;i<normals.size();i++)
            if(usedNormal[i])
            {
                normalMap[i] = k;
                k++;
            }
            else
                normalMap[i] = -1;
        for(int i=normals.size()-1;i>=0;i--)
            if(!usedNormal[i])
                normals.removeElementAt(i);

        k=0;
        int texMap[] = new int[texCoords.size()];
        for(int i=0;i<texCoords.size();i++)
            if(usedTexcoord[i])
            {
                texMap[i] = k;
                k++;
            }
            else
                texMap[i] = -1;
        for(int i=texCoords.size()-1;i>=0;i--)
            if(!usedTexcoord[i])
                texCoords.removeElementAt(i);

        // Every index a triangle holds was marked used above, so no triangle receives -1 here.
        for(int i=0;i<triangles.size();i++)
        {
            tri = triangles.elementAt(i);
            for(int v=0;v<3;v++)
            {
                tri.vertices[v] = vertexMap[ tri.vertices[v] ];
                tri.normals[v] = normalMap[ tri.normals[v] ];
                tri.texCoords[v] = texMap[ tri.texCoords[v] ];
            }
        }
    }

    /**
     * Keeps only triangles whose texture coordinates all fall inside mask, given in image pixels.
     * Texture x scales by the width and y is flipped to a row: with a 200 by 100 image, (0.25,
     * 0.75) tests pixel (50, 25). Unreferenced data is then removed and half-edges are rebuilt by
     * computeHalfEdges.
     */
    public void trimToMask(Polygon mask)
    {
        BufferedImage img = FloatImage.reconvertImage(red, green, blue);
        TexCoord2f t;

        // removeTrianglesContaining removes only triangles, never texture coordinates, so the
        // indices tested here stay stable throughout the loop.
        for(int i=texCoords.size()-1;i>=0;i--)
        {
            t = texCoords.elementAt(i);
            if( !mask.contains(t.x * img.getWidth(), (1.0-t.y) * img.getHeight() ) )
                removeTrianglesContaining(i);
        }
        removeUnusedData();
        computeHalfEdges();
    }

	/** Fill a triangle on a graphics context according to the
	    supplied texture coordinates */
	public void drawTriangle(Graphics2D g, Triangle t, int w, int h)
	{
		// Texture coordinates are scaled to pixels and y is flipped so that texture y = 0 lands on
		// the bottom row. For example, with w = h = 100 and tc = (0.5, 0.25), the corner is x =
		// 50, y = 99 - 25 = 74.
		int xpoints[] = new int[3];
		int ypoints[] = new int[3];
		for (int i = 0; i < 3; i++)
		{
			TexCoord2f tc = texCoords.elementAt(t.texCoords[i]);
			xpoints[i] = (int)(tc.x * w);
			ypoints[i] = h-1 - (int)(tc.y * h);
		}
		g.fillPolygon(xpoints, ypoints, 3);
	}

	/** Trim the moving shape to fit inside a mask in the texture domain */
	public void trimToMask2(Mask mask, Template tmplt, boolean invert)
	{
		// The image is built from the texture channels so the mask can be made at the same width
		// and height as the texture.
		BufferedImage img = FloatImage.reconvertImage(red, green, blue);
		float min, max;
		// With invert set, the min and max values handed to getMask are swapped, which changes
		// which side of the contours counts as inside.
		if (invert) { min = 1; max = 0; }
		else { min = 0; max = 1; }
		FloatImage maskFimg = tmplt.getMask(mask.getContours(), mask.getDirections(),
			img.getWidth(), img.getHeight(), min, max);
		Graphics2D g = img.createGraphics();
		// Kept and clipped triangles are collected here while new corners are appended to the
		// shared lists. Appending leaves the indices of the original triangles valid for the rest
		// of the loop. A triangle with no corner inside matches no branch and is dropped.
		Vector<Triangle> newTriangles = new Vector<Triangle>();
		boolean inside[] = new boolean[3];
		for (int i = 0; i < triangles.size(); i++)
		{
			Triangle t = triangles.elementAt(i);
			int countIn = 0;
			TexCoord2f tc[] = new TexCoord2f[3];
			for (int j = 0; j < 3; j++)
			{
				tc[j] = texCoords.elementAt(t.texCoords[j]);
				// The mask is sampled at the corner's pixel position with y flipped, as in
				// drawTriangle, and a value of 0.5 or more counts as inside.
				if (maskFimg.sample(tc[j].x * img.getWidth(), (1 - tc[j].y) * img.getHeight()) < 0.5)
					inside[j] = false;
				else { inside[j] = true; countIn++; }
			}
			// countIn decides the case: 3 keeps the triangle, 2 turns the part inside into a quad
			// split into two triangles, 1 shrinks it to a smaller triangle, and 0 drops it.
			if (countIn == 3)
			{
				// Triangle entirely inside
				newTriangles.add(t);
			}
			else if (countIn == 2)
			{
				TexCoord2f ntc[] = new TexCoord2f[2];
				Point3f np[] = new Point3f[2];
				Vector3f nn[] = new Vector3f[2];
				int tindex = 0;
				// An edge crosses the mask boundary when exactly one of its ends is inside. With
				// one or two corners inside, exactly two of the three edges cross, so tindex
				// reaches 2 and fills both slots. Edges are tested in the order 0-1, 0-2, 2-1, and
				// the triangle builders below depend on that order.
				if ((inside[0] && !inside[1]) || (!inside[0] && inside[1]))
				{
					ntc[tindex] = crossPoint(tc[0], inside[0], tc[1], inside[1], maskFimg,
						img.getWidth(), img.getHeight());
					float dx = tc[0].x - ntc[tindex].x;
					float dy = tc[0].y - ntc[tindex].y;
					float Dx = tc[0].x - tc[1].x;
					float Dy = tc[0].y - tc[1].y;
					// alpha is the fraction of the edge, measured from tc[0], at which the
					// crossing lies. For example, tc[0] = (0,0), tc[1] = (1,0) and a crossing at
					// (0.25,0) give alpha = 0.25, so the new position is p1 + 0.25 * (p2 - p1),
					// and the normal is blended the same way.
					float alpha = (float)(Math.sqrt(dx*dx + dy*dy) / Math.sqrt(Dx*Dx + Dy*Dy));
					Point3f p1 = vertices.elementAt(t.vertices[0]);
					Point3f p2 = vertices.elementAt(t.vertices[1]);
					np[tindex] = new Point3f(p1.x + alpha*(p2.x-p1.x), p1.y + alpha*(p2.y-p1.y),
						p1.z + alpha*(p2.z-p1.z));
					Vector3f n1 = normals.elementAt(t.normals[0]);
					Vector3f n2 = normals.elementAt(t.normals[1]);
					nn[tindex] = new Vector3f(n1.x + alpha*(n2.x-n1.x), n1.y + alpha*(n2.y-n1.y),
						n1.z + alpha*(n2.z-n1.z));
					tindex++;
				}
				// Same crossing test and blend as above, for the edge from corner 0 to corner 2.
				if ((inside[0] && !inside[2]) || (!inside[0] && inside[2]))
				{
					ntc[tindex] = crossPoint(tc[0], inside[0], tc[2], inside[2], maskFimg,
						img.getWidth(), img.getHeight());
					float dx = tc[0].x - ntc[tindex].x;
					float dy = tc[0].y - ntc[tindex].y;
					float Dx = tc[0].x - tc[2].x;
					float Dy = tc[0].y - tc[2].y;
					float alpha = (float)(Math.sqrt(dx*dx + dy*dy) / Math.sqrt(Dx*Dx + Dy*Dy));
					Point3f p1 = vertices.elementAt(t.vertices[0]);
					Point3f p2 = vertices.elementAt(t.vertices[2]);
					np[tindex] = new Point3f(p1.x + alpha*(p2.x-p1.x), p1.y + alpha*(p2.y-p1.y),
						p1.z + alpha*(p2.z-p1.z));
					Vector3f n1 = normals.elementAt(t.normals[0]);
					Vector3f n2 = normals.elementAt(t.normals[2]);
					nn[tindex] = new Vector3f(n1.x + alpha*(n2.x-n1.x), n1.y + alpha*(n2.y-n1.y),
						n1.z + alpha*(n2.z-n1.z));
					tindex++;
				}
				// Same again for the edge from corner 2 to corner 1, measured from corner 2.
				if ((inside[2] && !inside[1]) || (!inside[2] && inside[1]))
				{
					ntc[tindex] = crossPoint(tc[2], inside[2], tc[1], inside[1], maskFimg,
						img.getWidth(), img.getHeight());
					float dx = tc[2].x - ntc[tindex].x;
					float dy = tc[2].y - ntc[tindex].y;
					float Dx = tc[2].x - tc[1].x;
					float Dy = tc[2].y - tc[1].y;
					float alpha = (float)(Math.sqrt(dx*dx + dy*dy) / Math.sqrt(Dx*Dx + Dy*Dy));
					Point3f p1 = vertices.elementAt(t.vertices[2]);
					Point3f p2 = vertices.elementAt(t.vertices[1]);
					np[tindex] = new Point3f(p1.x + alpha*(p2.x-p1.x), p1.y + alpha*(p2.y-p1.y),
						p1.z + alpha*(p2.z-p1.z));
					Vector3f n1 = normals.elementAt(t.normals[2]);
					Vector3f n2 = normals.elementAt(t.normals[1]);
					nn[tindex] = new Vector3f(n1.x + alpha*(n2.x-n1.x), n1.y + alpha*(n2.y-n1.y),
						n1.z + alpha*(n2.z-n1.z));
					tindex++;
				}

				if (np[0] == null || np[1] == null) System.out.println("Oops");
				g.setColor(Color.RED);
				// The two new corners go at the end of each list, so slot 0 is at size-2 and slot
				// 1 at size-1 in every list.
				vertices.add(np[0]); vertices.add(np[1]);
				normals.add(nn[0]); normals.add(nn[1]);
				texCoords.add(ntc[0]); texCoords.add(ntc[1]);
				// Corner 0 outside means edges 0-1 and 0-2 crossed: size-2 is the point on edge
				// 0-1 and size-1 the point on edge 0-2. The quad v1, v2, e02, e01 is split along
				// v2 to e01.
				if (!inside[0]) // 1st vertex is outside, so 2nd and 3rd are inside
				{
					Triangle tnew = new Triangle();  // 2 new triangles to form quad
					tnew.vertices[0] = t.vertices[1];
					tnew.vertices[1] = t.vertices[2];
					tnew.vertices[2] = vertices.size()-2;
					tnew.normals[0] = t.normals[1];
					tnew.normals[1] = t.normals[2];
					tnew.normals[2] = normals.size()-2;
					tnew.texCoords[0] = t.texCoords[1];
					tnew.texCoords[1] = t.texCoords[2];
					tnew.texCoords[2] = texCoords.size()-2;
					newTriangles.add(tnew);
					tnew = new Triangle();  // 2nd new triangle
					tnew.vertices[0] = t.vertices[2];
					tnew.vertices[1] = vertices.size()-1;
					tnew.vertices[2] = vertices.size()-2;
					tnew.normals[0] = t.normals[2];
					tnew.normals[1] = normals.size()-1;
					tnew.normals[2] = normals.size()-2;
					tnew.texCoords[0] = t.texCoords[2];
					tnew.texCoords[1] = texCoords.size()-1;
					tnew.texCoords[2] = texCoords.size()-2;
				newTriangles.add(tnew);
			}
			else if (!inside[1])  // 2nd vertex is outside
			{
				Triangle tnew = new Triangle();  // 2 new triangles to form quad
				tnew.vertices[0] = t.vertices[0];
				tnew.vertices[2] = t.vertices[2];
				tnew.vertices[1] = vertices.size()-2;
				tnew.normals[0] = t.normals[0];
				tnew.normals[2] = t.normals[2];
				tnew.normals[1] = normals.size()-2;
				tnew.texCoords[0] = t.texCoords[0];
				tnew.texCoords[2] = t.texCoords[2];
				tnew.texCoords[1] = texCoords.size()-2;
				newTriangles.add(tnew);
				tnew = new Triangle();  // 2nd new triangle
				tnew.vertices[0] = t.vertices[2];
				tnew.vertices[2] = vertices.size()-1;
				tnew.vertices[1] = vertices.size()-2;
				tnew.normals[0] = t.normals[2];
				tnew.normals[2] = normals.size()-1;
				tnew.normals[1] = normals.size()-2;
				tnew.texCoords[0] = t.texCoords[2];
				tnew.texCoords[2] = texCoords.size()-1;
				tnew.texCoords[1] = texCoords.size()-2;
				newTriangles.add(tnew);
			}
			else if (!inside[2])  // 3rd vertex is outside
			{
				Triangle tnew = new Triangle();  // 2 new triangles to form quad
				tnew.vertices[0] = t.vertices[0];
				tnew.vertices[1] = t.vertices[1];
				tnew.vertices[2] = vertices.size()-2;
				tnew.normals[0] = t.normals[0];
				tnew.normals[1] = t.normals[1];
				tnew.normals[2] = normals.size()-2;
				tnew.texCoords[0] = t.texCoords[0];
				tnew.texCoords[1] = t.texCoords[1];
				tnew.texCoords[2] = texCoords.size()-2;
				newTriangles.add(tnew);
				tnew = new Triangle();  // 2nd new triangle
				tnew.vertices[0] = t.vertices[1];
				tnew.vertices[1] = vertices.size()-1;
				tnew.vertices[2] = vertices.size()-2;
				tnew.normals[0] = t.normals[1];
				tnew.normals[1] = normals.size()-1;
				tnew.normals[2] = normals.size()-2;
				tnew.texCoords[0] = t.texCoords[1];
				tnew.texCoords[1] = texCoords.size()-1;
				tnew.texCoords[2] = texCoords.size()-2;
				newTriangles.add(tnew);
			}
		}
		else if (countIn == 1)
		{
			// Only one vertex is inside the mask so trim to a smaller triangle
			g.setColor(Color.GREEN);
			TexCoord2f ntc[] = new TexCoord2f[2];
				Point3f np[] = new Point3f[2];
				Vector3f nn[] = new Vector3f[2];
				int tindex = 0;
				// The crossing points are computed exactly as in the two-inside case, so the same
				// slot order applies.
				if ((inside[0] && !inside[1]) || (!inside[0] && inside[1]))
				{
					ntc[tindex] = crossPoint(tc[0], inside[0], tc[1], inside[1], maskFimg,
						img.getWidth(), img.getHeight());
					float dx = tc[0].x - ntc[tindex].x;
					float dy = tc[0].y - ntc[tindex].y;
					float Dx = tc[0].x - tc[1].x;
					float Dy = tc[0].y - tc[1].y;
					float alpha = (float)(Math.sqrt(dx*dx + dy*dy) / Math.sqrt(Dx*Dx + Dy*Dy));
					Point3f p1 = vertices.elementAt(t.vertices[0]);
					Point3f p2 = vertices.elementAt(t.vertices[1]);
					np[tindex] = new Point3f(p1.x + alpha*(p2.x-p1.x), p1.y + alpha*(p2.y-p1.y),
						p1.z + alpha*(p2.z-p1.z));
					Vector3f n1 = normals.elementAt(t.normals[0]);
					Vector3f n2 = normals.elementAt(t.normals[1]);
					nn[tindex] = new Vector3f(n1.x + alpha*(n2.x-n1.x), n1.y + alpha*(n2.y-n1.y),
						n1.z + alpha*(n2.z-n1.z));
					tindex++;
				}
				if ((inside[0] && !inside[2]) || (!inside[0] && inside[2]))
				{
					ntc[tindex] = crossPoint(tc[0], inside[0], tc[2], inside[2], maskFimg,
						img.getWidth(), img.getHeight());
					float dx = tc[0].x - ntc[tindex].x;
					float dy = tc[0].y - ntc[tindex].y;
					float Dx = tc[0].x - tc[2].x;
					float Dy = tc[0].y - tc[2].y;
					float alpha = (float)(Math.sqrt(dx*dx + dy*dy) / Math.sqrt(Dx*Dx + Dy*Dy));
					Point3f p1 = vertices.elementAt(t.vertices[0]);
					Point3f p2 = vertices.elementAt(t.vertices[2]);
					np[tindex] = new Point3f(p1.x + alpha*(p2.x-p1.x), p1.y + alpha*(p2.y-p1.y),
						p1.z + alpha*(p2.z-p1.z));
					Vector3f n1 = normals.elementAt(t.normals[0]);
					Vector3f n2 = normals.elementAt(t.normals[2]);
					nn[tindex] = new Vector3f(n1.x + alpha*(n2.x-n1.x), n1.y + alpha*(n2.y-n1.y),
						n1.z + alpha*(n2.z-n1.z));
					tindex++;
				}
				if ((inside[2] && !inside[1]) || (!inside[2] && inside[1]))
				{
					ntc[tindex] = crossPoint(tc[2], inside[2], tc[1], inside[1], maskFimg,
						img.getWidth(), img.getHeight());
					float dx = tc[2].x - ntc[tindex].x;
					float dy = tc[2].y - ntc[tindex].y;
					float Dx = tc[2].x - tc[1].x;
					float Dy = tc[2].y - tc[1].y;
					float alpha = (float)(Math.sqrt(dx*dx + dy*dy) / Math.sqrt(Dx*Dx + Dy*Dy));
					Point3f p1 = vertices.elementAt(t.vertices[2]);
					Point3f p2 = vertices.elementAt(t.vertices[1]);
					np[tindex] = new Point3f(p1.x + alpha*(p2.x-p1.x), p1.y + alpha*(p2.y-p1.y),
						p1.z + alpha*(p2.z-p1.z));
					Vector3f n1 = normals.elementAt(t.normals[2]);
					Vector3f n2 = normals.elementAt(t.normals[1]);
					nn[tindex] = new Vector3f(n1.x + alpha*(n2.x-n1.x), n1.y + alpha*(n2.y-n1.y),
						n1.z + alpha*(n2.z-n1.z));
					tindex++;
				}
				if (np[0] == null || np[1] == null) System.out.println("Oops");
				vertices.add(np[0]); vertices.add(np[1]);
				normals.add(nn[0]); normals.add(nn[1]);
				texCoords.add(ntc[0]); texCoords.add(ntc[1]);
				// Each smaller triangle starts at the inside corner and lists the two crossing
				// points in the same cyclic order as the original corners. Inside corner 0 gives
				// (v0, e01, e02), inside corner 1 gives (v1, e21, e01), and inside corner 2 gives
				// (v2, e02, e21).
				if (inside[0]) // 1st vertex is inside, so form smaller triangle
				{
					Triangle tnew = new Triangle();  // 1 new triangle to form smaller triangle
					tnew.vertices[0] = t.vertices[0];
					tnew.vertices[2] = vertices.size()-1;
					tnew.vertices[1] = vertices.size()-2;
					tnew.normals[0] = t.normals[0];
					tnew.normals[2] = normals.size()-1;
					tnew.normals[1] = normals.size()-2;
					tnew.texCoords[0] = t.texCoords[0];
					tnew.texCoords[2] = texCoords.size()-1;
					tnew.texCoords[1] = texCoords.size()-2;
					newTriangles.add(tnew);
				}
				else if (inside[1])  // 2nd vertex is inside
				{
					Triangle tnew = new Triangle();  // 1 new triangle to form smaller triangle
					tnew.vertices[0] = t.vertices[1];
					tnew.vertices[1] = vertices.size()-1;
					tnew.vertices[2] = vertices.size()-2;
					tnew.normals[0] = t.normals[1];
					tnew.normals[1] = normals.size()-1;
					tnew.normals[2] = normals.size()-2;
					tnew.texCoords[0] = t.texCoords[1];
					tnew.texCoords[1] = texCoords.size()-1;
					tnew.texCoords[2] = texCoords.size()-2;
					newTriangles.add(tnew);
				}
				else if (inside[2])  // 3rd vertex is inside
				{
					Triangle tnew = new Triangle();  // 1 new triangle to form smaller triangle
					tnew.vertices[0] = t.vertices[2];
					tnew.vertices[2] = vertices.size()-1;
					tnew.vertices[1] = vertices.size()-2;
					tnew.normals[0] = t.normals[2];
					tnew.normals[2] = normals.size()-1;
					tnew.normals[1] = normals.size()-2;
					tnew.texCoords[0] = t.texCoords[2];
					tnew.texCoords[2] = texCoords.size()-1;
					tnew.texCoords[1] = texCoords.size()-2;
					newTriangles.add(tnew);
				}
			}
		}
		// The triangle list is replaced only after every original triangle has been read through
		// the old list. removeUnusedData and computeHalfEdges then run on the result, in the same
		// order as in trimToPlane.
		triangles = newTriangles;
		removeUnusedData();
		computeHalfEdges();
	}

	/** Trim a moving shape to a half space defined by a plane */
	public void trimToPlane(float[] plane)
	{
		// The loop walks indices from the end, so if removeVertex shrinks the list, the lower
		// indices still to be visited are unchanged.
		for (int i = vertices.size()-1; i >= 0; i--)
		{
			Point3f p = vertices.get(i);
			// side is the plane equation ax + by + cz + d. Points on the plane or on its positive
			// side are removed. For example, with plane {0,0,1,-2}, z = 3 gives 1 and is removed,
			// z = 2 gives 0 and is removed, and z = 1 gives -1 and is kept.
			float side = plane[0]*p.x + plane[1]*p.y + plane[2]*p.z + plane[3];
			if (side >= 0) removeVertex(i);
		}
		removeUnusedData();
		computeHalfEdges();
	}

	/** Trim a moving shape to a half space defined by a plane, tidying the result */
	public void trimToPlane2(float[] plane)
	{
		// Passes true as the second argument, matching the tidied result promised above.
		trimToPlane2(plane, true);
	}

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

	HalfEdge he = longestBoundary(boundaries);
	HalfEdge start = he;

	Point3f p = vertices.get(he.getVertex());
	visited[he.getVertex()] = true;

	double length = 0;
	int count = 0;
	
	// Walks the loop once, summing edge lengths; count ends as the number of loop vertices, and
	// the last step marks the start vertex as boundary too.
	do {
	    he = he.getNext();
	    Point3f q = vertices.get(he.getVertex());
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
	p = vertices.get(he.getVertex());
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
	    Point3f q = vertices.get(he.getVertex());
	    angle += 2*Math.PI*p.distance(q)/length;
	    p=q;
	} 
	while (he != start);

	// clear edges
	for (i=0; i<edges.size(); i++)
	{
	    HalfEdge e = edges.get(i);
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
	    HalfEdge e = iter.next();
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

		Point3f v0 = vertices.get(e.getVertex());
		ArrayList weights = new ArrayList();
		double totalWeight = 0;

		// For each neighbour around the vertex, this measures the angles at v0 between the edge to
		// that neighbour and the edges to the next and previous neighbours.
		while (rg.hasNext()) 
		{
		    HalfEdge e2 = rg.next();
		    HalfEdge e2opp = e2.getOpposite();
		    Point3f vi = vertices.get(e2opp.getVertex());
		    double l = v0.distance(vi);

		    // A zero-length edge would divide the weight by zero, so that neighbour is skipped.
		    if (l==0.0) { System.out.println("l=0"); continue; }

		    HalfEdge e2next = e2.getNext();
		    Point3f vip1 = vertices.get(e2next.getVertex());

		    HalfEdge e2oppnext = e2opp.getNext();
		    if (e2oppnext==null) { System.out.println("e2oppnext null!");
		    continue; }
		    Point3f vim1 = vertices.get(e2oppnext.getVertex());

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

	while (miter.hasNext()) { MatrixEntry me = miter.next(); double v = me.get();

	if (v >=0 || v <0) {}
	else System.out.println("smA("+me.column()+","+me.row()+")=NaN");
      }
	miter = smB.iterator();

	while (miter.hasNext()) { MatrixEntry me = miter.next(); double v = me.get();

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
	    Triangle t = triangles.get(((Integer)iterT.next()).intValue());
	    Triangle t2 = new Triangle(); 
            for (int j=0; j<3; j++)
	    { 
		t2.normals[j] = t.normals[j];
		if (boundaryVert[t.vertices[j]]) 
		{
		    t2.texCoords[j] = (boundaryVertexMapping[t.vertices[j]]);
		    t2.vertices[j] = boundaryVertexMapping[t.vertices[j]];
		}
		else
		{
		    t2.texCoords[j] = (count+vertexMapping[t.vertices[j]]);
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
	    Vector3f norm = new Vector3f(normals.elementAt(i));
	    TreeSet t = (TreeSet)normalList.elementAt(i);
	    Iterator iter = t.iterator();
            // Running mean: after k neighbours, norm equals the own normal plus the k neighbour
            // normals, all weighted 1/(k+1). At N=2 each of the three terms has weight 1/3.
            int N=1;
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
		float u = 1.0f/(N+1.0f);
		float v = (float)N/(N+1.0f);
                Vector3f n = new Vector3f(normals.elementAt(ival.intValue()));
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
	    Point3f vert = new Point3f(vertices.elementAt(i));
	    TreeSet t = (TreeSet)vertexList.elementAt(i);
	    Iterator iter = t.iterator();
            // Same equal-weight running mean as smoothNormals, applied to positions without
            // normalising.
            int N=1;
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
		float u = 1.0f/(N+1.0f);
		float v = (float)N/(N+1.0f);
                Point3f n = new Point3f(vertices.elementAt(ival.intValue()));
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
	    Vector3f normal = normals.get(i);
	    // Normalises the stored normal in place, so the normals list is changed too.
	    normal.normalize();
	    Point3f vert = new Point3f(vertices.elementAt(i));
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
	    Vector3f binorm = new Vector3f(vertices.elementAt(k));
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
                Point3f p = vertices.elementAt(ival.intValue());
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
		newVert = vertices.get(i);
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
            Point3f p1 = vertices.elementAt(i);
	    TreeSet t = (TreeSet)vertexEdgeList.elementAt(i);
	    Iterator iter = t.iterator();
	    while(iter.hasNext()) {
		Integer ival = (Integer)iter.next();
		int j = ival.intValue();
		// Keeping only j>i emits each undirected edge once, from its lower index.
		if (j <= i) continue;
                Point3f p2 = vertices.elementAt(j);
        	double length = p1.distance(p2);
	
		Edge e = new Edge(i,j,length);
		edgeList.add(e);
	    }
	}

	return edgeList;
    }

    /**
     * Removes about half the vertices by collapsing the shortest edges, no two sharing a vertex.
     * Of an edge's two vertices the one nearer the centre goes, so the outer ones that set the
     * extent stay; its triangle corners move onto the other vertex and take that vertex's texture
     * coordinate, and the triangles that held the edge drop out.
     */
    public void decimate()
    {
        Vector<Edge> edgeList = getEdgeList();
        // Edge.compareTo orders by length, so the shortest come first.
        Collections.sort(edgeList);
        Point3f centre = getCentre();
        int vertexMap[] = new int[vertices.size()];
        boolean collapsed[] = new boolean[vertices.size()];
        for(int i=0;i<vertices.size();i++)
            vertexMap[i] = i;

        int removed = 0;
        for(int i=0;i<edgeList.size() && removed<vertices.size()/2;i++)
        {
            Edge e = edgeList.elementAt(i);
            int keep = e.getSource();
            int drop = e.getTarget();
            if(collapsed[keep] || collapsed[drop])
                continue;
            if(vertices.elementAt(keep).distance(centre) < vertices.elementAt(drop).distance(centre))
            {
                keep = e.getTarget();
                drop = e.getSource();
            }
            vertexMap[drop] = keep;
            collapsed[keep] = true;
            collapsed[drop] = true;
            removed++;
        }

        int texCoordOfVertex[] = new int[vertices.size()];
        Triangle tri;
        for(int i=0;i<triangles.size();i++)
        {
            tri = triangles.elementAt(i);
            for(int v=0;v<3;v++)
                texCoordOfVertex[ tri.vertices[v] ] = tri.texCoords[v];
        }

        Vector<Triangle> newTriangles = new Vector<Triangle>();
        for(int i=0;i<triangles.size();i++)
        {
            tri = triangles.elementAt(i);
            for(int v=0;v<3;v++)
                if(vertexMap[ tri.vertices[v] ] != tri.vertices[v])
                {
                    tri.vertices[v] = vertexMap[ tri.vertices[v] ];
                    tri.texCoords[v] = texCoordOfVertex[ tri.vertices[v] ];
                }
            if(tri.vertices[0]!=tri.vertices[1] && tri.vertices[1]!=tri.vertices[2] && tri.vertices[2]!=tri.vertices[0])
                newTriangles.add(tri);
        }
        triangles = newTriangles;
        removeUnusedData();
        calculateNormals();
        computeHalfEdges();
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
            Point3f p1 = vertices.elementAt(current);
	    TreeSet t = (TreeSet)edgeList.elementAt(current);
	    Iterator iter = t.iterator();
	    while(iter.hasNext()) {
  		Integer ival = (Integer)iter.next();
  		int j = ival.intValue();
	 	if (visited[j]) continue;
                Point3f p2 = vertices.elementAt(j);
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

	/**
	 * Calculates a path between 2 points on this object.
	 *
	 * The path is calculated along the texture image, i.e. use the Template3D
	 * variable only for the positions of the start/stop points in 3D.
	 *
	 */
	public Shape3D getSurfaceShortestPath(int source, int dest, Template3D t3d) {

		// Only the 3D positions of the two template points come from t3d; the search itself runs
		// over the pixels of red.
		Point3d start = new Point3d(t3d.getPoint(source));
		Point3d end = new Point3d(t3d.getPoint(dest));

		// Per-pixel tables indexed [x][y] over red's size: nextCoord holds the texture coordinate
		// a pixel links to and nextPoint the matching 3D point; the reconstruction at the end
		// follows these links from the end point.
		Point3d nextPoint[][] = new Point3d[red.getWidth()][red.getHeight()];
		TexCoord2f nextCoord[][] = new TexCoord2f[red.getWidth()][red.getHeight()];
		// dummy marks a pixel as already added to pq so it is added only once; targetCoord is a
		// sentinel that the reconstruction loops compare by reference, so only this very object
		// stops them.
		TexCoord2f dummy = new TexCoord2f(); // just used as a place-holder.
		TexCoord2f targetCoord = new TexCoord2f();

		Vector<Triangle3D> triangles3d = getTriangles3D();

		// If start lies in no triangle the method prints a message and returns null instead of a
		// shape.
		int tri_index = getTriangleContaining(triangles3d, start);
		if (tri_index == -1) {
			System.out.println("No triangle containing point in shortestPath");
			return null;
		}
		Triangle3D tri = triangles3d.elementAt(tri_index);
		TexCoord2f tc = tri.getTexCoord(start);
		Point3d pt = start;

		PQ pq = new PQ(); // priority queue.

		double current_weight = 0.0;

		System.out.println("Creating path tables");

		// Rounds a texture coordinate to the nearest pixel, e.g. tc.x = 0.257 with width 100 gives
		// 25.7 + 0.5 = 26.2, so column 26; every table lookup below uses this same rounding, so
		// they must stay consistent.
		int x = (int) (tc.x * red.getWidth() + 0.5);
		int y = (int) (tc.y * red.getHeight() + 0.5);

		nextCoord[x][y] = targetCoord;

		TexCoord2f ttc; // Temporary texture coordinate.
		TexCoord2f ntc; // Neighbour texture coordinate
		TexCoord2f ctc; // Cross texture coordinate
		TexCoord2f current;
		// Each pass expands the pixel at tc and then picks the next one; the loop ends once pq has
		// no entries left.
		do {
			x = (int) (tc.x * red.getWidth() + 0.5);
			y = (int) (tc.y * red.getHeight() + 0.5);

			nextCoord[x][y] = null;
			nextPoint[x][y] = null;
			// The "offset" to neighbour pixels...
      int n_x[] = {
          -1,0,1,
          -1,1,
          -1,0,1};
			// Together with n_x this lists the eight neighbours of a pixel, row by row from the
			// one above-left.
			int n_y[] = {
					-1,-1,-1,
					0,0,
					1,1,1};

			for (int i = 0; i < n_x.length; i++) {
				// Neighbours outside the image are skipped, so border pixels examine fewer than
				// eight.
				if (x + n_x[i] >= 0 && x + n_x[i] < red.getWidth() &&
				    y + n_y[i] >= 0 && y + n_y[i] < red.getHeight()) {
					ntc = new TexCoord2f((float) (x + n_x[i]) / red.getWidth(),
							(float) (y + n_y[i]) / red.getHeight());

					// A neighbour inside the current triangle costs the straight 3D distance from
					// pt to its surface point.
					if (tri.inside(ntc.x, ntc.y)) { // is in current triangle.
						// Only pixels with no entry yet are added; the dummy marker stops later
						// expansions from adding them again.
						if (nextCoord[x + n_x[i]][y + n_y[i]] == null) {
							Point3d npt = tri.getPoint(ntc);
							Vector3d disp = new Vector3d();
							disp.sub(pt, npt);
							double weight = disp.length();
              Edge3D edge = new Edge3D(
									tri_index, tc, pt,
									tri_index, ntc, npt, current_weight + weight);
							pq.add(edge);
							nextCoord[x + n_x[i]][y + n_y[i]] = dummy;
						}
					} else {
						// A neighbour outside the triangle is reached via cpt, where the segment
						// from tc to ntc crosses into triangle tt; the cost is the sum of the legs
						// pt to cpt and cpt to tpt.
						Point3d cpt = new Point3d();
						ctc = new TexCoord2f();
						int tt = tri.findCrossPoint(tc, ntc, cpt, ctc);
						// Across a border edge there is no triangle, so that pixel is not reached.
						if (tt == -1)
							continue;
						Triangle3D target = triangles3d.elementAt(tt);

						ttc = target.getTexCoord(cpt);
						ttc = target.getClosest(ttc, red.getWidth(),
								red.getHeight());
						// X and Y index the tables directly, so the coordinate returned by
						// getClosest must round to a pixel inside the image.
						int X = (int) (ttc.x * red.getWidth() + 0.5);
						int Y = (int) (ttc.y * red.getHeight() + 0.5);

						if (nextCoord[X][Y] == null) {
							Point3d tpt = target.getPoint(ttc);
							Vector3d disp = new Vector3d();
							disp.sub(pt, cpt);
							double weight = disp.length();
							disp.sub(cpt, tpt);
							weight += disp.length();
              Edge3D edge = new Edge3D(tri_index, tc, pt,
									tt, ttc, tpt,
									current_weight + weight);
							pq.add(edge);
							nextCoord[X][Y] = dummy;
						}
					}

				}
			}
			// Entries are drawn with removeLeast; any whose source pixel already has a table entry
			// are discarded until one with an empty entry is found or pq runs out.
			Edge3D e = null;
			if (pq.size() > 0)
				e = (Edge3D) pq.removeLeast();
			while (e != null &&
							nextCoord[(int) (e.sourceTexCoord().x * red.getWidth() + 0.5)][(int) (e.sourceTexCoord().y *
							red.getHeight() + 0.5)] != null) {
				if (pq.size() > 0)
					e = (Edge3D) pq.removeLeast();
				else
					e = null;
			}
			// The accepted entry links its source pixel to its target coordinate and point, and
			// its source coordinate becomes tc for the next pass.
			if (e != null) {
        nextCoord[(int) (e.sourceTexCoord().x * red.getWidth() + 0.5)][(int) (e.sourceTexCoord().y *
				red.getHeight() + 0.5)] = e.targetTexCoord();
        nextPoint[(int) (e.sourceTexCoord().x * red.getWidth() + 0.5)][(int) (e.sourceTexCoord().y *
				red.getHeight() + 0.5)] = e.targetPoint();
        tc = e.sourceTexCoord();
			}
		}
		while (pq.size() > 0 && tc != null);

		System.out.println("Created path tables");

		// The end point is located the same way; if it lies in no triangle the method returns null
		// after the tables are built.
		tri_index = getTriangleContaining(triangles3d, end);
		if (tri_index == -1) {
			System.out.println("No triangle containing point in shortestPath");
			return null;
		}
		tri = triangles3d.elementAt(tri_index);
		current = tc = tri.getTexCoord(end);

		// The first walk counts links from the end pixel to the sentinel so the LineArray can hold
		// two vertices per link; a null link on the way throws NullPointerException at the next
		// lookup.
		int len = 0;
		System.out.println("Calculating path length");
		while (current != targetCoord) {
			current = nextCoord[(int) (current.x * red.getWidth() + 0.5)][(int) (current.y * red.getHeight() + 0.5)];
			len++;
		}
		LineArray la = new LineArray(len * 2,
				LineArray.COORDINATES);

		// The second walk repeats the same links, emitting one segment per link from the previous
		// 3D point to the pixel's nextPoint, starting at the exact end position.
		Point3d t1 = end;
		Point3d t2;
		current = tc;
		int i = 0;
		System.out.println("Calculating path");
		while (current != targetCoord) {

			t2 = nextPoint[(int) (current.x * red.getWidth() + 0.5)][(int) (current.y * red.getHeight() + 0.5)];
			la.setCoordinate(i, t1);
			i++;
			la.setCoordinate(i, t2);
			i++;

			current = nextCoord[(int) (current.x * red.getWidth() + 0.5)][(int) (current.y * red.getHeight() + 0.5)];
			t1 = t2;
		}
		Appearance app = new Appearance();
		Shape3D sh = new Shape3D(la, app);
		return sh;
	}

	/**
	 * Fits a scaled rotation plus translation mapping this geometry's vertices onto target's,
	 * matched by index. Both sets are centred, this set is scaled by the ratio of root-mean-square
	 * radii, and the outer products of corresponding pairs are summed; the SVD of that sum gives
	 * the rotation R = V·UT. The result applies scale·R·(v − centre) + targetCentre; e.g. centre
	 * (1,0,0), scale 2, R identity and targetCentre at the origin send (2,0,0) to (2,0,0).
	 */
	public Matrix4d getRigidBodyMatrix(ObjectGeometry target) throws RuntimeException {
		if (vertices.size() != target.vertices.size())
			throw new RuntimeException("ObjectGeometries must have same size in getRigidBodyMatrix");
		BigMat U = new BigMat(3, 3);

		Matrix3d mat = new Matrix3d();
		Point3f centre = getCentre();
		Point3f targetCentre = target.getCentre();

		float meanR = (float) Math.sqrt(getMeanRadiusSquared(centre));
		float targetMeanR = (float) Math.sqrt(target.getMeanRadiusSquared(targetCentre));

		// If this geometry's mean radius is zero the float division gives Infinity, or NaN when
		// the target's is zero too.
		float scale = targetMeanR / meanR;
		for (int i = 0; i < vertices.size(); i++) {

			Point3f p1 = new Point3f(vertices.elementAt(i));
			Point3f p2 = new Point3f(target.vertices.elementAt(i));

			p1.sub(centre);
			p2.sub(targetCentre);

			p1.scale(scale);
			Matrix3d m = new Matrix3d(p1.x * p2.x, p1.x * p2.y, p1.x * p2.z,
					p1.y * p2.x, p1.y * p2.y, p1.y * p2.z,
					p1.z * p2.x, p1.z * p2.y, p1.z * p2.z);
			mat.add(m);
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				U.put(i, j, mat.getElement(i, j));
			}
		}
		BigMat V = new BigMat(3, 3);
		double[] w = new double[3];
		// After svdcmp the code reads U as the left factor and V as the right factor of the
		// decomposition.
		U.svdcmp(V, w);

		Matrix3d matU = new Matrix3d();
		Matrix3d matV = new Matrix3d();

		// matU is filled with the transpose of U.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				matU.setElement(j, i, (float) U.get(i, j));
				matV.setElement(i, j, (float) V.get(i, j));
			}
		}

		// matV becomes V·UT, the rotation taking the centred source points toward the centred
		// target points.
		matV.mul(matU);

		Matrix4d result = new Matrix4d();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				result.setElement(i, j, scale * matV.getElement(i, j));
			}
		}

		// The translation column is targetCentre − scale·R·centre, so this geometry's centre lands
		// on targetCentre.
		Vector3d p = new Vector3d(centre);
		matV.transform(p);
		p.scale(scale);
		p.sub(new Vector3d(targetCentre));

		result.setElement(0, 3, -p.x);
		result.setElement(1, 3, -p.y);
		result.setElement(2, 3, -p.z);

		// A new Matrix4d starts all zero, so setting element (3,3) alone makes the bottom row 0 0
		// 0 1.
		result.setElement(3, 3, 1.0);

		return result;
	}

  /**
   * Same fit as the unmasked overload, but centre, radius and cross-product sum use only indices
   * whose flag is true; active needs one flag per vertex or a RuntimeException is thrown, and a
   * null flag fails when unboxed in the comparison.
   */
  public Matrix4d getRigidBodyMatrix(ObjectGeometry target, ArrayList<Boolean> active) throws RuntimeException {
		if (vertices.size() != target.vertices.size() || active.size() != vertices.size())
			throw new RuntimeException("ObjectGeometries must have smae size in getRigidBodyMatrix");
		BigMat U = new BigMat(3, 3);

		Matrix3d mat = new Matrix3d();
		Point3f centre = getCentre(active);
		Point3f targetCentre = target.getCentre(active);

		float meanR = (float) Math.sqrt(getMeanRadiusSquared(centre, active));
		float targetMeanR = (float) Math.sqrt(target.getMeanRadiusSquared(targetCentre, active));

		float scale = targetMeanR / meanR;
		for (int i = 0; i < vertices.size(); i++) {
			if (active.get(i) == true) {

				Point3f p1 = new Point3f(vertices.elementAt(i));
				Point3f p2 = new Point3f(target.vertices.elementAt(i));

				p1.sub(centre);
				p2.sub(targetCentre);

				p1.scale(scale);
				Matrix3d m = new Matrix3d(p1.x * p2.x, p1.x * p2.y, p1.x * p2.z,
						p1.y * p2.x, p1.y * p2.y, p1.y * p2.z,
						p1.z * p2.x, p1.z * p2.y, p1.z * p2.z);
				mat.add(m);
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				U.put(i, j, mat.getElement(i, j));
			}
		}
		BigMat V = new BigMat(3, 3);
		double[] w = new double[3];
		U.svdcmp(V, w);

		Matrix3d matU = new Matrix3d();
		Matrix3d matV = new Matrix3d();

		// matU is filled with the transpose of U.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				matU.setElement(j, i, (float) U.get(i, j));
				matV.setElement(i, j, (float) V.get(i, j));
			}
		}

		matV.mul(matU);

		Matrix4d result = new Matrix4d();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				result.setElement(i, j, scale * matV.getElement(i, j));

		Vector3d p = new Vector3d(centre);
		matV.transform(p);
		p.scale(scale);
		p.sub(new Vector3d(targetCentre));

		result.setElement(0, 3, -p.x);
		result.setElement(1, 3, -p.y);
		result.setElement(2, 3, -p.z);

		result.setElement(3, 3, 1.0);

		return result;
	}

	/**
	 * Sends each vertex v to A·v and each vertex matrix to the upper 3x3 of A·S·AT, where A is the
	 * 4x4 form of mat and S = [[M, N·v],[N·vT, N]]. That result is the sum of outer products of
	 * the N transformed samples, so covariances stays consistent with the moved vertices. Each
	 * matrix is overwritten in place, while vertices is replaced by a new Vector. covariances must
	 * hold at least one entry per vertex.
	 */
	public void transform(Matrix4d mat) {
		Vector<Point3f> newVertices = new Vector<Point3f>();
		for (int i = 0; i < vertices.size(); i++) {
			// mat4f is rebuilt for each vertex because the mul below overwrites it with the
			// product.
			Matrix4f mat4f = new Matrix4f(mat);
			Point3f p = vertices.elementAt(i);
			Vector3f v = new Vector3f(p);
			Point3f P = new Point3f(p);
			Matrix3f mat1 = covariances.elementAt(i);

			mat4f.transform(P);
			newVertices.add(P);
			v.scale(N);
			Matrix4f m4 = new Matrix4f(mat1, v, 1.0f);
			m4.m30 = m4.m03;
			m4.m31 = m4.m13;
			m4.m32 = m4.m23;
			m4.m33 = N;

			Matrix4f m5 = new Matrix4f(m4);

			// m4 becomes m5·mat4fT and then mat4f becomes mat4f·m4; m5 is a copy because m4 is the
			// destination.
			m4.mulTransposeRight(m5, mat4f);

			mat4f.mul(m4);

			// getRotationScale writes into mat1, the same object held in covariances, so nothing
			// needs storing back into the Vector.
			mat4f.getRotationScale(mat1);
		}
		vertices = newVertices;
	}

	/**
	 * Returns false rather than throwing when sizes differ, then applies the matrix from
	 * getRigidBodyMatrix.
	 */
	public boolean rigidBodyNormalise(ObjectGeometry target) {
		if (vertices.size() != target.vertices.size())
			return false;
		Matrix4d mat = getRigidBodyMatrix(target);
		System.out.println("RigidBodyNormalise: " + mat);
		transform(mat);
		return true;
	}
  /**
   * Only vertex counts are checked here; an active list of the wrong length makes
   * getRigidBodyMatrix throw.
   */
  public boolean rigidBodyNormalise(ObjectGeometry target, ArrayList<Boolean> active) {
		if (vertices.size() != target.vertices.size())
			return false;
		Matrix4d mat = getRigidBodyMatrix(target, active);
		transform(mat);
		return true;
	}

	/**
	 * Rigid body aligns template t1 to template t2 using the points active in both,
	 * and applies the same transform to the vertices of this geometry, updating
	 * the covariance matrices.
	 */
	public boolean rigidBodyNormalise(Template3D t1, Template3D t2) {
		// The loop below indexes coords2 and both flag lists by coords1's indices, so both
		// templates must report the same count.
		if (t1.getCount() != t2.getCount())
			return false;
		BigMat U = new BigMat(3, 3);

		Matrix3d mat = new Matrix3d();
		Point3d centre = t1.getCentre();
		Point3d targetCentre = t2.getCentre();

		Vector3d shift = new Vector3d();
		shift.sub(targetCentre, centre);

		double meanR = Math.sqrt(t1.getMeanRadiusSquared(centre));
		double targetMeanR = Math.sqrt(t2.getMeanRadiusSquared(targetCentre));

		ArrayList<Point3d> coords1 = t1.getCoords();
		ArrayList<Point3d> coords2 = t2.getCoords();

		ArrayList<Boolean> active1 = t1.getActiveFlags();
		ArrayList<Boolean> active2 = t2.getActiveFlags();

		// Only landmarks active in both templates contribute to the cross-product sum.
		for (int i = 0; i < coords1.size(); i++) {
			Boolean b1 = active1.get(i);
			Boolean b2 = active2.get(i);
			if (b1.booleanValue() == true &&
					b2.booleanValue() == true) {

				Point3d p1 = new Point3d(coords1.get(i));
				Point3d p2 = new Point3d(coords2.get(i));

				p1.sub(centre);
				p2.sub(targetCentre);

				p1.scale(targetMeanR / meanR);

				Matrix3d m = new Matrix3d(p1.x * p2.x, p1.x * p2.y, p1.x * p2.z,
						p1.y * p2.x, p1.y * p2.y, p1.y * p2.z,
						p1.z * p2.x, p1.z * p2.y, p1.z * p2.z);
				mat.add(m);
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				U.put(i, j, mat.getElement(i, j));
			}
		}
		BigMat V = new BigMat(3, 3);
		double[] w = new double[3];
		U.svdcmp(V, w);

		Matrix3d matU = new Matrix3d();
		Matrix3d matV = new Matrix3d();

		// matU is filled with the transpose of U.
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				matU.setElement(j, i, (float) U.get(i, j));
				matV.setElement(i, j, (float) V.get(i, j));
			}
		}

		matV.mul(matU);

		Point3f targetCentre3f = new Point3f(targetCentre);

		// With more than one sample, each vertex matrix is turned back into a sample covariance,
		// rotated, and re-accumulated around the moved vertex.
		if (N > 1) // we already have data in the covariance matrices.
		{
			for (int i = 0; i < vertices.size(); i++) {
				Point3f p1 = vertices.elementAt(i);
				Matrix3f mat1 = covariances.elementAt(i);
				// Construct covariance matrix C(1)
				Matrix3f C = new Matrix3f(p1.x * p1.x, p1.x * p1.y, p1.x * p1.z,
						p1.y * p1.x, p1.y * p1.y, p1.y * p1.z,
						p1.z * p1.x, p1.z * p1.y, p1.z * p1.z);
				// C = (sum − N·p·pT)/(N − 1); e.g. N = 2 with samples 0 and 2 on one axis gives
				// sum 4 and mean 1, so (4 − 2)/1 = 2.
				C.mul(-1 * N);
				C.add(mat1);
				C.mul(1.0f / (N - 1)); // C becomes the covariance of the point p1.

				Matrix3f K = new Matrix3f();
				Matrix3f R = new Matrix3f(matV); // make a copy of the rotation matrix.
				// K = R·C·RT, the covariance rotated by the fitted rotation.
				K.mul(R, C);
				K.mulTransposeRight(K, R);

				Point3d p2 = new Point3d(p1);
				p2.sub(centre);
				p2.scale(targetMeanR / meanR);

				matV.transform(p2);

				// update vertex p1.
				p1.x = (float) p2.x;
				p1.y = (float) p2.y;
				p1.z = (float) p2.z;
				p1.add(targetCentre3f);

				// Construct updated covariance matrix C(N)
				C = new Matrix3f(p1.x * p1.x, p1.x * p1.y, p1.x * p1.z,
						p1.y * p1.x, p1.y * p1.y, p1.y * p1.z,
						p1.z * p1.x, p1.z * p1.y, p1.z * p1.z);
				// The new sum of outer products is (N − 1)·K + N·p·pT around the moved vertex,
				// stored into mat1, the object held in covariances.
				K.mul(N - 1);
				C.mul(N);
				mat1.add(K, C);
			}
		} else // there has only been one template, thus the covariance is unidentified.
		{
			// With N at most 1, the matrices are replaced by one outer product p·pT per moved
			// vertex, the sum over a single sample.
			covariances = new Vector<Matrix3f>(vertices.size());
			for (int i = 0; i < vertices.size(); i++) {
				Point3f p1 = vertices.elementAt(i);
				Point3d p2 = new Point3d(p1);
				p2.sub(centre);
				p2.scale(targetMeanR / meanR);

				matV.transform(p2);

				// update vertex p1.
				p1.x = (float) p2.x;
				p1.y = (float) p2.y;
				p1.z = (float) p2.z;
				p1.add(targetCentre3f);

				// Construct covariance matrix C(N)
				Matrix3f C = new Matrix3f(p1.x * p1.x, p1.x * p1.y, p1.x * p1.z,
						p1.y * p1.x, p1.y * p1.y, p1.y * p1.z,
						p1.z * p1.x, p1.z * p1.y, p1.z * p1.z);

				covariances.add(C);
			}
		}

		// The Point3d objects from getCoords are changed in place by the same centring, scaling,
		// rotation and shift as the vertices.
		for (int i = 0; i < coords1.size(); i++) // update t1 template.
		{
			Point3d p1 = coords1.get(i);
			p1.sub(centre);
			p1.scale(targetMeanR / meanR);

			matV.transform(p1);
			p1.add(targetCentre);
		}
		return true;
	}

	/**
	 * Aligns this geometry and the Template3D so that the first point lies at the
	 * origin, the vector from point 1 to point 2 lies along the x-axis and the
	 * normal of the plane through points 0, 1 and 2 lies along the y-axis.
	 */
	public boolean orientateThreePoint(Template3D t1) {
		// With fewer than three template points the frame is undefined, so false is returned and
		// nothing moves.
		if (t1.getCount() < 3)
			return false;
		// First translate all points so that the first lies at the origin.
		Vector3d shift = new Vector3d(t1.getPoint(0));
		shift.scale( -1);

		// Now, the vector from p1 to p2 shall lie along the xaxis (after normalisation).
		Vector3d xaxis = new Vector3d();
		xaxis.sub(t1.getPoint(2), t1.getPoint(1));

		Vector3d yaxis = new Vector3d();
		// The y-axis is the normal of the plane through points 0, 1 and 2.
		Vector3d d1 = new Vector3d();
		d1.sub(t1.getPoint(1), t1.getPoint(0));

		Vector3d d2 = new Vector3d();
		d2.sub(t1.getPoint(2), t1.getPoint(0));

		// d2 × d1 is normal to the plane; for p0 at origin, p1 (1,0,0), p2 (1,1,0) it is (0,0,−1),
		// x is (0,1,0) and z = x × y is (−1,0,0). Collinear points make it zero, and normalising
		// yields NaN.
		yaxis.cross(d2, d1);

		Vector3d zaxis = new Vector3d();
		zaxis.cross(xaxis, yaxis);

		xaxis.normalize();
		yaxis.normalize();
		zaxis.normalize();

		// With the unit axes as rows, mat maps world directions into the new frame.
		Matrix3d mat = new Matrix3d();
		mat.setRow(0, xaxis);
		mat.setRow(1, yaxis);
		mat.setRow(2, zaxis);

		// Note: This compensates for the fact that the shift to the origin will now be
		// effected in a new coordinate system.
		Vector3d rotshift = new Vector3d(shift);
		mat.transform(rotshift);
		// mat4d sends v to mat·v + mat·shift = mat·(v − p0), the same map the loop below applies
		// to the template.
		Matrix4d mat4d = new Matrix4d(mat, rotshift, 1.0);

		transform(mat4d);

		// also transform the template.
		ArrayList coords1 = t1.getCoords();

		for (int i = 0; i < coords1.size(); i++) // update t1 template.
		{
			Point3d p1 = (Point3d) coords1.get(i);
			p1.add(shift);
			mat.transform(p1);
		}

		return true;
	}

	/**
	 * Aligns this geometry and the Template3D so that the midpoint of points 0 and 1
	 * lies at the origin, the vector from point 0 to point 1 lies along the x-axis
	 * and the normal of the plane through points 0, 1 and 2 lies along the y-axis.
	 */
	public boolean orientateThreePointAlternative(Template3D t1) {
		if (t1.getCount() < 3)
			return false;
		// Take the midpoint of p0 and p1 to the origin.
		Point3d p0 = t1.getPoint(0);
		Point3d p1 = t1.getPoint(1);
		// Example: p0 (0,0,0) and p1 (2,0,0) give shift (−1,0,0), so their midpoint (1,0,0) goes
		// to the origin.
		Vector3d shift = new Vector3d( -(p0.x + p1.x) / 2.0, -(p0.y + p1.y) / 2.0, -(p0.z + p1.z) / 2.0);
		// Now, the vector from p0 to p1 shall lie along the xaxis (after normalisation).
		Vector3d xaxis = new Vector3d();
		xaxis.sub(t1.getPoint(1), t1.getPoint(0));
		Vector3d yaxis = new Vector3d();
		// The y-axis is the normal of the plane through points 0, 1 and 2.
		Vector3d d1 = new Vector3d();
		d1.sub(t1.getPoint(1), t1.getPoint(0));
		Vector3d d2 = new Vector3d();
		d2.sub(t1.getPoint(2), t1.getPoint(0));
		yaxis.cross(d2, d1);
		Vector3d zaxis = new Vector3d();
		zaxis.cross(xaxis, yaxis);
		xaxis.normalize();
		yaxis.normalize();
		zaxis.normalize();
		Matrix3d mat = new Matrix3d();
		mat.setRow(0, xaxis);
		mat.setRow(1, yaxis);
		mat.setRow(2, zaxis);
		// Note: This compensates for the fact that the shift to the origin will now be
		// effected in a new coordinate system.
		Vector3d rotshift = new Vector3d(shift);
		mat.transform(rotshift);
		// As in orientateThreePoint, the shift is applied before the rotation, so v goes to mat·(v
		// + shift); a collinear triple again gives NaN axes.
		Matrix4d mat4d = new Matrix4d(mat, rotshift, 1.0);
		transform(mat4d);
		// also transform the template.
		ArrayList coords1 = t1.getCoords();
		// Template points are shifted then rotated in place, the same map the geometry received.
		for (int i = 0; i < coords1.size(); i++) // update t1 template.
		{
			Point3d p = (Point3d) coords1.get(i);
			p.add(shift);
			mat.transform(p);
		}
		return true;
	}

	/**
	 * Reinterpolate the object geometry, using a scattered data interpolant of
	 * the old coordinates to generate the new coordinates
	 * @param target
	 */
	public void interpolatedWarpSingleTexture(ObjectGeometry target, Template template1, Template template2){
		// Works in two passes. First it reads the target's depth around a fitted axis into a 2D
		// field over target texture space. Then each of this mesh's corners is mapped into that
		// space by the template warp, and its position is rebuilt from the depth found there.
		System.out.println("Starting warp");
		BufferedImage targetImg = target.getImage();

		// A one-channel field the size of the target image, holding radial depth at target texture
		// pixels.
		MultiscaleInterpolator interp = new MultiscaleInterpolator(1, targetImg.getWidth(), targetImg.getHeight());
		BufferedImage img = FloatImage.reconvertImage(red, green, blue);
		MultiscaleWarp warp = new MultiscaleWarp(img.getWidth(), img.getHeight(), targetImg.getWidth(), targetImg.getHeight());
		//Least-squares fit of the texture coordinates as an affine function of position

		Vector<Point3f> targetVertices = target.getVertices();
		Vector<Triangle> targetTriangles = target.getTriangles();
		Vector<TexCoord2f> targetTexCoords = target.getTexCoords();
		// These are the normal equations of a least-squares fit. mat sums [p,1][p,1]^T, and yvec
		// sums [p,1]·(1-t.y). After the inversion at 82, yvec holds a,b,c,d with 1-t.y ≈
		// a·x+b·y+c·z+d. A vertex is added once per triangle corner, so shared vertices weigh
		// more. A singular mat, for example from coplanar vertices, makes invert fail.
		Matrix4d mat = new Matrix4d();
		Vector4d yvec = new Vector4d();
		Vector4d xvec = new Vector4d();
		Point3f centre = target.getCentre();
		float maxR = target.getMaxRadius(centre);

		// The origin of the angle and depth measurements is moved down the z axis by half the
		// maximum radius. The same shifted centre is used again when rebuilding positions.
		centre.sub(new Vector3f(0,0,maxR/2));
		for (int i = 0;  i < target.triangles.size(); i++){
			Triangle tri = target.triangles.elementAt(i);
			for (int v = 0; v < 3; v++){
				Point3f p = target.vertices.elementAt(tri.vertices[v]);
				TexCoord2f t = target.texCoords.elementAt(tri.texCoords[v]);
				Matrix4d m2 = new Matrix4d(
						(double)p.x*p.x	, (double)p.x*p.y	, (double)p.x*p.z	, p.x
						, (double)p.y*p.x	, (double)p.y*p.y	, (double)p.y*p.z	, p.y
						, (double)p.z*p.x	, (double)p.z*p.y	, (double)p.z*p.z	, p.z
						, p.x			, p.y			, p.z			, 1
				);
				mat.add(m2);
				yvec.x += p.x*(1.0-t.y);
				yvec.y += p.y*(1.0-t.y);
				yvec.z += p.z*(1.0-t.y);
				yvec.w += 1.0-t.y;
				xvec.x += p.x*t.x;
				xvec.y += p.y*t.x;
				xvec.z += p.z*t.x;
				xvec.w += t.x;
			}
		}


		mat.invert();
		mat.transform(yvec);
		mat.transform(xvec);
		System.out.println("xvec = "+xvec);
		System.out.println("yvec = "+yvec);

		// axis is the gradient of the fitted vertical texture coordinate and is left unnormalised.
		// V = up×axis and U = axis×V give two unit directions orthogonal to axis and to each
		// other.
		Vector3f up = new Vector3f(0,0,1);
		Vector3f axis = new Vector3f((float) yvec.x, (float) yvec.y, (float) yvec.z);

		Vector3f V = new Vector3f(); 
		V.cross(up, axis);
		Vector3f U = new Vector3f();
		U.cross(axis, V);

		V.normalize();
		U.normalize();


		double startAng = Math.PI/4;
		double maxAng = 3*Math.PI/2;
		Vector<Point2D.Float> pos= new Vector<Point2D.Float>();
		Vector<float[]> val= new Vector<float[]>();

		for (int i = 0;  i < targetTriangles.size(); i++){
			Triangle tri = targetTriangles.elementAt(i);
			for (int v = 0; v < 3; v++){
				TexCoord2f t = targetTexCoords.elementAt(tri.texCoords[v]);
				Point3f p = targetVertices.elementAt(tri.vertices[v]);
				// Only corners whose texture coordinates lie within the 5%–95% band feed the depth
				// field, so samples at the texture border are left out.
				if (t.x > 0.05 && t.x < 0.95 
						&& t.y > 0.05 && t.y < 0.95 ){
					// Converts to pixel coordinates with the vertical flip. For a 400x300 image,
					// t=(0.25,0.2) gives (100,240).
					Point2D.Float npos = new Point2D.Float((t.x+0)*targetImg.getWidth(), (1-t.y+0)*targetImg.getHeight());
					Vector3f pV = new Vector3f(p);
					pV.sub(centre);
					// X and Y are the coordinates in the U–V plane, and depth is the distance from
					// the line through centre along axis. Only depth is stored as the sample
					// value.
					float X = pV.dot(U);
					float Y = pV.dot(V);
					double theta = Math.atan2(Y, X);
					theta = theta + Math.PI;
					theta = (theta - startAng)/(maxAng);
					float depth = (float) Math.sqrt(X*X + Y*Y);
					float[] nval = new float[]{depth};
					pos.add(npos);
					val.add(nval);
				}
			}
		}

		System.out.println("Preparing warp");

		template1.copySamples(template2);
		Vector pts1 = template1.getPoints(true);
		Vector pts2 = template2.getPoints(true);
		Point2D.Float[] coords1 = new Point2D.Float[pts1.size()];
		Point2D.Float[] coords2 = new Point2D.Float[pts2.size()];

		// A count mismatch returns before the mesh or texture is touched, so the object is left
		// exactly as it was.
		if (pts1.size() != pts2.size()){
			System.out.println("Error templates different sizes!");
			return;
		}

		for (int i = 0; i < pts1.size(); i++){
			coords1[i] = (Point2D.Float) pts1.elementAt(i);
			coords2[i] = (Point2D.Float) pts2.elementAt(i);
		}


		Point2D.Float[] newCoords1 = new Point2D.Float[pts1.size()];
		Point2D.Float[] newCoords2 = new Point2D.Float[pts1.size()];
		// stripPoints fills newCoords2 and newCoords1 and returns how many entries are valid. Only
		// that many are passed to interpolate.
		int pointCount = warp.stripPoints(coords2, coords1, newCoords2, newCoords1, pts1.size(), img.getWidth(), img.getHeight(), targetImg.getWidth(), targetImg.getHeight());
		System.out.println("ready to interpolate..."+pointCount);

		// Afterwards warp.get at a pixel of this object's texture gives the matching position in
		// target pixels, as used at 166.
		warp.interpolate(pointCount, newCoords2, newCoords1, true);

		if (!interp.interpolate(pos, val))
			throw new RuntimeException("Interpolation failed in interpolatedWarpSingleTexture");
		System.out.println("Interpolation Completed");

		float[] warpCount = new float[vertices.size()];
		// axmag = 1/|axis|². Adding Z·axis therefore changes the fitted value axis·p by exactly
		// Z·|axis|², which is 1-t2.y-yvec.w.
		float axmag = 1/axis.length();
		axmag = axmag * axmag;
		for (int i = 0; i < triangles.size(); i++){
			Triangle tri = triangles.elementAt(i);
			for (int v = 0; v < 3; v++){
				Point3f p = vertices.elementAt(tri.vertices[v]);
				TexCoord2f t = texCoords.elementAt(tri.texCoords[v]);

				// Looks up this corner's texture pixel (y flipped) in the warp, then converts the
				// result back to [0,1] coordinates and clamps it. For a 400x300 target,
				// tc=(200,150) gives (0.5,0.5).
				float[] tc = warp.get(
						(int) ((t.x+0)*img.getWidth())
						, (int) ((1.0-t.y+0)*img.getHeight())
				);
				float[] tt = new float[2];
				tt[0] = tc[0]/ targetImg.getWidth();
				tt[1] = 1f-(tc[1]/targetImg.getHeight());
				tt[0] = tt[0] > 1f ? 1f : tt[0] < 0f ? 0f : tt[0];
				tt[1] = tt[1] > 1f ? 1f : tt[1] < 0f ? 0f : tt[1];
				TexCoord2f t2 = new TexCoord2f(tt[0], tt[1]);


				// Rounds to the nearest pixel and clamps into the image, so interp.get is always
				// given a valid index.
				int tX = (int) ((t2.x+0.0)*targetImg.getWidth() + 0.5);
				int tY = (int) ((1-t2.y+0.0)*targetImg.getHeight() + 0.5);
				tX = tX >= targetImg.getWidth() ? targetImg.getWidth()-1 : tX < 0 ? 0 : tX;
				tY = tY >= targetImg.getHeight() ? targetImg.getHeight()-1 : tY < 0 ? 0 : tY;

				float[] npos = interp.get(tX, tY);		
				int I1 = tri.vertices[v];
				// The angle is linear in t2.x. t2.x=0 gives π/4-π = -3π/4, and t2.x=1 gives
				// π/4+3π/2-π = 3π/4.
				double theta = t2.x * maxAng + startAng - Math.PI;
				float X = (float) (npos[0]*Math.cos(theta));
				float Y = (float) (npos[0]*Math.sin(theta));
				Vector3f newPV = new Vector3f(centre);
				newPV.scaleAdd(X, U, newPV);
				newPV.scaleAdd(Y, V, newPV);


				float Z = (float) (1-t2.y-yvec.w)*axmag;
				newPV.scaleAdd(Z,axis, newPV);

				// Written in place on the shared Point3f. A vertex reached through several
				// triangles keeps the value from its last visit.
				p.x = newPV.x;
				p.y = newPV.y;
				p.z = newPV.z;

				warpCount[I1] += 1;
			}
		}

		// Normals are recomputed from the new positions before the texture is replaced.
		calculateNormals();
		System.out.println("Done");

		// The target image is warped into this object's texture layout, and the new channels take
		// the size of warpImage's output.
		img = warp.warpImage(targetImg);
		red = new FloatImage(img.getWidth(), img.getHeight());
		green = new FloatImage(img.getWidth(), img.getHeight());
		blue = new FloatImage(img.getWidth(), img.getHeight());
		FloatImage.convertImage(img, red, green, blue);
	}

	/**
	 * Reinterpolate the object geometry, using a scattered data interpolant of
	 * the old coordinates to generate the new coordinates
	 * @param target
	 */
	public void interpolatedWarpDoubletexture(ObjectGeometry target, Template template1, Template template2){
		System.out.println("Starting warp");
		BufferedImage targetImg = target.getImage();

		// Two three-channel fields, each half the target's width, store xyz positions for the left
		// and right halves of texture space.
		MultiscaleInterpolator leftInterp = new MultiscaleInterpolator(3, targetImg.getWidth()/2, targetImg.getHeight());
		MultiscaleInterpolator rightInterp = new MultiscaleInterpolator(3, targetImg.getWidth()/2, targetImg.getHeight());
		BufferedImage img = FloatImage.reconvertImage(red, green, blue);
		MultiscaleWarp warp = new MultiscaleWarp(img.getWidth(), img.getHeight(), targetImg.getWidth(), targetImg.getHeight());

		Vector<Point3f> targetVertices = target.getVertices();
		Vector<Triangle> targetTriangles = target.getTriangles();
		Vector<TexCoord2f> targetTexCoords = target.getTexCoords();

		System.out.println("Counting left/right coords");
		int leftCount = 0;
		int rightCount = 0;

		for (int i = 0;  i < targetTriangles.size(); i++){
			Triangle tri = targetTriangles.elementAt(i);
			for (int v = 0; v < 3; v++){
				TexCoord2f t = targetTexCoords.elementAt(tri.texCoords[v]);
				if (t.x < 0.5){
					leftCount++;
				} else {
					rightCount++;
				}
			}
		}

		Vector<Point2D.Float> leftpos= new Vector<Point2D.Float>();
		Vector<Point2D.Float> rightpos= new Vector<Point2D.Float>();
		Vector<float[]> leftval= new Vector<float[]>();
		Vector<float[]> rightval= new Vector<float[]>();
		int j = 0;
		int k = 0;
		for (int i = 0;  i < targetTriangles.size(); i++){
			Triangle tri = targetTriangles.elementAt(i);
			for (int v = 0; v < 3; v++){
				TexCoord2f t = targetTexCoords.elementAt(tri.texCoords[v]);
				// Unlike the single-texture version, the y coordinate is not flipped here. The
				// lookup at 319 also uses an unflipped t.y, so the two stay consistent.
				Point2D.Float pos = new Point2D.Float(t.x*targetImg.getWidth(), t.y*targetImg.getHeight()) ;
				Point3f p = targetVertices.elementAt(tri.vertices[v]);
				float[] val = new float[]{p.x,p.y,p.z};
				// The halves split at t.x=0.5, and right-half samples are shifted left by half the
				// width. With width 400, t.x=0.75 gives 300-200=100.
				if (t.x < 0.5){
					leftpos.add(pos);
					leftval.add(val);
					j++;
				} else {
					pos.x -= targetImg.getWidth()/2;
					rightpos.add(pos);
					rightval.add(val);
					k++;
				}
			}
		}

		System.out.println("Preparing warp");

		template1.copySamples(template2);
		Vector pts1 = template1.getPoints(true);
		Vector pts2 = template2.getPoints(true);
		Point2D.Float[] coords1 = new Point2D.Float[pts1.size()];
		Point2D.Float[] coords2 = new Point2D.Float[pts2.size()];

		if (pts1.size() != pts2.size()){
			System.out.println("Error templates different sizes!");
			return;
		}

		for (int i = 0; i < pts1.size(); i++){
			coords1[i] = (Point2D.Float) pts1.elementAt(i);
			coords2[i] = (Point2D.Float) pts2.elementAt(i);
		}

		System.out.println("ready to interpolate...");

		// All template points go to the warp directly, without stripPoints.
		warp.interpolate(pts1.size(), coords2, coords1, true);
		if (!leftInterp.interpolate(leftpos, leftval) || !rightInterp.interpolate(rightpos, rightval))
			throw new RuntimeException("Interpolation failed in interpolatedWarpDoubletexture");

		System.out.println("Interpolation Completed");

		float[] warpCount = new float[vertices.size()];
		for (int i = 0; i < triangles.size(); i++){
			Triangle tri = triangles.elementAt(i);
			for (int v = 0; v < 3; v++){
				Point3f p = vertices.elementAt(tri.vertices[v]);
				TexCoord2f t = texCoords.elementAt(tri.texCoords[v]);

				float[] tc = warp.get(
						(int) (t.x * img.getWidth())
						, (int) ((1.0-t.y) *img.getHeight())
				);
				float[] tt = new float[2];
				tt[0] = tc[0]/ targetImg.getWidth();
				tt[1] = 1f-tc[1]/targetImg.getHeight();
				tt[0] = tt[0] > 1f ? 1f : tt[0] < 0f ? 0f : tt[0];
				tt[1] = tt[1] > 1f ? 1f : tt[1] < 0f ? 0f : tt[1];
				TexCoord2f t2 = new TexCoord2f(tt[0], tt[1]);
				float[] pos;
				// Uses the same 0.5 split and pixel rounding as when the samples were stored,
				// including the half-width offset on the right.
				if (t2.x < 0.5){
					pos = leftInterp.get((int)(t2.x*targetImg.getWidth()+0.5f)	,	(int)(t2.y*targetImg.getHeight()+0.5f));
				} else {
					pos = rightInterp.get(((int)(t2.x*targetImg.getWidth()+0.5f))-targetImg.getWidth()/2	,	(int)(t2.y*targetImg.getHeight()+0.5f));
				}
				int I1 = tri.vertices[v];
				// running average over every visit of this vertex
				float s = 1/(warpCount[I1]+1);
				float u =  warpCount[I1]/(warpCount[I1]+1);
				// On the first visit warpCount is 0, so u=0 and s=1, and the old position is
				// dropped entirely. On the third visit u=2/3 and s=1/3.
				p.x = p.x * u + pos[0] * s;
				p.y = p.y * u + pos[1] * s;
				p.z = p.z * u + pos[2] * s;
				warpCount[I1] += 1;
			}
		}

		System.out.println("Done");

		// The texture is replaced as in interpolatedWarpSingleTexture.
		img = warp.warpImage(targetImg);
		red = new FloatImage(img.getWidth(), img.getHeight());
		green = new FloatImage(img.getWidth(), img.getHeight());
		blue = new FloatImage(img.getWidth(), img.getHeight());
		FloatImage.convertImage(img, red, green, blue);
	}

	public void warp3D(Template3D t1, Template3D t2){
		// Runs first, so the bounding box and template coordinates below are read after it.
		rigidBodyNormalise(t1, t2);

		Point3d lower = new Point3d(getBoxMin());
		Point3d upper = new Point3d(getBoxMax());

		System.out.println("Lower = "+lower);
		System.out.println("Upper = "+upper);

		// The box is enlarged by 10%, and its lower corner is moved down by 5% of the enlarged
		// size. An extent of 10 gives size 11 and a shift of 0.55, which leaves a margin of 0.45
		// past the old upper bound.
		double xmax = (upper.x - lower.x) * 1.1;
		double ymax = (upper.y - lower.y) * 1.1;
		double zmax = (upper.z - lower.z) * 1.1;

		lower.x -= 0.05*xmax;
		lower.y -= 0.05*ymax;
		lower.z -= 0.05*zmax;

		System.out.println("Max = "+xmax+", "+ymax+", "+zmax);

		BSplineOcTree bspt = new BSplineOcTree(xmax,ymax,zmax);
		ArrayList<Point3d> coords = new ArrayList<Point3d>();
		ArrayList coords1 = t1.getCoords();
		ArrayList coords2 = t2.getCoords();
		ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();
		ArrayList<Boolean> active1 = t1.getActiveFlags();
		ArrayList<Boolean> active2 = t2.getActiveFlags();
		// Only landmarks active in both templates constrain the warp. Each one gives its position
		// relative to the lower corner and its shift p2-p1. Both flag lists must be at least as
		// long as coords1.
		for (int i = 0; i < coords1.size(); i++){
			Boolean b1 = active1.get(i);
			Boolean b2 = active2.get(i);
			if (b1 && b2){
				Vector3d v = new Vector3d();
				Point3d p1 = new Point3d((Point3d) coords1.get(i));
				Point3d p2 = (Point3d) coords2.get(i);
				v.sub(p2,p1);
				p1.sub(lower);
				coords.add(p1);
				shifts.add(v);
			}
		}
		System.out.println("Coords count = "+coords.size());
		System.out.println("Vertex count = "+vertices.size());
		bspt.calculateInterpConstraints(10, coords, shifts);
		System.out.println("Built warp");

		// Changes the Point3d objects held in coords1 in place: each is moved into box
		// coordinates, shifted, and moved back. The aim position is printed for comparison.
		for (int i = 0; i < coords1.size(); i++){
			Boolean b1 = active1.get(i);
			if (b1){
				Point3d p = (Point3d) coords1.get(i);
				System.out.println("Old Vertex "+p);
				p.sub(lower);
				Vector3d v = bspt.bsplineinterp(p);
				p.add(v);
				p.add(lower);
				System.out.println("New Vertex "+p);
				Point3d q = new Point3d((Point3d) coords2.get(i));
				System.out.println("Aim Vertex "+q);
			}
		}

		// Every vertex is displaced by the interpolated shift, evaluated in the same box-relative
		// frame as the constraints. Its matrix is then replaced by the outer product p·pᵀ of its
		// new position.
		for (int i = 0; i < vertices.size(); i++){
			Point3f q = vertices.elementAt(i);
			Point3d p = new Point3d(q);
			p.sub(lower);
			Vector3d v = bspt.bsplineinterp(p);
			p.add(v);
			p.add(lower);
			vertices.setElementAt(new Point3f(p), i);
			Point3f p1 = new Point3f(p);
			Matrix3f C = new Matrix3f(
					p1.x*p1.x, p1.x*p1.y, p1.x*p1.z,
					p1.y*p1.x, p1.y*p1.y, p1.y*p1.z,
					p1.z*p1.x, p1.z*p1.y, p1.z*p1.z
			);
			covariances.set(i,C);
		}
		calculateNormals();
		N = 1;
		System.out.println("Completed warping");
	}

	public void warp3DTPS(Template3D t1, Template3D t2){
		ArrayList<Point3d> source = new ArrayList<Point3d>();
		ArrayList<Point3d> dest = new ArrayList<Point3d>();
		// Pairs are kept only where both templates flag the landmark as active, so source and dest
		// stay index-aligned.
		for (int i = 0; i < t1.getCount(); i++){
			boolean b1 = t1.getActiveFlags().get(i);
			boolean b2 = t2.getActiveFlags().get(i);
			if (b1 && b2){
				source.add(t1.getCoords().get(i));
				dest.add(t2.getCoords().get(i));
			}
		}			
		TPSWarp3D warp = new TPSWarp3D(source, dest);
		for (int i = 0; i < vertices.size(); i++){
			Point3f q = vertices.elementAt(i);
			Point3d p = new Point3d(q);
			p = warp.calculate(p);
			vertices.setElementAt(new Point3f(p), i);
			Point3f p1 = new Point3f(p);
			Matrix3f C = new Matrix3f(
					p1.x*p1.x, p1.x*p1.y, p1.x*p1.z,
					p1.y*p1.x, p1.y*p1.y, p1.y*p1.z,
					p1.z*p1.x, p1.z*p1.y, p1.z*p1.z
			);
			covariances.set(i,C);
		}
		// Replaces t1's active coordinates with their warped positions, so afterwards they can be
		// compared with t2's.
		for (int i = 0; i < t1.getCount(); i++){
			Boolean b1 = t1.getActiveFlags().get(i);
			if (b1){
				Point3d p = t1.getCoords().get(i);
				System.out.println("Old Vertex "+p);
				p= warp.calculate(p);
				t1.getCoords().set(i, p);
				System.out.println("New Vertex "+p);
				Point3d q = new Point3d(t2.getCoords().get(i));
				System.out.println("Aim Vertex "+q);
			}
		}

		calculateNormals();
		N = 1;
		System.out.println("Completed warping");
	}

	public void warpTexture(Template source, Template target){
		// The first warp maps source to target and resamples all three colour channels.
		MultiscaleWarp warp = new MultiscaleWarp(red.getWidth(),red.getHeight());
		warp.interpolate(source, target, true, false);
		red = warp.warpFloatImage(red);
		green = warp.warpFloatImage(green);
		blue = warp.warpFloatImage(blue);
		// A second warp is built in the opposite direction, target to source, and sized from the
		// resampled channel.
		warp = new MultiscaleWarp(red.getWidth(),red.getHeight());
		warp.interpolate(target, source, true, false);
		for (int i = 0; i < texCoords.size(); i++){ 
			TexCoord2f t = texCoords.get(i);
			// Samples the warp at each texture coordinate's pixel (y flipped) and converts back.
			// With width 512, t.x=0.5 samples x=256, and u[0]=270 gives t.x≈0.527.
			float[] u = warp.sample(t.x * red.getWidth(), (1-t.y) * red.getHeight());
			t.x = u[0]/(float)red.getWidth();
			t.y = 1 - u[1]/(float)red.getHeight();
		}
	}

    /**
     * Finds correspondences by casting a ray along each vertex normal and taking the nearest hit
     * on any target triangle.
     */
    public void warp3D(Template3D t1, Template3D t2, ObjectGeometry target) {
        warp3D(t1, t2);

        // Normals are recomputed after the template warp so the rays follow the moved surface, not
        // the original one.
        calculateNormals();

        Point3d lower = new Point3d(getBoxMin());
        Point3d upper = new Point3d(getBoxMax());

        System.out.println("Lower = " + lower);
        System.out.println("Upper = " + upper);

        // The box is enlarged by 10% and shifted down by 5% of the enlarged size; for an extent of
        // 100, xmax is 110 and lower drops by 5.5, so the octree spans 5.5 below the mesh and 4.5
        // above it.
        double xmax = (upper.x - lower.x)*1.1;
        double ymax = (upper.y - lower.y)*1.1;
        double zmax = (upper.z - lower.z)*1.1;

        lower.x = lower.x - 0.05 * xmax;
        lower.y = lower.y - 0.05 * ymax;
        lower.z = lower.z - 0.05 * zmax;

        System.out.println("Max = " + xmax + ", " + ymax + ", " + zmax);

        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

        System.out.println("Refining warp");

        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

        Vector<TraceTriangle> traceTriangles = new Vector<TraceTriangle>();

        // Every target triangle is converted once up front, because the vertex loop below tests
        // each of them for every vertex.
        for(int i = 0; i < target.triangles.size(); i++) {
            Triangle t = target.triangles.elementAt(i);

            Vector3f[] verts = new Vector3f[3];

            for(int j = 0; j < 3; j++) {
                verts[j] = new Vector3f(target.vertices.elementAt(t.vertices[j]));
            }

            TraceTriangle tt = new TraceTriangle(verts[0], verts[1], verts[2]);

            traceTriangles.add(tt);
        }

        // The mean radius about the centre serves both as the ray length limit and as the starting
        // best distance, so hits farther than it are ignored.
        Point3f cent = getCentre();

        float max = getMeanRadius(cent);

        for(int i = 0; i < vertices.size(); i++) {
            Vector3f p = new Vector3f(vertices.elementAt(i));

            Vector3f intersection = null;
            Vector3f v = new Vector3f();
            Vector3f n = new Vector3f();

            n = normals.elementAt(i);

            float dist = max;

            // Brute-force search over all target triangles; the absolute distance is compared, so
            // the sign returned by getDistance does not affect which hit wins.
            for(int j = 0; j < traceTriangles.size(); j++) {
                TraceTriangle tt = traceTriangles.elementAt(j);

                if(tt.intersection(p, n, max)) {
                    if(Math.abs(tt.getDistance()) < dist) {
                        intersection = tt.getIntersection();
                        dist = Math.abs(tt.getDistance());
                    }
                }
            }

            // A vertex with no hit adds no constraint, but it is still moved below by the
            // interpolated field.
            if(intersection != null) {
                v.sub(intersection, p);

                // Positions are made relative to the padded lower corner because the octree covers
                // only 0 to xmax, ymax, zmax.
                p.sub(new Vector3f(lower));

                coords.add(new Point3d(p));

                shifts.add(new Vector3d(v));
            }
        }

        System.out.println("Coords count = " + coords.size());

        // This variant fits with 10 levels, while the ICP variants use 8.
        bspt.calculateInterpConstraints(10, coords, shifts);

        System.out.println("Built warp");

        // Applies the field: shift into octree space, add the interpolated displacement, shift
        // back.
        for(int i = 0; i < vertices.size(); i++) {
            Point3d p = new Point3d(vertices.elementAt(i));
            p.sub(lower);

            Vector3d v = bspt.bsplineinterp(p);

            p.add(v);
            p.add(lower);

            vertices.setElementAt(new Point3f(p), i);
        }

        // Normals are refreshed because every vertex has just moved.
        calculateNormals();

        System.out.println("Completed refined warp");
    }

    /**
     * Matches each vertex to the nearest target vertex found within a fixed radius, then warps
     * both geometry and texture.
     */
    public void warpICP3D(Template3D t1, Template3D t2, ObjectGeometry target, boolean split) {
        warp3D(t1, t2);

        Point3d lower = new Point3d(getBoxMin());
        Point3d upper = new Point3d(getBoxMax());

        System.out.println("Lower = " + lower);
        System.out.println("Upper = " + upper);

        double xmax = (upper.x - lower.x)*1.1;
        double ymax = (upper.y - lower.y)*1.1;
        double zmax = (upper.z - lower.z)*1.1;

        lower.x = lower.x - 0.05 * xmax;
        lower.y = lower.y - 0.05 * ymax;
        lower.z = lower.z - 0.05 * zmax;

        System.out.println("Max = " + xmax + ", " + ymax + ", " + zmax);

        upper.x = upper.x + 0.05 * xmax;
        upper.y = upper.y + 0.05 * ymax;
        upper.z = upper.z + 0.05 * zmax;

        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

        System.out.println("Refining warp");

        Point3d tlower = new Point3d(target.getBoxMin());
        Point3d tupper = new Point3d(target.getBoxMax());

        System.out.println("tLower = " + tlower);
        System.out.println("tUpper = " + tupper);

        double txmax = (tupper.x - tlower.x)*1.1;
        double tymax = (tupper.y - tlower.y)*1.1;
        double tzmax = (tupper.z - tlower.z)*1.1;

        tlower.x = tlower.x - 0.05 * txmax;
        tlower.y = tlower.y - 0.05 * tymax;
        tlower.z = tlower.z - 0.05 * tzmax;

        System.out.println("tMax = " + txmax + ", " + tymax + ", " + tzmax);

        tupper.x = tupper.x + 0.05 * txmax;
        tupper.y = tupper.y + 0.05 * tymax;
        tupper.z = tupper.z + 0.05 * tzmax;

        // The target's vertices are indexed over its own padded box, built the same way as this
        // mesh's box.
        OctTree targetOT = new OctTree(target.vertices, new Point3f(tlower), new Point3f(tupper));

        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

        MultiscaleWarp warp = new MultiscaleWarp(red.getWidth(), red.getHeight(), target.red.getWidth(), target.red.getHeight());

        ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
        ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();

        // Each vertex maps to a set of texture coordinates, since a vertex on a texture seam can
        // carry more than one.
        Vector<HashSet<TexCoord2f>> texCoordsAtTargetVertices = target.getTexCoordsAtVertices();
        Vector<HashSet<TexCoord2f>> texCoordsAtVertices = getTexCoordsAtVertices();

        Vector3f v = new Vector3f();

        Point3f q = new Point3f();

        // The search radius is the sum of the padded target extents divided by 120; extents of 100
        // on each axis give 3 × 110 / 120 = 2.75.
        float maxR = (float)(txmax + tymax + tzmax)/120.0f;

        for(int i = 0; i < vertices.size(); i++) {
            Point3f p = vertices.elementAt(i);

            // A return of -1 means nothing lies within maxR; otherwise the matched position is
            // written into q and its index is returned.
            int index = targetOT.closestPoint(p, maxR, q);

            if(index != -1) {

                // v and q are reused on every pass, so their values are copied into new objects
                // before the next vertex overwrites them.
                v.sub(q, p);

                Point3f c = new Point3f(p);
                c.sub(new Vector3f(lower));

                coords.add(new Point3d(c));

                shifts.add(new Vector3d(v));

                HashSet<TexCoord2f> hs_target = texCoordsAtTargetVertices.elementAt(index);
                HashSet hs = texCoordsAtVertices.elementAt(i);

                // The result is a flat list of pairs: each even entry goes to the output list and
                // the odd entry after it goes to the input list.
                Vector<TexCoord2f> tcs = getMatchingPairs(hs, hs_target, split, t1.getMidX(), t2.getMidX());

                for(int k = 0; k < tcs.size(); k += 2) {
                    coords2Dout.add(tcs.elementAt(k));
                    coords2Din.add(tcs.elementAt(k + 1));
                }


            }
        }

        System.out.println("Coords count = " + coords.size());

        bspt.calculateInterpConstraints(8, coords, shifts);

        System.out.println("Built warp");

        for(int i = 0; i < vertices.size(); i++) {
            Point3d p = new Point3d(vertices.elementAt(i));
            p.sub(lower);

            Vector3d u = bspt.bsplineinterp(p);

            p.add(u);
            p.add(lower);

            vertices.setElementAt(new Point3f(p), i);
        }

        calculateNormals();

        // The 2D warp is fitted only after all pairs are collected, and it must be interpolated
        // before warpImage samples the target's image.
        warp.interpolate(coords2Din, coords2Dout, false);

        BufferedImage img = warp.warpImage(target.getImage());

        // New planes take the size of the warped image, not the old texture size.
        red = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue = new FloatImage(img.getWidth(), img.getHeight());

        FloatImage.convertImage(img, red, green, blue);

        System.out.println("Completed refined warp");
    }

    /**
     * Like warpICP3D, but matches each vertex to the closest point on nearby target triangles
     * rather than to the nearest target vertex.
     */
    public void warpICP3Dtriangles(Template3D t1, Template3D t2, ObjectGeometry target, boolean split) {
        warp3D(t1, t2);

        Point3d lower = new Point3d(getBoxMin());
        Point3d upper = new Point3d(getBoxMax());

        System.out.println("Lower = " + lower);
        System.out.println("Upper = " + upper);

        double xmax = (upper.x - lower.x)*1.1;
        double ymax = (upper.y - lower.y)*1.1;
        double zmax = (upper.z - lower.z)*1.1;

        lower.x = lower.x - 0.05 * xmax;
        lower.y = lower.y - 0.05 * ymax;
        lower.z = lower.z - 0.05 * zmax;

        System.out.println("Max = " + xmax + ", " + ymax + ", " + zmax);

        upper.x = upper.x + 0.05 * xmax;
        upper.y = upper.y + 0.05 * ymax;
        upper.z = upper.z + 0.05 * zmax;

        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

        System.out.println("Refining warp");

        Point3d tlower = new Point3d(target.getBoxMin());
        Point3d tupper = new Point3d(target.getBoxMax());

        System.out.println("tLower = " + tlower);
        System.out.println("tUpper = " + tupper);

        double txmax = (tupper.x - tlower.x)*1.1;
        double tymax = (tupper.y - tlower.y)*1.1;
        double tzmax = (tupper.z - tlower.z)*1.1;

        tlower.x = tlower.x - 0.05 * txmax;
        tlower.y = tlower.y - 0.05 * tymax;
        tlower.z = tlower.z - 0.05 * tzmax;

        System.out.println("tMax = " + txmax + ", " + tymax + ", " + tzmax);

        tupper.x = tupper.x + 0.05 * txmax;
        tupper.y = tupper.y + 0.05 * tymax;
        tupper.z = tupper.z + 0.05 * tzmax;

        BoundingSphereOctTree targetOT = new BoundingSphereOctTree(target.vertices, target.triangles, target.texCoords, new Point3f(tlower), new Point3f(tupper), 8);

        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

        MultiscaleWarp warp = new MultiscaleWarp(red.getWidth(), red.getHeight(), target.red.getWidth(), target.red.getHeight());

        ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
        ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();

        Vector<HashSet<TexCoord2f>> texCoordsAtVertices = getTexCoordsAtVertices();

        Vector3f v = new Vector3f();

        float maxR = (float)(txmax + tymax + tzmax)/120.0f;

        for(int i = 0; i < vertices.size(); i++) {
            Point3f p = vertices.elementAt(i);

            Set tris = targetOT.closestTriangles(p, maxR);

            // The first candidate is always accepted through the closest == null test, so the
            // starting value 0 never wins a comparison.
            float minLength = 0.0f;

            Point3f closest = null;
            BoundedTriangle closestBT = null;

            Iterator iter = tris.iterator();

            while(iter.hasNext()) {
               BoundedTriangle bt = (BoundedTriangle)iter.next();

               Point3f r = getClosestPoint(p, bt.vertices);

               // Here v holds only the distance to the candidate; at the shift step it is
               // overwritten with closest minus p, the direction toward the target.
               v.sub(p, r);

               if(closest == null || v.length() < minLength) {
                   closest = r;
                   closestBT = bt;
                   minLength = v.length();
               }
            }

            if(closest != null) {

                v.sub(closest, p);

                Point3f c = new Point3f(p);
                c.sub(new Vector3f(lower));

                coords.add(new Point3d(c));

                shifts.add(new Vector3d(v));

                HashSet<TexCoord2f> hs_target = new HashSet<TexCoord2f>();

                // The target side is the single texture coordinate taken at the closest point on
                // the chosen triangle, so pairs can fall inside a triangle rather than only at
                // vertices.
                hs_target.add(closestBT.getTexCoord(closest));

                HashSet hs = texCoordsAtVertices.elementAt(i);

                Vector<TexCoord2f> tcs = getMatchingPairs(hs, hs_target, split, t1.getMidX(), t2.getMidX());

                for(int k = 0; k < tcs.size(); k += 2) {
                    coords2Dout.add(tcs.elementAt(k));
                    coords2Din.add(tcs.elementAt(k + 1));
                }

            }
        }

        System.out.println("Coords count = " + coords.size());

        // The triangle matches are fitted with 8 levels.
        bspt.calculateInterpConstraints(8, coords, shifts);

        System.out.println("Built warp");

        for(int i = 0; i < vertices.size(); i++) {
            Point3d p = new Point3d(vertices.elementAt(i));
            p.sub(lower);

            Vector3d u = bspt.bsplineinterp(p);

            p.add(u);
            p.add(lower);

            vertices.setElementAt(new Point3f(p), i);
        }

        calculateNormals();

        warp.interpolate(coords2Din, coords2Dout, false);

        BufferedImage img = warp.warpImage(target.getImage());

        red = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue = new FloatImage(img.getWidth(), img.getHeight());

        FloatImage.convertImage(img, red, green, blue);

        System.out.println("Completed refined warp");
    }



    /**
     * Applies the template warp, then delegates with 8 levels, the templates' mid-x values and
     * smoothing 0.0; the returned lists are discarded.
     */
    public void warpICP3DtraceTriangles(Template3D t1, Template3D t2, ObjectGeometry target, boolean split) {
        warp3D(t1, t2);
        warpICP3DtraceTriangles(target, split, 8, t1.getMidX(), t2.getMidX(), 0.0);
    }

    /**
     * Fits a warp from explicit point pairs: sourceCoords.get(i) should move to
     * targetCoords.get(i), so targetCoords needs at least as many entries as sourceCoords. Normals
     * are not recomputed here.
     */
    public void warp3D(ArrayList<Point3f> sourceCoords, ArrayList<Point3f> targetCoords, int maxLevels) {
        ArrayList<Point3d> coords = new ArrayList<Point3d>();
        ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

        // The padded box comes from this mesh, not from the source points, so source points
        // outside it fall beyond the octree range.
        Point3d lower = new Point3d(getBoxMin());
        Point3d upper = new Point3d(getBoxMax());

        double xmax = (upper.x - lower.x)*1.1;
        double ymax = (upper.y - lower.y)*1.1;
        double zmax = (upper.z - lower.z)*1.1;

        lower.x = lower.x - 0.05 * xmax;
        lower.y = lower.y - 0.05 * ymax;
        lower.z = lower.z - 0.05 * zmax;

        upper.x = upper.x + 0.05 * xmax;
        upper.y = upper.y + 0.05 * ymax;
        upper.z = upper.z + 0.05 * zmax;

        BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

        for(int i = 0; i < sourceCoords.size(); i++) {
            Vector3f v = new Vector3f();
            v.sub(targetCoords.get(i), sourceCoords.get(i));

            Point3f c = new Point3f(sourceCoords.get(i));
            c.sub(new Vector3f(lower));

            coords.add(new Point3d(c));

            shifts.add(new Vector3d(v));
        }

        bspt.calculateInterpConstraints(maxLevels, coords, shifts);

        // Every vertex is moved, not just the source points, using the same shift into and out of
        // octree space as the other warps.
        for(int i = 0; i < vertices.size(); i++) {
            Point3d p = new Point3d(vertices.elementAt(i));
            p.sub(lower);

            Vector3d u = bspt.bsplineinterp(p);

            p.add(u);
            p.add(lower);

            vertices.setElementAt(new Point3f(p), i);
        }

    }

    /**
     * Forwards with an extra argument of 1 and keeps the caller's smoothing value.
     */
    public ArrayList[] warpICP3DtraceTriangles(ObjectGeometry target, boolean split, int maxLevels, float midx1, float midx2, double smooth) {
        return warpICP3DtraceTriangles(target, split, maxLevels, midx1, midx2, 1, smooth);
    }

    /**
     * Same as the overload above, with smoothing fixed at 0.0.
     */
    public ArrayList[] warpICP3DtraceTriangles(ObjectGeometry target, boolean split, int maxLevels, float midx1, float midx2) {
        return warpICP3DtraceTriangles(target, split, maxLevels, midx1, midx2, 1, 0.0);
    }

    /* Returns the pairs of texture coordinates which are each other's
       closest match, as target followed by source */
    Vector<TexCoord2f> getMatchingPairs(HashSet source, HashSet<TexCoord2f> target, boolean split, float midx1, float midx2){

	// Keeps only mutual nearest neighbours: a target and a source are paired when each is the
	// other's closest match, and the pair is added target first, then source.
	Vector<TexCoord2f> result = new Vector<TexCoord2f>();

	/* Match source to target */

	int[] s_to_t = new int[source.size()];

	int j = 0;
	for (Iterator s_iter = source.iterator(); s_iter.hasNext();){
	    TexCoord2f s = (TexCoord2f)s_iter.next();
	    
	    // The starting value of 10 never limits the search, because closest == null forces the
	    // first candidate to be taken; index stays -1 only when the other set is empty.
	    float minDist = 10;
	    int index = -1;
	    TexCoord2f closest = null;

	    int i = 0;
	    for (Iterator<TexCoord2f> t_iter = target.iterator(); t_iter.hasNext();){
		TexCoord2f t = t_iter.next();
		
		float x = t.x - s.x;
		float y = t.y - s.y;
		float dist = x*x + y*y;
		if (closest == null || dist < minDist){
		    closest = t;
		    minDist = dist;
		    index = i;
		}
		i++;
	    }

	    // s_to_t is indexed by each source's position in the set's iteration order, so the second
	    // pass must walk source in the same order to compare indices.
	    s_to_t[j] = index;
	    j++;
	}

	/* Match target to source */

	j = 0;
	for (Iterator<TexCoord2f> t_iter = target.iterator(); t_iter.hasNext();){
	    
	    TexCoord2f t = t_iter.next();
	    
	    float minDist = 10;
	    int index = -1;
	    TexCoord2f closest = null;
	    
	    int i = 0;
	    for (Iterator s_iter = source.iterator(); s_iter.hasNext();){
		TexCoord2f s = (TexCoord2f)s_iter.next();

		float x = t.x - s.x;
		float y = t.y - s.y;
		float dist = x*x + y*y;
		if (closest == null || dist < minDist){
		    closest = s;
		    minDist = dist;
		    index = i;
		}
		i++;
	    }

	    // Example: source {a}, target {b, c}, where a is nearest to b. Then s_to_t[0] = 0, b (j =
	    // 0) finds a at index 0 and is kept, and c also finds a but s_to_t[0] != 1, so c is
	    // dropped; pairs with either y at 0.99 or above are also dropped.
	    if (index != -1 &&
		s_to_t[index] == j &&
		(!split || (t.x < midx1 && closest.x < midx1) || (t.x > midx1 && closest.x > midx2))
		&& t.y < 0.99 && closest.y < 0.99){

		result.add(t);
		result.add(closest);
	    }
	    
	    j++;
	}

	return result;
    }
    
    /*****************************************************************/
    /************************  Warping methods  **********************/
    /*****************************************************************/

    public ArrayList[] warpICP3DtraceTriangles(ObjectGeometry target, boolean split, int maxLevels,float midx1, float midx2, int sampleRate, double smooth){

	/* Padded bounding box of this object */
	Point3d lower = new Point3d(getBoxMin());
	Point3d upper = new Point3d(getBoxMax());
	
	// The box is padded by 5% of 1.1 times its extent on each side; an x extent of 10 gives xmax =
	// 11 and moves lower.x down by 0.55, and every point given to bspt is offset by this padded
	// lower corner.
	double xmax = (upper.x - lower.x) * 1.1;
	double ymax = (upper.y - lower.y) * 1.1;
	double zmax = (upper.z - lower.z) * 1.1;
	
	lower.x -= 0.05 * xmax;
	lower.y -= 0.05 * ymax;
	lower.z -= 0.05 * zmax;
	
	upper.x += 0.05 * xmax;
	upper.y += 0.05 * ymax;
	upper.z += 0.05 * zmax;
	
	BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

	/* Create bounding sphere octree for target */

	Point3d tlower = new Point3d(target.getBoxMin());
	Point3d tupper = new Point3d(target.getBoxMax());

	double txmax = (tupper.x - tlower.x) * 1.1;
	double tymax = (tupper.y - tlower.y) * 1.1;
	double tzmax = (tupper.z - tlower.z) * 1.1;
	
	tlower.x -= 0.05 * txmax;
	tlower.y -= 0.05 * tymax;
	tlower.z -= 0.05 * tzmax;
	
	tupper.x += 0.05 * txmax;
	tupper.y += 0.05 * tymax;
	tupper.z += 0.05 * tzmax;

	// Target triangles are indexed spatially so each vertex only tests triangles near it instead
	// of the whole target mesh.
	BoundingSphereOctTree targetOT = new BoundingSphereOctTree(target.vertices, target.triangles, target.texCoords,
								   new Point3f(tlower),
								   new Point3f(tupper),
								   8);
	
	/* Find the intersections with the target object along the normals */

	ArrayList<Point3d> coords = new ArrayList<Point3d>();
	ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

	ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
	ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();

	Vector<HashSet<TexCoord2f> > texCoordsAtVertices = getTexCoordsAtVertices();

	Vector3f v = new Vector3f();
	// maxR is both the search radius and the maximum trace length; padded target extents of 11, 11
	// and 11 give maxR = 33 / 60 = 0.55.
	float maxR = (float)(txmax + tymax + tzmax) / 60;
	
	// With sampleRate 1 every vertex is visited in order; otherwise about size / sampleRate
	// vertices are drawn at random with replacement, so some may repeat and others are skipped.
	for (int i=0; i < vertices.size(); i+=sampleRate){

	    int I;
	    if (sampleRate == 1){
		I = i;
	    }
	    else{
		I = (int)(Math.random() * vertices.size());
	    }
		
	    Point3f p = vertices.elementAt(I);
	    
	    Set<BoundedTriangle> tris = targetOT.closestTriangles(p, maxR);
	    
	    BoundedTriangle closestBT = null;
	    float dist = maxR;
	    
	    Vector3f start = new Vector3f(p);
	    Vector3f direction = new Vector3f(normals.elementAt(I));
	    
	    Vector3f intersection = null;
	    
	    int j = 0;
	    for (Iterator<BoundedTriangle> iter = tris.iterator(); iter.hasNext();){
		
		BoundedTriangle bt = iter.next();
		
		TraceTriangle tt = new TraceTriangle(bt.vertices);
		
		// dist starts at maxR, so only hits closer than maxR count, and the nearest hit by
		// absolute distance wins whether it lies in front of or behind the vertex along its
		// normal.
		if (tt.intersection(start, direction, maxR) && Math.abs(tt.getDistance()) < dist){
		    intersection = tt.getIntersection();
		    dist = Math.abs(tt.getDistance());
		
		    closestBT = bt;
		}
		
		j++;
	    }
	    
	    // Only vertices whose normal ray hits the target add a constraint; the shift is hit minus
	    // vertex, placed at the vertex position relative to lower.
	    if (intersection != null){
		
		v.sub(intersection, p);
		Point3f c = new Point3f(p);
		c.sub(new Vector3f(lower));
		
		coords.add(new Point3d(c));
		shifts.add(new Vector3d(v));
		
		/* Calculate 2d coords */
		
		HashSet<TexCoord2f> hs_target = new HashSet<TexCoord2f>();
		// The target side of the match is the single texture coordinate at the hit point, so at
		// most one pair can come back for this vertex.
		hs_target.add(closestBT.getTexCoord(new Point3f(intersection)));
		
		HashSet hs = texCoordsAtVertices.elementAt(I);
		
		// midx2 is passed as the first split bound and midx1 as the second.
		Vector<TexCoord2f> tcs = getMatchingPairs(hs, hs_target, split, midx2, midx1);
		
		// Even entries are target coordinates and odd entries are this object's, so both lists
		// grow together and stay index-aligned.
		for (int k=0; k < tcs.size(); k+=2){
		    coords2Dout.add(tcs.elementAt(k));
		    coords2Din.add(tcs.elementAt(k + 1));
		}
	    }
	}
	
	bspt.calculateInterpConstraints(maxLevels, coords, shifts);
	
	/* Warp the points */

	for (int i=0;i < vertices.size(); i++){
	    
	    // Every vertex moves, including those that were not sampled; lower is subtracted before
	    // evaluation and added back afterwards so the query uses the same frame as the
	    // constraints.
	    Point3d p = new Point3d(vertices.elementAt(i));
	    
	    p.sub(lower);
	    
	    Vector3d u = bspt.bsplineinterp(p);
	    
	    p.add(u);
	    p.add(lower);
	    
	    vertices.setElementAt(new Point3f(p), i);
	}

	// autoAdaptShape passes 0 on its final pass, so the last fit is applied without smoothing.
	if (smooth > 0)smoothVertices(smooth);

	/* Recalculate the object normals */
	calculateNormals();

	// The warp maps this object's matched texture coordinates (in) to the target's (out) and is
	// sized from the red channels before they are replaced below.
	MultiscaleWarp warp = new MultiscaleWarp(red.getWidth(), red.getHeight(),
						 target.red.getWidth(), target.red.getHeight());
	warp.interpolate(coords2Din, coords2Dout, false);
	
	// The new texture is the target's image resampled through the warp, so after this call the
	// colours come from the target.
	BufferedImage img = warp.warpImage(target.getImage());
	
	float oldW = (float)red.getWidth();
	float oldH = (float)red.getHeight();

	red = new FloatImage(img.getWidth(), img.getHeight());
	green = new FloatImage(img.getWidth(), img.getHeight());
        blue = new FloatImage(img.getWidth(), img.getHeight());
	
	FloatImage.convertImage(img, red, green, blue);
	
	/****************************************/
	/* Sample the warp at the texture coordinates */

	ArrayList[] coords2D = new ArrayList[4];
	// Result layout: [0] and [1] are the matched pairs, [2] is each texture coordinate scaled to
	// target-image pixels with y flipped, and [3] is the warp's sample there; for example, (0.25,
	// 0.75) on a 400x200 image gives (100, 50).
	coords2D[0] = coords2Din;
	coords2D[1] = coords2Dout;
	coords2D[2] = new ArrayList<Point2D.Double>();
	coords2D[3] = new ArrayList<Point2D.Double>();

	int tw = target.getImage().getWidth();
	int th = target.getImage().getHeight();

	for (int i=0; i < texCoords.size(); i++){
	    TexCoord2f tc = texCoords.get(i);

	    Point2D.Double p = new Point2D.Double((tc.x * tw), (1-tc.y) * th);
	    float[] u = warp.sample((float)p.x, (float)p.y);
	    Point2D.Double q = new Point2D.Double(u[0], u[1]);
	    
	    coords2D[2].add(p);
	    coords2D[3].add(q);
	}

	return coords2D;
    }

    /**
     * Filters index-aligned source/dest pairs to one half and rescales x to 0..1 within that half;
     * left keeps pairs with both x below their split and divides by it, while right keeps pairs at
     * or above it and maps x to (x - split) / (1 - split), so with split 0.5, x = 0.75 becomes
     * 0.5; dest must be at least as long as source.
     */
    static void splitCoords(ArrayList<TexCoord2f> source,
			    ArrayList<TexCoord2f> dest,
			    ArrayList<TexCoord2f> outSource,
			    ArrayList<TexCoord2f> outDest,
			    float split1, float split2, boolean left){

	for (int i=0; i < source.size(); i++){
	    TexCoord2f t = source.get(i);
	    TexCoord2f t2 = dest.get(i);
	    
	    if (left){
		if ((t.x < split1) && t2.x < split2){
		    TexCoord2f T = new TexCoord2f(t.x / split1, t.y);
		    TexCoord2f T2 = new TexCoord2f(t2.x / split2, t2.y);
		    
		    outSource.add(T);
		    outDest.add(T2);
		}
	    }
	    else{
		if ((t.x >= split1) && t2.x >= split2){
		    TexCoord2f T = new TexCoord2f((t.x - split1) / (1 - split1), t.y);
		    TexCoord2f T2 = new TexCoord2f((t2.x - split2) / (1 - split2), t2.y);
		    
		    outSource.add(T);
		    outDest.add(T2);
		}
	    }
	}
    }

    public void warpUsingReference(ObjectGeometry target, ObjectGeometry ref, ObjectGeometry targetRef){
	/* this: Model having vertex locations and texture to be corrected.
	   ref: Reference model.
	   targetRef: Model representing the target.

	   The vertex positions are corrected by interpolating position
	   maps sampled from targetRef at the reference texture
	   coordinates. */
	
	FloatImage[] samples = OpenGLMDLfitter.createPMap(targetRef);

	// Each position-map image is written to a file named samplesK.fimg, resolved against the
	// working directory.
	for (int k=0; k < samples.length; k++)
	    samples[k].write("samples" + k + ".fimg");
	
	MultiscaleInterpolate interpX = new MultiscaleInterpolate(samples[0].getWidth(), samples[0].getHeight());
	MultiscaleInterpolate interpY = new MultiscaleInterpolate(samples[0].getWidth(), samples[0].getHeight());
	MultiscaleInterpolate interpZ = new MultiscaleInterpolate(samples[0].getWidth(), samples[0].getHeight());

	// samples[3] is the first argument of all three interpolations, and samples[0], [1] and [2]
	// supply the x, y and z values.
	interpX.interpolate(samples[3], samples[0]);
	interpY.interpolate(samples[3], samples[1]);
	interpZ.interpolate(samples[3], samples[2]);
	
	/* Create warp for the image */

	/* Warp to go from targetRef to target and an additional warp to
	   go from this back to ref */
	
	MultiscaleWarp targetToRef = new MultiscaleWarp(targetRef.getFloatImage()[0].getWidth(),
							targetRef.getFloatImage()[0].getHeight(),
							target.getFloatImage()[0].getWidth(),
							target.getFloatImage()[0].getHeight());

	// Both texture-coordinate lists are paired by index, so targetRef and target must list
	// corresponding coordinates in the same order, and the same holds for this and ref below.
	targetToRef.interpolate(targetRef.getTexCoords(), target.getTexCoords(), false);
	
	MultiscaleWarp refToThis = new MultiscaleWarp(getFloatImage()[0].getWidth(),
						      getFloatImage()[0].getHeight(),
						      ref.getFloatImage()[0].getWidth(),
						      ref.getFloatImage()[0].getHeight());

	refToThis.interpolate(getTexCoords(), ref.getTexCoords(), false);

	/* Concatenate these two operations */
	refToThis.concatenate(targetToRef, refToThis);
	
	// refToThis, holding the concatenated result, resamples the target's image into this object's
	// texture.
	setTexture(refToThis.warpImage(target.getImage()));
	
	/* Interpolate positions */

        for (int i=0; i < vertices.size(); i++){
	    // p is the element stored in vertices, so setting its fields updates the mesh in place;
	    // ref.texCoords must have an entry for every vertex, and its y is flipped to image rows.
	    Point3f p = vertices.get(i);

	    /* Find corresponding texture coordinate in reference */
	    TexCoord2f t = ref.texCoords.get(i);
	    
	    float x = t.x * samples[0].getWidth();
	    float y = (1-t.y) * samples[0].getHeight();
	    
            p.x = interpX.sample(x, y);
	    p.y = interpY.sample(x, y);
	    p.z = interpZ.sample(x, y);
	}
    }

    /* Gets the point on a triangle closest to a target */
    public static Point3f getClosestPoint(Point3f target,  Point3f vertices[]){
	
	Vector3f v1 = new Vector3f();
	v1.sub(vertices[1], vertices[0]);
	
	Vector3f v2 = new Vector3f();
	v2.sub(vertices[2], vertices[0]);
	
	Vector3f u = new Vector3f();
	u.sub(target, vertices[0]);
	
	float[][] mat = new float[2][2];
	mat[0][0] = v1.dot(v1);
	mat[1][0] = mat[0][1] = v1.dot(v2);
	mat[1][1] = v2.dot(v2);
	
	float[] vec = new float[2];
	vec[0] = u.dot(v1);
	vec[1] = u.dot(v2);
	
	// alpha and beta solve the 2x2 normal equations so that alpha*v1 + beta*v2 is u projected into
	// the triangle's plane; for the triangle (0,0,0), (1,0,0), (0,1,0) and the target (0.2, 0.3,
	// 5), alpha = 0.2, beta = 0.3 and gamma = 0.5, so the result is (0.2, 0.3, 0).
	float mag = mat[0][0] * mat[1][1] - mat[0][1] * mat[1][0];
	float alpha = (mat[1][1] * vec[0] - mat[0][1] * vec[1]) / mag;
	float beta = (mat[0][0] * vec[1] - mat[1][0] * vec[0]) / mag;
	float gamma = alpha + beta;
	
	/* Check alpha and beta lie in the correct quadrants */
	
	if ((alpha < 0) && (beta < 0) && (gamma <= 1)){
	    // Both coefficients are negative, so the closest point is vertex 0.
	    Point3f result = new Point3f(vertices[0]);
	    
	    return result;
	}
	if ((alpha >= 0) && (beta < 0) && (gamma > 1)){
	    // alpha is non-negative while beta is negative and the sum exceeds 1, so the answer is
	    // vertex 1.
	    Point3f result = new Point3f(vertices[1]);
	    
	    return result;
	}
	if ((alpha < 0) && (beta >= 0) && (gamma > 1)){
	    // alpha is negative while beta is non-negative and the sum exceeds 1, so the answer is
	    // vertex 2.
	    Point3f result = new Point3f(vertices[2]);
	    
	    return result;
	}
	
	Vector3f project = new Vector3f();
	
	project.x = alpha * v1.x + beta * v2.x;
	project.y = alpha * v1.y + beta * v2.y;
	project.z = alpha * v1.z + beta * v2.z;
	
	/* Check to see if we are nearest to a line */
	
	if ((alpha >= 0) && (beta < 0) && (gamma <= 1)){
	    /* Nearest co-ords = v[0] + v1 * a */
	    
	    float a = project.dot(v1) / v1.dot(v1);
	    // Clamping keeps the result on the segment; a = 1.3 becomes 1 and returns vertices[0] +
	    // v1.
	    a = (a < 0) ? 0 : (a > 1) ? 1 : a;
	    
	    Point3f result = new Point3f(vertices[0]);
	    result.x += a * v1.x;
	    result.y += a * v1.y;
	    result.z += a * v1.z;
	    
	    return result;
	}
	
	if ((alpha < 0) && (beta >= 0) && (gamma <= 1)){
	    /* Nearest co-ords = v[0] + v2 * a */
	    
	    float a = project.dot(v2) / v2.dot(v2);
	    a = (a < 0) ? 0 : (a > 1) ? 1 : a;
	    
	    Point3f result = new Point3f(vertices[0]);
	    result.x += a * v2.x;
	    result.y += a * v2.y;
	    result.z += a * v2.z;
	    
	    return result;
	}
	
	if ((alpha >= 0) && (beta >= 0) && (gamma > 1)){
	    /* Nearest co-ords = v[1] + (v[2] - v[1]) * a */
	    project.sub(v1);
	    
	    // After subtracting v1, project is measured from vertex 1 and projected onto the edge from
	    // vertex 1 to vertex 2.
	    Vector3f v = new Vector3f();
	    v.sub(vertices[2], vertices[1]);
	    
	    float a = project.dot(v) / v.dot(v);
	    a = (a < 0) ? 0 : (a > 1) ? 1 : a;
	    
	    Point3f result = new Point3f(vertices[1]);
	    result.x += a * v.x;
	    result.y += a * v.y;
	    result.z += a * v.z;
	    
	    return result;
	}
	
	/* Must be triangle */
	
	Point3f result = new Point3f(vertices[0]);
	// alpha and beta are non-negative and sum to at most 1, so the projection lies inside the
	// triangle and is used directly.
	result.add(project);
	
	return result;
    }

    public ArrayList[] autoAdaptShape(ObjectGeometry target, boolean split) throws RuntimeException{

	// Runs the coarse-to-fine fit with eight passes.
	return autoAdaptShape(target, split, 8);
    }

    public ArrayList[] autoAdaptShape(ObjectGeometry target, boolean split, int its) throws RuntimeException{

	ArrayList[] coords = null;

	/* Start with a coarse sample rate that halves on each
	   iteration while the number of levels increases */

	int sampleRate = 1;
	// sampleRate starts at 2^(its-1), so its = 3 gives rates 4, 2 and 1, levels 1, 2 and 3, and
	// smoothing 10, 10 and 0; the call returns the last pass's coordinates, or null when its is 0
	// or less.
	for (int i=1; i < its; i++){
	    sampleRate *= 2;
	}
	
	for (int i=0; i < its; i++){
	    
	    int levels = i+1;
	    // More than eight passes keep the level count fixed at 8.
	    levels = (levels > 8) ? 8 : levels;

	    double smooth = 10.0;
	    if (i == (its-1))smooth = 0;
	    
	    coords = warpICP3DtraceTriangles(target, split,
					     levels, 0.5f, 0.5f, sampleRate, smooth);
	    sampleRate = sampleRate / 2;
	}
	
	return coords;
    }

    /**
     * Applies warp3D with the two templates, then refines as warpICP3DtraceTriangles does, but
     * traces every vertex against every target triangle, uses a fixed 10 levels, and keeps texture
     * pairs only outside a 0.45 to 0.55 band.
     */
    public void warp3DwithTexture(Template3D t1, Template3D t2, ObjectGeometry target){
	
	/* Move each point along its normal to the target surface and
	   apply the shifts as a B-Spline interpolation (it's smooth) */

	warp3D(t1, t2);

	// Normals are rebuilt after warp3D so the rays follow the already-deformed surface.
	calculateNormals();
	
	Point3d lower = new Point3d(getBoxMin());
	Point3d upper = new Point3d(getBoxMax());

	System.out.println("Lower = " + lower);
	System.out.println("Upper = " + upper);
	
	double xmax = (upper.x - lower.x) * 1.1;
	double ymax = (upper.y - lower.y) * 1.1;
	double zmax = (upper.z - lower.z) * 1.1;
	
	lower.x -= 0.05 * xmax;
	lower.y -= 0.05 * ymax;
	lower.z -= 0.05 * zmax;

	System.out.println("Max = " + xmax + ", " + ymax + ", " + zmax);
	
	BSplineOcTree bspt = new BSplineOcTree(xmax, ymax, zmax);

	BufferedImage img = FloatImage.reconvertImage(red, green, blue);
	
	MultiscaleWarp warp = new MultiscaleWarp(red.getWidth(), red.getHeight(),
						 target.red.getWidth(), target.red.getHeight());
	
	System.out.println("Refining warp");
	
	/* Find the intersections with the target object along the normals */
	
	ArrayList<Point3d> coords = new ArrayList<Point3d>();
	ArrayList<Vector3d> shifts = new ArrayList<Vector3d>();

	ArrayList<TexCoord2f> coords2Din = new ArrayList<TexCoord2f>();
	ArrayList<TexCoord2f> coords2Dout = new ArrayList<TexCoord2f>();

	/* Build a trace triangle for each target triangle */
	
	Vector<TraceTriangle> traceTriangles = new Vector<TraceTriangle>();
	
	for (int i=0; i < target.triangles.size(); i++){
	    
	    Triangle t = target.triangles.elementAt(i);
	    
	    Vector3f[] verts = new Vector3f[3];
	    
	    for (int j=0; j < 3; j++){
		Point3f p = target.vertices.elementAt(t.vertices[j]);
		verts[j] = new Vector3f(p);
	    }

	    TraceTriangle tt = new TraceTriangle(verts[0], verts[1], verts[2]);
	    traceTriangles.add(tt);
	}
	
	// The trace length is the mean radius about the centre, not the octree radius used by
	// warpICP3DtraceTriangles.
	Point3f cent = getCentre();
	float max = getMeanRadius(cent);
	
	// intersectIndex is set whenever intersection is, so on a hit it names the triangle of the
	// nearest hit for the current vertex.
	int intersectIndex = 0;	
	
	for (int i=0; i < vertices.size(); i++){
	    
	    Vector3f p = new Vector3f(vertices.elementAt(i));
	    
	    /* Get the closest triangle */
	    
	    Vector3f intersection = null;
	    Vector3f v = new Vector3f(); /* Shift vector */
	    Vector3f n = new Vector3f();
	    // n refers to the stored normal itself rather than a copy.
	    n = normals.elementAt(i);
	    float dist = max;
	    
	    for (int j=0; j < traceTriangles.size(); j++){
		
		TraceTriangle tt = traceTriangles.elementAt(j);
		
		// Only hits closer than the mean radius count, and the nearest by absolute distance wins.
		if (tt.intersection(p, n, max) && (Math.abs(tt.getDistance()) < dist)){
		    intersection = tt.getIntersection();
		    dist = Math.abs(tt.getDistance());
		    
		    intersectIndex = j;
		}
	    }
	    
	    if (intersection != null){
		v.sub(intersection, p);
		
		p.sub(new Vector3f(lower));
		
		coords.add(new Point3d(p));
		shifts.add(new Vector3d(v));
		
		/* Calculate 2d coords */
		
		Triangle t = target.triangles.elementAt(intersectIndex);
		
		TexCoord2f p2d = estimateTexCoord(intersection, t);
		TexCoord2f q2d = texCoords.elementAt(i);
		
		// Pairs straddling or inside the 0.45 to 0.55 band are dropped; p2d.x = 0.4 with q2d.x =
		// 0.6 is discarded.
		if (((p2d.x < 0.45) && (q2d.x < 0.45)) ||
		    ((p2d.x > 0.55) && (q2d.x > 0.55))){
		    
		    /* Both points lie to the same side of the middle line */
		    
		    coords2Dout.add(p2d);
		    coords2Din.add(q2d);
		}
	    }
	}
	
	System.out.println("Coords count = " + coords.size());
	
	// Ten levels are used here, compared with the 1 to 8 levels that autoAdaptShape passes.
	bspt.calculateInterpConstraints(10, coords, shifts);

	System.out.println("Built warp");
	
	/* Warp the points */
	for (int i=0;i < vertices.size(); i++){
	    
	    // Every vertex is moved in the same lower-offset frame used for the constraints, then
	    // returned to world space.
	    Point3d p = new Point3d(vertices.elementAt(i));
	    
	    p.sub(lower);
	    
	    Vector3d v = bspt.bsplineinterp(p);
	    
	    p.add(v);
	    p.add(lower);
	    
	    vertices.setElementAt(new Point3f(p), i);
	}
	
	/* Recalculate the object normals */
	calculateNormals();
	
	// The 2D warp uses pairs gathered before the vertices moved and was sized from the channels
	// before they are replaced below.
	warp.interpolate(coords2Din, coords2Dout, false);
	
	img = warp.warpImage(target.getImage());
	
	red = new FloatImage(img.getWidth(), img.getHeight());
        green = new FloatImage(img.getWidth(), img.getHeight());
        blue = new FloatImage(img.getWidth(), img.getHeight());
	
	FloatImage.convertImage(img, red, green, blue);
	
	System.out.println("Completed refined warp"); 
    }


    /**
     * Builds a 2D frame in the triangle's plane with p1 at the origin and U along p1→p2. In that
     * frame the corners are (0,0), (l,0) and (x,y). It solves for the affine function a*x+b*y+c
     * that matches the three corner values and evaluates it at the point. Only in-plane components
     * of the point are used, so a point off the plane is projected onto it orthogonally. Collinear
     * corners give a zero normal and a singular matrix.
     */
    public TexCoord2f estimateTexCoord(Vector3f intersection, Triangle tri) {
        Point3f p1 = vertices.elementAt( tri.vertices[0] );
        Point3f p2 = vertices.elementAt( tri.vertices[1] );
        Point3f p3 = vertices.elementAt( tri.vertices[2] );

        TexCoord2f t1 = texCoords.elementAt( tri.texCoords[0] );
        TexCoord2f t2 = texCoords.elementAt( tri.texCoords[1] );
        TexCoord2f t3 = texCoords.elementAt( tri.texCoords[2] );

        Vector3f Uvec = new Vector3f( p2 );
        Uvec.sub( p1 );
        Vector3f Pvec = new Vector3f( p3 );
        Pvec.sub( p1 );

        Vector3f Nvec = new Vector3f(), Vvec = new Vector3f();
        Nvec.cross( Uvec, Pvec );
        // N×U lies in the plane, perpendicular to U and on p3's side, so p3 gets a positive y.
        Vvec.cross( Nvec, Uvec );

        float l = Uvec.length();
        Uvec.normalize();
        Vvec.normalize();

        float x = Pvec.dot(Uvec);
        float y = Pvec.dot(Vvec);

        // Each row is [x y 1] for one corner. After inversion, transforming the three corner
        // values yields (a,b,c). Example: corners (0,0),(2,0),(0,2) with u values 0,1,0 give
        // a=0.5, b=0, c=0, so the point (1,0) gets u=0.5.
        Matrix3f mat = new Matrix3f( 0f, 0f, 1f,
                                     l, 0f, 1f,
                                     x,  y, 1f );
        mat.invert();


        //get the intersection point vector and intersection vector in plane
        //co-ordinate system
        Pvec = new Vector3f( intersection );
        // Only the offset from p1 along U and V counts, matching the frame used to build the
        // matrix.
        Pvec.sub( p1 );
        x = Pvec.dot(Uvec);
        y = Pvec.dot(Vvec);

        TexCoord2f t = new TexCoord2f();

        // Nvec is reused as scratch: it holds the three corner u values in, and the coefficients
        // a, b, c out.
        Nvec.x = t1.x; Nvec.y = t2.x; Nvec.z = t3.x;
        mat.transform( Nvec );
        t.x = Nvec.x*x + Nvec.y*y + Nvec.z;

        Nvec.x = t1.y; Nvec.y = t2.y; Nvec.z = t3.y;
        mat.transform( Nvec );
        t.y = Nvec.x*x + Nvec.y*y + Nvec.z;

        return t;
    }

    /**
     * The pixel halves are exchanged, so every u moves by half the width with wrap-around: 0.2
     * becomes 0.7 and 0.5 becomes 0.0. v is unchanged.
     */
    public void swapTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = swapLeftAndRight( img );
        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            if( t.x < 0.5f )
                t.x += 0.5f;
            else
                t.x -= 0.5f;
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * midx is a fraction of the width. Texels left of it are turned 180° and moved to the right
     * end, and the rest shift left by midx. Example with midx 0.3: u 0.6 becomes 0.3, and (0.1,
     * 0.2) becomes (0.9, 0.8).
     */
    public void rotateLeftTexture( float midx ) throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = rotateLeft( img, midx );

        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            if( t.x < midx ) {
                t.x = 1f - t.x;
                t.y = 1f - t.y;
            } else
                t.x -= midx;
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * The right half is turned 180° within itself, so u above 0.5 maps to 1.5-u (0.9 becomes 0.6)
     * and v flips. u exactly 0.5 is left alone.
     */
    public void rotateRightTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = rotateRight( img );

        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            if( t.x > 0.5 ) {
                t.x = 1.5f - t.x;
                t.y = 1f - t.y;
            }
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * A full 180° turn of the image flips both coordinates: (0.2, 0.3) becomes (0.8, 0.7).
     */
    public void rotateTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = rotateAll( img );

        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            t.x = 1f - t.x;
            t.y = 1f - t.y;
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * Works in two passes over packed ARGB ints. The first turns the left strip 180° within itself
     * and copies the rest. The second rotates every row cyclically so the strip ends up at the
     * right. The input image is not modified.
     */
    public static BufferedImage rotateLeft(BufferedImage img, float midx) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        // The cast truncates: midx 0.3 on width 100 gives a 30-column strip.
        int halfx = (int)(midx * width);
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                int X = halfx-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[x + y*width];
            }
            for(int x = halfx; x<width; x++) {
                newpix[x + y*width] = pix[x + y*width];
            }
        }

        // Width 100 with strip 30 gives halfx 69. Columns 0..68 take newpix columns 30..98, and
        // columns 69..99 take newpix columns 0..30.
        halfx = width - halfx - 1;
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                pix[x + y*width] = newpix[x+width-halfx-1 + y*width];
            }
            for(int x = halfx; x<width; x++) {
                pix[x + y*width] = newpix[x-halfx + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, pix, 0,width );

        return newImg;
    }

    /**
     * Keeps the left half of each row and turns the right half 180° within its own half. With
     * width 100, source column 50+x on row y lands at column 99-x on row height-1-y.
     */
    public static BufferedImage rotateRight(BufferedImage img) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        int halfx = width/2;
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                newpix[x + y*width] = pix[x + y*width];
            }
            for(int x = 0; x<halfx; x++) {
                int X = width-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[halfx + x + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, newpix, 0,width );

        return newImg;
    }

    /**
     * Maps every pixel (x,y) to (width-1-x, height-1-y), a half turn about the image centre.
     */
    public static BufferedImage rotateAll(BufferedImage img) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        for(int y=0; y<height; y++) {
            for(int x = 0; x < width; x++) {
                int X = width-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[x + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, newpix, 0,width );

        return newImg;
    }

    /**
     * Returns a new ARGB image whose left and right column halves are exchanged, with rows kept in
     * place.
     */
    public static BufferedImage swapLeftAndRight(BufferedImage img) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        int halfx = width/2;
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                int X = halfx-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[x + y*width];
            }
            for(int x = halfx; x<width; x++) {
                newpix[x + y*width] = pix[x + y*width];
            }
        }

        // This pass writes every entry of newpix, so it alone decides the output. With width 100,
        // column 70 lands at column 20 and column 20 at column 70.
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                newpix[x + y*width] = pix[x+halfx + y*width];
            }
            for(int x = halfx; x<width; x++) {
                newpix[x + y*width] = pix[x-halfx + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, newpix, 0,width );

        return newImg;
    }

    /**
     * Allocates fresh channels sized to the image before filling them, so the texture may change
     * size here.
     */
    public void setTexture(BufferedImage img) {
        red = new FloatImage( img.getWidth(), img.getHeight() );
        green = new FloatImage( img.getWidth(), img.getHeight() );
        blue = new FloatImage( img.getWidth(), img.getHeight() );
        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * Takes the first three array entries as red, green and blue, storing the references without
     * copying.
     */
    public void setTexture(FloatImage[] fimg) {
        red = fimg[0];
        green = fimg[1];
        blue = fimg[2];
    }

    /**
     * Fits one affine map from 3D position to (u, 1-v) for the whole mesh and replaces every
     * referenced texture coordinate with the fitted value. Corners in two side bands become point
     * pairs for two MultiscaleWarps, which pull the texture from each original position to its
     * fitted one. The blended result becomes the new texture, and the two separate warped images
     * are returned.
     */
    public BufferedImage[] mapSingleTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        System.out.println("width = "+img.getWidth()+", height "+img.getHeight());

        MultiscaleWarp warpLeft = new MultiscaleWarp( img.getWidth(), img.getHeight() );
        MultiscaleWarp warpRight = new MultiscaleWarp( img.getWidth(), img.getHeight() );

        //least squares fit of a linear mapping from vertex positions to texture coordinates
        Matrix4d mat = new Matrix4d();
        Vector4d yvec = new Vector4d();
        Vector4d xvec = new Vector4d();
        // Accumulates the normal equations over triangle corners, not unique vertices, so a vertex
        // shared by n triangles weighs n times.
        for(int i=0; i<triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            for(int v=0; v<3; v++) {
                Point3f p = vertices.elementAt( tri.vertices[v] );
                TexCoord2f t = texCoords.elementAt( tri.texCoords[v] );

                // Outer product of [x y z 1] with itself; the sum of these is the left side of the
                // normal equations.
                Matrix4d m2 = new Matrix4d(
                        (double)p.x*p.x, (double)p.x*p.y, (double)p.x*p.z, p.x,
                        (double)p.y*p.x, (double)p.y*p.y, (double)p.y*p.z, p.y,
                        (double)p.z*p.x, (double)p.z*p.y, (double)p.z*p.z, p.z,
                        p.x, p.y, p.z, 1.0 );
                mat.add( m2 );
                // The target is 1-v rather than v, so fitted values increase downward like image
                // rows.
                yvec.x += p.x*(1.0-t.y);
                yvec.y += p.y*(1.0-t.y);
                yvec.z += p.z*(1.0-t.y);
                yvec.w += 1.0-t.y;

                xvec.x += p.x*t.x;
                xvec.y += p.y*t.x;
                xvec.z += p.z*t.x;
                xvec.w += t.x;
            }
        }
        // Solves both fits with one inverse. The matrix is singular when all corners lie in one
        // plane, so the fit needs a mesh with depth.
        mat.invert();
        mat.transform( yvec );
        mat.transform( xvec );
        System.out.println("xvec = "+xvec);
        System.out.println("yvec = "+yvec);

        //normalise a set of points to the new space
        double[] txcoords1 = new double[ triangles.size()*3 ],
                 tycoords1 = new double[ triangles.size()*3 ],
                 pxcoords1 = new double[ triangles.size()*3 ],
                 pycoords1 = new double[ triangles.size()*3 ],
                 txcoords2 = new double[ triangles.size()*3 ],
                 tycoords2 = new double[ triangles.size()*3 ],
                 pxcoords2 = new double[ triangles.size()*3 ],
                 pycoords2 = new double[ triangles.size()*3 ];
        // Indexed by texture-coordinate index. Indices no triangle uses stay null and keep their
        // old value below.
        TexCoord2f[] newTexCoords = new TexCoord2f[texCoords.size()];
        int k=0, j=0;
        for(int i=0; i<triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            for(int v=0; v<3; v++) {
                Point3f p = vertices.elementAt( tri.vertices[v] );
                TexCoord2f t = texCoords.elementAt( tri.texCoords[v] );

                //to the left
                if( t.x > 0.05 && t.y > 0.05 && t.y < 0.95 && t.x < 0.45 ) {
                    // Corners strictly inside the left band (5% margins, u below 0.45) become warp
                    // constraints. The source is the fitted position, and the stored difference
                    // makes source plus difference equal the original (u, 1-v). A shared corner
                    // may be recorded several times, which fits because j never exceeds three per
                    // triangle.
                    pxcoords1[j] = xvec.x*p.x + xvec.y*p.y + xvec.z*p.z + xvec.w;
                    pycoords1[j] = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
                    txcoords1[j] = -1.0*(pxcoords1[j] - t.x);
                    tycoords1[j] = -1.0*(pycoords1[j] - (1f-t.y));

                    newTexCoords[ tri.texCoords[v] ] = new TexCoord2f( (float)pxcoords1[j], 1f-(float)pycoords1[j] );
                    j++;
                }

                //to the right
                else if( t.x > 0.05 && t.y > 0.05 && t.y < 0.95 && t.x > 0.55 ) {
                    // The right band needs u above 0.55 and has no margin at the upper end of u.
                    pxcoords2[k] = xvec.x*p.x + xvec.y*p.y + xvec.z*p.z + xvec.w;
                    pycoords2[k] = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
                    txcoords2[k] = -1.0*(pxcoords2[k] - t.x);
                    tycoords2[k] = -1.0*(pycoords2[k] - (1f-t.y));

                    newTexCoords[ tri.texCoords[v] ] = new TexCoord2f( (float)pxcoords2[k], 1f-(float)pycoords2[k] );
                    k++;
                } else {
                    // Corners in the margins or in the middle strip from 0.45 to 0.55 are refitted
                    // but add no warp constraint.
                    double px = xvec.x*p.x + xvec.y*p.y + xvec.z*p.z + xvec.w;
                    double py = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
                    newTexCoords[ tri.texCoords[v] ] = new TexCoord2f( (float)px, 1f-(float)py );
                }
            }
        }

        //get the x coordinate of the vertical mid point
        double meanX = 0.0;
        // Averages the fitted u in pixels over referenced indices, committing each new coordinate
        // on the way. With no triangles, count is zero and meanX becomes NaN.
        int count = 0;
        for(int i=0; i<texCoords.size(); i++) {
            if( newTexCoords[i] != null ) {
                meanX += newTexCoords[i].x*img.getWidth();
                texCoords.setElementAt( newTexCoords[i], i );
                count++;
            }
        }
        meanX /= (double)count;
        System.out.println("meanX = "+meanX);

        //scale the points to pixel coordinates
        Point2D.Float[] source1 = new Point2D.Float[j],
                        dest1 = new Point2D.Float[j];
        // Fitted positions go to pixels. Since the fit targets 1-v, dest is the original texel
        // measured from the top row.
        for(int i=0; i<j; i++) {
            source1[i] = new Point2D.Float( (float)(pxcoords1[i] * img.getWidth()), (float)(pycoords1[i] * img.getHeight()) );
            dest1[i] = new Point2D.Float( (float)((pxcoords1[i]+txcoords1[i]) * img.getWidth()), (float)((pycoords1[i]+tycoords1[i]) * img.getHeight()) );
        }
        Point2D.Float[] source2 = new Point2D.Float[k],
                        dest2 = new Point2D.Float[k];
        for(int i=0; i<k; i++) {
            source2[i] = new Point2D.Float( (float)(pxcoords2[i] * img.getWidth()), (float)(pycoords2[i] * img.getHeight()) );
            dest2[i] = new Point2D.Float( (float)((pxcoords2[i]+txcoords2[i]) * img.getWidth()), (float)((pycoords2[i]+tycoords2[i]) * img.getHeight()) );
        }

        System.out.println("j = "+j+", k = "+k);

        BufferedImage[] leftRightImg = new BufferedImage[2];
        // Each warp is built only from its own band's pairs but is applied to the whole texture.
        warpLeft.interpolate( j, source1, dest1, false );
        warpRight.interpolate( k, source2, dest2, false );

        leftRightImg[0] = warpLeft.warpImage( img );
        leftRightImg[1] = warpRight.warpImage( img );

        // The channels are replaced with new ones sized to the blended image, which is used as the
        // split column after truncation of meanX.
        img = blendCylinderImages( leftRightImg[0], leftRightImg[1], (int)meanX );
        red = new FloatImage( img.getWidth(), img.getHeight() );
        green = new FloatImage( img.getWidth(), img.getHeight() );
        blue = new FloatImage( img.getWidth(), img.getHeight() );
        FloatImage.convertImage( img, red, green, blue );

        return leftRightImg;
    }

    /**
     * The interval is open at both ends, so a tolerance of zero never matches.
     */
    public static boolean approxEqual(float a, float b, float tol) {
        return a > b-tol && a < b+tol;
    }

    /**
     * Gives one pixel-space point per vertex, in vertices order, so index i matches vertex i. x
     * comes from the angle around the fitted axis and y from the fitted vertical coordinate. Both
     * are clamped into [0, 0.99] before scaling by the texture width and height.
     */
    public ArrayList<Point2D.Double> getCylinderParameterisation() {
        ArrayList<Point2D.Double> parameterisation = new ArrayList<Point2D.Double>();

        //least squares fit of a linear mapping from vertex positions to texture coordinates
        Matrix4d mat = new Matrix4d();
        Vector4d yvec = new Vector4d();
        Vector4d xvec = new Vector4d();
        Point3f centre = getCentre();
        float maxR = getMaxRadius( centre );
        // The reference centre is lowered along z by half the largest radius.
        centre.sub( new Vector3f( 0f,0f,maxR/2f ) );
        
        for(int i=0; i<triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            for(int v=0; v<3; v++) {
                Point3f p = vertices.elementAt( tri.vertices[v] );
                TexCoord2f t = texCoords.elementAt( tri.texCoords[v] );

                Matrix4d m2 = new Matrix4d(
                        (double)p.x*p.x, (double)p.x*p.y, (double)p.x*p.z, p.x,
                        (double)p.y*p.x, (double)p.y*p.y, (double)p.y*p.z, p.y,
                        (double)p.z*p.x, (double)p.z*p.y, (double)p.z*p.z, p.z,
                        p.x, p.y, p.z, 1.0 );
                mat.add( m2 );
                yvec.x += p.x*(1.0-t.y);
                yvec.y += p.y*(1.0-t.y);
                yvec.z += p.z*(1.0-t.y);
                yvec.w += 1.0-t.y;

                xvec.x += p.x*t.x;
                xvec.y += p.y*t.x;
                xvec.z += p.z*t.x;
                xvec.w += t.x;
            }
        }
        mat.invert();
        mat.transform( yvec );
        mat.transform( xvec );
        System.out.println("xvec = "+xvec);
        System.out.println("yvec = "+yvec);

        Vector3f up = new Vector3f( 0f,0f,1f ),
                 axis = new Vector3f( (float)yvec.x, (float)yvec.y, (float)yvec.z ),
                 V = new Vector3f(),
                 U = new Vector3f();

        // V is perpendicular to both z and the gradient of the fitted vertical coordinate, and U
        // lies in the plane of z and that gradient, perpendicular to it. Normalising after both
        // cross products keeps the frame orthonormal. If the gradient is parallel to z, V is a
        // zero vector.
        V.cross( up, axis );
        U.cross( axis, V );
        V.normalize();
        U.normalize();
        
        double startAng=Math.PI/4, maxAng=3.0/2.0*Math.PI;

        System.out.println("maxAng = "+maxAng);
        System.out.println("startAng = "+startAng);

        int w = red.getWidth();
        int h = red.getHeight();

        int k=0, j=0;
        for(int i=0; i<vertices.size(); i++) {
            Point3f p = vertices.elementAt( i );
            Vector3f pV = new Vector3f( p );
            pV.sub( centre );
            float X = pV.dot( U );
            float Y = pV.dot( V );
            // atan2 lies in (-π, π], so after adding π, angles from π/4 to 7π/4 map to 0..1.
            // Example: atan2 of 0 gives (π - π/4)/(3π/2) = 0.5.
            double theta = Math.atan2( Y, X );
            theta += Math.PI;
            theta = (theta - startAng)/maxAng;
            if( theta < 0.0 )
                theta = 0.0;
            else if( theta >= 1.0 )
                theta = 0.99f;

            // Uses the same fit as mapSingleTexture, so py is the predicted 1-v of this vertex.
            double py = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
            if( py < 0.0 )
                py = 0.0;
            else if( py >= 1.0 )
                py = 0.99f;

            // Same layout as the texture coordinates: the angle gives u and the fit gives 1-v.
            Point2D.Double point = new Point2D.Double( theta*w, (1.0-py)*h );
            parameterisation.add( point );
        }

        return parameterisation;
    }


  /** Creates a single texture map for the cylinder */
  public BufferedImage[] mapSingleTexture2() throws InterruptedException
  {
    // The size of this image sets both warp grids and the pixel scale of every warp point below.
    BufferedImage img = FloatImage.reconvertImage(red, green, blue);
    System.out.println("width = "+img.getWidth()+", height "+img.getHeight());
    MultiscaleWarp warpLeft = new MultiscaleWarp(img.getWidth(), img.getHeight());
    MultiscaleWarp warpRight = new MultiscaleWarp(img.getWidth(), img.getHeight());
    //Least-squares fit of linear functions of position to the texture coordinates
    Matrix4d mat = new Matrix4d();
    Vector4d yvec = new Vector4d();
    Vector4d xvec = new Vector4d();

    //Shift the centre towards the front of the cylinder
    Point3f centre = getCentre();
    float maxR = getMaxRadius(centre);
    // Moves the centre by half the largest radius along -z.
    centre.sub(new Vector3f(0,0,maxR/2.0f));

    // Builds normal equations over every triangle corner, so shared vertices count once per
    // triangle: mat sums [x y z 1] outer products, yvec sums the corner times 1-t.y, and xvec sums
    // it times t.x.
    for (int i=0; i<triangles.size(); i++)
    {
      Triangle tri = triangles.elementAt(i);
      for (int v=0; v<3; v++)
      {
        Point3f p = vertices.elementAt(tri.vertices[v]);
        TexCoord2f t = texCoords.elementAt(tri.texCoords[v]);

        //Add to the equations to be fitted.
        Matrix4d m2 = new Matrix4d((double)p.x*p.x, (double)p.x*p.y,
                (double)p.x*p.z,(double)p.x,
            (double)p.y*p.x, (double)p.y*p.y,
                    (double)p.y*p.z, (double)p.y,
            (double)p.z*p.x, (double)p.z*p.y,
                    (double)p.z*p.z, (double)p.z,
            p.x, p.y, p.z, 1.0);
        mat.add(m2);
        yvec.x += p.x*(1.0-t.y);
        yvec.y += p.y*(1.0-t.y);
        yvec.z += p.z*(1.0-t.y);
        yvec.w += 1.0-t.y;
        xvec.x += p.x*t.x;
        xvec.y += p.y*t.x;
        xvec.z += p.z*t.x;
        xvec.w += t.x;
      }
    }
    // After inversion yvec holds a, b, c, d of the best fit a*x+b*y+c*z+d ≈ 1-t.y; the inversion
    // needs corners that do not all lie in one plane.
    mat.invert();
    mat.transform(yvec);
    mat.transform(xvec);
    System.out.println("xvec = "+xvec);
    System.out.println("yvec = "+yvec);

    //Find 2 perpendicular vectors, U and V
    Vector3f up = new Vector3f(0,0,1);
    // The gradient of the fitted height serves as the cylinder axis; V = up × axis and U = axis ×
    // V span the plane across the axis, which needs an axis not parallel to z.
    Vector3f axis = new Vector3f((float)yvec.x,(float)yvec.y,(float)yvec.z);
    Vector3f V = new Vector3f();
    V.cross(up, axis);

    Vector3f U = new Vector3f();
    U.cross(axis, V);
    V.normalize();
    U.normalize();

    // atan2 plus π lies in (0, 2π]; subtracting π/4 and dividing by 3π/2 maps [π/4, 7π/4] onto [0,
    // 1]. For example, atan2 = 0 gives (π-π/4)/(3π/2) = 0.5.
    double startAng = Math.PI/4.0;
    double maxAng = Math.PI*2 - Math.PI/2;
    System.out.println("maxAng = "+maxAng);
    System.out.println("startAng = "+startAng);
    // Sized for every corner; j and k count the corners that fall in the left and right frontal
    // regions.
    double[] txcoords1 = new double[triangles.size()*3];
    double[] tycoords1 = new double[triangles.size()*3];
    double[] pxcoords1 = new double[triangles.size()*3];
    double[] pycoords1 = new double[triangles.size()*3];
    double[] txcoords2 = new double[triangles.size()*3];
    double[] tycoords2 = new double[triangles.size()*3];
    double[] pxcoords2 = new double[triangles.size()*3];
    double[] pycoords2 = new double[triangles.size()*3];
    TexCoord2f[] newTexCoords = new TexCoord2f[vertices.size()];
    boolean[] testvec = new boolean[vertices.size()];
    for (int i=0; i<vertices.size(); i++) testvec[i] = false;
    int k=0, j=0;
    for (int i=0; i<triangles.size(); i++)
    {
      Triangle tri = triangles.elementAt(i);
      for (int v=0; v<3; v++)
      {
        testvec[tri.vertices[v]] = true;
        Point3f p = vertices.elementAt(tri.vertices[v]);
        TexCoord2f t = texCoords.elementAt(tri.texCoords[v]);

        //U and V are vectors around which the angle theta can be measured, until the texture threshold below is passed.
        Vector3f pV = new Vector3f(p);
        pV.sub(centre);
        float X = pV.dot(U);
        float Y = pV.dot(V);
        double theta = Math.atan2(Y, X);
        theta += Math.PI;
        theta = (theta - startAng)/maxAng;
        // Values outside the range are clamped to 0 or 0.99 so they stay inside the image.
        theta = theta < 0 ? 0 : theta >= 1 ? 0.99f : theta;

        // The height comes from the fitted plane and is clamped the same way.
        double py = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
        py = py<0 ? 0 : py>=1 ? 0.99f : py;

        {
          // Regions come from the old texture coordinate: y in (0.05, 0.95), with x in (0.05,
          // 0.45) for left and (0.55, 0.95) for right. The offset stored makes position plus
          // offset equal the old coordinate: theta 0.3 and t.x 0.2 give -0.1, so the destination x
          // is 0.2.
          if (t.x > 0.05 && t.y > 0.05 && t.y < 0.95 && t.x < 0.45) //Frontal left flipped
          {
            pxcoords1[j] = theta;
            pycoords1[j] = py;
            txcoords1[j] = -1*(pxcoords1[j] - t.x);
            tycoords1[j] = -1*(pycoords1[j] - (1 - t.y));
            // Indexed by vertex, so a vertex shared by several triangles keeps the value from its
            // last corner, while each corner still adds its own warp point.
            newTexCoords[tri.vertices[v]] = new TexCoord2f((float)pxcoords1[j], 1.0f-(float)pycoords1[j]);
            j++;
          }
          else if (t.x < 0.95 && t.y > 0.05 && t.y < 0.95 && t.x > 0.55) //Frontal right flipped
          {
            pxcoords2[k] = theta;
            pycoords2[k] = py;
            txcoords2[k] = -1*(pxcoords2[k] - t.x);
            tycoords2[k] = -1*(pycoords2[k] - (1 - t.y));
            newTexCoords[tri.vertices[v]] = new TexCoord2f((float)pxcoords2[k], 1.0f-(float)pycoords2[k]);
            k++;
          }
          else //Back views
          {
            double px = theta;
            newTexCoords[tri.vertices[v]] = new TexCoord2f((float)px, 1.0f-(float)py);
          }
        }
        // Rewiring to the vertex index means texCoords must have at least as many entries as there
        // are vertices, or setElementAt below fails.
        tri.texCoords[v] = tri.vertices[v];
      }
    }

    //Correct the texture coordinates
    double meanX = 0;
    int count = 0;
    for (int i=0; i<vertices.size(); i++)
    {
      // Vertices used by no triangle stay null, keep their old entry and are left out of the mean;
      // if every entry is null, count is 0 and meanX becomes NaN.
      if (newTexCoords[i] != null)
      {
        meanX += newTexCoords[i].x * img.getWidth();
        texCoords.setElementAt(newTexCoords[i], i);
        count++;
      }
      else System.out.println("Warning! Null texCoord! "+i+", value = "+vertices.elementAt(i));
    }
    // The mean horizontal pixel position of the new coordinates becomes the seam where the two
    // warped halves are blended.
    meanX /= count;
    System.out.println("meanX = "+meanX);

    //Construct the warp data for the left and right halves
    Point2D.Float[] source1 = new Point2D.Float[j];
    Point2D.Float[] dest1 = new Point2D.Float[j];
    for (int i=0; i<j; i++)
    {
      source1[i] = new Point2D.Float((float)(pxcoords1[i] * img.getWidth()),
                                      (float)(pycoords1[i] * img.getHeight()));
      dest1[i] = new Point2D.Float((float)((pxcoords1[i] + txcoords1[i]) * img.getWidth()),
                                      (float)((pycoords1[i] + tycoords1[i]) * img.getHeight()));
    }
    Point2D.Float[] source2 = new Point2D.Float[k];
    Point2D.Float[] dest2 = new Point2D.Float[k];
    for (int i=0; i<k; i++)
    {
      source2[i] = new Point2D.Float((float)(pxcoords2[i] * img.getWidth()),
                                      (float)(pycoords2[i] * img.getHeight()));
      dest2[i] = new Point2D.Float((float)((pxcoords2[i] + txcoords2[i]) * img.getWidth()),
                                      (float)((pycoords2[i] + tycoords2[i]) * img.getHeight()));
    }
    System.out.println("j = "+j+", k = "+k);
    BufferedImage[] leftRightImg = new BufferedImage[2];
    warpLeft.interpolate(j, source1, dest1, false);
    warpRight.interpolate(k, source2, dest2, false);

    leftRightImg[0] = warpLeft.warpImage(img);
    leftRightImg[1] = warpRight.warpImage(img);

    // The blended image replaces all three channels, while the returned array still holds the two
    // unblended warps.
    img = blendCylinderImages(leftRightImg[0], leftRightImg[1], (int)meanX);
    red = new FloatImage(img.getWidth(), img.getHeight());
    green = new FloatImage(img.getWidth(), img.getHeight());
    blue = new FloatImage(img.getWidth(), img.getHeight());
    FloatImage.convertImage(img, red, green, blue);
    return leftRightImg;
  }

  /** Blends the centre of the image so that the contrast is not too bad. */
  public BufferedImage blendCylinderImages(BufferedImage img1, BufferedImage img2, int midX) throws InterruptedException
  {
    // Sizes come from img1 alone, so img2 must be at least as large.
    int width = img1.getWidth(), height = img1.getHeight();
    int[] pix1 = new int[width*height];
    int[] pix2 = new int[width*height];
    int[] newpix = new int[width*height];
    PixelGrabber pg = new PixelGrabber(img1, 0, 0, width, height, pix1, 0, width);
    pg.grabPixels();
    pg = new PixelGrabber(img2, 0, 0, width, height, pix2, 0, width);
    pg.grabPixels();

    // The blend band is 5% of the width, centred on midX. With width 400 and midX 200, overlap is
    // 20: columns 0-189 come from img1, 190-209 are ramped, and 210 onward come from img2.
    int overlap = width/20;
    for (int y=0; y<height; y++)
    {
      for (int x=0; x<midX-overlap/2; x++)
        newpix[x+y*width] = pix1[x+y*width];
      int start = midX-overlap/2;
      if (start<0) start=0;
      for (int x=start; x<midX+overlap/2 && x<width; x++)
      {
        // s rises linearly from 0 at the band start, so at x = 200 in the example above it is 0.5
        // and both images weigh equally.
        float s = (float)(x-(midX-overlap/2))/(float)overlap;
        float t = 1-s;
        Color c1 = new Color(pix1[x+y*width]);
        Color c2 = new Color(pix2[x+y*width]);
        int r = (int) (t*c1.getRed() + s*c2.getRed());
        r = r>255 ? 255 : r;
        int g = (int) (t*c1.getGreen() + s*c2.getGreen());
        g = g>255 ? 255 : g;
        int b = (int) (t*c1.getBlue() + s*c2.getBlue());
        b = b>255 ? 255 : b;
        // Colour(r, g, b) is opaque, so the ARGB result carries alpha 255 in the blended band and
        // drops any alpha that Color(int) ignored on input.
        Color c3 = new Color(r, g, b);
        newpix[x+y*width] = c3.getRGB();
      }
      for (int x=midX+overlap/2; x<width; x++)
        newpix[x+y*width] = pix2[x+y*width];
    }
    BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    newImg.setRGB(0,0, width, height, newpix, 0, width);
    return newImg;
  }

  /* Helper method */
  /** Find the angle at vertex v1 between the directions to v2 and v3 */
  public double getAngle(int v1, int v2, int v3)
  {
    Point3f p1 = vertices.get(v1);
    Point3f p2 = vertices.get(v2);
    Point3f p3 = vertices.get(v3);
    Vector3f d1 = new Vector3f();
    Vector3f d2 = new Vector3f();
    d1.sub(p2,p1);
    d2.sub(p3,p1);
    // Vector3f.angle returns radians in [0, π].
    return d1.angle(d2);
  }

  //Shape3D display methods
  /** Colours each vertex by its two principal curvatures, one in red and one in green. */
  public Shape3D displayCurvature()
  {
    // Vertices that the traversal never reaches stay at the default Color3b.
    Color3b colors[] = new Color3b[vertices.size()];
    for (int i=0; i<colors.length; i++) colors[i] = new Color3b();
    Vector3f z = new Vector3f(0,0,1);
    boolean done[] = new boolean[vertices.size()];
    for (int i=0; i<edges.size(); i++)
    {
      HalfEdge e = edges.get(i);
      e.setUserData(new Boolean(false));
    }

    //Breadth-first search through the triangles
    MeshBFSIterator mbsIter = new MeshBFSIterator(edges.get(0));
    while (mbsIter.hasNext())
    {
      //Get the current vertex using this edge
      HalfEdge e = mbsIter.next();
      int vert = e.getVertex();
      if (vert>vertices.size()) System.out.println("Error");
      // The breadth-first search yields a vertex through many edges; done ensures each vertex is
      // processed once.
      if (done[vert]) continue;
      done[vert] = true;

      //Traverse every triangle for this vertex.
      RingGroupIterator rgIter = new RingGroupIterator(e);
      double K=0.0, H=0.0, A=0.0;
      Vector3f Hvec = new Vector3f();
      Vector3f dir = new Vector3f();
      Point3f currP = vertices.get(vert);

      // For each incident triangle, K sums the angle at vert. alpha and beta are the angles
      // opposite edge vert-curr in the two triangles sharing it. A sums (cot α + cot β)·|edge|²,
      // and Hvec sums the same weights times the edge vectors.
      while (rgIter.hasNext())
      {
        //Get the current edge
        HalfEdge curr = rgIter.next().getOpposite();
        HalfEdge next = curr.getOpposite().getNext();
        HalfEdge prev = curr.getNext();
        if (curr.getVertex()>vertices.size() || prev.getVertex()>vertices.size()) System.out.println("Error");
        K += getAngle(vert,curr.getVertex(), prev.getVertex());
        double alpha = getAngle(prev.getVertex(),vert,curr.getVertex());
        double beta = getAngle(next.getVertex(),vert,curr.getVertex());
        // A zero angle gets weight 0 instead of an infinite cotangent.
        if (alpha!=0) alpha = 1/Math.tan(alpha); else alpha=0;
        if (beta!=0) beta = 1/Math.tan(beta); else beta=0;
        dir.sub(currP, vertices.get(curr.getVertex()));
        A += (alpha+beta)*dir.lengthSquared();
        dir.scale((float)(alpha+beta));
        Hvec.add(dir);
      }
      Vector3f normal = normals.get(vert);
      // An isolated or degenerate ring (A = 0) gives zero curvature rather than dividing by zero.
      if (A==0.0)
      {
        K=0.0;
        H=0.0;
      }
      else  //Sign of mean should be negated, but this is compensated for by normal pointing the wrong way anyway
      {   //Unless the object is not consistently oriented!!!
        // A/8 acts as the vertex's area, so K is the angle deficit over that area: a flat vertex,
        // whose angles sum to 2π, gets K = 0.
        K = 8.0*(2*Math.PI - K)/A;
        Hvec.scale((float)(8.0/(2*A)));
        H = 0.5*Hvec.dot(normal);
      }
      // The principal curvatures are H ± sqrt(H²-K); a negative discriminant, for example from
      // rounding, sets both to H.
      double B = H*H-K;
      double k1, k2;
      if (B<0) //(1) Imaginary numbers. (2) Positive curvature. (3) The normal is towards the viewer, not away from them
      {
        k1 = k2 = H;    //Set both coordinates to the mean
      }
      else
      {
        B = Math.sqrt(B);
        k1 = H + B;
        k2 = H - B;
      }
      // k2 is negated so that negative curvature shows in green. A factor of 1275 maps 0.2 to 255,
      // and 0.1 becomes 127; values beyond the range are clamped to [0, 255].
      k2 = -k2;
      k1 = k1*1275.0;
      k1 = k1>255 ? 255 : k1<0 ? 0 : k1;
      k2 = k2*1275.0;
      k2 = k2>255 ? 255 : k2<0 ? 0 : k2;
      colors[vert] = new Color3b((byte)k1, (byte) k2, (byte)0);
    } //While loop
    return getShape3D(colors);
  }

  /** Computes curvature maps at the given scale and shows two of them,
   * scaled, in the red and green channels of the texture. */
  public FloatImage[] calculateCurvature(int scale)
  {
    // The position map is produced by OpenGLMDLfitter, and the curvature maps are computed from it
    // at the requested scale.
    FloatImage[] pmap = OpenGLMDLfitter.createPMap(this);
    FloatImage[] curvData = FloatImage.calculateCurvature(pmap, scale);
    // Channels 0 and 4 are copied before scaling by 2000, so the returned curvData keeps its
    // unscaled values.
    red = curvData[0].copy();
    red.scale(2000);
    green = curvData[4].copy();
    green.scale(2000);
    blue = new FloatImage(red.getWidth(), red.getHeight());
    return curvData;
  }

  /**
  * Right-add this objGeom to the average of the previously added individuals.
  * @param objGeom The new individual to add.
  * @param normalise Whether to do rigid body normalisation to this average before adding it.
   */
  public boolean addToAverage(ObjectGeometry objGeom, boolean normalise)
  {
    // Normalising aligns the newcomer to this average itself; otherwise a null target skips
    // alignment.
    if (normalise) return addToAverage(objGeom, this);
    else return addToAverage(objGeom, (ObjectGeometry)null);
  }

  /**
   * rigidBodyNormalise is called on objGeom itself, so the caller's object is what gets aligned
   * before copying or averaging.
   */
  public boolean addToAverage(ObjectGeometry objGeom, ObjectGeometry target)
  {
    //If this is the first object, just set the thing to it.
    if (N==0)
    {
      if (target!=null)
        objGeom.rigidBodyNormalise(target);
      copy(objGeom);
      N = 1;
      return true;
    }
    else
    { //Simple check to see if both objects are matched at the moment:
      // A mismatch returns false and leaves the average untouched; covariances must already have
      // one entry per vertex.
      if (triangles.size()!=objGeom.triangles.size()
        || vertices.size() != objGeom.vertices.size()
        || texCoords.size() != objGeom.texCoords.size()
        || red.getWidth() != objGeom.red.getWidth() || red.getHeight() != objGeom.red.getHeight()
        || covariances.size() != vertices.size())
        return false;
      else
      {
        if (N>=0)
        {
          // The new mean is l·old + k·new; for N = 3, l = 0.75 and k = 0.25.
          float k = 1.0f/(N+1), l = (float) N/(float)(N+1);
          if (target!=null)
            objGeom.rigidBodyNormalise(target);
          for (int i=0; i<vertices.size(); i++)
          {
            Point3f p1 = vertices.elementAt(i);
            Point3f p2 = objGeom.vertices.elementAt(i);
            // Each new, aligned position adds its outer product, so each entry is a running Σ p
            // pᵀ, matching what the covariance code subtracts N·μμᵀ from.
            Matrix3f mat = covariances.elementAt(i);
            p1.x = (l*p1.x + k*p2.x);
            p1.y = (l*p1.y + k*p2.y);
            p1.z = (l*p1.z + k*p2.z);
            Matrix3f m = new Matrix3f(p2.x*p2.x, p2.x*p2.y,
                    p2.x*p2.z, p2.y*p2.x,
                p2.y*p2.y, p2.y*p2.z,
                    p2.z*p2.x, p2.z*p2.y, p2.z*p2.z);
            mat.add(m);
          }
          // Normals are recomputed because the mean positions have just moved.
          calculateNormals();

          //Incorporate vertex and colour textures
          red.addToAverage(objGeom.red, N);
          green.addToAverage(objGeom.green, N);
          blue.addToAverage(objGeom.blue, N);
          //Increment the number of items
          N++;
          return true;
        }
        else return false;
      }
    }
  }

  /** Calculates the Mahalanobis distance of every point of the surface from this
    average and creates a Shape3D of the surface coloured by that distance */
  public Shape3D compare_individual(ObjectGeometry surf, boolean normalise, ColourScale key) throws Exception
  {
    // Vertices are matched by index, so the counts must agree.
    if (vertices.size()!=surf.vertices.size())
    {
      throw new Exception("Different number of vertices in compare_individual "+vertices.size()+" and "+surf.vertices.size());
    }
    Color3b colors[] = new Color3b[vertices.size()];
    Vector3f z = new Vector3f(0,0,1);
    // When normalise is set, surf is aligned to this average in place before any distances are
    // measured.
    if (normalise)
      surf.rigidBodyNormalise(this);
    {
      for (int i=0; i<vertices.size(); i++)
      {
        Point3f p = vertices.elementAt(i);
        Vector3f normal = surf.normals.elementAt(i);
        Matrix3f mat = covariances.elementAt(i);
        // Rebuilds the sample covariance from the running sums, (Σ p pᵀ - N·μμᵀ)/(N-1), which
        // needs N >= 2.
        Matrix3f covarmat = new Matrix3f(p.x*p.x, p.x*p.y,
                p.x*p.z, p.y*p.x,
          p.y*p.y, p.y*p.z,
          p.z*p.x, p.z*p.y, p.z*p.z);
        covarmat.mul(-1 * N);
        covarmat.add(mat);
        covarmat.mul(1.0f / (N-1));
        Color c;
        // An exactly singular covariance gives black instead of a distance.
        if (covarmat.determinant() == 0)
          c = new Color(0, 0, 0);
        else
        {
          // D² = vᵀ S⁻¹ v, with v running from the mean to surf's vertex; its square root is
          // mapped through key.
          covarmat.invert();
          Vector3f v = new Vector3f();
          Point3f q = surf.vertices.elementAt(i);
          v.sub(q, p);
          Vector3f u = new Vector3f(v);
          covarmat.transform(u);
          float D2 = v.dot(u);
          c = radius_to_colour((float)Math.sqrt(D2), key);
        }
        colors[i] = new Color3b(c);
      }
    }

    // The colours come from this average's statistics but are drawn on surf's mesh.
    return surf.getShape3D(colors);
  }

  /** Displays the uncertainty of the shape based on the T^2 statistic for the differences to the average. */
  public Shape3D T_squared(ObjectGeometry avrg, boolean normalise, ColourScale key) throws Exception
  {
    if (vertices.size()!=avrg.vertices.size())
    {
      throw new Exception("Different number of vertices in T_squared "+vertices.size()+" and "+avrg.vertices.size());
    }
    Color3b colors[] = new Color3b[vertices.size()];
    // When normalise is set, avrg is aligned to this mesh in place before comparing.
    if (normalise) avrg.rigidBodyNormalise(this);

    Vector3f z = new Vector3f(0,0,1);
    // With n1 = N, n2 = avrg.N and 3 dimensions: SN is 1/(n1+n2-2), SN2 is n1·n2/(n1+n2), DF is
    // n1+n2-4 and SN3 turns T² into F. For n1 = 10 and n2 = 12, SN = 1/20, SN2 ≈ 5.45, DF = 18 and
    // SN3 = 0.3.
    float SN = 1.0f/(N+avrg.N-2);
    float SN2 = (float)(N*avrg.N)/(N+avrg.N);
    float DF = N+avrg.N-4;
    float SN3 = DF/(float)((N+avrg.N-2)*3.0);
    float N1 = N-1.0f, N2 = avrg.N-1.0f;

    for (int i=0; i<vertices.size(); i++)
    {
      Point3f p1 = vertices.elementAt(i);
      Matrix3f mat1 = covariances.elementAt(i);
      Matrix3f C = new Matrix3f(p1.x*p1.x, p1.x*p1.y,
              p1.x*p1.z, p1.y*p1.x,
        p1.y*p1.y, p1.y*p1.z,
        p1.z*p1.x, p1.z*p1.y, p1.z*p1.z);
      C.mul(-1 * N);
      C.add(mat1);
      C.mul(1.0f / (N-1));

      Vector3f normal = normals.elementAt(i);
      Point3f p2 = avrg.vertices.elementAt(i);
      Matrix3f mat2 = avrg.covariances.elementAt(i);
      Matrix3f D = new Matrix3f(p2.x*p2.x, p2.x*p2.y,
              p2.x*p2.z, p2.y*p2.x,
        p2.y*p2.y, p2.y*p2.z,
        p2.z*p2.x, p2.z*p2.y, p2.z*p2.z);
      D.mul(-1 * avrg.N);
      D.add(mat2);
      D.mul(1.0f / (avrg.N-1));

      // Multiplying each covariance back by its N-1 and scaling by SN gives the pooled covariance
      // of both groups.
      C.mul(N1);
      D.mul(N2);
      C.add(D);
      C.mul(SN);

      Color c;
      if (C.determinant() == 0)
        c = new Color(0, 0, 0);
      else
      {
        C.invert();
        Vector3f v = new Vector3f();
        v.sub(p1, p2);
        Vector3f u = new Vector3f(v);
        C.transform(u);
        // T² = SN2·vᵀ C⁻¹ v for the difference of means, and F = SN3·T².
        float T2 = u.dot(v)*SN2;
        float F = SN3*T2;
        // Numerical.betai receives a = DF/2, b = 1.5 and x = DF/(DF+3F); its result is mapped to a
        // colour through key.
        float p = Numerical.betai(0.5f*DF,1.5f,DF/(DF+3.0f*F));
        c = prob_to_colour(Math.abs(p), key);
      }
      colors[i] = new Color3b(c);
    }

    // The colours are drawn on avrg's mesh.
    return avrg.getShape3D(colors);
  }

    /**
     * Transforms the object geometry and image to correspond to the given other object. I.e. reshape the object towards the target.
     * @param source - the source object to start with.
     * @param target - the target object to aim towards.
     * @param scale - the amount to transform between the two objects. 0 gives source, 1 gives target. Can be outside range [0,1] to extrapolate.
     * @param normalise - whether the given object should be normalised to find the transform.
     * @return boolean success.
     */
    public boolean transform(ObjectGeometry source, ObjectGeometry target, float scale, boolean normalise){
        // Nothing is changed and false is returned unless all three meshes have the same vertex
        // count.
        if((vertices.size() == source.vertices.size()) && (vertices.size() == target.vertices.size())){
            Point3f p,q,r ;
            Vector3f v = new Vector3f();
            // rigidBodyNormalise is called on source and target with this as argument before any
            // difference is taken, so the loop uses their normalised vertices.
            if(normalise){
                source.rigidBodyNormalise(this);
                target.rigidBodyNormalise(this);
            }
            for(int i = 0 ; i < vertices.size() ; i++){
                p = vertices.elementAt(i) ;
                q = source.vertices.elementAt(i) ;
                r = target.vertices.elementAt(i) ;

                // OK, now reshape.
                v.sub(r,q) ;
                v.scale(scale);
                p.add(v);
            }
            // Normals are recomputed because the vertices have just moved.
            calculateNormals();
            // The colour channels are morphed with the same scale so texture and shape stay in
            // step.
            red.transform(source.red,target.red,scale) ;
            green.transform(source.green,target.green,scale) ;
            blue.transform(source.blue,target.blue,scale) ;
            return true ;
       }
        return false ;
    }

    /**
     * Returns the image file name approximated from the obj fileName.
     * @param objFile String
     * @return String
     */
    public static String getImgFile(String objFile){
        // Swaps the last three characters for "jpg", e.g. "face.obj" becomes "face.jpg". A name
        // shorter than three characters makes substring throw StringIndexOutOfBoundsException.
        int length = objFile.length() ;
        String texfile = objFile.substring(0,length-3)+"jpg" ;
        return texfile ;
    }

    /**
     * Returns the object file associated with the object geometry.
     * @return File The object file.
     */
    public File getObjectFile() {
        return objectFile ;
    }

    /**
     * Calculates the average of the given object files. The first file is read into this object, each further one is added to the average.
     * @param objFiles String[] the object files.
     * @param normalise passed on to addToAverage for each further object file.
     * @return boolean success.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public boolean average(String objFiles[], boolean normalise) throws FileNotFoundException, IOException {
        // An empty list returns false before anything is read, so this object is left as it was.
        if(objFiles.length < 1){
            return false ;
        }
        // The first file fills this object; each later file is read into a new object and passed
        // to addToAverage.
        String imgFile = getImgFile(objFiles[0]) ;
        read(objFiles[0],imgFile) ;
        ObjectGeometry objGeom ;
        for(int i = 1 ; i < objFiles.length ; i++){
            objGeom = new ObjectGeometry() ;
            imgFile = getImgFile(objFiles[i]) ;
            objGeom.read(objFiles[i], imgFile);
            addToAverage(objGeom,normalise) ;
        }
        return true ;
    }

    /**
     * Calculates the shape dot product of the given object geometry with this one, based on the vertices.
     * It is up to the caller to decide if the input data is reasonable.
     * @param objGeom ObjectGeometry parameter to dot with. Vertices used.
     * @return double The shape dot product.
     */
    public double shapeDotProduct(ObjectGeometry objGeom){
        // Treats each mesh as one long vector of 3V coordinates and sums the per-vertex dot
        // products, e.g. vertices (1,2,3) and (4,5,6) give 4+10+18 = 32. The loop runs over this
        // object's count, so a shorter objGeom throws ArrayIndexOutOfBoundsException.
        double dp = 0 ;
        Vector3f p,q ;
        for(int i = 0 ; i < vertices.size() ; i++){
            p = new Vector3f(vertices.elementAt(i)) ;
            q = new Vector3f(objGeom.vertices.elementAt(i)) ;
            dp += p.dot(q) ;
        }
        return dp ;
    }

    /** Returns a shape dot product restricted to the active vertices.
     *
     * @param objGeom ObjectGeometry
     * @param active ArrayList
     * @return double
     */
    public double shapeDotProduct(ObjectGeometry objGeom, ArrayList<Boolean> active){
        double dp = 0 ;
        Vector3f p,q ;
        for(int i = 0 ; i < vertices.size() ; i++){
            // active needs an entry for every vertex; vertices marked false add nothing to the
            // sum.
            if(active.get(i).booleanValue()) {
               p = new Vector3f(vertices.elementAt(i)) ;
               q = new Vector3f(objGeom.vertices.elementAt(i)) ;
               dp += p.dot(q) ;
           }
        }
        return dp ;
    }

    /**
     * Adds the vertices of the given object geometry, multiplied by the weight, to the vertices of this one.
     * @param objGeom ObjectGeometry with the same triangle, vertex and texture coordinate counts.
     * @param weight float
     * @return boolean success.
     */
    public boolean addWeighted(ObjectGeometry objGeom, float weight){
        // All three counts must match or false is returned with nothing changed. The PCA methods
        // pass weight -1 to subtract the average in place.
        if((triangles.size() == objGeom.triangles.size()) && (vertices.size() == objGeom.vertices.size())
                && (texCoords.size() == objGeom.texCoords.size())){
            Point3f p1, p2 ;
            for(int i = 0 ; i < vertices.size() ; i++){
                p1 = vertices.elementAt(i) ;
                p2 = objGeom.vertices.elementAt(i) ;
                p1.x += p2.x*weight ;
                p1.y += p2.y*weight ;
                p1.z += p2.z*weight ;
            }
            return true ;
        }
        return false ;
    }

    /**
     * Makes this object a deep copy of the given object geometry.
     * @param objGeom ObjectGeometry
     */
    public void copy(ObjectGeometry objGeom){
        // New vertex, normal, texture coordinate and matrix objects are made, so later in-place
        // edits such as addWeighted on the copy leave objGeom's values untouched.
        vertices = new Vector<>() ;
        for(int i = 0 ; i < objGeom.vertices.size() ; i++){
            Point3f p = new Point3f(objGeom.vertices.elementAt(i)) ;
            vertices.addElement(p);
        }
        normals = new Vector<>() ;
        for(int i = 0 ; i < objGeom.normals.size() ; i++){
            Vector3f n = new Vector3f(objGeom.normals.elementAt(i)) ;
            normals.addElement(n);
        }
        texCoords = new Vector<>() ;
        for(int i = 0 ; i < objGeom.texCoords.size() ; i++){
            TexCoord2f t = new TexCoord2f(objGeom.texCoords.elementAt(i)) ;
            texCoords.addElement(t);
        }
        covariances = new Vector<>() ;
        for(int i = 0 ; i < objGeom.covariances.size() ; i++){
            Matrix3f m = new Matrix3f(objGeom.covariances.elementAt(i)) ;
            covariances.addElement(m);
        }
        triangles = new Vector<>() ;
        for(int i = 0 ; i < objGeom.triangles.size() ; i++){
            Triangle t = new Triangle(objGeom.triangles.elementAt(i)) ;
            triangles.addElement(t);
        }
        N = objGeom.N ;
        // Each colour image is copied through its own copy method rather than shared by reference.
        red = objGeom.red.copy() ;
        green = objGeom.green.copy() ;
        blue = objGeom.blue.copy() ;
    }

    /**
     * Calculates the shape principal components of the given object files relative to this average, reading the files as needed.
     * Writes the average, the component object files and the pc3 description file into the directory of the pc3 file.
     * @param objFileNames Vector the object file names.
     * @param pc3File String the principal component description file to write.
     * @return boolean success.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public boolean shapePCAFiles(Vector<String> objFileNames, String pc3File) throws FileNotFoundException, IOException {
        if(objFileNames.size() < 1){
            return false ;
        }

        // Every output file goes into the pc3 file's parent directory: the average first, then
        // pca0.obj, pca1.obj and so on.
        File f = new File(pc3File);
        String directory = f.getParent()+File.separatorChar;
        String avfile = directory+"average.avg";
        writeAverage(avfile,getImgFile(avfile));

        // Only two meshes are held at once: og1 for row i and og2 for the other index. Every other
        // file is read again for each row, so n files cause about n squared over two reads.
        ObjectGeometry og1 = new ObjectGeometry();
        ObjectGeometry og2 = new ObjectGeometry();
        double dp = 0 ;
        // The divisor is one less than the sample count, so each matrix entry is a sample
        // covariance between two shape deviations.
        double N = objFileNames.size() -1 ;
        BigMat mat = new BigMat(objFileNames.size(),objFileNames.size());
        String file1, file2 ;
        for(int i = 0 ; i < objFileNames.size() ; i++){
            file1 = objFileNames.elementAt(i) ;
            System.out.println("Reading "+file1);
            og1.read(file1, getImgFile(file1));
            // Each mesh is normalised against this average and then has the average subtracted
            // before any dot product is taken.
            og1.rigidBodyNormalise(this);
            og1.addWeighted(this,-1.0f); // Subtract average.
            dp = og1.shapeDotProduct(og1)/(N);
            mat.put(i,i,dp);
            for(int j  = i+1 ; j < objFileNames.size() ; j++){
                file2 = objFileNames.elementAt(j) ;
                System.out.println("\t\tReading "+file2);
                og2.read(file2, getImgFile(file2));
                og2.rigidBodyNormalise(this);
                og2.addWeighted(this,-1.0f); // Subtract average.
                dp = og1.shapeDotProduct(og2)/(N);
                mat.put(i,j,dp);
                // The matrix is symmetric, so one product fills both (i,j) and (j,i).
                mat.put(j,i,dp);
            }
        }
        BigMat V = new BigMat(objFileNames.size(),objFileNames.size());
        double[] w = new double[objFileNames.size()] ;
        int[] iter = new int[]{0} ;
        // The loops below pair column order[i] of V with eigenvalue w[order[i]]. order lists
        // eigenvalue indices largest first, so component 0 carries the largest variance.
        mat.jacobi(w,V,iter);
        int[] order = getOrder(w);

        // Now read average, subtract and multiply out the eigenvectors.
        for(int i = 0 ; i < objFileNames.size() ; i++){
            // og1 is reset to the average before each component because it still holds the
            // previous component's sum.
            og1.copy(this);
            for(int j = 0 ; j < objFileNames.size() ; j++){
                file1= objFileNames.elementAt(j) ;
                og2.read(file1, getImgFile(file1));
                og2.rigidBodyNormalise(this);
                og2.addWeighted(this,-1.0f);
                // Component i is the average plus the sum over j of V(j, order[i]) times deviation
                // j. This maps an eigenvector over the samples back to vertex space.
                og1.addWeighted(og2, (float) V.get(j, order[i]));
            }
            file2 = directory+"pca"+i+".obj";
            og1.write(file2,getImgFile(file2));
        }

        // The description file has lines starting with // followed by value lines: the average's
        // file name, the component count, then each component's eigenvalue and obj file name in
        // the same descending order.
        FileWriter writer = new FileWriter(pc3File);
        writer.write("//Average file\naverage.avg\n");
        writer.write("// Component count\n"+w.length+"\n");
        for(int i = 0 ; i < w.length ; i++){
            writer.write("//Component "+i+"\n");
            writer.write("//Covariance\n"+w[order[i]]+"\n");
            writer.write("//File\npca"+i+".obj\n");
        }
        writer.flush();
        writer.close();

        return true ;
    }

    /**
     * Calculates the shape principal components of the given object geometries relative to this average.
     * The average is subtracted from the given object geometries.
     * @param objFiles Vector containing object geometries.
     * @param outputFileNames Vector All file names to output the components to, in the eigenvector ordering.
     * @return boolean success.
     * @throws IOException
     */
    public boolean shapePCAMemory(Vector objFiles, Vector outputFileNames) throws IOException {
        if(objFiles.size() < 1){
            return false ;
        }
        double dp = 0 ;
        BigMat mat = new BigMat(objFiles.size(),objFiles.size());
        ObjectGeometry og1, og2;
        // Subtract the average.
        for(int i = 0 ; i < objFiles.size() ; i++){
            // The given objects are changed in place: after this loop they hold deviations from
            // the average. A second call on the same objects would subtract the average again.
            // Every element must be an ObjectGeometry or the cast throws ClassCastException.
            ObjectGeometry mog = (ObjectGeometry) objFiles.elementAt(i) ;
            mog.addWeighted(this, -1.0f);
        }

        for(int i = 0 ; i < objFiles.size() ; i++){            
            og1 = (ObjectGeometry) objFiles.elementAt(i) ;
            // As in shapePCAFiles, the divisor is the sample count minus one.
            dp = og1.shapeDotProduct(og1)/((double) objFiles.size() - 1.0);
            mat.put(i,i,dp);
            for(int j  = i+1 ; j < objFiles.size() ; j++){                
                og2 = (ObjectGeometry) objFiles.elementAt(j) ;
                dp = og1.shapeDotProduct(og2)/((double) objFiles.size() - 1.0);
                mat.put(i,j,dp);
                mat.put(j,i,dp);
            }
        }
        BigMat V = new BigMat(objFiles.size(),objFiles.size());
        double[] w = new double[objFiles.size()] ;
        int[] iter = new int[]{0} ;
        mat.jacobi(w,V,iter);
        int[] order = getOrder(w);
        System.out.println("Ordered eigen values\n");
        for(int i = 0 ; i < w.length ; i++){
            System.out.print(w[order[i]]+", ");
        }

        // Now write out each component.
        String file2 ;
        og1 = new ObjectGeometry() ;
        // Only as many components as there are output names are written, in descending eigenvalue
        // order. More names than objects would index past the end of order.
        for(int i = 0 ; i < outputFileNames.size() ; i++){
            og1.copy(this);
            for(int j = 0 ; j < objFiles.size() ; j++){                
                og2 = (ObjectGeometry) objFiles.elementAt(j);
                og1.addWeighted(og2, (float) V.get(j, order[i]));
            }
            // Each entry must be a String; its image file name comes from getImgFile.
            file2 = (String) outputFileNames.elementAt(i) ;
            og1.write(file2,getImgFile(file2));
        }

        return true ;
    }

    /**
     * Calculates the shape principal components of the given vertex arrays relative to this average.
     * The average is subtracted from the given vertex arrays.
     * @param objFiles Vector containing the vertex arrays in the Point3f format.
     * @param pc3file String the principal component description file to write; the average and the components are written to its directory.
     * @return boolean success.
     * @throws IOException
     */
    public boolean shapePCAMemory2(Vector<Vector<Point3f>> objFiles, String pc3file) throws IOException {
        if(objFiles.size() < 1){
            return false ;
        }

        File f = new File(pc3file);
        String directory = f.getParent()+File.separatorChar;
        String file2 = directory+"average.avg";
        writeAverage(file2,getImgFile(file2));

        ObjectGeometry og1, og2 ;
        og1 = new ObjectGeometry() ;
        og2 = new ObjectGeometry() ;
        // og1 and og2 are copies of the average used as carriers. Their vertices field is swapped
        // for each given array so addWeighted and shapeDotProduct can run on bare vertex arrays,
        // and the average's triangle and texture coordinate counts pass the size checks.
        og1.copy(this);
        og2.copy(this);
        double dp = 0 ;
        BigMat mat = new BigMat(objFiles.size(),objFiles.size());
        // Subtract the average.
        for(int i = 0 ; i < objFiles.size() ; i++){
            // og1.vertices is the caller's own Vector, so subtracting here changes the caller's
            // Point3f values in place.
            og1.vertices = objFiles.elementAt(i);
            og1.addWeighted(this, -1.0f);
        }

        double[] componentVariance = new double[objFiles.size()];
        // Find the dot products.
        for(int i = 0 ; i < objFiles.size() ; i++){
            og1.vertices = objFiles.elementAt(i);
            dp = og1.shapeDotProduct(og1)/((double) objFiles.size() - 1.0); // Variance of this component.
            componentVariance[i] = dp ;
            mat.put(i,i,dp);
            for(int j  = i+1 ; j < objFiles.size() ; j++){
                og2.vertices = objFiles.elementAt(j);
                dp = og1.shapeDotProduct(og2)/((double) objFiles.size() - 1.0);
                mat.put(i,j,dp);
                mat.put(j,i,dp);
            }
        }
        BigMat V = new BigMat(objFiles.size(),objFiles.size());
        double[] w = new double[objFiles.size()] ;
        int[] iter = new int[]{0} ;
        mat.jacobi(w,V,iter);
        int[] order = getOrder(w);
        System.out.println("Eigen values\n");
        for(int i = 0 ; i < w.length ; i++){
            System.out.print(w[order[i]]+", ");
        }

        // Unlike shapePCAFiles, this writes the description file before the component meshes, in
        // the same format.
        FileWriter writer = new FileWriter(pc3file);
        writer.write("//Average file\naverage.avg\n");
        writer.write("// Component count\n"+w.length+"\n");
        for(int i = 0 ; i < w.length ; i++){
            writer.write("//Component "+i+"\n");
            writer.write("//Covariance\n"+w[order[i]]+"\n");
            writer.write("//File\npca"+i+".obj\n");
        }
        writer.flush();
        writer.close();

        // Now write out each component.
        og1 = new ObjectGeometry() ;
        for(int i = 0 ; i < w.length ; i++){
            og1.copy(this);
            for(int j = 0 ; j < objFiles.size() ; j++){                
                og2.vertices = objFiles.elementAt(j);
                // Here each eigenvector weight is multiplied by 3.0f before it is added to the
                // average.
                og1.addWeighted(og2, (float) V.get(j, order[i]) * 3.0f);
            }
            file2 = directory+"pca"+i+".obj";
            og1.write(file2,getImgFile(file2));
        }
        return true ;
    }

    /**
     * Combines two arrays in order of size of the elements. a[oldOrder[i]] >= a[oldOrder[i+1]].
     * @param a float[]
     * @param left int
     * @param mid int
     * @param right int
     * @param oldOrder int[]
     * @param newOrder int[]
     */
    public static void mergeOrder(float[] a, int left, int mid, int right, int[] oldOrder, int[] newOrder){
        // Merges the index runs [left,mid) and [mid,right) of oldOrder into the same positions of
        // newOrder, ordered by descending value in a. The >= takes the left run's index on ties,
        // so equal values keep their earlier relative order.
        int i = left ;
        int j = mid ;
        int k = left ;
        while((i< mid) && (j < right)){
            if(a[oldOrder[i]] >= a[oldOrder[j]]){
                newOrder[k++] = oldOrder[i++] ;
            }else{
                newOrder[k++] = oldOrder[j++] ;
            }
        }
        while(i < mid){
            newOrder[k++] = oldOrder[i++] ;
        }
        while(j < right){
            newOrder[k++] = oldOrder[j++] ;
        }
    }

    /**
     * A bottom-up merge sort of indices rather than values: run width k doubles each pass (1, 2,
     * 4, ...) and A and B swap roles, so A always holds the latest pass. For a={1,3,2}, pass k=1
     * gives {1,0,2} and pass k=2 gives {1,2,0}, which indexes the values 3, 2, 1. An empty or
     * one-element array skips the loop and returns the identity order.
     */
    public static int[] mergeOrderIterative(float[] a){
        int k =1 ;
        int[] order1 = new int[a.length] ;
        int[] order2 = new int[a.length] ;
        for(int i = 0 ; i < a.length ; i++){
            order2[i] = i ;
            order1[i] = i ;
        }
        int[] A = order1 ;
        int[] B = order2 ;
        while(k < A.length){

            // Runs near the end are clipped to the array length. A lone run with mid equal to
            // right is copied across unchanged, so every position of B is written on every pass.
            for(int i = 0 ; i < A.length ; i+= 2*k){
                int left = i ;
                int mid = i + k ;
                int right = i + 2*k ;
                if(right > A.length){
                    right = A.length ;
                }
                if(mid > A.length){
                    mid = A.length ;
                }
                mergeOrder(a,left,mid,right,A,B) ;
            }
            int[] C = A ;
            A = B ;
            B = C ;
            k *= 2 ;
        }
        return A ;
    }

    /**
     * Combines two arrays in order of size of the elements. a[oldOrder[i]] >= a[oldOrder[i+1]].
     * @param a double[]
     * @param left int
     * @param mid int
     * @param right int
     * @param oldOrder int[]
     * @param newOrder int[]
     */
    public static void mergeOrder(double[] a, int left, int mid, int right, int[] oldOrder, int[] newOrder){
        // Same as the float version, but compares double values.
        int i = left ;
        int j = mid ;
        int k = left ;
        while((i< mid) && (j < right)){
            if(a[oldOrder[i]] >= a[oldOrder[j]]){
                newOrder[k++] = oldOrder[i++] ;
            }else{
                newOrder[k++] = oldOrder[j++] ;
            }
        }
        while(i < mid){
            newOrder[k++] = oldOrder[i++] ;
        }
        while(j < right){
            newOrder[k++] = oldOrder[j++] ;
        }
    }

    /**
     * Same as the float version, used for the eigenvalues from jacobi.
     */
    public static int[] mergeOrderIterative(double[] a){
        int k =1 ;
        int[] order1 = new int[a.length] ;
        int[] order2 = new int[a.length] ;
        for(int i = 0 ; i < a.length ; i++){
            order2[i] = i ;
            order1[i] = i ;
        }
        int[] A = order1 ;
        int[] B = order2 ;
        while(k < A.length){

            for(int i = 0 ; i < A.length ; i+= 2*k){
                int left = i ;
                int mid = i + k ;
                int right = i + 2*k ;
                if(right > A.length){
                    right = A.length ;
                }
                if(mid > A.length){
                    mid = A.length ;
                }
                mergeOrder(a,left,mid,right,A,B) ;
            }
            int[] C = A ;
            A = B ;
            B = C ;
            k *= 2 ;
        }
        return A ;
    }

    /** Returns the index order of the elements of the given array, with the biggest elements towards the lower indices.
     *
     * @param vals float[]
     * @return int[]
     */
    public static int[] getOrder(float[] vals){
        // Equal values keep their original index order because the merge favours the left run.
        return mergeOrderIterative(vals);
    }

    /** Returns the index order of the elements of the given array, with the biggest elements towards the lower indices.
     *
     * @param vals double[]
     * @return int[]
     */
    public static int[] getOrder(double[] vals){
        return mergeOrderIterative(vals);
    }

    /**
     * Returns the colour the key gives for the negative base 10 logarithm of the given probability.
     * @param p float
     * @param key ColourScale
     * @return Color
     */
    public static Color prob_to_colour(float p, ColourScale key){
        // A positive probability becomes its negative base-10 logarithm, e.g. 0.001 gives 3. Zero,
        // negatives and NaN all fail the test and map to 10000 instead.
        p = p > 0 ? (float) (-Math.log(p)/Math.log(10)) : 10000f ;
        return key.mapColour(p);
    }

    /**
     * Returns the colour the key gives for the given radius value.
     * @param p float
     * @param key ColourScale
     * @return Color
     */
    public static Color radius_to_colour(float p, ColourScale key){
        // The value goes to the key unchanged; no scaling or logarithm is applied.
        return key.mapColour(p);
    }

    /**
     * Multiplies two fixed 4x4 matrices and prints the result, then rebuilds both and prints their
     * inverses.
     */
    public static void main(String[] argv) throws FileNotFoundException, IOException, IterativeSolverNotConvergedException{
        Matrix4d mat1 = new Matrix4d(
                0.9530973350834953,0.010604694796690772,0.08671224803903424,39.077623794083124,
                0.06572974929433995,0.5387096637435889,-0.7883511547786356,-114.94226661834807,
                -0.057541926033446794,0.7910154867904314,0.5357326437965182,271.302643775134,
                0.0,0.0,0.0,1.0) ;
        Matrix4d mat2 = new Matrix4d(
                0.9999999295898441,-3.0925113958213943E-9,-3.9909428936478443E-10,-4.873281577388866E-6,
                4.114294104424214E-9,0.9999999521100182,1.7806559886610105E-8,-1.6104056001609024E-5,
                -1.8029787698418216E-9,-3.672338258867513E-8,0.9999999424875096,5.850307545074429E-6,
                0.0,0.0,0.0,1.0) ;
        // Matrix4d.mul overwrites mat1 with the product mat1 times mat2, which is why both
        // matrices are rebuilt before inverting.
        mat1.mul(mat2);
        System.out.println("mat1 = "+mat1);
        System.out.println("mat2 = "+mat2);

        mat1 = new Matrix4d(
                0.9530973350834953,0.010604694796690772,0.08671224803903424,39.077623794083124,
                0.06572974929433995,0.5387096637435889,-0.7883511547786356,-114.94226661834807,
                -0.057541926033446794,0.7910154867904314,0.5357326437965182,271.302643775134,
                0.0,0.0,0.0,1.0) ;
        mat2 = new Matrix4d(
                0.9999999295898441,-3.0925113958213943E-9,-3.9909428936478443E-10,-4.873281577388866E-6,
                4.114294104424214E-9,0.9999999521100182,1.7806559886610105E-8,-1.6104056001609024E-5,
                -1.8029787698418216E-9,-3.672338258867513E-8,0.9999999424875096,5.850307545074429E-6,
                0.0,0.0,0.0,1.0) ;
        // invert replaces each matrix with its inverse in place.
        mat1.invert();
        mat2.invert();
        System.out.println("inverse mat1 = "+mat1);
        System.out.println("inverse mat2 = "+mat2);

    }

    /** Returns a vectorised version of the object. In this case, only the vertex vectors are taken into account.
     *
     * @return double[]
     */
    public double[] vectorise(){
        // The layout is x0, y0, z0, x1, y1, z1, ..., so vertex 1 sits at indices 3, 4 and 5, and
        // the length is three times the vertex count.
        double ret[] = new double[vertices.size()*3] ;
        for(int i = 0 ; i < vertices.size() ; i++){
            Point3f element = vertices.elementAt(i) ;
            ret[i*3] = element.x ;
            ret[i*3+1] = element.y ;
            ret[i*3+2] = element.z ;
        }
        return ret ;
    }

    public void unvectorise(double[] vec){
        // A vector of the wrong length throws before any vertex changes. The existing Point3f
        // objects are overwritten in place, and each double is narrowed to float.
        if(vec.length != vertices.size()*3)
            throw new RuntimeException("In appropriate vector length, is "+vec.length+" , should be "+vertices.size()*3) ;
        for(int i = 0 ; i < vertices.size() ; i++){
            Point3f element = vertices.elementAt(i) ;
            element.x = (float) vec[i*3] ;
            element.y = (float) vec[i*3+1] ;
            element.z = (float) vec[i*3+2] ;
        }
    }
}

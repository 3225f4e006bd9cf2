/*
 * Holds a textured triangle mesh: shared lists of vertex positions, texture coordinates and
 * normals, indexed per corner by Triangle records, plus a texture stored as three float colour
 * channels. Query methods derive centres, bounding boxes and radii from the vertex list,
 * optionally restricted to vertices flagged in a per-vertex Boolean list. Adjacency methods build
 * vertex-to-triangle sets and per-edge neighbours. Editing methods delete entries and renumber the
 * indices every triangle holds, so triangles and the three lists must stay consistent after each
 * change. Mirroring and symmetrising rewrite vertices, texture pixels and texture coordinates
 * together so that they still match.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.Vectorisable;
import DalvoZo.math.Triangle;
import DalvoZo.math.Triangle3D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class ObjectGeometry implements Vectorisable
{
    /**
     * Vertex positions; Triangle.vertices holds indices into this list, so deleting or reordering
     * entries requires renumbering the triangles as removeVertex and removeUnusedData do.
     */
    Vector<Point3f> vertices;
    /**
     * Normalised texture coordinates indexed by Triangle.texCoords; trimToMask maps y to image
     * rows as 1 - y, so y grows upward in the picture.
     */
    Vector<TexCoord2f> texCoords;
    /**
     * Normals are indexed separately through Triangle.normals, so one vertex can carry different
     * normals in different triangles.
     */
    Vector<Vector3f> normals;
    Vector<Triangle> triangles;
    /**
     * Texture colour channels; getImage, mirrorTexture and trimToMask rebuild an RGB image from
     * them, and mirrorTexture writes its result back into these same objects.
     */
    FloatImage red, green, blue;
    /**
     * One outer product of a vertex with itself per vertex, rebuilt by setVertices(Vector); the
     * array overload leaves this list unchanged.
     */
    Vector<Matrix3f> covariances;
    /**
     * Set to 1 whenever the covariances are rebuilt, and again in symmetrise before a copy is
     * averaged in.
     */
    int N;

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

                if(intersection.size() > 0)
                {
                    // TreeSet is sorted, so first() picks the lowest triangle index in the
                    // intersection.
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

} // ObjectGeometry

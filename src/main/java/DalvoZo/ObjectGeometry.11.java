/*
 * Holds a textured triangle mesh and bends it onto another mesh, starting from a coarse template
 * warp and then refining it. Each refining method first applies warp3D(t1, t2). It then pads this
 * mesh's bounding box and gathers correspondences, each a vertex position relative to the padded
 * lower corner paired with a shift vector toward the target. Those pairs are fitted with a
 * BSplineOcTree, and the interpolated field moves every vertex in place. The ICP variants also
 * collect matched texture coordinates. They use those to warp the target's image into this mesh's
 * texture space, which then replaces the red, green and blue planes.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.Vectorisable;
import DalvoZo.math.TraceTriangle;
import DalvoZo.math.Triangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * Mesh arrays are parallel by vertex index, and Triangle.vertices entries index into vertices; all
 * warps overwrite vertices element by element, keeping indices stable.
 */
public class ObjectGeometry implements Vectorisable {
    Vector<Point3f> vertices;
    Vector<TexCoord2f> texCoords;
    /**
     * One normal per vertex, read with the vertex index in warp3D(t1, t2, target), so
     * calculateNormals must have run after the last vertex change.
     */
    Vector<Vector3f> normals;
    Vector<Triangle> triangles;

    /**
     * Colour planes of the texture; their widths and heights size the MultiscaleWarp, so red must
     * be non-null on both meshes before an ICP warp, and all three are replaced by the warped
     * target image.
     */
    FloatImage red;
    FloatImage green;
    FloatImage blue;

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

}

/*
 * Holds a textured triangle mesh (vertex, texture-coordinate and normal lists, triangles, and red,
 * green and blue float channels) and deforms it to match another mesh. The main path traces each
 * sampled vertex along its normal to the target surface. The resulting 3D shifts drive a B-spline
 * octree interpolation that moves every vertex, and normals are then recalculated.
 * Texture-coordinate pairs found at the same hits build a 2D multiscale warp that resamples the
 * target's image into this object's texture. autoAdaptShape repeats that pass coarse to fine,
 * warpUsingReference rebuilds positions from position maps of a reference model, and
 * getClosestPoint is a standalone point-to-triangle projection.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.MultiscaleInterpolate;
import Facemorph.MultiscaleWarp;
import Facemorph.Vectorisable;
import DalvoZo.math.TraceTriangle;
import DalvoZo.math.Triangle;
import DalvoZo.mdl.OpenGLMDLfitter;
import java.awt.geom.Point2D;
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
* The ObjectGeometry class represents a 3 dimensional surface together
* with a texture image
*/
public class ObjectGeometry implements Vectorisable{

    /**
     * The warp methods here read normals by vertex index, and warp3DwithTexture and
     * warpUsingReference also read texCoords by vertex index.
     */
    Vector<Point3f> vertices;
    Vector<TexCoord2f> texCoords;
    Vector<Vector3f> normals;

    /* Triangles of the mesh */
    Vector<Triangle> triangles;

    /* Colour channels of the texture map */
    FloatImage red;
    FloatImage green;
    FloatImage blue;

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
	    TexCoord2f tc = (TexCoord2f)texCoords.get(i);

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
	    TexCoord2f t = (TexCoord2f)source.get(i);
	    TexCoord2f t2 = (TexCoord2f)dest.get(i);
	    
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
	    Point3f p = (Point3f)vertices.get(i);

	    /* Find corresponding texture coordinate in reference */
	    TexCoord2f t = (TexCoord2f)ref.texCoords.get(i);
	    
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
	
	if ((alpha < 0) && (beta >= 0) && (gamma <= 1)){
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
	
	if ((alpha >= 0) && (beta < 0) && (gamma <= 1)){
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
	    
	    Triangle t = (Triangle)target.triangles.elementAt(i);
	    
	    Vector3f[] verts = new Vector3f[3];
	    
	    for (int j=0; j < 3; j++){
		Point3f p = (Point3f)target.vertices.elementAt(t.vertices[j]);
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
	    n = (Vector3f)normals.elementAt(i);
	    float dist = max;
	    
	    for (int j=0; j < traceTriangles.size(); j++){
		
		TraceTriangle tt = (TraceTriangle)traceTriangles.elementAt(j);
		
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
		
		Triangle t = (Triangle)target.triangles.elementAt(intersectIndex);
		
		TexCoord2f p2d = estimateTexCoord(intersection, t);
		TexCoord2f q2d = (TexCoord2f)texCoords.elementAt(i);
		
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
};

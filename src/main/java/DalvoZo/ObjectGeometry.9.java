/*
 * Holds a mesh's vertex positions and, for each vertex, a 3x3 matrix. transform and the
 * template-based alignment treat that matrix as a sum of N outer products whose mean is the
 * vertex. The alignment methods centre matched point sets and scale them to equal root-mean-square
 * radius. They then take a rotation from an SVD of the summed cross products and pass a 4x4 matrix
 * to transform, which moves every vertex and carries its matrix through the same affine map. The
 * orientation methods build a frame from three template points and apply it to both the geometry
 * and the template's points. getSurfaceShortestPath walks the pixel grid of red, using triangles
 * only to map between texture and 3D positions.
 */
package DalvoZo;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.PQ;
import Facemorph.Vectorisable;
import DalvoZo.math.Edge3D;
import DalvoZo.math.Triangle3D;
import java.util.ArrayList;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class ObjectGeometry implements Vectorisable {
	Vector<Point3f> vertices; // vertex coords
	FloatImage red; // colour texture.
	/**
	 * Per-vertex 3x3 matrices, indexed like vertices; transform reads each as the sum of N outer
	 * products q·qT of samples whose mean is that vertex, and rigidBodyNormalise(Template3D,
	 * Template3D) rebuilds or updates them on that basis.
	 */
	Vector<Matrix3f> covariances;
	/**
	 * Number of samples folded into each covariances entry; it weights the vertex in transform
	 * and, when above 1, selects the update branch of the template-based alignment. Nothing shown
	 * here changes it.
	 */
	int N;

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
		Triangle3D tri = (Triangle3D) triangles3d.elementAt(tri_index);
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
		tri = (Triangle3D) triangles3d.elementAt(tri_index);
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
			Point3f p = (Point3f) vertices.elementAt(i);
			Vector3f v = new Vector3f(p);
			Point3f P = new Point3f(p);
			Matrix3f mat1 = (Matrix3f) covariances.elementAt(i);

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
			Boolean b1 = (Boolean) active1.get(i);
			Boolean b2 = (Boolean) active2.get(i);
			if (b1.booleanValue() == true &&
					b2.booleanValue() == true) {

				Point3d p1 = new Point3d((Point3d) coords1.get(i));
				Point3d p2 = new Point3d((Point3d) coords2.get(i));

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
				Point3f p1 = (Point3f) vertices.elementAt(i);
				Matrix3f mat1 = (Matrix3f) covariances.elementAt(i);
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
				Point3f p1 = (Point3f) vertices.elementAt(i);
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

}

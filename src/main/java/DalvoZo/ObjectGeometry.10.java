/*
 * Reshapes a textured triangle mesh so that it matches a target mesh or a set of landmarks, and
 * resamples its texture to suit. The mesh is stored as vertex positions, texture coordinates,
 * triangles, three float colour channels, and a per-vertex 3x3 matrix list with a count N. The two
 * interpolatedWarp methods turn the target mesh's texture-space layout into a scattered-data field
 * and read new positions back from it through a 2D image warp built from two Templates. The two 3D
 * warps move every vertex by a landmark-driven spatial map. warpTexture moves only the texture and
 * its coordinates. Vertices are changed in place, and each colour channel is replaced by a new
 * image.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.Template;
import Facemorph.Vectorisable;
import DalvoZo.math.MultiscaleInterpolator;
import DalvoZo.math.TPSWarp3D;
import DalvoZo.math.Triangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Vector;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

public class ObjectGeometry implements Vectorisable{

	Vector<Point3f> vertices;
	Vector<TexCoord2f> texCoords;
	/**
	 * Each triangle holds separate index triples into vertices and texCoords, so one position can
	 * carry different texture coordinates in different triangles.
	 */
	Vector<Triangle> triangles;
	/**
	 * The red, green and blue channels are always replaced together, so they keep matching
	 * dimensions.
	 */
	FloatImage red;
	FloatImage green;
	FloatImage blue;
	/**
	 * Indexed like vertices and overwritten by set(i, …) in the 3D warps, so it must already hold
	 * at least vertices.size() entries.
	 */
	Vector<Matrix3f> covariances;
	/**
	 * Reset to 1 whenever the 3D warps overwrite covariances with one outer product per vertex.
	 */
	int N;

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

		interp.interpolate(pos, val);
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
				float X = (float) (npos[0]*Math.sin(theta));
				float Y = (float) (npos[0]*Math.cos(theta));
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
		leftInterp.interpolate(leftpos, leftval);
		rightInterp.interpolate(rightpos, rightval);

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
				TexCoord2f t2 = new TexCoord2f(t.x, t.y);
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
			boolean b1 = (Boolean) t1.getActiveFlags().get(i);
			boolean b2 = (Boolean) t2.getActiveFlags().get(i);
			if (b1 && b2){
				source.add((Point3d) t1.getCoords().get(i));
				dest.add((Point3d) t2.getCoords().get(i));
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
			Boolean b1 = (Boolean) t1.getActiveFlags().get(i);
			if (b1){
				Point3d p = (Point3d) t1.getCoords().get(i);
				System.out.println("Old Vertex "+p);
				p= warp.calculate(p);
				t1.getCoords().set(i, p);
				System.out.println("New Vertex "+p);
				Point3d q = new Point3d((Point3d) t2.getCoords().get(i));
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

}

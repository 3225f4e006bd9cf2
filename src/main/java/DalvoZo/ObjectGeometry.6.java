/*
 * Holds a textured triangle mesh and cuts it down to a region. Each triangle refers by index into
 * shared lists of 3D vertices, texture coordinates and normals, and the texture itself is kept as
 * three float colour channels. trimToMask2 rebuilds the texture as an image, builds a mask the
 * same size, and tests each triangle's corners by sampling the mask at their texture coordinates.
 * Triangles that straddle the mask edge are replaced by clipped pieces whose new corners are
 * appended to the shared lists. trimToPlane removes vertices on the non-negative side of a plane.
 * Both finish by calling removeUnusedData and then computeHalfEdges on the changed mesh.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.Mask;
import Facemorph.Template;
import Facemorph.Vectorisable;
import DalvoZo.math.Triangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class ObjectGeometry implements Vectorisable
{
	/**
	 * Shared pool of 3D positions; triangles refer to entries by index, so entries may only be
	 * appended while triangles still point into the list.
	 */
	Vector<Point3f> vertices;
	/**
	 * Texture coordinates, indexed separately from vertices, so a triangle's position, normal and
	 * texture indices need not match.
	 */
	Vector<TexCoord2f> texCoords;
	Vector<Vector3f> normals;
	/**
	 * Each Triangle holds three index triples, vertices, normals and texCoords, one entry per
	 * corner, pointing into the three lists above.
	 */
	Vector<Triangle> triangles;
	/**
	 * Texture colour channels, joined back into an image by trimToMask2 to get the pixel size at
	 * which the mask is built and sampled.
	 */
	FloatImage red, green, blue;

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
}

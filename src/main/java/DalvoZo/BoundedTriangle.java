/*
 * Wraps one 3D triangle with a bounding sphere and an affine map from points on its plane to
 * texture coordinates. The constructor builds an in-plane frame, with N along the first edge and U
 * at right angles to it, and solves for the texture map in that frame. It then bounds the triangle
 * with either the circle on its longest edge or its circumcircle. getTexCoord reuses the frame and
 * map to interpolate, and the volume methods measure prisms between this triangle and a plane or
 * another triangle. write and read handle every field in one fixed order, so they must stay in
 * step.
 */
package DalvoZo;

import Facemorph.PCA;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3f;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class BoundedTriangle {
// This class represents a triangle with a bounding sphere
// and a texture coordinate transform.
    public Point3f centre = new Point3f();
    /**
     * Radius of the sphere around centre; stays zero after the no-argument constructor until read
     * sets it.
     */
    public float radius;
    /**
     * Caller-supplied identifier; the octree passes the triangle's position in its source list.
     */
    public int index;
    public Point3f[] vertices;
    public TexCoord2f[] texCoords;
    /**
     * Coefficients (a, b, c) of u = a*x + b*y + c, mapping frame coordinates to texture x; Yparam
     * does the same for texture y.
     */
    Vector3d Xparam = new Vector3d();
    Vector3d Yparam = new Vector3d();
    /**
     * After construction N is not the face normal: it ends as the unit direction of the first edge
     * and serves as the frame's x axis, with U as its y axis.
     */
    Vector3f N = new Vector3f();
    Vector3f U = new Vector3f();
    /**
     * Allocates three zeroed vertices and texture coordinates so read can fill them in place.
     */
    public BoundedTriangle() {
        vertices = new Point3f[3];
        texCoords = new TexCoord2f[3];
        for (int i = 0; i < 3; i++) {
            vertices[i] = new Point3f();
            texCoords[i] = new TexCoord2f();
        }
    }
    public BoundedTriangle( Point3f [] triangle, TexCoord2f[] texCoords, int ind)
               throws SingularMatrixException {
       this.texCoords = texCoords;
       vertices = triangle;
       float [] lengths = new float[3];
       Vector3f [] v = new Vector3f[3];
       v[0] = new Vector3f();
       v[0].sub( triangle[1], triangle[0]);
       lengths[0] = v[0].length();
       v[1] = new Vector3f();
       v[1].sub( triangle[2], triangle[0]);
       lengths[1] = v[1].length();
       v[2] = new Vector3f();
       v[2].sub( triangle[2], triangle[1]);
       lengths[2] = v[2].length();
       N = new Vector3f();
       // The edge cross product is the face normal, needed only to build U before N is overwritten
       // below.
       N.cross( v[0], v[1]);
       U = new Vector3f();
       // Normal x first edge lies in the plane at right angles to the first edge; its dot with
       // v[1] equals the squared normal length, so it points toward vertex 2.
       U.cross( N, v[0]);
       // A zero-area triangle gives a zero U, which is left as is instead of being divided by its
       // zero length.
       if (U.length() != 0.0) U.normalize(); // check for singular triangle.
       N.normalize( v[0]);
       // Local coordinates with vertex 0 at the origin: vertex 1 is (p2x, 0) and vertex 2 is (p3x,
       // p3y).
       float p2x = N.dot( v[0]);
       float p3x = N.dot( v[1]);
       float p3y  = U.dot( v[1]);
       // Each row is (x, y, 1) for one vertex, so mat times (a, b, c) gives the affine value at
       // the three vertices; the inverse recovers (a, b, c) from texture values.
       Matrix3d mat = new Matrix3d( 0.0, 0.0, 1.0, p2x, 0.0, 1.0, p3x, p3y, 1.0);
       // A near-singular frame falls back to the identity, which copies the raw texture values
       // into the coefficients unsolved.
       if (Math.abs( mat.determinant()) < 1.0e-4) {
           System.out.println("Error in BoundedTriangle constructor: Magnitude < 1e-4, index = " + ind +
                                     ",  magnitude = " + mat.determinant() +"\nmat = " + mat);
           mat.setIdentity();
       } else mat.invert();
       Xparam = new Vector3d( texCoords[0].x, texCoords[1].x, texCoords[2].x);
       mat.transform( Xparam);
       Yparam = new Vector3d( texCoords[0].y, texCoords[1].y, texCoords[2].y);
       mat.transform( Yparam);
       // If the vertex opposite the longest edge lies strictly inside the circle having that edge
       // as diameter, that circle bounds the triangle and the circumcircle is skipped.
       int longest = 0;
       float maxLen = lengths[0];
       for (int i = 1; i < 3; i++) if (lengths[i] > maxLen) {
           maxLen = lengths[i];
           longest = i;
       }
       Point3f mid = new Point3f();
       float r = maxLen * 0.5f;
       Vector3f c = new Vector3f();
       // test if longest edge gives us a bounding circle.
       switch (longest) {
           case 0 : mid.scaleAdd( 0.5f, v[0], triangle[0]);
                    c.sub( triangle[2], mid);
                    if (c.length() < r) {
                        centre = mid;
                        radius = r;
                        index = ind;
                        return;
                    }
                    break;
           case 1 : mid.scaleAdd( 0.5f, v[1], triangle[0]);
                    c.sub( triangle[1], mid);
                    if (c.length() < r) {
                        centre = mid;
                        radius = r;
                        index = ind;
                        return;
                    }
                    break;
           case 2 : mid.scaleAdd( 0.5f, v[2], triangle[1]);
                    c.sub( triangle[0], mid);
                    if (c.length() < r) {
                        centre = mid;
                        radius = r;
                        index = ind;
                        return;
                    }
                    break;
       }
       // compute circumcircle
       float cx = p2x * 0.5f; // p1x = 0
       float cy = (p3x * p3x + p3y * p3y - 2.0f*p3x*cx )/( 2.0f * p3y); // p1y = 0
       // Maps the local centre back to world space through the frame axes N and U.
       centre.x = triangle[0].x + cx * N.x + cy * U.x;
       centre.y = triangle[0].y + cx * N.y + cy * U.y;
       centre.z = triangle[0].z + cx * N.z + cy * U.z;
       radius = (float) Math.sqrt( cx *cx + cy * cy);
       index = ind;
    }

    /**
     * Only the components of pt along N and U are used, so a point off the plane maps like its
     * projection; at vertex 0 the result is (Xparam.z, Yparam.z).
     */
    public TexCoord2f getTexCoord( Point3f pt) {
        TexCoord2f tc = new TexCoord2f();
        Vector3f v = new Vector3f();
        v.sub( pt, vertices[0]);
        float x = N.dot( v);
        float y = U.dot( v);
        tc.x = (float) ( Xparam.x * x + Xparam.y * y + Xparam.z);
        tc.y = (float) ( Yparam.x * x + Yparam.y * y + Yparam.z);
        return tc;
    }

    /**
     * plane holds (a, b, c, d) of ax + by + cz + d = 0; each vertex moves along (a, b, c) by
     * lambda so it lands on the plane.
     */
    public double getVolumeToPlane( float[] plane) {
        // get projection
       Point3f [] projVert = new Point3f[3];
       float mag = plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2];
       for (int i = 0; i < 3; i++) {
          float lambda = ( - plane[0] * vertices[i].x - plane[1] * vertices[i].y -
                                       plane[2] * vertices[i].z - plane[3]) / mag;
          projVert[i] = new Point3f( vertices[i].x + lambda * plane[0],
                                      vertices[i].y + lambda * plane[1],
                                      vertices[i].z + lambda * plane[2]);
       }
       float vol =  getPrismVol( vertices[0], vertices[1], vertices[2],
                        projVert[0], projVert[1], projVert[2]);
       return vol;
    }
    /**
     * Pairs vertex i of this triangle with p1, p2, p3 in turn.
     */
    public float getVolumeToTriangle( Point3f p1, Point3f p2, Point3f p3) {
        return getPrismVol( vertices[0], vertices[1], vertices[2],
                                p1, p2, p3);
    }
    public int getIndex() {
        return index;
    }
    /**
     * Calulate the volume of the prism made up by the points given, as the sum of three tetrahedra.
     * Note that the points are not guaranteed coplanar so results are only approximate (and best case)
     */
    public static float getPrismVol( Point3f p1, Point3f p2, Point3f p3,
                                     Point3f p4, Point3f p5, Point3f p6) {
        // Splits the prism into tetrahedra p1p2p3p6, p4p5p6p2 and p1p2p4p6; each term is
        // non-negative, so none cancels another.
        float vol = getTetVol( p1, p2, p3, p6);
        vol += getTetVol( p4, p5, p6, p2);
        vol += getTetVol( p1, p2, p4, p6);
        return vol;
    }

    /**
     * The scalar triple product of the edges from p1 is six times the signed volume; the absolute
     * value makes vertex order irrelevant.
     */
    public static float getTetVol( Point3f p1, Point3f p2, Point3f p3, Point3f p4) {
        // get vectors from p1 to each other point.
        Vector3f v1 = new Vector3f( p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        Vector3f v2 = new Vector3f( p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);
        Vector3f v3 = new Vector3f( p4.x - p1.x, p4.y - p1.y, p4.z - p1.z);
        v1.cross( v1, v2);
        return Math.abs( v1.dot( v3)/6.0f);
      }
    /**
     * One line each for centre, radius and index, then each vertex followed by its texture
     * coordinate, then Xparam, Yparam, N and U.
     */
    public void write( PrintWriter pw) {
        pw.println( "" + centre.x +", "+ centre.y +", " + centre.z);
        pw.println( "" + radius);
        pw.println( "" + index);
        for (int i = 0; i < 3; i++) {
            pw.println( "" + vertices[i].x +", "+ vertices[i].y +", " + vertices[i].z);
            pw.println( "" + texCoords[i].x +", "+ texCoords[i].y );
        }
        pw.println( "" + (float) Xparam.x +", "+ (float)Xparam.y +", " + (float)Xparam.z);
        pw.println( "" + (float) Yparam.x +", "+ (float) Yparam.y +", " + (float) Yparam.z);
        pw.println( "" + N.x +", "+ N.y +", " + N.z);
        pw.println( "" + U.x +", "+ U.y +", " + U.z);
    }
    /**
     * Stores into the existing vertex and texture objects, so both arrays must already hold three
     * non-null elements.
     */
    public void read( StreamTokenizer st) throws IOException {
        centre.x = (float) PCA.readDouble( st);
        centre.y = (float) PCA.readDouble( st);
        centre.z = (float) PCA.readDouble( st);
        radius = (float) PCA.readDouble( st);
        index = (int) PCA.readDouble( st);
        for (int i = 0; i < 3; i++) {
            vertices[i].x = (float) PCA.readDouble( st);
            vertices[i].y = (float) PCA.readDouble( st);
            vertices[i].z = (float) PCA.readDouble( st);
            texCoords[i].x = (float) PCA.readDouble( st);
            texCoords[i].y = (float)PCA.readDouble( st);
        }
        Xparam.x = (float) PCA.readDouble( st);
        Xparam.y = (float) PCA.readDouble( st);
        Xparam.z = (float) PCA.readDouble( st);
        Yparam.x = (float) PCA.readDouble( st);
        Yparam.y = (float) PCA.readDouble( st);
        Yparam.z = (float) PCA.readDouble( st);

        N.x = (float) PCA.readDouble( st);
        N.y = (float) PCA.readDouble( st);
        N.z =(float) PCA.readDouble( st);
        U.x = (float) PCA.readDouble( st);
        U.y = (float) PCA.readDouble( st);
        U.z = (float) PCA.readDouble( st);
    }
}

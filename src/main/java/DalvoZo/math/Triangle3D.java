/*
 * Holds one mesh triangle both as 3D vertices and as a 2D polygon in texture space, with affine
 * maps between the two. The constructor solves two 3x3 linear systems. One gives x, y and z as
 * affine functions of (u,v). The other gives (u,v) as affine functions of two dot-product
 * coordinates (a,b) in the triangle's plane. getTexCoord and getPoint apply these maps, and
 * closestPoint chains them with a containment test. findCrossPoint and the neighbour table let a
 * caller walk a texture-space segment across adjacent triangles.
 */
package DalvoZo.math;

import Facemorph.BigMat;

import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;

public class Triangle3D {

    /**
     * Built once from the texture coordinates and used by inside and getClosest for containment
     * tests.
     */
    GeneralPath triangle;        // 2D polygon in texture space

    /**
     * Entry i is the neighbour across the edge from vertex i to vertex (i+1)%3, as findCrossPoint
     * indexes it.
     */
    int[] neighbours; // List of the three neighbouring triangles

    TexCoord2f[] texCoords;
    Point3d[] vertices;
    
    // Used to convert from coordinates in the tri plane to 2D uv vector (as a set of linear equations)

    Vector3d Xparam;
    /**
     * Coefficients with u = Xparam.x*a + Xparam.y*b + Xparam.z, where a and b are a point's dot
     * products with v0 and v1; Yparam gives v the same way.
     */
    Vector3d Yparam;
    
    // uv->xyz conversion
    
    Vector3d xparam;
    Vector3d yparam;
    /**
     * Each holds (A,B,C) so that the coordinate equals A*u + B*v + C.
     */
    Vector3d zparam;
    
    Vector3d v0;
    /**
     * These are unit edge directions from vertex 0 and are not orthogonal in general, so (a,b) is
     * not a Cartesian frame. The map stays consistent because vertices and query points are
     * expressed the same way.
     */
    Vector3d v1;        // Normalised basis vectors for tri plane

    Vector3d N; // Normal to tri plane

    public Triangle3D(TexCoord2f[] texCoords, Point3d[] vertices, int[] neighbours) {
        this.neighbours = neighbours;
        triangle = new GeneralPath();
        triangle.moveTo(texCoords[0].x, texCoords[0].y);
        triangle.lineTo(texCoords[1].x, texCoords[1].y);
        triangle.lineTo(texCoords[2].x, texCoords[2].y);
        triangle.closePath();
        this.texCoords = texCoords;
        this.vertices = vertices;
        // Each row is (u,v,1) for one vertex. Its inverse times a column of vertex coordinates
        // gives the affine coefficients. With texcoords (0,0),(1,0),(0,1) and x values (2,5,2),
        // this gives C=2, A=3, B=0.
        Matrix3d mat = new Matrix3d(texCoords[0].x, texCoords[0].y,
                1, texCoords[1].x, texCoords[1].y, 1,
                texCoords[2].x, texCoords[2].y, 1);
        // A zero determinant means the texture coordinates are collinear or coincide. The matrix
        // is then replaced by the result of BigMat.invertSVD with tolerance 0.0001.
        if (mat.determinant() == 0) {
            BigMat U = new BigMat(3, 3);
            for (int i =0; i < 3; i++) {
                for (int j=0; j < 3; j++) {
                    U.put(i,j,mat.getElement(i,j));
                }
            }
            U = U.invertSVD(0.0001);
            for (int i =0; i < 3; i++) {
                for (int j=0; j < 3; j++) {
                    mat.setElement(i,j,U.get(i,j));
                }
            }
            System.out.println("Warning: deteminant zero in Triangle3D constructor (1)");
        }
        else
            mat.invert();
        xparam = new Vector3d(vertices[0].x, vertices[1].x, vertices[2].x);
        mat.transform(xparam);
        yparam = new Vector3d(vertices[0].y, vertices[1].y, vertices[2].y);
        mat.transform(yparam);
        zparam = new Vector3d(vertices[0].z, vertices[1].z, vertices[2].z);
        mat.transform(zparam);
        
        v0 = new Vector3d();
        v0.sub(vertices[1], vertices[0]);
        v0.normalize();
        v1 = new Vector3d();
        v1.sub(vertices[2], vertices[0]);
        v1.normalize();
        N = new Vector3d();
        N.cross(v0,v1);

        // These are the (a,b) values of vertices 1 and 2, with vertex 0 at (0,0). a0 is the length
        // of edge 0→1 because v0 is that edge normalised.
        Vector3d v = new Vector3d();
        v.sub(vertices[1], vertices[0]);
        double a0 = v.dot(v0);
        double a1 = v.dot(v1);
        v.sub(vertices[2], vertices[0]);
        double b0 = v.dot(v0);
        double b1 = v.dot(v1);
        
        // Rows hold the plane coordinates of the three vertices
        mat = new Matrix3d(0,0,1, a0,a1,1,  b0,b1,1);
        // Matrix3d.invert throws when the matrix is singular, which happens when vertices coincide
        // or are collinear. That case takes the same SVD route as above.
        try {
            mat.invert();
        } catch (Exception e) {
            BigMat U = new BigMat(3, 3);
            for (int i =0; i < 3; i++) {
                for (int j=0; j < 3; j++) {
                    U.put(i,j,mat.getElement(i,j));
                }
            }
            U = U.invertSVD(0.0001);
            for (int i =0; i < 3; i++) {
                for (int j=0; j < 3; j++) {
                    mat.setElement(i,j,U.get(i,j));
                }
            }
            System.out.println("Warning: deteminant zero in Triangle3D constructor (2)");
        }
        Xparam = new Vector3d(texCoords[0].x, texCoords[1].x, texCoords[2].x);
        mat.transform(Xparam);
        Yparam = new Vector3d(texCoords[0].y, texCoords[1].y, texCoords[2].y);
        mat.transform(Yparam);
    }

    public boolean inside(float x, float y) {
        return triangle.contains(x, y);
    }

    /**
     * The projected texcoord is written to outTC only when it falls inside the triangle. Otherwise
     * null is returned and outTC is left unchanged.
     */
    public Point3d closestPoint(Point3d target, TexCoord2f outTC) {
        TexCoord2f tc = getTexCoord(target);
        if (inside(tc.x, tc.y)) {
            outTC.x = tc.x;
            outTC.y = tc.y;
            return getPoint(tc);
        }
        else
            return null;
    }

    // Finds the edge crossed by the segment tc->ntc, stores the crossing point in cpt/ctc
    // and returns the neighbour across that edge, or -1 if no edge is crossed
    public int findCrossPoint(TexCoord2f tc, TexCoord2f ntc, Point3d cpt, TexCoord2f ctc) {
        int[] start = {0,1,2};
        int[] end = {1,2,0};
        for (int i=0; i<3; i++) {
            // Edges are tested in order 0-1, 1-2, 2-0, and the first one the segment intersects
            // wins.
            if (Line2D.linesIntersect(texCoords[start[i]].x, texCoords[start[i]].y, texCoords[end[i]].x, texCoords[end[i]].y, tc.x, tc.y, ntc.x, ntc.y)) {
                float gamma;
                float xd = ntc.x-tc.x;
                float yd = ntc.y-tc.y;
                float Xd = texCoords[end[i]].x - texCoords[start[i]].x;
                float Yd = texCoords[end[i]].y - texCoords[start[i]].y;
                // gamma = cross(tc−start, d) / cross(E, d) is the fraction along the edge. For
                // edge (0,0)→(1,0) and segment (0.5,−1)→(0.5,1), denom=2 and numer=1, so gamma=0.5
                // and ctc=(0.5,0). Parallel segments give denom 0, and the edge start is then
                // used.
                float denom = yd*Xd - xd*Yd;
                float numer = xd*texCoords[start[i]].y - yd*texCoords[start[i]].x + tc.x*yd - xd*tc.y;
                if (denom != 0) gamma = numer/denom;
                else gamma = 0;
                ctc.x = texCoords[start[i]].x + gamma*Xd;
                ctc.y = texCoords[start[i]].y + gamma*Yd;
                // The same gamma interpolates the 3D vertices, so cpt lies on the matching 3D
                // edge.
                cpt.x = vertices[start[i]].x + gamma*(vertices[end[i]].x-vertices[start[i]].x);
                cpt.y = vertices[start[i]].y + gamma*(vertices[end[i]].y-vertices[start[i]].y);
                cpt.z = vertices[start[i]].z + gamma*(vertices[end[i]].z-vertices[start[i]].z);
                return neighbours[i];
            }
        }
        return -1;
    }

    public Point3d getPoint(TexCoord2f tc) {
        Point3d pt = new Point3d();
        pt.x = (xparam.x*tc.x + xparam.y*tc.y + xparam.z);
        pt.y = (yparam.x*tc.x + yparam.y*tc.y + yparam.z);
        pt.z = (zparam.x*tc.x + zparam.y*tc.y + zparam.z);
        return pt;
    }

    public TexCoord2f getTexCoord(Point3d pt) {
        TexCoord2f tc = new TexCoord2f();
        Vector3d v = new Vector3d();
        // Because the point is reduced to its dot products with v0 and v1, any offset along N is
        // dropped. The result is the texcoord of the point's projection onto the plane.
        v.sub(pt, vertices[0]);
        double a = v.dot(v0);
        double b = v.dot(v1);
        tc.x = (float)(Xparam.x*a + Xparam.y*b + Xparam.z);
        tc.y = (float)(Yparam.x*a + Yparam.y*b + Yparam.z);
        return tc;
    }
    
    public double getNormalDistance(Point3d p) {
        Vector3d q = new Vector3d();
        q.sub(p,vertices[0]);
        // The result is signed, positive on the side N points to. N is the cross product of two
        // unit vectors, so its length is the sine of the angle between the edges.
        return q.dot(N);
    }

    public TexCoord2f[] getTexCoords() {
        return texCoords;
    }


    // Finds the closest texcoord (as a fraction of unity in x and y) in the given map to the input texcoord
    public TexCoord2f getClosest(TexCoord2f tc, int width, int height) {
        // The int cast truncates, snapping to the grid corner below. For example, width 4 and tc.x
        // 0.6 give x 0.5 and dx 0.25.
        float x = (float)((int)(tc.x*width))/(float)width;
        float y = (float)((int)(tc.y*height))/(float)height;
        float X=0, Y=0;
        float dx = 1f/(float)width;
        float dy = 1f/(float)height;
        // The four corners of the grid cell are tried in turn. The nearest corner inside the
        // polygon is kept, and tc itself is returned when none is inside.
        float min = 10f;
        boolean found = false;
        float dist = (x - tc.x)*(x - tc.x)+(y - tc.y)*(y - tc.y);
        if (triangle.contains(x,y) && (dist < min)) {
            min = dist;
            X=x;
            Y=y;
            found = true;
        }
        x += dx;
        dist = (x - tc.x)*(x - tc.x)+(y - tc.y)*(y - tc.y);
        if (triangle.contains(x,y) && (dist < min)) {
            min = dist;
            X=x;
            Y=y;
            found = true;
        }
        y += dy;
        dist = (x - tc.x)*(x - tc.x)+(y - tc.y)*(y - tc.y);
        if (triangle.contains(x,y) && (dist < min)) {
            min = dist;
            X=x;
            Y=y;
            found = true;
        }
        x -= dx;
        dist = (x - tc.x)*(x - tc.x)+(y - tc.y)*(y - tc.y);
        if (triangle.contains(x,y) && (dist < min)) {
            min = dist;
            X=x;
            Y=y;
            found = true;
        }
        if (found) return new TexCoord2f(X,Y);
        return tc;
    }

}

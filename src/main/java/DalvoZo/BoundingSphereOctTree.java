/*
 * Indexes BoundedTriangle objects by their bounding spheres inside an axis-aligned box split into
 * eight octants per level. addBoundedTriangle keeps one triangle in a leaf until a second arrives,
 * then splits the box and re-inserts into every child whose box the sphere touches, so one
 * triangle can sit in several leaves. closestTriangles descends only into children whose box meets
 * the query sphere and collects leaf triangles whose spheres overlap it into a set, which merges
 * those repeats.
 */
package DalvoZo;

import DalvoZo.math.Triangle;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class BoundingSphereOctTree {
    // i, j, k
    BoundingSphereOctTree [/*x*/][/*y*/][/*z*/] subTrees;
    Vector<BoundedTriangle> triangles; // list of triangles - only for leaf nodes.
    Point3f min;
    Point3f max;
    Point3f mid;
    /**
     * Depth of this node, 0 at the root.
     */
    int lev;
    public BoundingSphereOctTree( Point3f min, Point3f max, int lev) {
        this.min = min;
        this.max = max;
        mid = new Point3f( (min.x+max.x)/2.0f, (min.y+max.y)/2.0f, (min.z+max.z)/2.0f);
        this.lev = lev;
    }
    /**
     * Each Triangle's vertices and texCoords index into points and texCoords, and its list
     * position becomes the BoundedTriangle index; triangles whose constructor throws are left out.
     */
    public BoundingSphereOctTree( Vector points, Vector triangles,  Vector texCoords,
                                     Point3f min, Point3f max, int maxLev)
                                     throws SingularMatrixException {
        this.min = min;
        this.max = max;
        mid = new Point3f( (min.x+max.x)/2.0f, (min.y+max.y)/2.0f, (min.z+max.z)/2.0f);
        lev = 0;
        // With no triangles the root stays an empty leaf and every query returns an empty set.
        if (triangles.size() == 0) return;
        for (int i = 0; i < triangles.size(); i++) {
            Triangle tri = (Triangle) triangles.elementAt( i);
            Point3f[] p = new Point3f[3];
            TexCoord2f[] tcs  = new TexCoord2f[3];
            for (int j = 0; j < 3; j ++) {
                p[j] = (Point3f) points.elementAt( tri.vertices[j]);
                tcs[j] = (TexCoord2f)texCoords.elementAt(tri.texCoords[j]);
            }
            try {
                BoundedTriangle s = new BoundedTriangle( p, tcs, i);
                addBoundedTriangle( s, maxLev);
            } catch( SingularMatrixException e ){
                //Do Nothing
            }
       }
    }
    public Point3f getMin() {
        return min;
    }
    public Point3f getMax() {
        return max;
    }
    /**
     * A leaf at level maxLev - 1 keeps appending instead of splitting, so with maxLev = 1 the root
     * holds every triangle.
     */
    public void addBoundedTriangle( BoundedTriangle s, int maxLev) {
        if (subTrees == null) {
            if (triangles == null) {
                triangles = new Vector<BoundedTriangle>();
                triangles.add( s);
                return;
            } else if (lev == maxLev - 1) {
                triangles.add( s);
                return;
            }
            // Becoming an inner node before re-adding the old triangles sends each recursive call
            // straight to the child loop below.
            subTrees = new BoundingSphereOctTree[2][2][2]; // all entries null.
            Vector<BoundedTriangle> oldtriangles = triangles;
            triangles = null;
            for (int i = 0; i < oldtriangles.size(); i++) {
                BoundedTriangle sph = oldtriangles.elementAt( i);
                addBoundedTriangle( sph, maxLev);
            }
        }
        for (int i = 0; i < 2; i ++) {
            for (int j = 0; j < 2; j ++) {
                for (int k = 0; k < 2; k ++) {
                    // Child (i, j, k) spans min..mid on an axis whose index is 0 and mid..max
                    // where it is 1; for x from 0 to 4, i = 1 gives 2..4.
                    Point3f newmin = new Point3f( min.x + i*(mid.x - min.x),
                                                 min.y + j*(mid.y - min.y),
                                                 min.z + k*(mid.z - min.z));
                    Point3f newmax = new Point3f( mid.x + i*(max.x - mid.x),
                                                 mid.y + j*(max.y - mid.y),
                                                 mid.z + k*(max.z - mid.z));
                    // A triangle goes into every octant its sphere touches, so a query near an
                    // octant boundary still finds it.
                    if (sphereIntersectsBox( s, newmin, newmax)) {
                        if (subTrees[i][j][k]== null) subTrees[i][j][k] =
                                       new BoundingSphereOctTree(newmin, newmax, lev+1);
                        subTrees[i][j][k].addBoundedTriangle( s, maxLev);
                    }
                }
            }
        }
    }
    public Set<BoundedTriangle> closestTriangles( Point3f p, float maxR) {
       HashSet<BoundedTriangle> result = new HashSet<BoundedTriangle>();
       if (triangles != null) {
            for (int i = 0; i < triangles.size(); i++) {
                Vector3f v = new Vector3f();
                BoundedTriangle s = triangles.elementAt( i);
                v.sub( p, s.centre);
                // Overlapping spheres is a coarse test: the kept triangle's surface may lie
                // farther than maxR from p.
                if (v.length() < maxR + s.radius) result.add( s);
            }
            return result;
       } else if (subTrees != null) { // sub trees
          for (int x = 0; x < 2; x++) {
              for (int y = 0; y < 2; y++) {
                  for (int z = 0; z < 2; z++) {
                      // Skips octants lying wholly outside the query sphere; the set drops
                      // triangles reached through more than one octant.
                      if (subTrees[x][y][z] != null && subTrees[x][y][z].sphereIntersectsBox( p, maxR)) {
                          result.addAll( subTrees[x][y][z].closestTriangles( p, maxR));
                      }
                  }
              }
          }
      }
      return result;
    }
    /**
     *  Does the given sphere intersect the box of this octtree?
     */
    public boolean sphereIntersectsBox( Point3f centre, float radius) {
        float r2 = SQR(radius);
        float dmin = 0.0f;
        if( centre.x < min.x )
            dmin += SQR(centre.x - min.x );
        else if( centre.x > max.x )
            dmin += SQR(centre.x - max.x );
        if( centre.y < min.y )
            dmin += SQR(centre.y - min.y );
        else if( centre.y > max.y )
            dmin += SQR(centre.y- max.y );
        if( centre.z < min.z )
            dmin += SQR(centre.z - min.z );
        else if( centre.z > max.z )
            dmin += SQR(centre.z - max.z );

        if(  dmin <= r2 )
            return true;
        return false;
    }
    /** Does minima / maxima give intersection?
    */
    public static boolean sphereIntersectsBox( BoundedTriangle s, Point3f min, Point3f max) {
        float r2 = SQR( s.radius);
        float dmin = 0;
        if( s.centre.x < min.x ) {
            dmin += SQR(s.centre.x - min.x );
        } else if( s.centre.x > max.x ) {
            dmin += SQR(s.centre.x - max.x );
        }
        if( s.centre.y < min.y ) {
            dmin += SQR(s.centre.y - min.y );
        } else if( s.centre.y > max.y ) {
        dmin += SQR(s.centre.y - max.y );
        }
        if( s.centre.z < min.z ) {
            dmin += SQR(s.centre.z - min.z );
        } else if( s.centre.z > max.z ) {
            dmin += SQR(s.centre.z - max.z );
        }
        if(  dmin <= r2 )
            return true;
        return false;
    }

    public static float SQR( float r) { return r*r; }

}

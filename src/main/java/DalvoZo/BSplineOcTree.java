/*
 * Builds and evaluates a hierarchical cubic B-spline displacement field over the box from (0,0,0)
 * to (width, height, depth), with control values stored in a lazily grown tree of
 * BSplineOcTreeNode objects. Level 0 has 4 control nodes per axis, held in root, and each level l
 * has 2^l+3 per axis, reached through the nodes' 2x2x2 children arrays. Every lookup keeps a 4x4x4
 * window of the nodes whose basis functions cover the query point and rebuilds it one level deeper
 * from the half of the current cell the point lies in. Values are set either directly with
 * addConstraint or by least-squares fitting: addToEstimate accumulates weighted estimates into the
 * nodes of one level, and updateConstraints normalises them, so one level must be finished before
 * the next is fitted. bsplineinterp sums the field over all levels, while bsplinewarp applies the
 * levels one after another, moving the point between them.
 */
package DalvoZo;

import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

//
// LIBRARY CLASS: BSPLINEOCTREE
// This defines the class BSplineOcTree. This is an octree storing three
// floating point values in each leaf used as constraints for a function,
// used to define a B-spline based warp field.
//
// The coordinate system for the tree uses a coordinate system of dimensions (0,0,0) to
// (width of area covered, height of area covered, depth of area covered) and so the
// root element of the tree does not have to be a cube as with standard octrees.
//

public class BSplineOcTree
{
    /**
     * Level-0 control nodes, indexed [x][y][z] from 0 to 3; entries stay null until addConstraint
     * or addToEstimate creates them.
     */
    BSplineOcTreeNode[][][] root;
    /**
     * Extents of the covered box; each is the level-0 knot spacing along its axis, so the root
     * region need not be a cube.
     */
    double width, height, depth;
    
    // CONSTRUCTOR METHOD
    public BSplineOcTree(double width, double height, double depth)
    {
        // No nodes are allocated here, so every evaluation before a constraint is added finds an
        // empty window and returns zero.
        root = new BSplineOcTreeNode[4][4][4];
        this.width = width; this.height = height; this.depth = depth;
    }
    
    public double getWidth() { return this.width; }
    public double getHeight() { return this.height; }
    public double getDepth() { return this.depth; }
    
    /**
     * Sets the value of one control node, given by its per-axis indices at the given level,
     * creating the nodes on its path and overwriting its xp, yp and zp but not kp; returns false
     * only for an index outside the level's range.
     */
    public boolean addConstraint(int level, int kx, int ky, int kz, double xval, double yval, double zval)
    {
        double x, y, z;
        // Count of control nodes per axis at this level, 2^level + 3; for example level 2 has 7,
        // indices 0 to 6.
        double ccount = Math.pow(2.0, (double)level) + 3.0;
        
        // Level 0 accepts indices 0 to 3 and level 1 accepts 0 to 4; anything else is rejected
        // before any node is created.
        if(kx < 0 || kx>=ccount || ky < 0 || ky>= ccount || kz < 0 || kz>=ccount) { // Out of range!
            return false;
        }
        
        // Places the knot of index kx at width*(kx-1)/2^level, so index 1 falls on 0, index
        // 2^level+1 falls on width, and the first and last indices lie just outside the box.
        x = width *(kx-1)/(ccount-3.0);
        y = height*(ky-1)/(ccount-3.0);
        z = depth *(kz-1)/(ccount-3.0);
        
        int xinterval, yinterval, zinterval;

        // Tells you which 'subtree of subtrees of subtrees' of the root octant to follow
        // down the tree:
        int i, j, k, l;
        {
            double xspacing, yspacing, zspacing;
            xspacing = width; yspacing = height; zspacing = depth;
            
            xinterval = (int)(x / xspacing);
            yinterval = (int)(y / yspacing);
            zinterval = (int)(z / zspacing);
            // Selects the level-0 ancestor. At level 0 this is just kx, since x/width+1 equals kx;
            // at level 1, kx = 0, 1, 2, 3, 4 give x/width+1 = 0.5, 1, 1.5, 2, 2.5, which truncate
            // to root indices 0, 1, 1, 2, 2.
            i = (int)((x / width)  + 1); // Determines which subtree to start with
            j = (int)((y / height) + 1); // Determines which subtree to start with
            k = (int)((z / depth)  + 1); // Determines which subtree to start with
            
            // if range is empty, allocate new nodes
            if(root[i][j][k] == null) root[i][j][k] = new BSplineOcTreeNode(0.0, 0.0, 0.0);
            
            BSplineOcTreeNode curr = root[i][j][k];
                    
            // Descends one level per pass, picking a single child per axis, until the node of the
            // requested level is reached.
            for(l = 0; l<level; l++)
            {
                // Math.floor rather than an int cast keeps the fraction in [0,1) for the negative
                // knot position of index 0.
                xinterval = (int)Math.floor(x / xspacing);
                yinterval = (int)Math.floor(y / yspacing);
                zinterval = (int)Math.floor(z / zspacing);

                // The child bit is chosen from the half of the current cell the knot lies in.
                // Level 1, kx = 0: x = -width/2, floor gives -1 and a fraction of 0.5, so child 1
                // of root node 0 is taken; kx = 1 gives x = 0, fraction 0, child 0 of root node 1;
                // kx = 2 gives child 1 of root node 1.
                if( x / xspacing - (double)xinterval < 0.5 ) {
                    i = 0;
                }
                else {
                    i = 1;
                }

                if( y / yspacing - (double)yinterval < 0.5 ) {
                    j = 0;
                }
                else {
                    j = 1;
                }

                if( z / zspacing - (double)zinterval < 0.5 ) {
                    k = 0;
                }
                else {
                    k = 1;
                }

                // Allocate any new nodes:
                if( curr.children[i][j][k] == null )
                {
                    curr.children[i][j][k] = new BSplineOcTreeNode(0.0, 0.0, 0.0);
                }

                // Step one level deeper:
                curr = curr.children[i][j][k];
    
                // Each level halves the knot spacing, matching the doubling of the control count
                // per axis.
                xspacing/=2.0; yspacing/=2.0; zspacing/=2.0;
            }

            // update the values at the leaf
            curr.xp = xval; curr.yp = yval; curr.zp = zval;
        }
        return true;
    }

    /**
     * Warps the point level by level and returns the final position, not the displacement: the
     * field of level 0 moves the point, level 1 is then evaluated at the moved point, and so on.
     */
    public double[] bsplinewarp(double x, double y, double z)
    {
        double[] res;
        int l;
        boolean cont;
        res = new double[]{0.0,0.0,0.0};
        l = 0; cont = true;
        
        while(cont)
        {
            res = new double[3];
            // Returns false once the point leaves the box or the tree has no node at level l in
            // the point's window; in both cases res is zero, so the last pass leaves the point
            // unchanged.
            cont = this.bsplinewarp(x, y, z, res, l); // Evaluate warp at this level
            // Applying each level's displacement before the next is evaluated makes the result a
            // composition of per-level warps rather than a sum.
            x += res[0]; y+=res[1]; z+=res[2]; // Update point address
            l++;
        }
        res[0] = x; res[1] = y; res[2] = z;
        
        return res;
    } 
    
    /**
     * Evaluates only the contribution of level lev at the point, writing the displacement into res
     * and returning whether any node of that level lies in the point's window.
     */
    public boolean bsplinewarp(double x, double y, double z, double[] res, int lev)
    {
        int i, j, k, l;
        double s;
        
        // Points on or beyond the upper faces count as outside, since each axis range is
        // half-open.
        if(x < 0 || x>=width || y < 0 || y >= height || z < 0 || z >= depth) {
            res[0] = 0.0; res[1] = 0.0; res[2] = 0.0;
            return false;
        }

        {
            boolean cont;
            int xinterval, yinterval, zinterval;
            double xspacing, yspacing, zspacing;
            int[] xparent, yparent, zparent;
            int[] xchild, ychild, zchild;
            
            double X, Y, Z;
                        
            xspacing = width; yspacing = height; zspacing = depth;
            
            BSplineOcTreeNode cnode[][][], ncnode[][][];
            // cnode is the window at the current level and ncnode receives the window one level
            // down; both are indexed by offset from the point's cell, not by global index.
            cnode = new BSplineOcTreeNode[4][4][4];
            ncnode = new BSplineOcTreeNode[4][4][4];
            
            for(i=0; i<4; i++) {
                for(j=0; j<4; j++) {
                    for(k=0; k<4; k++) {
                        cnode[i][j][k] = root[i][j][k];
                    }
                }
            }
            
            l = 0; cont = false;
            // With no root nodes at all, cont is false, the descent is skipped and res is zeroed
            // below.
            for(i=0; i<4; i++) {
                for(j=0; j<4; j++) {
                    for(k=0; k<4; k++) {
                        cont = cont || (cnode[i][j][k] != null);
                    }
                }
            }

            // Descent stops at the requested level or as soon as the whole window is empty, so a
            // tree shallower than lev yields false.
            while(cont && l < lev)
            {
                // The cell index along each axis at the current spacing; with spacing width/2^l it
                // ranges from 0 to 2^l-1 inside the box.
                xinterval = (int)(x / xspacing);
                yinterval = (int)(y / yspacing);
                zinterval = (int)(z / zspacing);

                // This gives us the information which allows us to consider all of the children
                // out of the possible eight in turn.
        
                xparent = new int[4]; yparent = new int[4]; zparent = new int[4];
                xchild  = new int[4]; ychild  = new int[4]; zchild  = new int[4];

                // These are conditions to determine if the coordinates fall below or above the midpoint
                // on each axis. For every value below the midpoint np->children[0] is considered, and
                // children[1] otherwise. The cube has 2x2x2 = 8 children.
        
                if( x / xspacing - (double)xinterval < 0.0 ) System.out.print("Eek! ");
                // The four new window slots per axis are taken from parent slots and child bits
                // chosen by the half of the cell the point lies in; a child with bit c under the
                // node at global index p sits at global index 2p+c-1 one level down.
                if( x / xspacing - (double)xinterval < 0.5 )
                {
                    // Lower half, cell n: the new window covers indices 2n to 2n+3, that is child
                    // 1 of slot 0, children 0 and 1 of slot 1 and child 0 of slot 2. The upper
                    // half shifts this by one, covering 2n+1 to 2n+4.
                    xparent[0] = 0; xchild[0] = 1; xparent[1] = 1; xchild[1] = 0; xparent[2] = 1; xchild[2] = 1; xparent[3] = 2; xchild[3] = 0;
                } else {
                    xparent[0] = 1; xchild[0] = 0; xparent[1] = 1; xchild[1] = 1; xparent[2] = 2; xchild[2] = 0; xparent[3] = 2; xchild[3] = 1;
                }
            
                if( y / yspacing - (double)yinterval < 0.0 ) System.out.print("Oik! ");
                if( y / yspacing - (double)yinterval < 0.5 )
                {
                    yparent[0] = 0; ychild[0] = 1; yparent[1] = 1; ychild[1] = 0; yparent[2] = 1; ychild[2] = 1; yparent[3] = 2; ychild[3] = 0;
                } else {
                    yparent[0] = 1; ychild[0] = 0; yparent[1] = 1; ychild[1] = 1; yparent[2] = 2; ychild[2] = 0; yparent[3] = 2; ychild[3] = 1;
                }

                if( z / zspacing - (double)zinterval < 0.0 ) System.out.print("Yikes! ");
                if( z / zspacing - (double)zinterval < 0.5 )
                {
                    zparent[0] = 0; zchild[0] = 1; zparent[1] = 1; zchild[1] = 0; zparent[2] = 1; zchild[2] = 1; zparent[3] = 2; zchild[3] = 0;
                } else {
                    zparent[0] = 1; zchild[0] = 0; zparent[1] = 1; zchild[1] = 1; zparent[2] = 2; zchild[2] = 0; zparent[3] = 2; zchild[3] = 1;
                }
                
                // Step down to the children, where present:
                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            // A missing parent leaves the child slot empty, so the window can
                            // shrink as the tree thins out.
                            if(cnode[xparent[i]][yparent[j]][zparent[k]] != null)
                            {
                                ncnode[i][j][k] = cnode[xparent[i]][yparent[j]][zparent[k]].children[xchild[i]][ychild[j]][zchild[k]];
                            }
                            else
                            {
                                ncnode[i][j][k] = null;
                            }
                        }
                    }
                }

                // Halving after the window swap keeps spacing and window on the same level for the
                // next pass and for the evaluation below.
                xspacing/=2.0; yspacing/=2.0; zspacing/=2.0;
                
                l++;
                
                cont = false;

                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            // Copying slot by slot reuses both arrays, and cont is recomputed so
                            // an empty window ends the descent.
                            cnode[i][j][k] = ncnode[i][j][k];
                            cont = cont || (cnode[i][j][k] != null);
                        }
                    }
                }
            }

            // The result uses only nodes of the final level; coarser levels contribute nothing
            // here.
            if(cont)
            {
                xinterval = (int)(x / xspacing);
                yinterval = (int)(y / yspacing);
                zinterval = (int)(z / zspacing);
                
                res[2] = 0.0; res[1] = 0.0; res[0] = 0.0;
                
                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            if(cnode[i][j][k] != null) {
                                // With the fraction f in [0,1), slot i gets X = f+3-i, so slots 0
                                // to 3 fall in the spline pieces [3,4), [2,3), [1,2) and [0,1);
                                // the four weights per axis add up to 1.
                                X = x / xspacing - xinterval + 3.0 - i;
                                Y = y / yspacing - yinterval + 3.0 - j;
                                Z = z / zspacing - zinterval + 3.0 - k;
                                s = spline(X)*spline(Y)*spline(Z);
                                res[0] += cnode[i][j][k].xp*s;
                                res[1] += cnode[i][j][k].yp*s;
                                res[2] += cnode[i][j][k].zp*s;
                            }
                        }
                    }
                }
            }
            else
            {
                res[0] = 0.0; res[1] = 0.0; res[2] = 0.0;
            }
            
            // True only if level lev holds at least one node in the point's window.
            return cont;
        }
    }

    /**
     * Convenience form that takes a point and returns the summed displacement as a vector.
     */
    public Vector3d bsplineinterp(Point3d p)
    {
        double[] res = bsplineinterp(p.x, p.y, p.z);
        return new Vector3d(res[0],res[1],res[2]);
    }

    /**
     * Returns the displacement summed over every level present at the point, evaluating each
     * window before stepping down; a point outside the box gives a zero vector.
     */
    public double[] bsplineinterp(double x, double y, double z)
    {
        int i, j, k, l;
        double s;
        double[] res;

        res = new double[]{0.0,0.0,0.0};
        
        // The marker is printed and the zero array returned without touching the tree.
        if(x < 0 || x>=width || y < 0 || y >= height || z < 0 || z >= depth) {
            System.out.print("*");
            return(res);
        }

        {
            boolean cont;
            int xinterval, yinterval, zinterval;
            double xspacing, yspacing, zspacing;
            int[] xparent, yparent, zparent;
            int[] xchild, ychild, zchild;
            
            double X, Y, Z;
                        
            xspacing = width; yspacing = height; zspacing = depth;
                        
            BSplineOcTreeNode cnode[][][], ncnode[][][];

            cnode = new BSplineOcTreeNode[4][4][4];
            ncnode = new BSplineOcTreeNode[4][4][4];
            
            for(i=0; i<4; i++) {
                for(j=0; j<4; j++) {
                    for(k=0; k<4; k++) {
                        cnode[i][j][k] = root[i][j][k];
                    }
                }
            }
            
            l = 0; cont = false;
            for(i=0; i<4; i++) {
                for(j=0; j<4; j++) {
                    for(k=0; k<4; k++) {
                        cont = cont || (cnode[i][j][k] != null);
                    }
                }
            }

            // Unlike bsplinewarp, the point stays fixed, and the loop runs until the window is
            // empty, so the depth follows how far the tree is grown around the point.
            while(cont)
            {
                xinterval = (int)(x / xspacing);
                yinterval = (int)(y / yspacing);
                zinterval = (int)(z / zspacing);

                // Evaluate constraints:
                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            if(cnode[i][j][k] != null) {
                                // Absent nodes are skipped, which counts them as zero control
                                // values.
                                X = x / xspacing - xinterval + 3.0 - i;
                                Y = y / yspacing - yinterval + 3.0 - j;
                                Z = z / zspacing - zinterval + 3.0 - k;
                                s = spline(X)*spline(Y)*spline(Z);
                                res[0] += cnode[i][j][k].xp*s;
                                res[1] += cnode[i][j][k].yp*s;
                                res[2] += cnode[i][j][k].zp*s;
                            }
                        }
                    }
                }

                // This gives us the information which allows us to consider all of the children
                // out of the possible eight in turn.
        
                xparent = new int[4]; yparent = new int[4]; zparent = new int[4];
                xchild  = new int[4]; ychild  = new int[4]; zchild  = new int[4];

                // These are conditions to determine if the coordinates fall below or above the midpoint
                // on each axis. For every value below the midpoint np->children[0] is considered, and
                // children[1] otherwise. The cube has 2x2x2 = 8 children.
        
                if( x / xspacing - (double)xinterval < 0.5 )
                {
                    // Same window mapping as in the single-level evaluation, so both methods walk
                    // the tree identically.
                    xparent[0] = 0; xchild[0] = 1; xparent[1] = 1; xchild[1] = 0; xparent[2] = 1; xchild[2] = 1; xparent[3] = 2; xchild[3] = 0;
                } else {
                    xparent[0] = 1; xchild[0] = 0; xparent[1] = 1; xchild[1] = 1; xparent[2] = 2; xchild[2] = 0; xparent[3] = 2; xchild[3] = 1;
                }
            
                if( y / yspacing - (double)yinterval < 0.5 )
                {
                    yparent[0] = 0; ychild[0] = 1; yparent[1] = 1; ychild[1] = 0; yparent[2] = 1; ychild[2] = 1; yparent[3] = 2; ychild[3] = 0;
                } else {
                    yparent[0] = 1; ychild[0] = 0; yparent[1] = 1; ychild[1] = 1; yparent[2] = 2; ychild[2] = 0; yparent[3] = 2; ychild[3] = 1;
                }

                if( z / zspacing - (double)zinterval < 0.0 ) System.out.print("Yikes! ");
                if( z / zspacing - (double)zinterval < 0.5 )
                {
                    zparent[0] = 0; zchild[0] = 1; zparent[1] = 1; zchild[1] = 0; zparent[2] = 1; zchild[2] = 1; zparent[3] = 2; zchild[3] = 0;
                } else {
                    zparent[0] = 1; zchild[0] = 0; zparent[1] = 1; zchild[1] = 1; zparent[2] = 2; zchild[2] = 0; zparent[3] = 2; zchild[3] = 1;
                }
                
                // Step down to the children, where present:
                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            if(cnode[xparent[i]][yparent[j]][zparent[k]] != null)
                            {
                                ncnode[i][j][k] = cnode[xparent[i]][yparent[j]][zparent[k]].children[xchild[i]][ychild[j]][zchild[k]];
                            }
                            else
                            {
                                ncnode[i][j][k] = null;
                            }
                        }
                    }
                }

                xspacing/=2.0; yspacing/=2.0; zspacing/=2.0;
                
                l++;
                
                cont = false;

                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            cnode[i][j][k] = ncnode[i][j][k];
                            cont = cont || (cnode[i][j][k] != null);
                        }
                    }
                }
            }
            
            return(res);            
        }
    }    

    /**
     * Adds one sample's contribution to the least-squares estimate of the control nodes of the
     * given level. The full 4x4x4 window is created down to that level, and if warping is false
     * the fit of the coarser levels is subtracted from (u, v, w), so this level fits the remaining
     * residual. The result stays unnormalised until updateConstraints is called for the level.
     */
    public void addToEstimate(int level, double x, double y, double z, double u, double v, double w, boolean warping)
    {
        int i, j, k, l;
        
        double[] res;
        res = new double[]{0.0, 0.0, 0.0};
        
        if(x < 0 || x>=width || y < 0 || y >= height || z < 0 || z >= depth) {
            return;
        }

        {
            int xinterval, yinterval, zinterval;
            double xspacing, yspacing, zspacing;
            int[] xparent, yparent, zparent;
            int[] xchild, ychild, zchild;
            
            double X, Y, Z;
            
            xspacing = width; yspacing = height; zspacing = depth;
            
            BSplineOcTreeNode cnode[][][], ncnode[][][];
            
            cnode = new BSplineOcTreeNode[4][4][4];
            ncnode = new BSplineOcTreeNode[4][4][4];

            for(i=0; i<4; i++) {
                for(j=0; j<4; j++) {
                    for(k=0; k<4; k++) {
                        // All 64 root nodes are created here, which the later dereferences without
                        // null checks depend on.
                        if(root[i][j][k] == null) root[i][j][k] = new BSplineOcTreeNode(0.0, 0.0, 0.0);
                        cnode[i][j][k] = root[i][j][k];
                    }
                }
            }            
            
            // The coarser levels must already be normalised, because their values feed the
            // residual during this descent.
            for(l = 0; l<level; l++)
            {
                xinterval = (int)(x / xspacing);
                yinterval = (int)(y / yspacing);
                zinterval = (int)(z / zspacing);
                
                // With warping true no coarser contribution is gathered, so (u, v, w) is fitted
                // unchanged at this level.
                if(!warping) {
                    // Evaluate constraints:
                    for(i=0; i<4; i++) {
                        for(j=0; j<4; j++) {
                            for(k=0; k<4; k++) {
                                X = x / xspacing - xinterval + 3.0 - i;
                                Y = y / yspacing - yinterval + 3.0 - j;
                                Z = z / zspacing - zinterval + 3.0 - k;
                                double s = spline(X)*spline(Y)*spline(Z);
                                res[0] += cnode[i][j][k].xp*s;
                                res[1] += cnode[i][j][k].yp*s;
                                res[2] += cnode[i][j][k].zp*s;
                            }
                        }
                    }
                }
                
                // This gives us the information which allows us to consider all of the children
                // out of the possible eight in turn.
        
                xparent = new int[4]; yparent = new int[4]; zparent = new int[4];
                xchild  = new int[4]; ychild  = new int[4]; zchild  = new int[4];

                // These are conditions to determine if the coordinates fall below or above the midpoint
                // on each axis. For every value below the midpoint np->children[0] is considered, and
                // children[1] otherwise. The cube has 2x2x2 = 8 children.
        
                if( x / xspacing - (double)xinterval < 0.5 )
                {
                    xparent[0] = 0; xchild[0] = 1; xparent[1] = 1; xchild[1] = 0; xparent[2] = 1; xchild[2] = 1; xparent[3] = 2; xchild[3] = 0;
                } else {
                    xparent[0] = 1; xchild[0] = 0; xparent[1] = 1; xchild[1] = 1; xparent[2] = 2; xchild[2] = 0; xparent[3] = 2; xchild[3] = 1;
                }
            
                if( y / yspacing - (double)yinterval < 0.5 )
                {
                    yparent[0] = 0; ychild[0] = 1; yparent[1] = 1; ychild[1] = 0; yparent[2] = 1; ychild[2] = 1; yparent[3] = 2; ychild[3] = 0;
                } else {
                    yparent[0] = 1; ychild[0] = 0; yparent[1] = 1; ychild[1] = 1; yparent[2] = 2; ychild[2] = 0; yparent[3] = 2; ychild[3] = 1;
                }

                if( z / zspacing - (double)zinterval < 0.0 ) System.out.print("Yikes! ");
                if( z / zspacing - (double)zinterval < 0.5 )
                {
                    zparent[0] = 0; zchild[0] = 1; zparent[1] = 1; zchild[1] = 0; zparent[2] = 1; zchild[2] = 1; zparent[3] = 2; zchild[3] = 0;
                } else {
                    zparent[0] = 1; zchild[0] = 0; zparent[1] = 1; zchild[1] = 1; zparent[2] = 2; zchild[2] = 0; zparent[3] = 2; zchild[3] = 1;
                }
                
                // Find children and create if necessary:
                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            // Missing children are created with zero values and kp, so the window
                            // at the target level always has 64 nodes; nodes that get no weight
                            // are set to zero by updateConstraints.
                            if(cnode[xparent[i]][yparent[j]][zparent[k]].children[xchild[i]][ychild[j]][zchild[k]] == null)
                            {
                                cnode[xparent[i]][yparent[j]][zparent[k]].children[xchild[i]][ychild[j]][zchild[k]] =
                                    new BSplineOcTreeNode(0.0, 0.0, 0.0);
                            }
                            ncnode[i][j][k] = cnode[xparent[i]][yparent[j]][zparent[k]].children[xchild[i]][ychild[j]][zchild[k]];
                        }
                    }
                }

                for(i=0; i<4; i++)
                {
                    for(j=0; j<4; j++)
                    {
                        for(k=0; k<4; k++)
                        {
                            cnode[i][j][k] = ncnode[i][j][k];
                        }
                    }
                }
        
                xspacing/=2.0; yspacing/=2.0; zspacing/=2.0;
            }

            // The residual is what the target level must still supply; for example a target of 5
            // with 3.2 already given by coarser levels leaves 1.8.
            if(!warping) {
                u = u - res[0]; v = v - res[1]; w = w - res[2];
            }
            
            double sum = 0.0;
            double[][][] s = new double[4][4][4];
            
            // The cell index is recomputed at the final spacing, since the loop halved it after
            // its last evaluation.
            xinterval = (int)(x / xspacing);
            yinterval = (int)(y / yspacing);
            zinterval = (int)(z / zspacing);
            
            // Evaluate constraints:
            for(i=0; i<4; i++) {
                for(j=0; j<4; j++) {
                    for(k=0; k<4; k++) {
                        X = x / xspacing - xinterval + 3.0 - i;
                        Y = y / yspacing - yinterval + 3.0 - j;
                        Z = z / zspacing - zinterval + 3.0 - k;
                        s[i][j][k] = spline(X)*spline(Y)*spline(Z);
                        // sum is the sum of squared weights over the window, the denominator of
                        // each node's individual least-squares solution.
                        sum = sum + s[i][j][k]*s[i][j][k];
                    }
                }
            }
            
            // Guards the division; with no weight at all the sample is dropped.
            if(sum != 0.0) {
                // We have a least squares error which we want to minimize, so now
                // formulate the moments...
                for(i=0; i<4; i++) {
                    for(j=0; j<4; j++) {
                        for(k=0; k<4; k++) {
                            // For a single sample, the value that node i must take on its own to
                            // reproduce u is s*u/sum; it is stored weighted by s^2, so xp gains
                            // s^3*u/sum and kp gains s^2. Dividing by kp later gives the
                            // s^2-weighted mean over all samples.
                            double s2 = s[i][j][k]*s[i][j][k];
                            double s3 = s2*s[i][j][k];
                            cnode[i][j][k].xp += s3*u/sum;
                            cnode[i][j][k].yp += s3*v/sum;
                            cnode[i][j][k].zp += s3*w/sum;
                            // kp accumulates the weights until updateConstraints divides by it and
                            // resets it to zero.
                            cnode[i][j][k].kp += s2;
                        }
                    }
                }
            }
            
            return;
        }
    }
    
    /**
     * Normalises every node at the given level by dividing its accumulated values by kp, or
     * zeroing them when kp is zero. Every root entry must be non-null, as addToEstimate ensures,
     * otherwise the call throws a NullPointerException.
     */
    public void updateConstraints(int level) {
        int i, j, k;
        for(i=0; i<4; i++) {
            for(j=0; j<4; j++) {
                for(k=0; k<4; k++) {
                    // Recursion starts at level 0 on each root node and only touches nodes whose
                    // depth equals the target level.
                    root[i][j][k].updateConstraints(level, 0);
                }
            }
        }
    }
    
    /**
     * Uniform cubic B-spline basis on [0,4), built from four cubic pieces that join smoothly at
     * the integers, with values 0, 1/6, 4/6, 1/6 and 0 at x = 0 to 4.
     */
    public double spline(double x) { // B-Spline of degree 3
        double x2, x3, y;

        // Outside its support the basis is zero, which confines each control node's effect to four
        // cells per axis.
        if(x < 0 || x >= 4) return 0;
        
        x2 = x*x; x3 = x2*x;
        if(x < 1)
        {
            // At x = 1 this gives 1/6, matching the next piece: (-3+0+4)/6 = 1/6.
            return x3/6.0;
        }
        else if(x < 2)
        {
            return(-3*x3+12*(x2-x)+4)/6;
        }
        else if(x < 3)
        {
            return(3*x3-24*x2+60*x-44)/6;
        }
        else if(x < 4)
        {
            y = 4-x;
            return y*y*y/6.0;
        }
        
        return 0;
    }
    
    /**
     * Fits the field to sample points and their target displacements, coarse to fine, for levels 0
     * to maxLev-1; shifts is read at the same indices as coords, so it must be at least as long.
     */
    public void calculateInterpConstraints(int maxLev, Point3d[] coords, Vector3d[] shifts)
    {
        int l, i;
        
        // All samples are added to level l and that level is normalised before l+1 starts, because
        // each finer level fits the residual of the finished coarser ones.
        for(l=0; l<maxLev; l++) {
            for(i=0; i<coords.length; i++)
            {
                addToEstimate(l, coords[i].x, coords[i].y, coords[i].z, shifts[i].x, shifts[i].y, shifts[i].z, false);
            }
            this.updateConstraints(l);
        }        
    }
    
    /**
     * Same fit for parallel lists of Point3d and Vector3d; an element of another type throws
     * ClassCastException, and a pair with a null element is reported and skipped.
     */
    public void calculateInterpConstraints(int maxLev, ArrayList coords, ArrayList shifts)
    {
        int l, i;
        Point3d p;
        Vector3d v;
        
        System.out.println("coords size = "+coords.size());
        System.out.println("shifts size = "+shifts.size());
        
        for(l=0; l<maxLev; l++) {
            for(i=0; i<coords.size(); i++)
            {
                p = (Point3d)coords.get(i);
                v = (Vector3d)shifts.get(i);
                // Skipping a null pair leaves the other samples of the level unaffected.
                if(p != null && v != null) {
                    addToEstimate(l, p.x, p.y, p.z, v.x, v.y, v.z, false);
                }
                else {
                    System.out.println("Null pointer element "+i);
                }
            }
            this.updateConstraints(l);
        }        
    }    
    
    /**
     * Sample run: fits seven levels over a 300-unit cube to six points; the fitted tree is not
     * used afterwards.
     */
    public static void main(String[] args)
    {
        BSplineOcTree bspt = new BSplineOcTree(300.0, 300.0, 300.0);
        
        // Define a bunch of coordinates:
        double[] xcoords = {150.0, 100.0, 150.0, 200.0, 250.0, 250.0};
        double[] ycoords = {150.0,  50.0, 200.0,  30.0, 200.0,  50.0};
        double[] zcoords = {50.0,  150.0,  20.0, 130.0,  20.0, 250.0};
        
        Point3d[] coords;
        Vector3d[] shifts;
        
        coords = new Point3d[xcoords.length];
        shifts = new Vector3d[coords.length];
        
        int i;
        
        for(i=0; i<xcoords.length; i++)
        {
            coords[i] = new Point3d(xcoords[i], ycoords[i], zcoords[i]);
            // Each target displacement equals the point's own coordinates.
            shifts[i] = new Vector3d(xcoords[i], ycoords[i], zcoords[i]);
        }

        // Seven levels means the finest level has 2^6+3 = 67 control nodes per axis.
        bspt.calculateInterpConstraints(7, coords, shifts);

    }
}

package DalvoZo;

//
// LIBRARY CLASS: BSPLINEOCTREENODE
// This defines the class BSplineOcTreeNode. This is an octree class
// storing three floating point values in each leaf used as constraints
// for a function, used to construct a B-spline based warp field.
//

class BSplineOcTreeNode
{
    public BSplineOcTreeNode[][][] children; // Has eight pointers to children, arranged in a cube
    public double xp, yp, zp, kp;
    
    // CONSTRUCTOR:
    public BSplineOcTreeNode(double xconstraint, double yconstraint, double zconstraint)
    {
        xp = xconstraint; yp = yconstraint; zp = zconstraint; kp = 0.0;
                
        children = new BSplineOcTreeNode[2][2][2];
    }

    // UPDATE CONSTRAINTS:
    // This routine is for updating the constraints, recursively passing down
    // the tree until it reaches the nodes of the target level, where the
    // accumulated least-squares estimates are divided by their summed weights.
    public void updateConstraints(int targetlevel, int currentlevel)
    {
        int i, j, k;
        
        // Nodes deeper than the target are never visited.
        if(currentlevel > targetlevel) return;
        
        if(targetlevel == currentlevel)
        {
            // A node that received no samples is reset to zero rather than divided by zero. kp is
            // cleared so the next round of accumulation starts fresh.
            if(kp != 0)
            {
                xp /= kp; yp /= kp; zp /= kp;
            }
            else
            {
                xp = 0.0; yp = 0.0; zp = 0.0;
            }
            kp = 0;
        }
        else
        {
            for(i=0; i<2; i++)
                for(j=0; j<2; j++)
                    for(k=0; k<2; k++) {
                        if(children[i][j][k] != null) children[i][j][k].updateConstraints(targetlevel, currentlevel + 1);
                    }
        }
    }
}

package DalvoZo.util;

import java.awt.Color;

import javax.media.j3d.BranchGroup;

/**
 * A fragment of an Object - a collection of triangles, lines, points etc.
 *
 */
public interface SelectionJ3D<E>{
    
    /**
     * Builds a detachable scene graph branch that shows the selection in its colour.
     */
    public BranchGroup makeSelection();
    
    public void setColour(Color c);
    
    public Color getColour();
}

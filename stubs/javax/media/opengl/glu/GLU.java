// Stand-in for JOGL 1's javax.media.opengl.glu.GLU, written for DalvoZo from its callers: handed on
// to JOGL 2's GLU for GL2, the one with the DoubleBuffer gluProject.
package javax.media.opengl.glu;

import com.jogamp.opengl.glu.gl2.GLUgl2;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

public class GLU
{
    private final GLUgl2 glu = new GLUgl2();

    public void gluOrtho2D(double left, double right, double bottom, double top)
    {
        glu.gluOrtho2D(left, right, bottom, top);
    }

    public boolean gluProject(double objX, double objY, double objZ, DoubleBuffer model,
            DoubleBuffer proj, IntBuffer view, DoubleBuffer winPos)
    {
        return glu.gluProject(objX, objY, objZ, model, proj, view, winPos);
    }
}

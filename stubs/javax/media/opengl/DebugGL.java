// Stand-in for JOGL 1's javax.media.opengl.DebugGL, written for DalvoZo from its callers: a GL that
// throws a GLException after any call that leaves a GL error, handed on to JOGL 2's DebugGL2.
package javax.media.opengl;

import com.jogamp.opengl.DebugGL2;

public class DebugGL extends GL
{
    public DebugGL(GL downstream)
    {
        super(new DebugGL2(downstream.gl));
    }
}

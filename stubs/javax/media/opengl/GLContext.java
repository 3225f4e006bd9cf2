// Stand-in for JOGL 1's javax.media.opengl.GLContext, written for DalvoZo from its callers, which
// only hand it on as the context a new pbuffer shares textures with.
package javax.media.opengl;

public class GLContext
{
    final com.jogamp.opengl.GLContext context;

    GLContext(com.jogamp.opengl.GLContext context)
    {
        this.context = context;
    }
}

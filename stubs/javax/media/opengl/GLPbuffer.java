// Stand-in for JOGL 1's javax.media.opengl.GLPbuffer, written for DalvoZo from its callers.
package javax.media.opengl;

public interface GLPbuffer extends GLAutoDrawable
{
    void destroy();
}

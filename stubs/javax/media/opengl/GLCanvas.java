// Stand-in for JOGL 1's javax.media.opengl.GLCanvas, written for DalvoZo from its callers: JOGL 2's
// AWT GLCanvas, taking JOGL 1 listeners.
package javax.media.opengl;

public class GLCanvas extends com.jogamp.opengl.awt.GLCanvas
{
    private final DrawableView view = new DrawableView(this);

    public GLCanvas(GLCapabilities capabilities)
    {
        super(capabilities);
    }

    public void addGLEventListener(GLEventListener listener)
    {
        view.addGLEventListener(listener);
    }
}

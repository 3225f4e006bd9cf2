// Stand-in for JOGL 1's javax.media.opengl.GLJPanel, written for DalvoZo from its callers: JOGL 2's
// Swing GLJPanel, taking JOGL 1 listeners.
package javax.media.opengl;

public class GLJPanel extends com.jogamp.opengl.awt.GLJPanel
{
    private final DrawableView view = new DrawableView(this);

    public GLJPanel(GLCapabilities capabilities)
    {
        super(capabilities);
    }

    public void addGLEventListener(GLEventListener listener)
    {
        view.addGLEventListener(listener);
    }
}

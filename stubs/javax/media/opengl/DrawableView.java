// Part of the stand-in for JOGL 1's javax.media.opengl, written for DalvoZo from its callers: the
// JOGL 1 face of a JOGL 2 drawable, as its listeners see it. Listeners are handed on through an
// adapter; JOGL 2's dispose callback has no JOGL 1 counterpart.
package javax.media.opengl;

import java.util.IdentityHashMap;
import java.util.Map;

class DrawableView implements GLAutoDrawable
{
    final com.jogamp.opengl.GLAutoDrawable drawable;
    private final Map<GLEventListener, Adapter> adapters = new IdentityHashMap<GLEventListener, Adapter>();
    private GL gl;

    DrawableView(com.jogamp.opengl.GLAutoDrawable drawable)
    {
        this.drawable = drawable;
    }

    public GL getGL()
    {
        com.jogamp.opengl.GL current = drawable.getGL();
        if (gl == null || gl.gl != current)
            gl = new GL(current.getGL2());
        return gl;
    }

    // Like JOGL 1, the GL given (e.g. a DebugGL) becomes the context's pipeline.
    public void setGL(GL gl)
    {
        drawable.setGL(gl.gl);
        this.gl = gl;
    }

    public GLContext getContext()
    {
        return new GLContext(drawable.getContext());
    }

    public void display()
    {
        drawable.display();
    }

    public void addGLEventListener(GLEventListener listener)
    {
        Adapter adapter = new Adapter(listener);
        adapters.put(listener, adapter);
        drawable.addGLEventListener(adapter);
    }

    public void removeGLEventListener(GLEventListener listener)
    {
        Adapter adapter = adapters.remove(listener);
        if (adapter != null)
            drawable.removeGLEventListener(adapter);
    }

    public int getWidth()
    {
        return drawable.getSurfaceWidth();
    }

    public int getHeight()
    {
        return drawable.getSurfaceHeight();
    }

    /** Called with the context current before each callback is handed on. */
    void prepare()
    {
    }

    /** Whether JOGL 2's reshape calls reach the JOGL 1 listeners. */
    boolean reshapes()
    {
        return true;
    }

    private class Adapter implements com.jogamp.opengl.GLEventListener
    {
        final GLEventListener listener;

        Adapter(GLEventListener listener)
        {
            this.listener = listener;
        }

        public void init(com.jogamp.opengl.GLAutoDrawable d)
        {
            prepare();
            listener.init(DrawableView.this);
        }

        public void display(com.jogamp.opengl.GLAutoDrawable d)
        {
            prepare();
            listener.display(DrawableView.this);
        }

        public void reshape(com.jogamp.opengl.GLAutoDrawable d, int x, int y, int width, int height)
        {
            if (reshapes()) {
                prepare();
                listener.reshape(DrawableView.this, x, y, width, height);
            }
        }

        public void dispose(com.jogamp.opengl.GLAutoDrawable d)
        {
        }
    }
}

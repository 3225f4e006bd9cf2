// Part of the stand-in for JOGL 1's javax.media.opengl, written for DalvoZo from its callers: the
// GLPbuffer that GLDrawableFactory hands out. Asked for with floating-point colour, it draws into
// a framebuffer object with 32-bit float RGBA colour (and depth/stencil), so readbacks give the
// values drawn, unclamped, not 8-bit ones. Like JOGL 1's pbuffers it keeps its size and so never
// sends reshape.
package javax.media.opengl;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLOffscreenAutoDrawable;

class Pbuffer extends DrawableView implements GLPbuffer
{
    // The float pbuffer whose callbacks are running on this thread, if any.
    private static final ThreadLocal<Pbuffer> running = new ThreadLocal<Pbuffer>();

    private final boolean floatingPoint;
    private int framebuffer;

    Pbuffer(GLOffscreenAutoDrawable drawable, boolean floatingPoint)
    {
        super(drawable);
        this.floatingPoint = floatingPoint;
    }

    @Override
    public void display()
    {
        Pbuffer outer = running.get();
        running.set(this);
        try {
            super.display();
        } finally {
            running.set(outer);
            // JOGL 2 made the outer drawable current again, binding its own framebuffer.
            if (outer != null)
                outer.prepare();
        }
    }

    public void destroy()
    {
        drawable.destroy();
    }

    @Override
    boolean reshapes()
    {
        return false;
    }

    @Override
    void prepare()
    {
        if (!floatingPoint)
            return;
        GL2 gl = drawable.getGL().getGL2();
        if (framebuffer == 0) {
            int w = getWidth(), h = getHeight();
            int[] fb = new int[1];
            gl.glGenFramebuffers(1, fb, 0);
            framebuffer = fb[0];
            int[] rb = new int[2];
            gl.glGenRenderbuffers(2, rb, 0);
            gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
            gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rb[0]);
            gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_RGBA32F, w, h);
            gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_RENDERBUFFER, rb[0]);
            gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rb[1]);
            gl.glRenderbufferStorage(GL2.GL_RENDERBUFFER, GL2.GL_DEPTH24_STENCIL8, w, h);
            gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_RENDERBUFFER, rb[1]);
            gl.glFramebufferRenderbuffer(GL2.GL_FRAMEBUFFER, GL2.GL_STENCIL_ATTACHMENT, GL2.GL_RENDERBUFFER, rb[1]);
            gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, 0);
            int status = gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER);
            if (status != GL2.GL_FRAMEBUFFER_COMPLETE)
                throw new GLException("float framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
    }
}

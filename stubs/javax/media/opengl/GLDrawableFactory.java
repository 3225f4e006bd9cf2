// Stand-in for JOGL 1's javax.media.opengl.GLDrawableFactory, written for DalvoZo from its callers:
// a pbuffer is a JOGL 2 offscreen auto-drawable of the GL2 profile, sharing the given context.
package javax.media.opengl;

import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

public class GLDrawableFactory
{
    private static final GLDrawableFactory factory = new GLDrawableFactory();

    private GLDrawableFactory()
    {
    }

    public static GLDrawableFactory getFactory()
    {
        return factory;
    }

    public GLPbuffer createGLPbuffer(GLCapabilities capabilities, GLCapabilitiesChooser chooser,
            int width, int height, GLContext shareWith)
    {
        GLOffscreenAutoDrawable drawable = com.jogamp.opengl.GLDrawableFactory.getFactory(GLProfile.get(GLProfile.GL2))
                .createOffscreenAutoDrawable(null, capabilities, chooser, width, height);
        // JOGL 2 makes the context at the first display, so the sharing must be set before it.
        if (shareWith != null)
            drawable.setSharedContext(shareWith.context);
        return new Pbuffer(drawable, capabilities.getPbufferFloatingPointBuffers());
    }
}

// Stand-in for JOGL 1's javax.media.opengl.GLCapabilities, written for DalvoZo from its callers:
// JOGL 2 capabilities for the GL2 compatibility profile, plus JOGL 1's request for floating-point
// pbuffer colour, which GLDrawableFactory meets with a 32-bit float framebuffer object.
package javax.media.opengl;

import com.jogamp.opengl.GLProfile;

public class GLCapabilities extends com.jogamp.opengl.GLCapabilities
{
    private boolean floatingPoint;

    public GLCapabilities()
    {
        super(GLProfile.get(GLProfile.GL2));
        // JOGL 1 asked for a 24-bit depth buffer by default, JOGL 2 for 16 bits.
        setDepthBits(24);
    }

    public void setPbufferFloatingPointBuffers(boolean floatingPoint)
    {
        this.floatingPoint = floatingPoint;
    }

    public boolean getPbufferFloatingPointBuffers()
    {
        return floatingPoint;
    }
}

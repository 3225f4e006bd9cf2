// Stand-in for JOGL 1's javax.media.opengl.GLException, written for DalvoZo from its callers: hands on to JOGL 2's.
package javax.media.opengl;

public class GLException extends com.jogamp.opengl.GLException {
    public GLException(String message) { super(message); }
}

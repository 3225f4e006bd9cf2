// Stand-in for JOGL 1's javax.media.opengl.GLCapabilitiesChooser, written for DalvoZo from its
// callers (who pass null); a chooser is handed on to JOGL 2.
package javax.media.opengl;

public interface GLCapabilitiesChooser extends com.jogamp.opengl.GLCapabilitiesChooser
{
}

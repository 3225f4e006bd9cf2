// Stand-in for JOGL 1's javax.media.opengl.GL, written for DalvoZo from its callers: the calls and
// constants DalvoZo uses, handed on to a JOGL 2 GL2 (compatibility profile). JOGL 2 gives the ARB
// shader-object handles as long and drops the _ARB/_SGIS names of promoted constants.
package javax.media.opengl;

import com.jogamp.opengl.GL2;
import java.nio.Buffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Each method passes its arguments straight to the wrapped GL2, and each constant is copied from
 * GL2, which holds the same values under the names without _ARB or _SGIS; shader-object handles
 * are widened to long on the way in and narrowed back to int on the way out. Unlike JOGL 1, where
 * GL is an interface that a context's pipeline implements, this stub is a concrete class whose
 * package-private constructor takes a GL2, so a GL is made by wrapping a JOGL 2 pipeline, not by
 * implementing GL.
 */
public class GL
{
    final GL2 gl;

    GL(GL2 gl)
    {
        this.gl = gl;
    }

    public static final int GL_AMBIENT = GL2.GL_AMBIENT;
    public static final int GL_AMBIENT_AND_DIFFUSE = GL2.GL_AMBIENT_AND_DIFFUSE;
    public static final int GL_BLEND = GL2.GL_BLEND;
    public static final int GL_CLAMP = GL2.GL_CLAMP;
    public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
    public static final int GL_CULL_FACE = GL2.GL_CULL_FACE;
    public static final int GL_DECAL = GL2.GL_DECAL;
    public static final int GL_DEPTH_BIAS = GL2.GL_DEPTH_BIAS;
    public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
    public static final int GL_DEPTH_COMPONENT = GL2.GL_DEPTH_COMPONENT;
    public static final int GL_DEPTH_SCALE = GL2.GL_DEPTH_SCALE;
    public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
    public static final int GL_DIFFUSE = GL2.GL_DIFFUSE;
    public static final int GL_EMISSION = GL2.GL_EMISSION;
    public static final int GL_EXTENSIONS = GL2.GL_EXTENSIONS;
    public static final int GL_FLAT = GL2.GL_FLAT;
    public static final int GL_FLOAT = GL2.GL_FLOAT;
    public static final int GL_FRAGMENT_SHADER = GL2.GL_FRAGMENT_SHADER;
    public static final int GL_FRAGMENT_SHADER_ARB = GL2.GL_FRAGMENT_SHADER;
    public static final int GL_FRONT = GL2.GL_FRONT;
    public static final int GL_FRONT_AND_BACK = GL2.GL_FRONT_AND_BACK;
    public static final int GL_GENERATE_MIPMAP_SGIS = GL2.GL_GENERATE_MIPMAP;
    public static final int GL_LEQUAL = GL2.GL_LEQUAL;
    public static final int GL_LESS = GL2.GL_LESS;
    public static final int GL_LIGHT0 = GL2.GL_LIGHT0;
    public static final int GL_LIGHTING = GL2.GL_LIGHTING;
    public static final int GL_LINEAR = GL2.GL_LINEAR;
    public static final int GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS_ARB = GL2.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS;
    public static final int GL_MAX_VERTEX_UNIFORM_COMPONENTS_ARB = GL2.GL_MAX_VERTEX_UNIFORM_COMPONENTS;
    public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
    public static final int GL_MODELVIEW_MATRIX = GL2.GL_MODELVIEW_MATRIX;
    public static final int GL_MODULATE = GL2.GL_MODULATE;
    public static final int GL_NEAREST = GL2.GL_NEAREST;
    public static final int GL_NEAREST_MIPMAP_LINEAR = GL2.GL_NEAREST_MIPMAP_LINEAR;
    public static final int GL_NORMALIZE = GL2.GL_NORMALIZE;
    public static final int GL_OBJECT_COMPILE_STATUS_ARB = GL2.GL_OBJECT_COMPILE_STATUS_ARB;
    public static final int GL_OBJECT_LINK_STATUS_ARB = GL2.GL_OBJECT_LINK_STATUS_ARB;
    public static final int GL_OBJECT_VALIDATE_STATUS_ARB = GL2.GL_OBJECT_VALIDATE_STATUS_ARB;
    public static final int GL_ONE = GL2.GL_ONE;
    public static final int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
    public static final int GL_POINTS = GL2.GL_POINTS;
    public static final int GL_POSITION = GL2.GL_POSITION;
    public static final int GL_PROJECTION = GL2.GL_PROJECTION;
    public static final int GL_PROJECTION_MATRIX = GL2.GL_PROJECTION_MATRIX;
    public static final int GL_QUADS = GL2.GL_QUADS;
    public static final int GL_RENDERER = GL2.GL_RENDERER;
    public static final int GL_REPEAT = GL2.GL_REPEAT;
    public static final int GL_REPLACE = GL2.GL_REPLACE;
    public static final int GL_RGB = GL2.GL_RGB;
    public static final int GL_RGB16F_ARB = GL2.GL_RGB16F;
    public static final int GL_RGB32F_ARB = GL2.GL_RGB32F;
    public static final int GL_RGBA = GL2.GL_RGBA;
    public static final int GL_SHININESS = GL2.GL_SHININESS;
    public static final int GL_SMOOTH = GL2.GL_SMOOTH;
    public static final int GL_SPECULAR = GL2.GL_SPECULAR;
    public static final int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
    public static final int GL_STENCIL_TEST = GL2.GL_STENCIL_TEST;
    public static final int GL_TEXTURE0 = GL2.GL_TEXTURE0;
    public static final int GL_TEXTURE1 = GL2.GL_TEXTURE1;
    public static final int GL_TEXTURE2 = GL2.GL_TEXTURE2;
    public static final int GL_TEXTURE3 = GL2.GL_TEXTURE3;
    public static final int GL_TEXTURE4 = GL2.GL_TEXTURE4;
    public static final int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;
    public static final int GL_TEXTURE_3D = GL2.GL_TEXTURE_3D;
    public static final int GL_TEXTURE_ENV = GL2.GL_TEXTURE_ENV;
    public static final int GL_TEXTURE_ENV_MODE = GL2.GL_TEXTURE_ENV_MODE;
    public static final int GL_TEXTURE_HEIGHT = GL2.GL_TEXTURE_HEIGHT;
    public static final int GL_TEXTURE_MAG_FILTER = GL2.GL_TEXTURE_MAG_FILTER;
    public static final int GL_TEXTURE_MIN_FILTER = GL2.GL_TEXTURE_MIN_FILTER;
    public static final int GL_TEXTURE_WIDTH = GL2.GL_TEXTURE_WIDTH;
    public static final int GL_TEXTURE_WRAP_R = GL2.GL_TEXTURE_WRAP_R;
    public static final int GL_TEXTURE_WRAP_S = GL2.GL_TEXTURE_WRAP_S;
    public static final int GL_TEXTURE_WRAP_T = GL2.GL_TEXTURE_WRAP_T;
    public static final int GL_TRIANGLES = GL2.GL_TRIANGLES;
    public static final int GL_TRUE = GL2.GL_TRUE;
    public static final int GL_UNSIGNED_BYTE = GL2.GL_UNSIGNED_BYTE;
    public static final int GL_VENDOR = GL2.GL_VENDOR;
    public static final int GL_VERSION = GL2.GL_VERSION;
    public static final int GL_VERTEX_SHADER = GL2.GL_VERTEX_SHADER;
    public static final int GL_VERTEX_SHADER_ARB = GL2.GL_VERTEX_SHADER;
    public static final int GL_VIEWPORT = GL2.GL_VIEWPORT;
    public static final int GL_ZERO = GL2.GL_ZERO;

    public void glActiveTexture(int a0) { gl.glActiveTexture(a0); }
    public void glAttachObjectARB(int a0, int a1) { gl.glAttachObjectARB((long) a0, a1); }
    public void glBegin(int a0) { gl.glBegin(a0); }
    public void glBindTexture(int a0, int a1) { gl.glBindTexture(a0, a1); }
    public void glBlendFunc(int a0, int a1) { gl.glBlendFunc(a0, a1); }
    public void glClear(int a0) { gl.glClear(a0); }
    public void glClearColor(float a0, float a1, float a2, float a3) { gl.glClearColor(a0, a1, a2, a3); }
    public void glClearStencil(int a0) { gl.glClearStencil(a0); }
    public void glColor3f(float a0, float a1, float a2) { gl.glColor3f(a0, a1, a2); }
    public void glColor4f(float a0, float a1, float a2, float a3) { gl.glColor4f(a0, a1, a2, a3); }
    public void glCompileShaderARB(int a0) { gl.glCompileShaderARB((long) a0); }
    public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { gl.glCopyTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) { gl.glCopyTexSubImage2D(a0, a1, a2, a3, a4, a5, a6, a7); }
    public int glCreateProgramObjectARB() { return (int) gl.glCreateProgramObjectARB(); }
    public int glCreateShaderObjectARB(int a0) { return (int) gl.glCreateShaderObjectARB(a0); }
    public void glDeleteTextures(int a0, IntBuffer a1) { gl.glDeleteTextures(a0, a1); }
    public void glDepthFunc(int a0) { gl.glDepthFunc(a0); }
    public void glDisable(int a0) { gl.glDisable(a0); }
    public void glEnable(int a0) { gl.glEnable(a0); }
    public void glEnd() { gl.glEnd(); }
    public void glFinish() { gl.glFinish(); }
    public void glFlush() { gl.glFlush(); }
    public void glFrustum(double a0, double a1, double a2, double a3, double a4, double a5) { gl.glFrustum(a0, a1, a2, a3, a4, a5); }
    public void glGenTextures(int a0, IntBuffer a1) { gl.glGenTextures(a0, a1); }
    public int glGetAttribLocationARB(int a0, String a1) { return gl.glGetAttribLocation(a0, a1); }
    public void glGetDoublev(int a0, DoubleBuffer a1) { gl.glGetDoublev(a0, a1); }
    public void glGetFloatv(int a0, FloatBuffer a1) { gl.glGetFloatv(a0, a1); }
    public void glGetIntegerv(int a0, IntBuffer a1) { gl.glGetIntegerv(a0, a1); }
    public void glGetObjectParameterivARB(int a0, int a1, IntBuffer a2) { gl.glGetObjectParameterivARB((long) a0, a1, a2); }
    public String glGetString(int a0) { return gl.glGetString(a0); }
    public void glGetTexImage(int a0, int a1, int a2, int a3, Buffer a4) { gl.glGetTexImage(a0, a1, a2, a3, a4); }
    public void glGetTexLevelParameteriv(int a0, int a1, int a2, IntBuffer a3) { gl.glGetTexLevelParameteriv(a0, a1, a2, a3); }
    public int glGetUniformLocationARB(int a0, String a1) { return gl.glGetUniformLocationARB((long) a0, a1); }
    public void glLightfv(int a0, int a1, FloatBuffer a2) { gl.glLightfv(a0, a1, a2); }
    public void glLinkProgramARB(int a0) { gl.glLinkProgramARB((long) a0); }
    public void glLoadIdentity() { gl.glLoadIdentity(); }
    public void glLoadMatrixd(DoubleBuffer a0) { gl.glLoadMatrixd(a0); }
    public void glMaterialf(int a0, int a1, float a2) { gl.glMaterialf(a0, a1, a2); }
    public void glMaterialfv(int a0, int a1, FloatBuffer a2) { gl.glMaterialfv(a0, a1, a2); }
    public void glMatrixMode(int a0) { gl.glMatrixMode(a0); }
    public void glNormal3f(float a0, float a1, float a2) { gl.glNormal3f(a0, a1, a2); }
    public void glOrtho(double a0, double a1, double a2, double a3, double a4, double a5) { gl.glOrtho(a0, a1, a2, a3, a4, a5); }
    public void glPixelTransferf(int a0, float a1) { gl.glPixelTransferf(a0, a1); }
    public void glPopMatrix() { gl.glPopMatrix(); }
    public void glPushMatrix() { gl.glPushMatrix(); }
    /**
     * JOGL 1 hands every buffer name to OpenGL unchanged. This stub changes only GL_FRONT, and
     * only while a non-zero read framebuffer is bound; every other value, and GL_FRONT on the
     * default framebuffer, passes through as given.
     */
    public void glReadBuffer(int a0)
    {
        // A framebuffer object (float pbuffer, GLJPanel) has no front buffer; JOGL 1's pbuffers
        // had, so it is read from the colour attachment the drawing went to.
        if (a0 == GL_FRONT && readFramebuffer() != 0)
            a0 = GL2.GL_COLOR_ATTACHMENT0;
        gl.glReadBuffer(a0);
    }
    public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) { gl.glReadPixels(a0, a1, a2, a3, a4, a5, a6); }
    public void glRotated(double a0, double a1, double a2, double a3) { gl.glRotated(a0, a1, a2, a3); }
    public void glScalef(float a0, float a1, float a2) { gl.glScalef(a0, a1, a2); }
    public void glShadeModel(int a0) { gl.glShadeModel(a0); }
    public void glShaderSourceARB(int a0, int a1, String[] a2, IntBuffer a3) { gl.glShaderSourceARB((long) a0, a1, a2, a3); }
    public void glTexCoord2f(float a0, float a1) { gl.glTexCoord2f(a0, a1); }
    public void glTexEnvi(int a0, int a1, int a2) { gl.glTexEnvi(a0, a1, a2); }
    public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) { gl.glTexImage2D(a0, a1, a2, a3, a4, a5, a6, a7, a8); }
    public void glTexImage3D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, Buffer a9) { gl.glTexImage3D(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9); }
    public void glTexParameterf(int a0, int a1, float a2) { gl.glTexParameterf(a0, a1, a2); }
    public void glTexParameteri(int a0, int a1, int a2) { gl.glTexParameteri(a0, a1, a2); }
    public void glTranslated(double a0, double a1, double a2) { gl.glTranslated(a0, a1, a2); }
    public void glTranslatef(float a0, float a1, float a2) { gl.glTranslatef(a0, a1, a2); }
    public void glUniform1fARB(int a0, float a1) { gl.glUniform1fARB(a0, a1); }
    public void glUniform1fvARB(int a0, int a1, FloatBuffer a2) { gl.glUniform1fvARB(a0, a1, a2); }
    public void glUniform1iARB(int a0, int a1) { gl.glUniform1iARB(a0, a1); }
    public void glUniform3fARB(int a0, float a1, float a2, float a3) { gl.glUniform3fARB(a0, a1, a2, a3); }
    public void glUniformMatrix3fvARB(int a0, int a1, boolean a2, FloatBuffer a3) { gl.glUniformMatrix3fvARB(a0, a1, a2, a3); }
    public void glUniformMatrix4fvARB(int a0, int a1, boolean a2, FloatBuffer a3) { gl.glUniformMatrix4fvARB(a0, a1, a2, a3); }
    public void glUseProgramObjectARB(int a0) { gl.glUseProgramObjectARB((long) a0); }
    public void glValidateProgramARB(int a0) { gl.glValidateProgramARB((long) a0); }
    public void glVertex2d(double a0, double a1) { gl.glVertex2d(a0, a1); }
    public void glVertex3f(float a0, float a1, float a2) { gl.glVertex3f(a0, a1, a2); }
    public void glVertexAttrib3fARB(int a0, float a1, float a2, float a3) { gl.glVertexAttrib3fARB(a0, a1, a2, a3); }
    public void glViewport(int a0, int a1, int a2, int a3) { gl.glViewport(a0, a1, a2, a3); }
    public boolean isFunctionAvailable(String a0) { return gl.isFunctionAvailable(a0); }
    public void setSwapInterval(int a0) { gl.setSwapInterval(a0); }

    /**
     * Returns the name of the framebuffer currently bound for reading, where 0 means the window's
     * default framebuffer. JOGL 1's GL has no such query; glReadBuffer uses it here to choose the
     * colour attachment.
     */
    private int readFramebuffer()
    {
        int[] fbo = new int[1];
        gl.glGetIntegerv(GL2.GL_READ_FRAMEBUFFER_BINDING, fbo, 0);
        return fbo[0];
    }
}

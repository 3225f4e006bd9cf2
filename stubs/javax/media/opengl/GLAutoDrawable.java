// Stand-in for JOGL 1's javax.media.opengl.GLAutoDrawable, written for DalvoZo from its callers:
// what the listeners and the pbuffers are handed.
package javax.media.opengl;

public interface GLAutoDrawable
{
    GL getGL();

    void setGL(GL gl);

    GLContext getContext();

    void display();

    void addGLEventListener(GLEventListener listener);

    void removeGLEventListener(GLEventListener listener);

    int getWidth();

    int getHeight();
}

/*
 * Shows a textured triangle mesh, loaded through ObjectGeometry, in a JOGL GLJPanel that an
 * Animator redraws continuously, and can capture each rendered frame as an RGB image and a depth
 * map. Loading a mesh only stores geometry and raises newData; the texture is then built on the GL
 * thread by the next display pass. The mouse changes the shared view state (translation, scale,
 * view_quat), and every frame applies it on top of the base camera set by reshape. grab() repaints
 * with grabTexture raised so that display reads back colour and depth, and grabSet repeats that
 * for each mesh listed in a file. Lighting and material values can be replaced from properties.
 */
package DalvoZo.capture;

import Facemorph.FloatImage;

import DalvoZo.ObjectGeometry;
import DalvoZo.math.Matrix3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Triangle;
import DalvoZo.math.Vector3D;

import com.sun.opengl.util.Animator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Properties;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class ObjectPanel extends JPanel implements WindowListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Drives repeated redraws of canvas; both constructors start it and windowClosing stops it
     * before exiting.
     */
    Animator animator;
    GLJPanel canvas;
    ObjectGeometry obj=null;
    int objlist;
    /**
     * GL texture name for the current object's image; it stays 0 until init or display creates
     * one, and display deletes the old name before it generates a new one.
     */
    int TexID;
    int srcID, tgtID;
    int lightDir;
    /**
     * Added to the modelview before scaling and rotation, so panning moves the object in eye units
     * and does not depend on its current orientation.
     */
    Point3f translation = new Point3f();
    /**
     * Subtracted from the vertices last, so the object rotates and scales about this point; the
     * shown code only ever resets it to the origin.
     */
    Point3f centre;
    // Quaternion defined rotation
    Quaternion view_quat = new Quaternion();
    /**
     * Uniform model scale; each wheel notch adds 0.1 and display(String) resets it to 1, and
     * nothing else bounds it.
     */
    float scale = 1;
    float weight = 0;
    // Mouse
    boolean mouseRButtonDown;
    /**
     * Mouse position from the previous press or drag event, so each drag step works with the
     * movement since the last event only.
     */
    int prevMouseX, prevMouseY;
    Vector3D lightDirection = new Vector3D();
    /**
     * Colour capture written by display while grabTexture is set, and returned by grab().
     */
    BufferedImage grabbed = null;
    /**
     * Depth capture from the same render pass as grabbed, read through getDepth().
     */
    FloatImage grabbedDepth;
    /**
     * Raised by display(String) on the caller's thread and cleared by the GL display pass once
     * that pass has rebuilt the texture from the new image.
     */
    boolean newData = false;
    boolean newSource = false, newTarget = false;
    boolean morphTexture = true;
    /**
     * When false, display turns GL lighting off every frame, even though init turns it on.
     */
    boolean lightsOn = false;
    /**
     * Raised only for the duration of grab()'s synchronous paint, so that frames drawn by the
     * animator skip the readback.
     */
    boolean grabTexture = false;
    float[] lpos = {5, 5, 10, 0}; // light position
    float[] lamb = {.25f, .25f, .25f, 1}; // light ambient
    float[] ldiff = {.6f, .6f, .6f, 1}; // light diffuse
    float[] lspec = {.15f, .15f, .15f, 1}; // light specular
    float[] mamb = {.2f, .2f, .2f, 1}; // material ambient
    float[] mdiff = {.8f, .8f, .8f, 1}; // material diffuse
    float[] mspec = {0, 0, 0, 1}; // material specular
    float[] memit = {0, 0, 0, 1}; // material emission
    /**
     * Material shininess exponent; at 0 the specular term is not sharpened.
     */
    float mshine = 0;

    /**
     * args[0] is the mesh path. The mesh is loaded before the GL context exists, so init builds
     * its texture and newData is not needed here.
     */
    public ObjectPanel(String args[]) throws FileNotFoundException, IOException {
        canvas = new GLJPanel(new GLCapabilities());

        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);

        obj = new ObjectGeometry();
        // The texture image path is derived from the mesh path by ObjectGeometry.getImgFile.
        obj.read(args[0], ObjectGeometry.getImgFile(args[0]));
        centre = new Point3f();

        canvas.setSize(400, 400);
        canvas.addGLEventListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseWheelListener(this);

        animator = new Animator(canvas);

        setVisible(true);
        animator.start();
    }

    /**
     * Instantiates a new panel, ready to use by setting userData and a file to
     * display.
     */
    public ObjectPanel() {
        // Starts with no object: draw_obj is skipped until display(String) loads one.
        canvas = new GLJPanel(new GLCapabilities());

        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);

        canvas.setSize(400, 400);
        canvas.addGLEventListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseWheelListener(this);

        animator = new Animator(canvas);

        setVisible(true);
        animator.start();
    }

    /**
     * Reads the whole framebuffer as float RGB and converts it to a top-down BufferedImage.
     */
    public BufferedImage grab(GL gl) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        float[] pix = new float[w * h * 3];
        // Each float row is w*3*4 bytes, a multiple of 4, so the default pack alignment adds no
        // padding and pixel (i, j) starts at index 3*(i + j*w).
        gl.glReadPixels(0, 0, w, h, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
        BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                // clamp so that a full-intensity channel (1.0) stays within 0..255
                int r = Math.min(255, (int) (256.0f * pix[3 * (i + j * w) + 0]));
                // With 256 as the factor, 0.5 becomes 128 and 1.0 becomes 256, which the min
                // clamps to 255.
                int g = Math.min(255, (int) (256.0f * pix[3 * (i + j * w) + 1]));
                int b = Math.min(255, (int) (256.0f * pix[3 * (i + j * w) + 2]));

                // GL rows run bottom-up, so GL row 0 goes to image row h-1.
                bimg.setRGB(i, h - 1 - j, new Color(r, g, b).getRGB());
            }
        }
        return bimg;
    }
    
    /**
     * Returns the depth buffer with the nearest depth moved to zero and the rows flipped to
     * top-down order.
     */
    public FloatImage grabDepth(GL gl){
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        
        FloatImage fimg = new FloatImage(w, h);
        // Resets depth scale and bias to identity so that the first read returns raw depths, which
        // are needed to find the minimum.
        gl.glPixelTransferf(GL.GL_DEPTH_BIAS, 0);
        gl.glPixelTransferf(GL.GL_DEPTH_SCALE, 1.0f);
        gl.glReadPixels(0, 0, w, h, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, FloatBuffer.wrap(fimg.getData()));

        float min = fimg.getMin();
        float max = fimg.getMax();
        System.out.println("min = "+fimg.getMin() + ", max = " + fimg.getMax());

        float s = 1.0f/(max - min);
        // The second read adds -min to every depth, and GL clamps the result to 0..1. For example,
        // with min 0.4 the nearest surface reads 0.0 and the cleared background (1.0) reads 0.6.
        gl.glPixelTransferf(GL.GL_DEPTH_BIAS, -min);
        gl.glPixelTransferf(GL.GL_DEPTH_SCALE, 1.0f);
        gl.glReadPixels(0, 0, w, h, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, FloatBuffer.wrap(fimg.getData()));        

        System.out.println("min = "+fimg.getMin() + ", max = " + fimg.getMax());
        
        FloatImage flip = new FloatImage(w, h);
        
        // Copies GL row J = h-1-j into row j, matching the orientation of grab(GL).
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int J = h - 1 - j;
                flip.set_nocheck(i, j, fimg.get_nocheck(i,J));
            }
        }
        return flip;
        
    }

    /**
     * Fills result[0..2] with the red, green and blue channels, flipped to top-down. The array
     * needs at least three images of at least the canvas size.
     */
    public void grab(GL gl, FloatImage result[]) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        float[] pix = new float[w * h * 3];
        gl.glReadPixels(0, 0, w, h, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                int J = h - 1 - j;
                // Unlike grab(GL), these values are not clamped: a full channel of 1.0 is stored
                // as 256.0.
                result[0].set(i, J, 256.0f * pix[3 * (i + j * w) + 0]);
                result[1].set(i, J, 256.0f * pix[3 * (i + j * w) + 1]);
                result[2].set(i, J, 256.0f * pix[3 * (i + j * w) + 2]);
            }
        }
    }

    /**
     * Reads whitespace-separated mesh paths and writes a PNG capture and a depth file beside each
     * one.
     */
    public void grabSet(String listFile) throws FileNotFoundException, IOException {

        FileReader fr = new FileReader(listFile);
        BufferedReader br = new BufferedReader(fr);
        Scanner sc = new Scanner(br);

        try {
        while (sc.hasNext()) {
            String objFile = sc.next();
            int dot = objFile.lastIndexOf(".");
            // Replaces the last extension, so "a/b.obj" gives "a/b_capture.png" and
            // "a/b_depth.fimg". A path with no dot makes lastIndexOf return -1, and substring then
            // throws.
            String baseFile = objFile.substring(0, dot);
            String imgFile = baseFile + "_capture.png";
            String depthFile = baseFile + "_depth.fimg";
            // display only queues the texture rebuild; the paint inside grab() runs the GL pass
            // that builds it before the readback.
            display(objFile);
            BufferedImage grab = grab();
            // Must follow grab(), because the depth comes from the same render pass.
            FloatImage depth = getDepth();
            ImageIO.write(grab, "png", new File(imgFile));
            depth.write(depthFile);
        }
        } finally {
            // Closing the Scanner also closes the reader it wraps.
            sc.close();
        }

    }

    /**
     * args[0] is the mesh to show and args[1] is the list file used by the Grab button.
     */
    public static void main(String args[]) throws FileNotFoundException, IOException {

        final ObjectPanel os = new ObjectPanel(args);
        final String grabFile = args[1];

        JFrame frame = new JFrame("MorphPanel");

        frame.setLayout(new BorderLayout());
        frame.add(os, BorderLayout.CENTER);

        frame.setSize(400, 400);
        frame.setVisible(true);
        // Registering the panel lets windowClosing stop the animator and exit.
        frame.addWindowListener(os);

        JButton button = new JButton("Grab");
        frame.add(button, BorderLayout.SOUTH);
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Runs the whole capture loop on the Swing event thread; an IO failure is
                    // logged and ends that batch.
                    os.grabSet(grabFile);
                } catch (IOException ex) {
                    Logger.getLogger(ObjectPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * Copies any AWT Image into a TYPE_INT_RGB BufferedImage through PixelGrabber, and returns
     * null if the grab is interrupted.
     */
    public static BufferedImage ImageToBufferedImage(Image img, ImageObserver iob) {
        int width = img.getWidth(iob);
        int height = img.getHeight(iob);
        int[] pix = new int[width * height];
        int[] newpix = new int[width * height];
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pix, 0, width);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.out.println(e);
            return null;
        }
        bimg.setRGB(0, 0, width, height, pix, 0, width);
        return bimg;
    }

    /**
     * Uploads the image to the texture that is currently bound, so callers must bind TexID first,
     * as init and display do.
     */
    public static void makeRGBTexture(GL gl, BufferedImage bimg) {
        // Every image is resampled to 512 by 512, a power-of-two size, whatever its original
        // aspect.
        bimg = ImageToBufferedImage(bimg.getScaledInstance(512, 512, BufferedImage.SCALE_SMOOTH), null);
        float[] fimg = new float[bimg.getWidth() * bimg.getHeight() * 3];
        for (int i = 0; i < bimg.getWidth(); i++) {
            for (int j = 0; j < bimg.getHeight(); j++) {
                // Reads the image bottom row first, so image top lands at texture t = 1.
                int rgb = bimg.getRGB(i, bimg.getHeight() - j - 1);
                Color col = new Color(rgb);
                // Dividing by 256 maps 255 to about 0.996 rather than 1.
                fimg[3 * (i + j * bimg.getWidth()) + 0] = (float) col.getRed() / 256.0f;
                fimg[3 * (i + j * bimg.getWidth()) + 1] = (float) col.getGreen() / 256.0f;
                fimg[3 * (i + j * bimg.getWidth()) + 2] = (float) col.getBlue() / 256.0f;
            }
        }
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
        // A non-mipmap minification filter makes the single uploaded level complete, so no mipmaps
        // are needed.
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, bimg.getWidth(), bimg.getHeight(), 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(fimg));
    }

    @Override
    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width,
            int height) {

        GL gl = drawable.getGL();
        // Aspect ratio used for the vertical frustum extent: a 400 by 300 canvas gives h = 0.75,
        // so y spans -0.75..0.75 at the near plane.
        float h = (float) height / (float) width;
        gl.glMatrixMode(GL.GL_PROJECTION);
        System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
        System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
        System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
        System.err.println();
        System.err.println("glLoadTransposeMatrixfARB() supported: "
                + gl.isFunctionAvailable("glLoadTransposeMatrixfARB"));

        gl.glLoadIdentity();
        // The near plane is at 5 and the far plane at 6000, with x fixed to -1..1.
        gl.glFrustum(-1.0, 1.0, -h, h, 5.0, 6000.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        // This camera offset of 600 along -z is the base modelview that display pushes and pops
        // around each frame.
        gl.glTranslatef(0, 0, -600.0f);
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL gl = drawable.getGL();
        int[] texID = new int[1];
        // The texture is rebuilt here because GL calls need the context that is current only
        // during this callback.
        if (newData) {
            gl.glEnable(GL.GL_TEXTURE_2D);
            if (TexID != 0) {
                gl.glDeleteTextures(1, IntBuffer.wrap(new int[]{TexID}));
            }
            gl.glGenTextures(1, IntBuffer.wrap(texID));
            TexID = texID[0];
            gl.glBindTexture(GL.GL_TEXTURE_2D, TexID);
            makeRGBTexture(gl, obj.getImage());
            newData = false;
        }

        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();

        gl.glMatrixMode(GL.GL_MODELVIEW);
        // Pushing here keeps the per-frame transforms from building up on the reshape base matrix.
        gl.glPushMatrix();
        gl.glTranslatef(translation.x, translation.y, translation.z);
        gl.glScalef(scale, scale, scale);

        double[] aa = view_quat.getAngleAxis();
        // Angle (degrees for glRotated) followed by the axis.
        gl.glRotated(aa[0], aa[1], aa[2], aa[3]);
        // Applied in reverse order to vertices: shift by -centre, rotate, scale, then translate.
        gl.glTranslatef(-centre.x, -centre.y, -centre.z);

        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glShadeModel(GL.GL_SMOOTH);     // Enable Smooth Shading


        if (lightsOn) {
            gl.glEnable(GL.GL_LIGHTING);
            gl.glEnable(GL.GL_LIGHT0);
            // The position is transformed by the current modelview, which already includes the
            // object's rotation. With w = 0 the light is directional, so it turns with the object.
            gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, FloatBuffer.wrap(lpos));
            gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, FloatBuffer.wrap(lamb));
            gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, FloatBuffer.wrap(ldiff));
            gl.glLightfv(GL.GL_LIGHT0, GL.GL_SPECULAR, FloatBuffer.wrap(lspec));
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, FloatBuffer.wrap(mamb));
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE, FloatBuffer.wrap(mdiff));
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, FloatBuffer.wrap(mspec));
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(memit));
            gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, mshine);
        } else {
            gl.glDisable(GL.GL_LIGHTING);
        }

        if (obj != null) {
            draw_obj(gl);
        }
        gl.glPopMatrix();
        if (grabTexture) {
            // Reads back after drawing, while the frame's depth buffer is still intact.
            grabbed = grab(gl);
            grabbedDepth = grabDepth(gl);
        }
    }

    /**
     * Returns the previous capture (null at first) if the paint does not reach display.
     */
    public BufferedImage grab() {
        grabTexture = true;
        canvas.paint(canvas.getGraphics());
        grabTexture = false;
        return grabbed;
    }
    
    /**
     * Valid only after grab(), which fills it.
     */
    public FloatImage getDepth(){
        return grabbedDepth;
    }

    /**
     * Sets up GL state once per context: it creates the texture if an image is already loaded,
     * turns on lighting, depth testing with LEQUAL and texturing, and tilts the initial view 10
     * degrees about x. Because the tilt is set here, recreating the context resets the rotation.
     */
    @Override
    public void init(GLAutoDrawable drawable) {
        GL gl = drawable.getGL();
        GLU glu = new GLU();
        int[] texID = new int[1];
        if (obj != null && obj.getImage() != null) {
            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glGenTextures(1, IntBuffer.wrap(texID));
            TexID = texID[0];
            gl.glBindTexture(GL.GL_TEXTURE_2D, TexID);
            makeRGBTexture(gl, obj.getImage());
        }

        float lposition[] = {5.0f, 5.0f, 10.0f, 0.0f};
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_LIGHT0);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LEQUAL);
        gl.glEnable(GL.GL_TEXTURE_2D);

        gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, FloatBuffer.wrap(lposition));
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, FloatBuffer.wrap(lamb));
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, FloatBuffer.wrap(ldiff));
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_SPECULAR, FloatBuffer.wrap(lspec));

        gl.setSwapInterval(1); // synch buffer swaps to vertical refresh so it doesn't need waiting when using double buffers
        // Needed because glScalef in display changes normal lengths, which would otherwise distort
        // the lighting.
        gl.glEnable(GL.GL_NORMALIZE);

        // Quaternion defined rotation
        view_quat.setAngleAxis(10, 1, 0, 0);

    }

    /**
     * Each triangle carries separate index triples into the vertex, normal and texture-coordinate
     * vectors; any out-of-range index makes elementAt throw.
     */
    private void draw_obj(GL gl) {
        // Vertices.
        Vector<Point3f> coords = obj.getVertices();
        // Triangles.
        Vector<Triangle> triangles = obj.getTriangles();
        // Normals
        Vector<Vector3f> normals = obj.getNormals();
        // Texture coordinates
        Vector<TexCoord2f> texCoords = obj.getTexCoords();

        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glBindTexture(GL.GL_TEXTURE_2D, TexID);
        // Modulate multiplies the texture by the lit colour, or, with lighting off, by the current
        // colour, which defaults to white.
        gl.glTexEnvi(
                GL.GL_TEXTURE_ENV,
                GL.GL_TEXTURE_ENV_MODE,
                GL.GL_MODULATE);
        gl.glBegin(GL.GL_TRIANGLES);
        {
            for (int i = 0; i < triangles.size(); i++) {
                Triangle t = triangles.elementAt(i);
                for (int j = 0; j < 3; j++) {
                    Point3f p = coords.elementAt(t.vertices[j]);
                    Vector3f n = normals.elementAt(t.normals[j]);
                    TexCoord2f tc = texCoords.elementAt(t.texCoords[j]);
                    gl.glNormal3f(n.x, n.y, n.z);
                    gl.glTexCoord2f(tc.x, tc.y);
                    gl.glVertex3f(p.x, p.y, p.z);
                }
            }
        }
        gl.glEnd();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        animator.stop();
        System.exit(0);        
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // One notch toward the user (+1) adds 0.1 to scale, and one notch away subtracts it.
        float dscale = e.getWheelRotation() * 0.1f;
        scale += dscale;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
            mouseRButtonDown = false;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        prevMouseX = e.getX();
        prevMouseY = e.getY();
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
            mouseRButtonDown = true;
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Modifiers are compared exactly: right-button drags do nothing, middle alone pans, and
        // every other combination, including left with shift, rotates.
        if (e.getModifiers() != InputEvent.BUTTON3_MASK) {
            if (e.getModifiers() == InputEvent.BUTTON2_MASK) {
                // middle button drag pans the object
                int x = e.getX();
                int y = e.getY();
                // One pixel pans one unit; y is reversed because screen y grows downward.
                Vector3D v3 = new Vector3D((x - prevMouseX) / 1.0f, (prevMouseY - y) / 1.0f, 0);

                Matrix3D mat = view_quat.getMatrix3D();
                mat.inverse();

                translation.x += v3.x;
                translation.y += v3.y;
                translation.z += v3.z;
                prevMouseX = x;
                prevMouseY = y;
            } else {
                // other drags rotate the object
                int x = e.getX();
                int y = e.getY();
                Dimension size = e.getComponent().getSize();

                // Dragging across the full panel turns 360 degrees, so 100 pixels on a 400-wide
                // panel gives 90 degrees.
                float thetaY = 360.0f * ((float) (x - prevMouseX) / (float) size.width);
                float thetaX = 360.0f * ((float) (y - prevMouseY) / (float) size.height);

                Quaternion q1 = new Quaternion();
                q1.setAngleAxis(thetaX, 1, 0, 0);
                Quaternion q2 = new Quaternion();
                q2.setAngleAxis(thetaY, 0, 1, 0);

                q1 = q2.multiply(q1);
                // Pre-multiplying puts the drag rotation in screen axes, so horizontal drags
                // always spin about the vertical screen axis.
                view_quat = q1.multiply(view_quat);

                prevMouseX = x;
                prevMouseY = y;


            }
        }

    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    public JPanel getPanel() {
        return this;
    }

    /**
     * Loads geometry on the caller's thread and resets centre and scale, but keeps translation and
     * rotation. The texture follows on the next GL pass.
     */
    public void display(String stimulusType) throws FileNotFoundException, IOException {
        obj = new ObjectGeometry();
        obj.read(stimulusType, ObjectGeometry.getImgFile(stimulusType));
        centre = new Point3f();
        scale = 1;
        newData = true; // tells render method to build the texture
    }

    public void animate() {
        // no animation of this panel
    }

    public boolean isAnimating() {
        return false;
    }
    
    public void displayResult(int result){
        // Converts a percentage to a fraction, so 75 gives 0.75.
        weight = (float) result/100.0f;
    }

    /**
     * Sets the user data to properties loaded from the specified file.
     * @param data 
     */
    public void setUserData(String data) {
        // Loads a properties file and applies it. Failures are shown in a dialog and not thrown.
        Properties p = new Properties();
        try {
            FileReader fr = new FileReader(data);
            try {
                p.load(fr);
            } finally {
                fr.close();
            }
            setUserData(p);
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, ex, "Error finding file " + data, JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, "IO error loading file " + data, JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e, "error parsing file " + data, JOptionPane.ERROR_MESSAGE);
        }
    }
    
    public void setUserData(URL url) {
        Properties p = new Properties();
        try {
            InputStream in = url.openStream();
            try {
                p.load(in);
            } finally {
                in.close();
            }
            // A missing lightingOn key parses as false. A missing vector key makes Scanner throw,
            // which the general catch reports, and the fields already assigned keep their new
            // values.
            lightsOn = Boolean.parseBoolean(p.getProperty("lightingOn"));
            lpos = parseVector(p.getProperty("lightPosition"), 4);
            lamb = parseVector(p.getProperty("lightAmbient"), 3);
            ldiff = parseVector(p.getProperty("lightDiffuse"), 3);
            lspec = parseVector(p.getProperty("lightSpecular"), 3);
            mamb = parseVector(p.getProperty("materialAmbient"), 3);
            mdiff = parseVector(p.getProperty("materialDiffuse"), 3);
            mspec = parseVector(p.getProperty("materialSpecular"), 3);
            memit = parseVector(p.getProperty("materialEmission"), 3);
            mshine = Float.parseFloat(p.getProperty("materialShine"));
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, ex, "IO error loading url " + url, JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e, "error parsing url " + url, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sets the user data from a properties object.
     * @param p
     * @throws Exception if errors in parsing
     */
    public void setUserData(Properties p) throws Exception {
        // Unlike the file and URL versions, this one lets parse errors reach the caller.
        lightsOn = Boolean.parseBoolean(p.getProperty("lightingOn"));
        lpos = parseVector(p.getProperty("lightPosition"), 4);
        lamb = parseVector(p.getProperty("lightAmbient"), 3);
        ldiff = parseVector(p.getProperty("lightDiffuse"), 3);
        lspec = parseVector(p.getProperty("lightSpecular"), 3);
        mamb = parseVector(p.getProperty("materialAmbient"), 3);
        mdiff = parseVector(p.getProperty("materialDiffuse"), 3);
        mspec = parseVector(p.getProperty("materialSpecular"), 3);
        memit = parseVector(p.getProperty("materialEmission"), 3);
        mshine = Float.parseFloat(p.getProperty("materialShine"));
    }
    
    /**
     * Always returns four floats: with len 3, "0.2 0.3 0.4" becomes {0.2, 0.3, 0.4, 1}. Tokens
     * after len are ignored, and parsing follows the default locale.
     */
    float[] parseVector(String s, int len)throws Exception{
        Scanner sc = new Scanner(s);
        float[] res = new float[4];
        for(int i = 0; i < len; i++){
            if (sc.hasNextFloat())
                res[i] = sc.nextFloat();
            else
                throw new Exception("Error parsing float[" + len + "] vector " + s);
        }
        if (len == 3){
            res[3] = 1;
        }
        return res;        
    }
    

}

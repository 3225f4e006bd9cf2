package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.Template;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.media.opengl.glu.GLU;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class MorphOffscreen extends Frame implements WindowListener, GLEventListener,
        MouseListener, MouseMotionListener, MouseWheelListener, ActionListener, ObjectDrawer{

    GLCanvas canvas;
    GLPbuffer offscreenColour;
    GLPbuffer offscreenRenderer;
    GLPbuffer textureRemapper;
    GLPbuffer inverseRenderer;
    GLAutoDrawable drawable;

    MorphableModel morph;

    // id of texture for the colour PCA components
    int TexID;
    int backgroundTexID;
    int diff, amb;

    int shapeCount;
    int colCount;
    int baseCount = 23;

    Vector3D translation = new Vector3D();
    Point3f centre;
    Quaternion view_quat = new Quaternion();
    float scale = 1.0f;
    float radius;
    float diffuseR = 0.7f;
    float diffuseG = 0.7f;
    float diffuseB = 0.7f;
    float ambientBrightnessR = 0.3f;
    float ambientBrightnessG = 0.3f;
    float ambientBrightnessB = 0.3f;
    float xscale = 1.0f;
    float yscale = 1.0f;
    float[] shapeWeights;
    float[] colourWeights;
    boolean offscreen = false;
    Vector3D lightDirection = new Vector3D();
    OffscreenListener offscreenColourListener;
    InverseFitterRenderListener inverseListener;
    RemapTextureListener textureListener;
    boolean imgReloaded = false;
    BufferedImage background;
    BufferedImage grabImg;
    boolean grabbing = false;
    int[] currentID;
    int[] subjectID;
    int[] diffID;
    GLPbuffer dpbuffer;
    DotProductListener dpl;
    MorphOffscreenRenderListener renderListener;
    CheckboxMenuItem colourBlendCheckbox;
    Template3D t3d = null;
    Template tem = null;
    BigMat Kmat = null;
    float[] gain = {1.0f, 1.0f, 1.0f};
    float[] offset = {0.0f, 0.0f, 0.0f};

    boolean textureChanged = false;
    BufferedImage newTex;

    public void display(GLAutoDrawable drawable) {
        GL gl = drawable.getGL();
        GLU glu = new GLU();

        // newTex is uploaded here, where the GL context is current, at the colour listener's
        // output size.
        if(textureChanged){
            gl.glBindTexture(GL.GL_TEXTURE_2D, offscreenColourListener.getOutputTexID());
            int w = offscreenColourListener.getWidth();
            int h = offscreenColourListener.getHeight();
            makeRGBTexture(gl, newTex, w, h);
            textureChanged = false;
        }
        
        // Initialise background texture
        if(imgReloaded){
            try {
                gl.glActiveTexture(GL.GL_TEXTURE0);
                gl.glBindTexture(GL.GL_TEXTURE_2D, backgroundTexID);
                // The background is resampled to 512 by 512 whatever its aspect ratio, so each
                // reload yields the same square texture size.
                BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(512, 512, BufferedImage.SCALE_DEFAULT), null);
                makeRGBTexture(gl, bimg);
                gl.glActiveTexture(GL.GL_TEXTURE0);
                imgReloaded = false;
                
                int w = getPowerOfTwo(bimg.getWidth());
                int h = getPowerOfTwo(bimg.getHeight());
                // Caps each side at 256, so the remap pbuffer is at most 256 by 256.
                w = w > 256 ? 256 : w;
                h = h > 256 ? 256 : h;
                
                GLCapabilities cap = new GLCapabilities();
                cap.setDoubleBuffered(false);

                int floatBits = 16;
                int texmode = GL.GL_RGB16F_ARB;
                int floatAlphaBits = 0;
                int floatDepthBits = 1;

                cap.setPbufferFloatingPointBuffers(true);
                cap.setRedBits(floatBits);
                cap.setGreenBits(floatBits);
                cap.setBlueBits(floatBits);
                cap.setAlphaBits(floatAlphaBits);
                cap.setDepthBits(floatDepthBits);

                // The remapper is rebuilt with 16-bit float colour rather than the 32-bit format
                // used in init. Sharing drawable's context keeps backgroundTexID valid inside it.
                textureRemapper.destroy();

                textureRemapper = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, w, h, drawable.getContext());

                // These locals shadow the xscale and yscale fields, which stay unchanged. For a
                // 640 by 480 background with w = h = 256, yscale = 640*256/(256*480) ≈ 1.33.
                float yscale = (float) (background.getWidth() * h)/(w * background.getHeight());
                float xscale = 1f;
                
                textureRemapper.removeGLEventListener(textureListener);

                textureListener = new RemapTextureListener(w, h, xscale, yscale, Kmat, t3d, tem, canvas.getHeight(), this);
                textureRemapper.addGLEventListener(textureListener);
                textureListener.setTex(backgroundTexID, offscreenColourListener.getOutputTexID());
            } catch (InterruptedException ex) {
                Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Clear any previous textures
        gl.glActiveTexture(gl.GL_TEXTURE4);
        // Units 1 to 4 are disabled so only unit 0's background texture affects the quad.
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glActiveTexture(gl.GL_TEXTURE3);
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glActiveTexture(gl.GL_TEXTURE2);
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glActiveTexture(gl.GL_TEXTURE1);
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glClearColor(0.05078125f, 0.05078125f, 0.49609375f, 1f);
        gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
        
        // Identity matrices make the quad's corners, (-1, -1) to (1, 1), fill the viewport
        // exactly.
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(gl.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        // Remove shader
        gl.glUseProgramObjectARB(0);
        // Draw texture as background
        gl.glActiveTexture(gl.GL_TEXTURE0);
        gl.glDisable(gl.GL_DEPTH_TEST);
        gl.glDisable(gl.GL_LIGHTING);
        gl.glDisable(gl.GL_LIGHT0);
        gl.glColor3f(1f, 1f, 1f);
        gl.glNormal3f(0f, 0f, 1f);

        float[] emissive = {1.0f, 1.0f, 1.0f};
        float[] diffuse = {1.0f, 1.0f, 1.0f};
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(emissive));
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(diffuse));

        gl.glDisable(gl.GL_TEXTURE_3D);
        gl.glEnable(gl.GL_TEXTURE_2D);
        gl.glBindTexture(gl.GL_TEXTURE_2D, backgroundTexID);
        gl.glShadeModel(gl.GL_FLAT);
        gl.glBegin(gl.GL_QUADS);
        gl.glTexCoord2f(0f, 0f);
        gl.glVertex3f(-1f, -1f, 0f);
        gl.glTexCoord2f(1f, 0f);
        gl.glVertex3f(1f, -1f, 0f);
        gl.glTexCoord2f(1f, 1f);
        gl.glVertex3f(1f, 1f, 0f);
        gl.glTexCoord2f(0f, 1f);
        gl.glVertex3f(-1f, 1f, 0f);
        gl.glEnd();

        // Clear depth buffer
        gl.glClear(gl.GL_DEPTH_BUFFER_BIT);
        
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPopMatrix();
        // Projection is pushed again so the model pass can load its own matrix. The pops at the
        // end of display balance this push and the modelview push made in either branch.
        gl.glPushMatrix();
 
        // Column-major, with clip w taken from eye z, so x and y are divided by z. A point at
        // (0.5, 0.25, 2) lands at (0.25, 0.125), and points with z below 0.125 fall outside the
        // depth range.
        double[] projMat=null;
        if(Kmat != null){
            projMat = new double[16];
            projMat[0]=1.0;
            projMat[5]=1.0;
            projMat[10]=0.2;
            projMat[11]=1.0;
            projMat[14]=0.1;
            gl.glLoadMatrixd(DoubleBuffer.wrap(projMat));
            gl.glMatrixMode(gl.GL_MODELVIEW);
            gl.glPushMatrix();
            double[] kmat = new double[16];
            // Copies Kmat into OpenGL's column-major order, so Kmat.get(i, j) is row i, column j.
            // Kmat must be at least 4 by 4.
            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 4; j++){
                    kmat[i + j*4] = Kmat.get(i, j);
                }
            }
            
            gl.glLoadMatrixd(DoubleBuffer.wrap(kmat));


            // Display projection info:
            boolean debug = true;
            if(debug){
                double[] modMat = new double[16];
                gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, DoubleBuffer.wrap(modMat));
                System.out.print("\nmodMat = {");
                for(int i = 0; i < 16; i++)
                    System.out.print(modMat[i]+", ");
                System.out.println("\n");

                int[] view=new int[4];
                gl.glGetIntegerv(GL.GL_VIEWPORT, IntBuffer.wrap(view));
                ArrayList<Point3d> coords = t3d.getCoords();
                ArrayList<Boolean> active = t3d.getActiveFlags();
                double[] X = new double[3];
                // Picks 10 random landmarks, and an inactive pick is retried by stepping i back,
                // so at least one active flag must be true. Because debug is always on, t3d, tem
                // and centre must be non-null whenever Kmat is set.
                for(int i = 0; i < 10; i++){
                    int j = (int)(Math.random()*coords.size());
                    Boolean bool = active.get(j);
                    if(bool == false){
                        // Choose another point
                        i--;
                    }else{
                        Point3d coord2=coords.get(j);
                        Point3d coord=new Point3d(coord2.x-centre.x, coord2.y-centre.y, coord2.z-centre.z);
                        Point2D.Float q = tem.getPoint(j);
                        // Flips the template y from top-down image rows to bottom-up window rows
                        // using the canvas height.
                        Point2D.Float p=new Point2D.Float(q.x, canvas.getHeight() - q.y -1);

                        glu.gluProject(coord.x, coord.y, coord.z, DoubleBuffer.wrap(modMat), DoubleBuffer.wrap(projMat),
                                IntBuffer.wrap(view), DoubleBuffer.wrap(X));
                        System.out.println("Original = ("+p.x+", "+p.y+"), Projected = ("+X[0]+", "+X[1]+", "+X[2]+")");
                    }
                }
            }
            
        }else{
            gl.glScalef(xscale, yscale, 1.0f);
            gl.glMatrixMode(gl.GL_MODELVIEW);
            gl.glPushMatrix();

        }
        // Translation:
        gl.glTranslated(translation.x, translation.y, translation.z);
        // Scaling
        gl.glScalef(1.0f, scale, 1.0f);
        // Rotation
        double[] aa = view_quat.getAngleAxis();
        // OpenGL applies these steps to each vertex in reverse order: shift by -centre, rotate,
        // stretch y by scale, then translate. So the model turns about its own centre.
        gl.glRotated(aa[0], aa[1], aa[2], aa[3]);
        gl.glTranslated(-centre.x, -centre.y, -centre.z);
        // Draw with texture
        gl.glBindTexture(gl.GL_TEXTURE_2D, offscreenColourListener.getOutputTexID());

        gl.glEnable(gl.GL_DEPTH_TEST);
        gl.glShadeModel(gl.GL_SMOOTH);
        // Reset material
        float[] em = {0.0f, 0.0f, 0.0f};
        // Emission is reset from the white used for the background, otherwise the model would
        // render fully bright.
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(em));
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(diffuse));

        // Reinitialise lights
        float[] lpos = {(float)lightDirection.x, (float)lightDirection.y, (float)lightDirection.z, 0f};
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_LIGHT0);
        // A w of 0 makes LIGHT0 directional. Its direction is transformed by the modelview current
        // at this call, so it follows the model transform set above.
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, FloatBuffer.wrap(lpos));
        float[] amb = {ambientBrightnessR, ambientBrightnessG, ambientBrightnessB, 1f};
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, FloatBuffer.wrap(amb));
        float[] diff = {diffuseR, diffuseG, diffuseB, 1f};
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, FloatBuffer.wrap(diff));

        if(colourBlendCheckbox.getState()){
            gl.glDisable(gl.GL_TEXTURE_2D);
            gl.glDisable(gl.GL_LIGHTING);
            gl.glDisable(gl.GL_LIGHT0);
            gl.glColor4f(offset[0], offset[1], offset[2], 0.5f);
            gl.glEnable(gl.GL_BLEND);
            // GL_ONE, GL_ZERO overwrites what is below, so the first pass writes the flat offset
            // colour unblended.
            gl.glBlendFunc(gl.GL_ONE, gl.GL_ZERO);
            draw_obj(gl);
            gl.glEnable(gl.GL_LIGHT0);
            gl.glEnable(gl.GL_LIGHTING);
            gl.glEnable(gl.GL_TEXTURE_2D);
            gl.glTexEnvi(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(gain));

            // Clearing depth lets the second pass, drawn over the same geometry, pass the depth
            // test instead of being rejected at equal depth.
            gl.glClear(gl.GL_DEPTH_BUFFER_BIT);
            // Weights the textured pass by one minus its alpha and the colour the first pass
            // already wrote by that alpha.
            gl.glBlendFunc(gl.GL_ONE_MINUS_SRC_ALPHA, gl.GL_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 0.25f);
            draw_obj(gl);
            gl.glDisable(gl.GL_BLEND);
       
        }else{
        // GL_REPLACE shows the texture as is, so the lighting set above has no effect on this
        // path.
        gl.glTexEnvi(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(gain));
        draw_obj(gl);
        }

        if(t3d != null){
            gl.glDisable(gl.GL_DEPTH_TEST);
            gl.glDisable(gl.GL_TEXTURE_2D);
            gl.glDisable(gl.GL_LIGHTING);

            gl.glMatrixMode(gl.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glMatrixMode(gl.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            
            gl.glBegin(gl.GL_POINTS);
            gl.glColor3f(1f, 0f, 0f);
            for(int i = 0; i < t3d.getCount(); i++){
                Point3d p = t3d.getPoint(i);
                Point2D.Double Q = convert3Dto2D(p);
                gl.glVertex2d(Q.x, Q.y);
            }
            gl.glEnd();
            gl.glBegin(gl.GL_POINTS);
            gl.glColor3f(0f, 1f, 0f);
            for(int i = 0; i < tem.size(); i++){
                Point2D.Float p = tem.getPoint(i);
                // Maps background pixels to normalised coordinates with y flipped: for a 640 by
                // 480 background, pixel (320, 239) maps to (0, 0). tem must be non-null whenever
                // t3d is.
                gl.glVertex2d((2*p.x)/(background.getWidth()) - 1f, (2*(background.getHeight() -1 - p.y))/(background.getHeight()) - 1f);
            }
            gl.glEnd();

            gl.glPopMatrix();
            gl.glMatrixMode(gl.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(gl.GL_MODELVIEW);
        }

        // Balances the modelview push from either branch and the projection push made after the
        // background.
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glFlush();
        // Reads back after glFlush, and the flag is cleared so each request yields one grab.
        if(grabbing){
            grabImg = grab(gl);
            grabbing = false;
        }
    }

    /**
     * DebugGL makes every GL call check for errors and throw. All pbuffers created here share this
     * context, so texture ids such as backgroundTexID and TexID work in each of them.
     */
    public void init(GLAutoDrawable drawable){
        try {
            drawable.setGL(new DebugGL(drawable.getGL()));
            this.drawable = drawable;
            GL gl = drawable.getGL();
            GLU glu = new GLU();

            String caps = gl.glGetString(gl.GL_EXTENSIONS);
            String[] capArray = caps.split(" ");
            boolean objectsSupported = false;
            boolean vertexSupported = false;
            boolean fragmentSupported = false;
            boolean renderTexture = false;
            for (int i = 0; i < capArray.length; i++) {
                if (capArray[i].equals("GL_ARB_shader_objects")) {
                    objectsSupported = true;
                } else if (capArray[i].equals("GL_ARB_vertex_shader")) {
                    vertexSupported = true;
                } else if (capArray[i].equals("GL_ARB_fragment_shader")) {
                    fragmentSupported = true;
                } else if (capArray[i].equals("WGL_ARB_render_texture")) {
                    renderTexture = true;
                }
            }

            // Exits the whole JVM unless all three ARB shader extensions are listed.
            if (!objectsSupported || !vertexSupported || !fragmentSupported) {
                System.out.println("Shader objects not supported, exiting");
                System.exit(0);
            }

            // Float pbuffers with 32 bits per channel including alpha, and minimal depth and
            // stencil.
            GLCapabilities cap = new GLCapabilities();

            cap.setDoubleBuffered(false);
            // Single buffered and render to float texture

            int floatBits = 32;
            int texmode = GL.GL_RGB32F_ARB;
            int floatAlphaBits = 32;
            int floatDepthBits = 1;
            int floatStencilBits = 1;

            cap.setPbufferFloatingPointBuffers(true);
            cap.setRedBits(floatBits);
            cap.setGreenBits(floatBits);
            cap.setBlueBits(floatBits);
            cap.setAlphaBits(floatAlphaBits);
            cap.setDepthBits(floatDepthBits);
            cap.setStencilBits(floatStencilBits);

            offscreenRenderer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, canvas.getWidth(), canvas.getHeight(), drawable.getContext());
            renderListener = new MorphOffscreenRenderListener(canvas.getWidth(), canvas.getHeight(), this);
            offscreenRenderer.addGLEventListener(renderListener);

            inverseRenderer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, canvas.getWidth(), canvas.getHeight(), drawable.getContext());
            inverseListener = new InverseFitterRenderListener(canvas.getWidth(), canvas.getHeight(), this);
            inverseRenderer.addGLEventListener(inverseListener);

            int[] texID = new int[1];
            gl.glGenTextures(1, IntBuffer.wrap(texID));
            backgroundTexID = texID[0];
            gl.glActiveTexture(GL.GL_TEXTURE0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, backgroundTexID);
            BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(512, 512, BufferedImage.SCALE_DEFAULT), null);
            makeRGBTexture(gl, bimg);

            // Must be set before display, which subtracts centre from every vertex.
            centre = morph.getCentre();

            lightDirection.x = 0.0f;
            lightDirection.y = 0.0f;
            lightDirection.z = -0.6f;
            ambientBrightnessR = 0.3f;
            ambientBrightnessG = 0.3f;
            ambientBrightnessB = 0.3f;
            diffuseR = 0.7f;
            diffuseG = 0.7f;
            diffuseB = 0.7f;

            // Combine average and components into a big 3D texture (need to scale these down)
            FloatImage[][] comps = new FloatImage[colCount+1][3];
            // Average
            for(int k = 0; k < 3; k++) comps[0][k] = morph.getColourAverage()[k];
            // Components -- these need to have the weight amplitudes multiplied in
            for(int i = 0; i < colCount; i++){
                FloatImage[] comp = morph.getColourComponent(i);
                // Slice 0 holds the average and slices 1 to colCount hold the components, each as
                // three channel images.
                for(int k = 0; k < 3; k++) comps[i+1][k] = comp[k];
            }
            float[] pciMaxWeights = morph.getMaxWeights(0, 255);
            
            // Convert texture images to a float array
            int w = getPowerOfTwo(comps[0][0].getWidth());
            int h = getPowerOfTwo(comps[0][0].getHeight());
            // d counts slices for the average plus the components. fimg must hold at least
            // comps.length slices; any extra slices stay zero.
            int d = getPowerOfTwo(comps.length);

            w = w > 256 ? 256 : w;
            h = h > 256 ? 256 : h;
            float[] fimg = new float[w * h * d * 3];

            int k = 0;
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    float x = (float) (i * comps[k][0].getWidth()) / w;
                    float y = (float) ((h - j - 1) * comps[k][0].getHeight()) / h;
                    for (int l = 0; l < 3; l++) {
                        // Layout is slice k, row j, column i, channel l. Rows are flipped, so row
                        // 0 samples the bottom of the source. Dividing by 256 maps 0..255 into [0,
                        // 1). With a 512-wide source and w = 256, x = 2*i.
                        fimg[k * w * h * 3 + (i + j * w) * 3 + l] = comps[k][l].sample(x, y) / 256f;
                    }
                }
            }

            // A component value times its maximum weight maps from [-256, 256] to [0, 1]: -256
            // gives 0 and 0 gives 0.5. pciMaxWeights needs at least colCount entries.
            for (k = 1; k < comps.length; k++) {
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        float x = (float) (i * comps[k][0].getWidth()) / w;
                        float y = (float) ((h - j - 1) * comps[k][0].getHeight()) / h;
                        for (int l = 0; l < 3; l++) {
                            // Scale component by its maximum weight and shift into [0, 1]
                            fimg[k * w * h * 3 + (i + j * w) * 3 + l] = (pciMaxWeights[k-1] * comps[k][l].sample(x, y)) / 512f + 0.5f;
                        }
                    }
                }
            }

            // The 3D colour texture lives on unit 3.
            gl.glActiveTexture(GL.GL_TEXTURE3);
            gl.glGenTextures(1, IntBuffer.wrap(texID));
            TexID = texID[0];
            // Bind texture and generate it
            gl.glBindTexture(GL.GL_TEXTURE_3D, TexID);

            make3DTexture(gl, fimg, texmode, w, h, d);
            // One weight per slice. Only the average starts weighted; component weights start at
            // zero.
            colourWeights = new float[d];
            colourWeights[0] = 1f;
            
            offscreenColour = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, w, h, drawable.getContext());
            
            offscreenColourListener = new OffscreenListener(fimg, w, h, d, w, h, 1, 2, floatBits, texmode, TexID);
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.addGLEventListener(offscreenColourListener);
            
            textureRemapper = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, w, h, drawable.getContext());
            float yscale = (float) (background.getWidth() * h)/(w * background.getHeight());
            float xscale = 1f;
            textureListener = new RemapTextureListener(w, h, xscale, yscale, Kmat, t3d, tem, canvas.getHeight(), this);
            textureRemapper.addGLEventListener(textureListener);
            textureListener.setTex(backgroundTexID, offscreenColourListener.getOutputTexID());
            
            radius = morph.getMaxRadius(centre)*1.0f;
            

            shapeWeights = new float[shapeCount];

            int[] max = new int[1];
            gl.glGetIntegerv(gl.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS_ARB, IntBuffer.wrap(max));
            System.out.println("Maximum ARB vertex textures = " + max[0]);
            System.out.println("Maximum vertex textures = " + max[0]);
            gl.glGetIntegerv(gl.GL_MAX_VERTEX_UNIFORM_COMPONENTS_ARB, IntBuffer.wrap(max));
            System.out.println("Maximum ARB uniform components = " + max[0]);

            float[] lpos = {5f, 5f, 10f, 0f};
            // Enable culling, lighting, depth test and normalisation
            gl.glEnable(gl.GL_CULL_FACE);
            gl.glEnable(gl.GL_LIGHTING);
            gl.glEnable(gl.GL_LIGHT0);
            gl.glEnable(gl.GL_DEPTH_TEST);
            gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, FloatBuffer.wrap(lpos));
            gl.glShadeModel(gl.GL_SMOOTH);
            gl.glEnable(GL.GL_NORMALIZE);
            // Replaces any earlier dpbuffer with a 32-bit float one without alpha.
            if (offscreen){
                floatBits = 32;
                texmode = GL.GL_RGB32F_ARB;
                floatAlphaBits = 0;
                floatDepthBits = 1;

                cap = new GLCapabilities();

                cap.setDoubleBuffered(false);
                cap.setPbufferFloatingPointBuffers(true);
                cap.setRedBits(floatBits);
                cap.setGreenBits(floatBits);
                cap.setBlueBits(floatBits);
                cap.setAlphaBits(floatAlphaBits);
                cap.setDepthBits(floatDepthBits);

                if (dpbuffer != null) {
                    dpbuffer.destroy();
                }
                dpbuffer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null,
                    canvas.getWidth(), canvas.getHeight(), drawable.getContext());

                dpl = new DotProductListener(canvas.getWidth(), canvas.getHeight());
                dpbuffer.addGLEventListener(dpl);
            }

            int pCount = baseCount + shapeCount + colCount;
            // One texture id per parameter: baseCount plus one per shape and colour component.
            diffID = new int[pCount];
            currentID = new int[4];
            subjectID = new int[2];

            subjectID = new int[2];
            gl.glGenTextures(2, IntBuffer.wrap(subjectID));

            gl.glGenTextures(pCount, IntBuffer.wrap(diffID));

            gl.glGenTextures(4, IntBuffer.wrap(currentID));
            gl.glGenTextures(2, IntBuffer.wrap(subjectID));

            // The colour pbuffer renders first, so the output texture that display binds for the
            // model is filled before any draw.
            offscreenColour.display();
            System.out.println("Init display");
            offscreenRenderer.display();
            view_quat.setAngleAxis(10, 1, 0, 0);

            gl.glFlush();
            // Blocks until every init command has completed.
            gl.glFinish();
        } catch (InterruptedException ex) {
            Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
}

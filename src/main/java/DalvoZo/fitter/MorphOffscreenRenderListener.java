/*
 * Renders one face-model frame into an OpenGL drawable and can copy the result back for the
 * fitter. init compiles a GLSL program and stores its uniform locations in the shared
 * MorphOffscreen object. reshape sets the camera and, when fitting off-screen, builds a float
 * pbuffer with its DotProductListener and allocates the float work textures. display draws a
 * full-screen background quad, then draws the current component through the shader, using values
 * it reads from MorphOffscreen on every frame. display then acts on and clears each one-shot grab
 * flag held in MorphOffscreen, and marks the frame complete so a caller polling getComplete knows
 * the frame and its copies are ready.
 */
package DalvoZo.fitter;

import Facemorph.ImageToJpeg;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.opengl.DebugGL;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;
import javax.vecmath.Point3d;

/** Off-screen renderer used by the fitter.
 * It draws the background image and then the current model component
 * through a GLSL shader that applies the PCA colour texture, lighting
 * and a colour adjustment, and can grab the result back from OpenGL.
 */
public class  MorphOffscreenRenderListener implements GLEventListener {

    /**
     * Size fixed at construction. reshape sizes the pbuffer, the float textures and the scaled
     * background from these fields rather than from its own arguments, and init derives the
     * frustum aspect from them.
     */
    int width;  // size of mask being created
    int height;

    /**
     * Set true only at the very end of display, after every requested grab; nothing in this class
     * sets it back to false, so a caller must reset it with setComplete(false) before waiting on
     * the next frame.
     */
    boolean complete = false;   // true when rendering has completed

    // for dealing with brightness and contrast adjustments
    int colMat;
    /**
     * Uniform locations of the shader's colourMat and offset, looked up once in init and reused by
     * display to reload the colour adjustment on each frame.
     */
    int colOffset;

    MorphOffscreen morphOffscreen;  // the main object doing all the work

    // matrices used to render the mask
    float[] modelViewMat = new float[16];
    /**
     * Filled by display only while saveMVPmat is true; the getters return these same arrays, which
     * are overwritten in place on the next such frame, so a caller that keeps them must copy them.
     */
    float[] projectionMat = new float[16];
    /**
     * When true, display skips the background quad and records both matrices after the full model
     * transform, just before draw_obj.
     */
    boolean saveMVPmat = false;

    // render any drawings into a drawable offscreen
    public MorphOffscreenRenderListener(int w, int h, MorphOffscreen mo) {
        super();
        // Only stores its arguments; textures, shaders and pbuffers are created later in init and
        // reshape, when a GL context is current.
        morphOffscreen = mo;
        width = w;
        height = h;
        
    }

    /** True when rendering done
     * @param done
     */
    public void setComplete(boolean done) {
        complete = done;
    }

    /** True when rendering done */
    public boolean getComplete() {
        return complete;
    }

    /** True if want to get the modelview and project matrices
     * @param val
     */
    public void setSaveMat(boolean val) {
        // Takes effect on the next display call and stays set until changed, so every later frame
        // also skips the background.
        saveMVPmat = val;
    }

    /** The projectionMatrix */
    public float[] getProjectionMat() {
        return projectionMat;
    }

    /** The modelViewMatrix */
    public float[] getModelViewMat() {
        return modelViewMat;
    }

    public void displayChanged(GLAutoDrawable drawable,
            boolean modeChanged,
            boolean deviceChanged)
    {}

    /**
     * Resets the projection and camera, rebuilds the fitting pbuffer and float work textures when
     * fitting off-screen, and re-uploads both background textures; it ends with glFinish, so all
     * uploads are done when it returns.
     */
    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        // Here width and height are the method parameters, which hide the fields of the same
        // names; only the aspect ratio below uses them.
        GL gl = drawable.getGL();
        // For a 640x480 drawable h is 0.75, so at the near plane 5 the frustum spans x in [-1,1]
        // and y in [-0.75,0.75], matching the window's aspect.
        float h = (float)height / (float)width;

        gl.glMatrixMode(GL.GL_PROJECTION);

        System.err.println("MorphOffscreenRenderListener: reshape");
        System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
        System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
        System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
        System.err.println();
        System.err.println("glLoadTransposeMatrixfARB() supported: " + gl.
                isFunctionAvailable("glLoadTransposeMatrixfARB"));

        gl.glLoadIdentity();
        // Near plane 5 and far plane 6000, with the camera moved back 600 below, keep a model
        // around the origin well inside the depth range.
        gl.glFrustum(-1.0, 1.0, -h, h, 5.0, 6000.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();        // camera is at origin
        gl.glTranslatef(0, 0, -600);    // move the camera back so can see objects
        
        // call initialization routines for any objects held in offscreen
        morphOffscreen.offscreenColour.display();

        // set up a floating point pbuffer if it's going to be used
        if (morphOffscreen.fitting && morphOffscreen.offscreen) {
            // A single-buffered 32-bit float RGB colour buffer with no alpha and a 1-bit depth
            // buffer.
            int floatBits = 32;
            int texmode = GL.GL_RGB32F_ARB;
            int floatAlphaBits = 0;
            int floatDepthBits = 1;
            GLCapabilities caps = new GLCapabilities();
            caps.setDoubleBuffered(false);
            caps.setPbufferFloatingPointBuffers(true);
            caps.setRedBits(floatBits);
            caps.setGreenBits(floatBits);
            caps.setBlueBits(floatBits);
            caps.setAlphaBits(floatAlphaBits);
            caps.setDepthBits(floatDepthBits);
            // The previous pbuffer is destroyed before a new one replaces it, so repeated reshape
            // calls do not keep extra pbuffers alive.
            if (morphOffscreen.dpbuffer != null) {
                morphOffscreen.dpbuffer.destroy();
            }

            // Passing this drawable's context as the share context lets the pbuffer and its
            // DotProductListener use the textures created below in this context.
            morphOffscreen.dpbuffer = GLDrawableFactory.getFactory().createGLPbuffer(caps, null, width, height,
                    drawable.getContext());
            morphOffscreen.dpl = new DotProductListener(width, height);
            morphOffscreen.dpbuffer.addGLEventListener(morphOffscreen.dpl);


            // set up all the fp textures for calculating in
            float[] data = new float[width*height*3];    // initial image contents
            // One zero-filled RGB32F texture of width*height per diffID entry, counting base,
            // shape and colour parameters together; for example, 1 + 10 + 10 parameters allocate
            // 21 textures.
            int pCount = morphOffscreen.baseCount + morphOffscreen.shapeCount + morphOffscreen.colCount;
            for (int i = 0; i < pCount; i++) {
                gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.diffID[i]);
                morphOffscreen.make2DTexture(gl, data, texmode, width, height);
            }

            // This loop and the two lines after it cover currentID[0] to currentID[3] with the
            // same float storage, so that array must hold at least four texture names.
            for (int i = 0; i < 3; i++) {
                gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.currentID[i]);
                morphOffscreen.make2DTexture(gl, data, texmode, width, height);
            }
            gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.currentID[3]);
            morphOffscreen.make2DTexture(gl, data, texmode, width, height);

            // load the background texture and its brightened version
            gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.subjectID[0]);
            BufferedImage bimg = null;
            try {
                // The background is scaled to the field size with smooth filtering before upload;
                // if the conversion is interrupted, the error is logged and bimg stays null when
                // makeRGBTexture is called.
                bimg = ObjectGeometry.ImageToBufferedImage(morphOffscreen.background.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), null);
            } catch (InterruptedException ex) {
                Logger.getLogger(MorphOffscreenRenderListener.class.getName()).log(Level.SEVERE, null, ex);
            }
            morphOffscreen.makeRGBTexture(gl, bimg);
            gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.subjectID[1]);
            // subjectID[1] holds a copy brightened by brightnessFudge; display shows it instead of
            // the plain background while fitting without a stencil grab.
            bimg = MorphableModel.getBrightenedVersion(bimg, morphOffscreen.brightnessFudge);
            morphOffscreen.makeRGBTexture(gl, bimg);

        }
        
        // load the background texture every time
        gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.subjectID[0]);
        BufferedImage bimg = null;
        try {
            bimg = ObjectGeometry.ImageToBufferedImage(morphOffscreen.background.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), null);
        } catch (InterruptedException ex) {
            Logger.getLogger(MorphOffscreenRenderListener.class.getName()).log(Level.SEVERE, null, ex);
        }
        morphOffscreen.makeRGBTexture(gl, bimg);
        gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.subjectID[1]);
        bimg = MorphableModel.getBrightenedVersion(bimg, morphOffscreen.brightnessFudge);
        morphOffscreen.makeRGBTexture(gl, bimg);
       
        
            
        // finish ensures that all are finished after this call
        gl.glFinish();

    }

    /** Display the mask into the pbuffer. */
    @Override
    public void display(GLAutoDrawable drawable) {

        // Draws two passes into one frame: a full-screen background quad with fixed-function
        // texturing, then the model through the shader; every matrix push is matched by a pop
        // before the grabs.
        GL gl = drawable.getGL();
        javax.media.opengl.glu.GLU glu = new javax.media.opengl.glu.GLU();
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // disable texture units 1 to 4 initially
        gl.glActiveTexture(gl.GL_TEXTURE4);
        // Units 1 to 4 are switched off for fixed-function texturing, so only unit 0 textures the
        // background quad; the shader later samples units 2 and 3 through its samplers regardless
        // of these enables.
        gl.glDisable(gl.GL_TEXTURE_2D);

        gl.glActiveTexture(gl.GL_TEXTURE3);
        gl.glDisable(gl.GL_TEXTURE_2D);

        gl.glActiveTexture(gl.GL_TEXTURE2);
        gl.glDisable(gl.GL_TEXTURE_2D);

        gl.glActiveTexture(gl.GL_TEXTURE1);
        gl.glDisable(gl.GL_TEXTURE_2D);

        gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL.GL_PROJECTION);
        // Both matrices are pushed and set to identity, so the quad's corners (-1,-1) and (1,1)
        // map straight to the viewport's corners; the pops further down bring back the camera set
        // up in reshape or init.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();        // camera is at origin for background
        
        // Program 0 returns to fixed-function drawing for the background quad.
        gl.glUseProgramObjectARB(0);    // make sure shaders are off

        gl.glActiveTexture(GL.GL_TEXTURE0);
        // Depth testing is off for the quad so that it can never hide the model; the depth buffer
        // is cleared after the quad as well.
        gl.glDisable(GL.GL_DEPTH_TEST);

        gl.glColor4f(1.0f, 1.0f, 1.0f, 0f); // max out contribution
        gl.glNormal3f(0.0f, 0.0f, 1.0f);
        float[] emissive = {1.0f, 1.0f, 1.0f};
        float[] diffuse = {1.0f, 1.0f, 1.0f};
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(emissive));
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(diffuse));

        // set up a quad the size of the screen if not calculating the modelView and projection matrices
        if (!saveMVPmat) {
            gl.glDisable(GL.GL_TEXTURE_3D);
            gl.glEnable(GL.GL_TEXTURE_2D);

            // While fitting, the brightened copy in subjectID[1] is the backdrop, except on a
            // stencil-grab frame, which uses backgroundTexID like the non-fitting case.
            if (morphOffscreen.fitting && !morphOffscreen.grabstencil) {
                gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.subjectID[1]); // display the brightened background
            } else {
                gl.glBindTexture(GL.GL_TEXTURE_2D, morphOffscreen.backgroundTexID); // display the background
            }
            gl.glShadeModel(gl.GL_FLAT);

            gl.glBegin(gl.GL_QUADS);

            // Texture corner (0,0) goes to screen corner (-1,-1), so the image's first row lies at
            // the bottom of the viewport.
            gl.glTexCoord2f(0, 0);
            gl.glVertex3f(-1.0f, -1.0f, 0.0f);

            gl.glTexCoord2f(1, 0);
            gl.glVertex3f(1.0f, -1.0f, 0.0f);

            gl.glTexCoord2f(1, 1);
            gl.glVertex3f(1.0f, 1.0f, 0.0f);

            gl.glTexCoord2f(0, 1);
            gl.glVertex3f(-1.0f, 1.0f, 0.0f);

            gl.glEnd();

        }

        // Clearing depth after the quad lets the model's depth test start fresh; the pop restores
        // the modelview saved before the quad, which holds the camera translation.
        gl.glClear(gl.GL_DEPTH_BUFFER_BIT);
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();
        // Popping then pushing leaves the camera projection on top with a saved copy beneath it,
        // so the changes below last only for this frame.
        gl.glPushMatrix();

        // Based on the camera (K) matrix construct an OpenGL projection matrix
        double[] projMat = null;
        // In column-major order this matrix gives clip x = x, y = y, z = 0.2z - 0.1 and w = z, so
        // normalized x and y are x/z and y/z; an eye point with z = 10 gets depth 0.2 - 0.01 =
        // 0.19, and only points with z of at least 1/12 pass the clip test, with no far limit.
        if (morphOffscreen.Kmat != null) {
            projMat = new double[16];
            projMat[0] = 1d;
            projMat[5] = 1d;
            projMat[10] = 0.2d; // these parameters control the clipping based on distance (z-values)
            projMat[11] = 1d;
            projMat[14] = -0.1d;
            gl.glLoadMatrixd(DoubleBuffer.wrap(projMat));
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPushMatrix();

            // Storing Kmat.get(i, j) at kmat[i + j*4] puts element (i, j) in the column-major slot
            // for row i and column j, so OpenGL receives Kmat as it is, not transposed; it
            // replaces the camera on the modelview stack.
            double[] kmat = new double[16];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    kmat[i + j * 4] = morphOffscreen.Kmat.get(i, j);
                }
            }
            gl.glLoadMatrixd(DoubleBuffer.wrap(kmat));
            
            boolean debug = false;
            if (debug) {
            
                double[] modMat = new double[16];
                gl.glGetDoublev(gl.GL_MODELVIEW_MATRIX, DoubleBuffer.wrap(modMat));
                System.out.print("\nmodMat = {");
                for (int i = 0; i < 16; i++) {
                    System.out.print(modMat[i] + ", ");
                }
                System.out.println("\n");
                int[] view = new int[4];
                gl.glGetIntegerv(gl.GL_VIEWPORT, IntBuffer.wrap(view));
                ArrayList<Point3d> coords = morphOffscreen.t3d.getCoords();
                ArrayList<Boolean> active = morphOffscreen.t3d.getActiveFlags();
                double[] X = new double[3];
                for (int i = 0; i < 10; i++) {
                    int j = (int) (Math.random() * coords.size());
                    Boolean bool = active.get(j);
                    if (!bool) {
                        i--;
                    } else {
                        Point3d coord2 = coords.get(j);
                        Point3d coord = new Point3d(coord2.x - morphOffscreen.centre.x, coord2.y - morphOffscreen.centre.y, coord2.z - morphOffscreen.centre.z);
                        Point2D.Float q = morphOffscreen.tem.getPoint(j);
                        Point2D.Float p = new Point2D.Float(q.x, morphOffscreen.canvas.getHeight() - q.y - 1);
                        glu.gluProject(coord.x, coord.y, coord.z, DoubleBuffer.wrap(modMat), DoubleBuffer.wrap(projMat), IntBuffer.wrap(view), DoubleBuffer.wrap(X));
                        System.out.println("Original = (" + p.x + ", " + p.y + "), Projected = (" + X[0] + ", " + X[1] + ", " + X[2] + ")");
                    }
                }
            } 
        } else {
            // Without a camera matrix, the frustum from reshape or init is scaled by xscale and
            // yscale on the projection stack, and the modelview still carries the camera
            // translation back by 600.
            gl.glScalef(morphOffscreen.xscale, morphOffscreen.yscale, 1.0f);
      
            
            gl.glMatrixMode(GL.GL_MODELVIEW);
            gl.glPushMatrix();
        }

        // translate and rotate the current mask, with mask mid-point at origin
        gl.glTranslated(morphOffscreen.translation.x, morphOffscreen.translation.y, morphOffscreen.translation.z);
        gl.glScalef(morphOffscreen.scale, morphOffscreen.scale, morphOffscreen.scale);
        double[] aa = morphOffscreen.view_quat.getAngleAxis();
        gl.glRotated(aa[0], aa[1], aa[2], aa[3]);
        gl.glTranslated(-morphOffscreen.centre.x, -morphOffscreen.centre.y, -morphOffscreen.centre.z);
      
        // set up the textures
        gl.glActiveTexture(gl.GL_TEXTURE2);
        // Unit 2 holds the colour listener's output texture, read by the subTexture sampler, and
        // unit 3 holds the 3D PCA texture, read by pcaTexture; init ties those samplers to these
        // unit numbers, so the two must change together.
        gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.offscreenColourListener.getOutputTexID());

        gl.glActiveTexture(gl.GL_TEXTURE3);
        gl.glBindTexture(GL.GL_TEXTURE_3D, morphOffscreen.TexID);

        // use the shader!
        gl.glUseProgramObjectARB(morphOffscreen.shaderProgHandle);

        // These uniforms are reloaded on every frame so that values changed in MorphOffscreen
        // between frames take effect; the locations come from init's lookup on this same program.
        gl.glUniform1fARB(morphOffscreen.colourWeightHandle, morphOffscreen.colourWeight);
        gl.glUniform1fARB(morphOffscreen.colourComponentHandle, morphOffscreen.colourComponent);
        gl.glUniform1fARB(morphOffscreen.shapeWeightHandle, morphOffscreen.shapeWeight);

        gl.glUniform3fARB(morphOffscreen.lightDir, (float) morphOffscreen.lightDirection.x, (float) morphOffscreen.lightDirection.y, (float) morphOffscreen.lightDirection.z);

        gl.glUniform3fARB(morphOffscreen.amb, morphOffscreen.ambientBrightnessR, morphOffscreen.ambientBrightnessG, morphOffscreen.ambientBrightnessB);
        gl.glUniform3fARB(morphOffscreen.diff, morphOffscreen.diffuseR, morphOffscreen.diffuseG, morphOffscreen.diffuseB);

        // set the colour adjustment values
        gl.glUniform3fARB(colOffset, morphOffscreen.offset[0], morphOffscreen.offset[1], morphOffscreen.offset[2]);
        // Because transpose is false, the nine values are read column by column, so column j is
        // gain[j] times (unit vector j plus k*(0.3, 0.59, 0.11)) with k = 1 - contrast; output
        // channel i is gain[i] times input i plus k*w_i*(gain[0]r + gain[1]g + gain[2]b). At
        // contrast 1 this is just diag(gain); at contrast 0 with unit gains, grey (0.5,0.5,0.5)
        // becomes (0.95, 1.385, 0.665) before offset is added.
        float[] mat = {morphOffscreen.gain[0] * (1.0f + (1.0f - morphOffscreen.contrast) * 0.3f), morphOffscreen.gain[0] * ((1.0f - morphOffscreen.contrast) * 0.59f), morphOffscreen.gain[0] * ((1.0f - morphOffscreen.contrast) * 0.11f),
            morphOffscreen.gain[1] * ((1.0f - morphOffscreen.contrast) * 0.3f), morphOffscreen.gain[1] * (1.0f + (1.0f - morphOffscreen.contrast) * 0.59f), morphOffscreen.gain[1] * ((1.0f - morphOffscreen.contrast) * 0.11f),
            morphOffscreen.gain[2] * ((1.0f - morphOffscreen.contrast) * 0.3f), morphOffscreen.gain[2] * ((1.0f - morphOffscreen.contrast) * 0.59f), morphOffscreen.gain[2] * (1.0f + (1.0f - morphOffscreen.contrast) * 0.11f)};
        gl.glUniformMatrix3fvARB(colMat, 1, false, FloatBuffer.wrap(mat));

        morphOffscreen.vertexBHandle = gl.glGetAttribLocationARB(morphOffscreen.shaderProgHandle, "vertexB");

        // Depth testing comes back on for the model, which, unlike the quad, must hide its own
        // farther surfaces.
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glShadeModel(gl.GL_SMOOTH);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        if (saveMVPmat) {
            // Read here, after every transform and before drawing, so the captured matrices are
            // exactly the ones used for this frame's vertices.
            gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, FloatBuffer.wrap(modelViewMat));
            gl.glGetFloatv(GL.GL_PROJECTION_MATRIX, FloatBuffer.wrap(projectionMat));
        }

        // display the current face component
        morphOffscreen.draw_obj(gl, morphOffscreen.currentComponent);
 
        // These pops undo the modelview and projection pushes above, leaving both stacks as
        // reshape or init set them for the next frame.
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPopMatrix();

        gl.glFlush();
        // glFinish waits for the draw to complete, so the grabs below read the finished frame.
        gl.glFinish();

        // now copy the pixels into the target buffer, if requested
        if (morphOffscreen.grabbing) {
            // Each grab request is a one-shot flag in MorphOffscreen that is acted on once and
            // then cleared, so a caller must set it again for every frame it wants copied;
            // grab(gl) returns an image kept in grabImg, while the float form writes into
            // grabtarget.
            morphOffscreen.grabImg = morphOffscreen.grab(gl);
            morphOffscreen.grabbing = false;
        }
        if (morphOffscreen.grabfloat) {
            morphOffscreen.grab(gl, morphOffscreen.grabtarget);
            morphOffscreen.grabfloat = false;
            gl.glFlush();
            gl.glFinish();
        }
        if (morphOffscreen.grabtexture) {
            gl.glBindTexture(gl.GL_TEXTURE_2D, morphOffscreen.targetTexID);
            // Copies the canvas-sized area from the lower-left corner of the frame into level 0 of
            // targetTexID at offset (0,0); that texture must already exist and be at least the
            // canvas size.
            gl.glCopyTexSubImage2D(gl.GL_TEXTURE_2D, 0, 0, 0, 0, 0,
                morphOffscreen.canvas.getWidth(), morphOffscreen.canvas.getHeight());
            morphOffscreen.grabtexture = false;
            gl.glFlush();
            gl.glFinish();

            boolean debug = false;
            if (debug) {

                int width = morphOffscreen.canvas.getWidth();
                int height = morphOffscreen.canvas.getHeight();
                float[] data = new float[3 * width * height];
                gl.glGetTexImage(gl.GL_TEXTURE_2D, 0, gl.GL_RGB, gl.GL_FLOAT, FloatBuffer.wrap(data));
                gl.glFlush();
                gl.glFinish();
                BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        Color c = new Color(data[(x + y * width) * 3], data[(x + y * width) * 3 + 1],
                            data[(x + y * width) * 3 + 2]);
                        bimg.setRGB(x, height - 1 - y, c.getRGB());
                    }
                }
                try {
                    FileOutputStream out = new FileOutputStream("output" + morphOffscreen.counter + ".jpg");
                    ImageToJpeg.writeJpeg(bimg, out, width, height);
                    morphOffscreen.counter++;
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        // if the stencil grab is turned on then grab that buffer too
        if (morphOffscreen.grabstencil) {
            // The stencil grab fills grabtarget and stenciltarget together; it runs after the
            // colour copies, so every requested grab is done before complete is set.
            morphOffscreen.grab(gl, morphOffscreen.grabtarget, morphOffscreen.stenciltarget);
            morphOffscreen.grabstencil = false;
        }
        // Marks the frame done only after the flushes and copies above.
        setComplete(true);
    }


    // vertex/fragment programs used to display models with a 2D texture
      private String vertexProgram2 =
                "varying vec3 LightIntensity;" +
                "varying vec2 texCoord;" +
                "uniform vec3 LightDirection;" +    // direction to light (in camera coords)
                "uniform float shapeWeight;" +  // weight for shape
                "uniform float SpecularContribution;" +
                "uniform vec3 DiffuseContribution;" +
                "uniform vec3 AmbientContribution;" +
                "attribute vec3 vertexB;" +
                "" +
                "void main(void) {" +
                "   vec4 vB = vec4(vertexB, 0.0); " +
                "   vec4 vert = gl_Vertex + vB*shapeWeight; " +
                "" +
                "   vec3 lightVec   = normalize(LightDirection); " +
                "" +
                "   vec3 norm = normalize(gl_NormalMatrix * gl_Normal); " +
                "   vec3 ecPosition = vec3(gl_ModelViewMatrix * vert); " +
                "" +
                "   float diffuse   = max(abs(dot(lightVec, norm)), 0.0); " +
                "" +
                "   vec3 reflectVec = reflect(-lightVec, norm); " +
                "   vec3 viewVec    = normalize(-ecPosition); " +
                "   float spec = max(abs(dot(reflectVec, viewVec)), 0.0); " +
                "   spec = pow(spec, 2.0); " +
                "" +
                "   LightIntensity.r  = DiffuseContribution.r * diffuse + SpecularContribution * spec + AmbientContribution.r; " +
                "   LightIntensity.g  = DiffuseContribution.g * diffuse + SpecularContribution * spec + AmbientContribution.g; " +
                "   LightIntensity.b  = DiffuseContribution.b * diffuse + SpecularContribution * spec + AmbientContribution.b; " +
                "" +
                "   gl_Position     = gl_ModelViewProjectionMatrix * vert; " +
                "   texCoord    = gl_MultiTexCoord0.st;" +
                "}" ;


    private String vertexProgram =
            "varying vec3 LightIntensity;" +
            "varying vec2 texCoord;" +
            "uniform vec3 LightDirection;" +    // direction to light (in camera coords)
            "uniform float shapeWeight;" +  // weight for shape
            "uniform float SpecularContribution;" +
            "uniform vec3 DiffuseContribution;" +
            "uniform vec3 AmbientContribution;" +
            "attribute vec3 vertexB;" +
            "" +
            "void main(void) {" +
            "   vec4 vB = vec4(vertexB, 0.0); " +
            "   vec4 vert = gl_Vertex + vB*shapeWeight; " +
            "" +
            "   vec3 ecPosition = vec3(gl_ModelViewMatrix * vert); " +
            "   vec3 norm = normalize(gl_NormalMatrix * gl_Normal); " +
            "   vec3 lightVec   = normalize(LightDirection); " +
            "   vec3 reflectVec = reflect(-lightVec, norm); " +
            "   vec3 viewVec    = normalize(-ecPosition); " +
            "" +
            "   float diffuse   = max(abs(dot(lightVec, norm)), 0.0); " +
            "   float spec      = 0.0; " +
            "" +
            "   if (diffuse > 0.0) { " +
            "       spec = max(abs(dot(reflectVec, viewVec)), 0.0); " +
            "       spec = pow(spec, 2.0); " +
            "   } " +
            "   LightIntensity.r  = DiffuseContribution.r * diffuse + SpecularContribution * spec + AmbientContribution.r; " +
            "   LightIntensity.g  = DiffuseContribution.g * diffuse + SpecularContribution * spec + AmbientContribution.g; " +
            "   LightIntensity.b  = DiffuseContribution.b * diffuse + SpecularContribution * spec + AmbientContribution.b; " +
            "" +
            "   gl_Position     = gl_ModelViewProjectionMatrix * vert; " +
            "   texCoord    = gl_MultiTexCoord0.st;" +
            "}" ;


    /**
     * For each fragment: sample subTexture on unit 2, then add the PCA colour mode taken from
     * depth colourComponent of the 3D texture, shifted by -0.5 so that a stored 0.5 means no
     * change and scaled by colourWeight; a stored 0.7 with weight 2 adds 0.4. The sum is
     * multiplied per channel by the vertex lighting, passed through colourMat with offset added,
     * and written with alpha 1.
     */
    private String fragmentProgram =
            "uniform sampler2D subTexture;" +
            "uniform sampler3D pcaTexture;" +
            "uniform float colourWeight;" +
            "uniform float colourComponent;" +
            "uniform mat3 colourMat;" +
            "uniform vec3 offset;" +
            "varying vec3 LightIntensity;" +
            "varying vec2 texCoord;" +
            "void main(void) {" +
            "    vec3  texColor;" +
            "    texColor =  texture2D(subTexture, texCoord.st).rgb; " +
            "" +
            "    vec3 pcaColour;" +
            "    pcaColour = texture3D(pcaTexture, vec3(texCoord.st, colourComponent)).rgb - vec3(0.5, 0.5, 0.5);" +
            "    texColor += pcaColour*colourWeight;" +
            "" +
            "    texColor *= LightIntensity;" +
            "    texColor = colourMat*texColor + offset;" +
            "    gl_FragColor = vec4 (texColor, 1.0);" +
            "}" ;


        // initialize openGL
    @Override
    public void init(GLAutoDrawable drawable) {

        // Compiles and links vertexProgram2 with fragmentProgram, looks up and sets every uniform,
        // and sets the initial GL state. The DebugGL wrapper checks for a GL error after each
        // call. Any compile, link or validate failure is reported to the caller as a GLException.
        drawable.setGL(new DebugGL(drawable.getGL()));

        GL gl = drawable.getGL();

        int vertexShaderHandle = gl.glCreateShaderObjectARB(gl.GL_VERTEX_SHADER_ARB);
        int fragShaderHandle = gl.glCreateShaderObjectARB(gl.GL_FRAGMENT_SHADER_ARB);

        // allocate space for the program length and status results
        int[] progLen = new int[1];
        // progLen serves twice: as the source-length array for glShaderSourceARB and as the output
        // slot for each status query, where a status of 0 means failure.
        try {
            String[] progs = new String[1];
            // vertexProgram2 moves each vertex by vertexB*shapeWeight with w 0, so the offset
            // ignores translation, and it takes the absolute value of the light and reflection dot
            // products, so both sides of a surface are lit alike.
            progs[0] = vertexProgram2;

            // Passing the exact length means the source string does not need to be
            // null-terminated.
            progLen[0] = progs[0].length();

            gl.glShaderSourceARB(vertexShaderHandle, 1, progs, IntBuffer.wrap(progLen));
            gl.glCompileShaderARB(vertexShaderHandle);
            gl.glGetObjectParameterivARB(vertexShaderHandle, gl.GL_OBJECT_COMPILE_STATUS_ARB, IntBuffer.wrap(progLen));
            if (progLen[0] == 0) {
                System.out.println("Error compiling vertex shader object, exiting");
                throw new GLException("Error compiling vertex shader object");
            }
            System.out.println("Compiled vertex shader object");

            progs[0] = fragmentProgram;
            progLen[0] = progs[0].length();
            gl.glShaderSourceARB(fragShaderHandle, 1, progs, IntBuffer.wrap(progLen));
            gl.glCompileShaderARB(fragShaderHandle);
            gl.glGetObjectParameterivARB(fragShaderHandle, gl.GL_OBJECT_COMPILE_STATUS_ARB, IntBuffer.wrap(progLen));
            if (progLen[0] == 0) {
                System.out.println("Error compiling fragment shader object, exiting");
                throw new GLException("Error compiling fragment shader object");
            }
            System.out.println("Compiled fragment shader object");

        } catch (Exception e) {
            // Any failure inside the block, including the GLExceptions thrown there, is printed
            // and rethrown as a new GLException that carries only the message text.
            System.out.println(e);
            throw new GLException(e.toString());
        }
        morphOffscreen.shaderProgHandle = gl.glCreateProgramObjectARB();

        gl.glAttachObjectARB(morphOffscreen.shaderProgHandle, vertexShaderHandle);
        gl.glAttachObjectARB(morphOffscreen.shaderProgHandle, fragShaderHandle);

        gl.glLinkProgramARB(morphOffscreen.shaderProgHandle);
        gl.glGetObjectParameterivARB(morphOffscreen.shaderProgHandle, gl.GL_OBJECT_LINK_STATUS_ARB, IntBuffer.wrap(progLen));
        if (progLen[0] == 0) {
            System.out.println("Error compiling shader object, exiting");
            throw new GLException("Error linking shader program");
        }

        // The program must be in use for the glUniform calls below, since they act on the current
        // program.
        gl.glUseProgramObjectARB(morphOffscreen.shaderProgHandle);  // turn on shader

        float[] pos = {0.0f, 0.0f, 0.7f, 0.0f};
        float[] red = {0.8f, 0.1f, 0.0f, 1.0f};
        float[] green = {0.0f, 0.8f, 0.2f, 1.0f};
        float[] blue = {0.2f, 0.2f, 1.0f, 1.0f};

        // set up uniform variables
        morphOffscreen.lightDir = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "LightDirection");
        // Each uniform gets a starting value here; display reloads all of them except
        // SpecularContribution and the two samplers.
        gl.glUniform3fARB(morphOffscreen.lightDir, (float) morphOffscreen.lightDirection.x, (float) morphOffscreen.lightDirection.y, (float) morphOffscreen.lightDirection.z);

        morphOffscreen.shapeWeightHandle = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "shapeWeight");
        gl.glUniform1fARB(morphOffscreen.shapeWeightHandle, morphOffscreen.shapeWeight);

        morphOffscreen.colourWeightHandle = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "colourWeight");
        gl.glUniform1fARB(morphOffscreen.colourWeightHandle, morphOffscreen.colourWeight);

        morphOffscreen.colourComponentHandle = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "colourComponent");
        gl.glUniform1fARB(morphOffscreen.colourComponentHandle, morphOffscreen.colourComponent);

        // diffuse, specular and ambient lighting contributions
        morphOffscreen.diff = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "DiffuseContribution");
        gl.glUniform3fARB(morphOffscreen.diff, morphOffscreen.diffuseR, morphOffscreen.diffuseG, morphOffscreen.diffuseB);
        morphOffscreen.spec = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "SpecularContribution");
        // SpecularContribution is set only here, so every frame uses a specular weight of 0.1.
        gl.glUniform1fARB(morphOffscreen.spec, 0.1f);
        morphOffscreen.amb = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "AmbientContribution");
        gl.glUniform3fARB(morphOffscreen.amb, morphOffscreen.ambientBrightnessR, morphOffscreen.ambientBrightnessG, morphOffscreen.ambientBrightnessB);

        int subTextureHandle = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "subTexture");
        // Sampler values are texture unit numbers: subTexture reads unit 2 and pcaTexture reads
        // unit 3, matching the bindings display makes.
        gl.glUniform1iARB(subTextureHandle, 2);

        int pcaTextureHandle = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "pcaTexture");
        gl.glUniform1iARB(pcaTextureHandle, 3);

        colOffset = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "offset");
        gl.glUniform3fARB(colOffset, morphOffscreen.offset[0], morphOffscreen.offset[1], morphOffscreen.offset[2]);

        colMat = gl.glGetUniformLocationARB(morphOffscreen.shaderProgHandle, "colourMat");
        // This starting matrix differs from the one display builds: its diagonal is gain + 1 plus
        // the contrast term, so contrast 1 with zero gains gives the identity; display replaces it
        // before each draw.
        float[] mat = {morphOffscreen.gain[0] + 1.0f + (1.0f - morphOffscreen.contrast) * 0.3f, (1.0f - morphOffscreen.contrast) * 0.59f, (1.0f - morphOffscreen.contrast) * 0.11f,
            (1.0f - morphOffscreen.contrast) * 0.3f, morphOffscreen.gain[1] + 1.0f + (1.0f - morphOffscreen.contrast) * 0.59f, (1.0f - morphOffscreen.contrast) * 0.11f,
            (1.0f - morphOffscreen.contrast) * 0.3f, (1.0f - morphOffscreen.contrast) * 0.59f, morphOffscreen.gain[2] + 1.0f + (1.0f - morphOffscreen.contrast) * 0.11f};
        gl.glUniformMatrix3fvARB(colMat, 1, false, FloatBuffer.wrap(mat));

        morphOffscreen.vertexBHandle = gl.glGetAttribLocationARB(morphOffscreen.shaderProgHandle, "vertexB");

        // Validation checks the program against the current GL state, including the
        // sampler-to-unit assignments just made, and a failure throws just as a compile error
        // does.
        gl.glValidateProgramARB(morphOffscreen.shaderProgHandle);

        gl.glGetObjectParameterivARB(morphOffscreen.shaderProgHandle, gl.GL_OBJECT_VALIDATE_STATUS_ARB, IntBuffer.wrap(progLen));
        if (progLen[0] == 0) {
            System.out.println("Error validating shader object, exiting");
            throw new GLException("Error validating shader program");
        }

        // Back faces are culled, and fixed-function lighting is off because the shader computes
        // LightIntensity itself.
        gl.glEnable(gl.GL_CULL_FACE);
        gl.glDisable(GL.GL_LIGHTING);   // disable fixed lighting
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glShadeModel(gl.GL_SMOOTH);
        gl.glEnable(gl.GL_NORMALIZE);

        // set up the initial projection and camera
        
        float h = (float)height / (float)width;

        // Here height and width are the fields, so the frustum aspect follows the constructor's
        // size until reshape resets it.
        gl.glMatrixMode(GL.GL_PROJECTION);

        System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
        System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
        System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
        System.err.println();
        System.err.println("glLoadTransposeMatrixfARB() supported: " + gl.
                isFunctionAvailable("glLoadTransposeMatrixfARB"));

        gl.glLoadIdentity();
        gl.glFrustum(-1.0, 1.0, -h, h, 5.0, 6000.0);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();        // camera is at origin
        gl.glTranslatef(0, 0, -600);    // move the camera back so can see objects

        // The stencil clear value is 0 and stencil testing is on; no stencil function or operation
        // is set here, so GL's defaults apply until other code changes them.
        gl.glClearStencil(0);
        gl.glEnable(GL.GL_STENCIL_TEST);        
    }
}

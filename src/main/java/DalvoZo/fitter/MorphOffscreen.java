/*
 * Opens an AWT window that shows a morphable model, built from shape and colour components read at
 * start-up, drawn over a background image, and fits the model's parameters to that image. A flat
 * parameter vector links the parts: entries 0–6 hold scale, translation and rotation, 7–15 hold
 * lighting, and shape weights then colour weights start at baseCount. getParameters and
 * setParameters move values between that vector and the fields that display and the offscreen
 * pbuffers read. Each fitter changes parameters, calls recalculate and redisplays the colour pass,
 * then renders into float images or textures to measure error against the subject. Menu actions
 * run single fits, batch runs over image lists, and export of parameters, fitted images and
 * projected landmark templates. init must run before any render or fit, because it creates the
 * pbuffers, listeners and texture ids that those steps use.
 */
package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.Template;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;

import com.sun.opengl.util.Animator;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.swing.ImageIcon;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import java.awt.geom.Point2D;
import java.nio.DoubleBuffer;
import javax.media.opengl.DebugGL;
import javax.media.opengl.glu.GLU;
import javax.vecmath.Point3d;
import DalvoZo.math.Matrix3D;
import DalvoZo.math.Triangle;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.imageio.ImageIO;
import javax.vecmath.TexCoord2f;
import Facemorph.ImageToJpeg;
import Facemorph.PCA;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.StreamTokenizer;
import Facemorph.Filter;
import Facemorph.Pyramid;
import Facemorph.Transformer;
import DalvoZo.math.Triangle3D;
import java.awt.Graphics;
import java.io.OutputStream;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;
import Facemorph.PCW;
import Facemorph.PowellException;

/**
 * Passed as this to every render listener and fitter built here; they read its fields and call
 * back its render, parameter and draw methods. GL calls in this class run inside the
 * GLEventListener callbacks or in helpers handed their GL object, so event handlers only set flags
 * such as imgReloaded or textureChanged for the next display to act on.
 */
public class MorphOffscreen extends Frame implements WindowListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, ActionListener, ObjectDrawer {

    /**
     * Keeps redisplaying the canvas. It is started last in the constructor. Menu actions stop it
     * while a modal file dialog is open and start it again on each way out of that action,
     * including cancel and read errors.
     */
    Animator animator;
    GLCanvas canvas;
    /**
     * offscreenColour blends the colour components into the model texture. offscreenRenderer and
     * inverseRenderer render the model into float buffers for the fitters. textureRemapper maps
     * the background into texture space. init creates them all sharing the canvas context, so
     * texture ids are valid in each. reshape recreates the two renderers and display recreates the
     * remapper, destroying the old buffer first each time.
     */
    GLPbuffer offscreenShape, offscreenColour, offscreenRenderer, textureRemapper, inverseRenderer;
    /**
     * Canvas drawable saved by init. render(Pyramid...) and the texture estimators call its
     * display to draw and grab a frame from outside a GL callback.
     */
    GLAutoDrawable drawable;
    MorphableModel morph;

    int objlist;
    int TexID;
    int srcID, tgtID;
    int shaderProgHandle;
    int lightDir;
    int shapeWeightHandle, colourWeightHandle;
    int vertexBHandle;
    int colourComponentHandle;
    /**
     * Texture id of the background image. init uploads it at 512x512 on texture unit 0, and
     * display uploads it again after setImage.
     */
    int backgroundTexID;
    int diff, amb, spec;
    /**
     * Texture the offscreen pass should draw into; render(int) sets it together with grabtexture.
     */
    int targetTexID;
    /**
     * Taken from the second and fourth command-line arguments. They size the parameter vector, the
     * scrollbars and the weight arrays.
     */
    int shapeCount, colCount;
    int shapeW, shapeH;
    /**
     * Index of the shape component last changed by a right-button drag.
     */
    int currentComponent;
    /**
     * Number of entries before the model weights in the parameter vector. Shape weights start at
     * this index and colour weights follow them. With shapeCount 10 and colCount 5 the vector has
     * 38 entries: shapes at 23–32 and colours at 33–37.
     */
    int baseCount = 23;

    /**
     * Added after rotation and scale in both display and convert3Dto2D. The mouse wheel changes z,
     * and a middle-button drag changes x and y by one unit per pixel.
     */
    Vector3D translation = new Vector3D();
    /**
     * Rotation stored as axis times angle in degrees, so (0, 30, 0) means 30 degrees about y.
     * getParameters writes it from view_quat; setRigidBodyParameters and sampleImage rebuild
     * view_quat from it.
     */
    Vector3D rotation = new Vector3D();
    /**
     * Model centre, set by init. display, convert3Dto2D and sampleImage subtract it before
     * rotating, so the model turns about this point. It is null until init runs.
     */
    Point3f centre;
    /**
     * Current model rotation. display passes its angle straight to glRotated, so the angle is in
     * degrees. Left-button drags compose new turns with it.
     */
    Quaternion view_quat = new Quaternion();
    float scale = 1.0f;
    /**
     * Largest distance of any vertex from centre, set in init. draw_obj(gl, data) uses it to undo
     * the [0,1] packing of positions.
     */
    float radius;
    /**
     * Light colours for LIGHT0, pushed to GL on every display. These start values match init;
     * initialiseLights sets all six to 0.5 before each fit.
     */
    float diffuseR = 0.7f, diffuseG = 0.7f, diffuseB = 0.7f;
    float ambientBrightnessR = 0.3f, ambientBrightnessG = 0.3f, ambientBrightnessB = 0.3f;
    float componentValue;
    /**
     * shapeWeight is copied from shapeWeights by mouseDragged. Some fitters set shapeWeight or
     * colourWeight to zero after each derivative pair instead of stepping back.
     */
    float shapeWeight;
    float colourWeight;
    float colourComponent;
    /**
     * Extra x and y scale applied to the projection in display when Kmat is null. The offscreen
     * fit entries set yscale so the image keeps its aspect ratio in a square fitting buffer, and
     * reset both to 1 when done.
     */
    float xscale = 1.0f, yscale = 1.0f;
    /**
     * Reset to 1 by the Taylor and inverse fit entries.
     */
    float contrast = 1.0f;

    /**
     * shapeWeights has shapeCount entries, all zero after init; recalculate adds each weight times
     * its component to the mean vertices. colourWeights has one slot per 3D texture layer: slot 0
     * is the mean colour, kept at 1, and colour component i sits at slot i+1.
     */
    float[] shapeWeights;
    float[] colourWeights;
    float[] shapeData;

    /**
     * True between a right-button press and its release.
     */
    boolean mouseRButtonDown;

    /**
     * True while a fit runs. reshape rebuilds the GPU dot-product textures only when both fitting
     * and offscreen are set.
     */
    boolean fitting = false;
    /**
     * Selects the GPU fitting path, where errors and dot products come from dpbuffer instead of
     * CPU float images. init creates dpbuffer only when this is set.
     */
    boolean offscreen = false;
    /**
     * Set at the end of reshape and cleared by resizeScreen just before it resizes the canvas, so
     * it shows whether the last requested size has been applied.
     */
    boolean reshapeComplete = false;

    int prevMouseX, prevMouseY;
    int borderwidth, borderheight;
    /**
     * Amount passed to MorphableModel.getBrightenedVersion when reshape builds the second subject
     * texture.
     */
    int brightnessFudge = 50;

    /**
     * Canvas size as last set by reshape or setImage. convert3Dto2D takes the aspect ratio of its
     * projection from these values.
     */
    int width, height;

    /**
     * Direction of LIGHT0. display sends it with w = 0, which OpenGL treats as a directional
     * light.
     */
    Vector3D lightDirection = new Vector3D();

    /**
     * Listeners for the colour pass, the inverse renderer and the texture remapper. The colour
     * listener's output texture is the one display binds when it draws the model.
     */
    OffscreenListener offscreenShapeListener, offscreenColourListener;
    InverseFitterRenderListener inverseListener;
    RemapTextureListener textureListener;

    /**
     * Choose which shape and which colour component a right-button drag edits. Each runs from 0 to
     * its count minus one, because the visible amount is 1.
     */
    Scrollbar shapeSelector;
    Scrollbar colourSelector;

    /**
     * Set on every right-button drag.
     */
    boolean listChanged = false;
    /**
     * Set by setImage on the event thread and cleared by display, which uploads the new background
     * while the GL context is current.
     */
    boolean imgReloaded = false;

    Button recalcButton, powellButton;

    /** New coordinates, used for temporarily storing coordinates. */
    Vector3f[] newCoords;
    /**
     * background is the full-size subject. resizedBackground is the image fitted at the current
     * pyramid level and is reset to background after a fit. grabImg receives the read-back frame
     * when grabbing is set.
     */
    BufferedImage background, grabImg, resizedBackground;

    /**
     * Requests to the rendering passes. display in this class consumes grabbing and stores the
     * frame in grabImg. The render methods set grabfloat, grabtexture and grabstencil together
     * with grabtarget, targetTexID, stenciltarget and backgroundtarget just before they display
     * offscreenRenderer or inverseRenderer.
     */
    boolean grabbing = false;
    boolean grabfloat = false;
    boolean grabtexture = false;
    boolean grabstencil = false;
    FloatImage[] grabtarget;
    FloatImage[] backgroundtarget;

    /**
     * Float textures for the GPU fit, created in init. currentID[0] holds the render at the
     * current parameters, [2] the render at the lower step, [1] a difference and [3] a product
     * that is read back. subjectID[0] is the subject and [1] its brightened copy. diffID holds one
     * derivative texture per parameter.
     */
    int[] currentID, subjectID;
    int[] diffID;

    /**
     * Pbuffer and listener that subtract or multiply two textures into a third and return a
     * reduced result. They are built only when offscreen is set.
     */
    GLPbuffer dpbuffer;
    DotProductListener dpl;
    /**
     * Listener on offscreenRenderer, built with this frame. It can save the modelview and
     * projection matrices that the inverse render reuses.
     */
    MorphOffscreenRenderListener renderListener;

    MenuItem openShapeMenuItem, openColourMenuItem, grabMenuItem, fitMenuItem, pFitMenuItem;
    MenuItem gFitMenuItem, bFitMenuItem, tFitMenuItem, loadMenuItem, batchAlignMenuItem;
    MenuItem saveAlignmentMenuItem, batchFitMenuItem, fitToTemplateMenuItem, saveObjMenuItem;
    MenuItem batchFitToTemplateMenuItem, ifitMenuItem, trackMenuItem;
    /**
     * When checked, display draws the model twice, first flat in the offset colour and then
     * textured, and blends the two passes.
     */
    CheckboxMenuItem colourBlendCheckbox;

    /**
     * Per-component 3D landmark shifts from getTemplateComponents. Entry 0 holds one Boolean per
     * template point; each later entry holds one Point3d per usable point.
     */
    ArrayList shifts[];
    /**
     * Images still waiting for Save Alignment; the head of the list is the one on screen.
     */
    ArrayList<String> batchFiles;
    /**
     * Stays open across several Save Alignment clicks and is closed when batchFiles empties.
     */
    FileWriter alignOut = null;
    Menu fileMenu;

    FloatImage stenciltarget;

    /**
     * Average colour of the 10x10 block under the last mouse click; black until the first click.
     */
    Color backGroundColour = new Color(0,0,0);

    double proj_mat[] = null;

    /**
     * t3d is the 3D landmark template drawn over the model and moved by right-button drags. t3d2
     * is an unshifted copy that those drags restore before adding shifts. tem is the 2D template
     * that fitToTemplatePowell fits to.
     */
    Template3D t3d = null;
    Template3D t3d2 = null;
    Template tem = null;
    /**
     * When set, display uses it as the whole modelview matrix together with a fixed projection,
     * instead of the frustum from reshape.
     */
    BigMat Kmat = null;
    /**
     * gain is sent as the model's emissive colour and offset as the flat colour of the blend pass.
     * initialiseLights resets them to 1 and 0.
     */
    float[] gain = {1F,1F,1F};
    float[] offset = {0F,0F,0F};

    /**
     * Expects five arguments: the shape component file, the shape count, the colour component
     * file, the colour count and the background image. Fewer than five arguments, or a count that
     * is not an integer, throws before the window appears. The constructor builds the menu, sizes
     * the canvas to the background, registers listeners and starts the animator; GL set-up happens
     * later, in init.
     */
    public MorphOffscreen(String[] args) throws InterruptedException, IOException {
        super("Morphing offscreen");

        MenuBar mbar = new MenuBar();
        setMenuBar(mbar);
        fileMenu = new Menu("File");
        mbar.add(fileMenu);

        fitMenuItem = new MenuItem("Fit to Image Taylor");
        fitMenuItem.addActionListener(this);
        fileMenu.add(fitMenuItem);
        ifitMenuItem = new MenuItem("Fit to Image Inverse");
        ifitMenuItem.addActionListener(this);
        fileMenu.add(ifitMenuItem);
        pFitMenuItem = new MenuItem("Fit to Image Powell");
        pFitMenuItem.addActionListener(this);
        fileMenu.add(pFitMenuItem);
        gFitMenuItem = new MenuItem("Fit to Image Genetic Algorithm");
        gFitMenuItem.addActionListener(this);
        fileMenu.add(gFitMenuItem);
        bFitMenuItem = new MenuItem("Batch Fit to Image GA");
        bFitMenuItem.addActionListener(this);
        fileMenu.add(bFitMenuItem);
        tFitMenuItem = new MenuItem("Estimate Texture");
        tFitMenuItem.addActionListener(this);
        fileMenu.add(tFitMenuItem);
        loadMenuItem = new MenuItem("Load Image");
        loadMenuItem.addActionListener(this);
        fileMenu.add(loadMenuItem);
        trackMenuItem = new MenuItem("Track sequence");
        trackMenuItem.addActionListener(this);
        fileMenu.add(trackMenuItem);
        batchFitMenuItem = new MenuItem("Batch Fit");
        batchFitMenuItem.addActionListener(this);
        fileMenu.add(batchFitMenuItem);
        batchAlignMenuItem = new MenuItem("Batch Align");
        batchAlignMenuItem.addActionListener(this);
        fileMenu.add(batchAlignMenuItem);
        // Not added to the menu here. Batch Align swaps it in, and the last Save Alignment swaps
        // it back out.
        saveAlignmentMenuItem = new MenuItem("Save Alignment");
        saveAlignmentMenuItem.addActionListener(this);
        fitToTemplateMenuItem = new MenuItem("Fit To Template");
        fitToTemplateMenuItem.addActionListener(this);
        fileMenu.add(fitToTemplateMenuItem);
        batchFitToTemplateMenuItem = new MenuItem("Batch Fit To Template");
        batchFitToTemplateMenuItem.addActionListener(this);
        fileMenu.add(batchFitToTemplateMenuItem);
        saveObjMenuItem = new MenuItem("Save Object");
        saveObjMenuItem.addActionListener(this);
        fileMenu.add(saveObjMenuItem);
        // Has no listener; display reads its state on every frame.
        colourBlendCheckbox = new CheckboxMenuItem("Blend colour");
        fileMenu.add(colourBlendCheckbox);

        GLCapabilities glcaps = new GLCapabilities();
        canvas = new GLCanvas(glcaps);
        setLayout(new BorderLayout(5, 5));
        add(canvas, BorderLayout.CENTER);

        shapeCount = Integer.parseInt(args[1]);
        colCount = Integer.parseInt(args[3]);

        morph = new MorphableModel();
        morph.readShapeComponents(args[0], shapeCount);
        morph.readColourComponents(args[2], colCount);

        // ImageIcon waits until the image is fully loaded, so its width and height are valid for
        // the sizes set below.
        ImageIcon ic = new ImageIcon(args[4]);
        BufferedImage bkgd = ObjectGeometry.ImageToBufferedImage(ic.getImage(), ic.getImageObserver());
        width = bkgd.getWidth();
        height = bkgd.getHeight();
        canvas.setSize(width, height);
        background = bkgd;
        resizedBackground = background;

        canvas.addGLEventListener(this);
        this.addWindowListener(this);
        canvas.addMouseMotionListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseWheelListener(this);

        animator = new Animator(canvas);

        Panel panel = new Panel();
        panel.setLayout(new BorderLayout(1, 1));

        add(panel, BorderLayout.SOUTH);
        shapeSelector = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, shapeCount);
        panel.add(shapeSelector, BorderLayout.NORTH);
        colourSelector = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, colCount);
        panel.add(colourSelector, BorderLayout.CENTER);

        // newCoords starts as a copy of the mean vertices and is rewritten in place by
        // recalculate. Every draw_obj variant reads positions from it.
        Vector coords = morph.getVertices();
        newCoords = new Vector3f[coords.size()];
        for (int i = 0; i < coords.size(); i++) {
            Point3f p = (Point3f) coords.elementAt(i);
            newCoords[i] = new Vector3f(p.x, p.y, p.z);
        }

        // The extra 50 pixels are a first allowance for the scrollbar panel and the window frame.
        // They are corrected below, once the frame is visible and its real insets can be measured.
        setSize(bkgd.getWidth(), bkgd.getHeight() + 50);

        setVisible(true);

        // Resize the frame so the canvas matches the image size exactly
        borderwidth = this.getWidth() - canvas.getWidth();
        // borderwidth and borderheight are kept so the offscreen fit entries can resize the frame
        // around a square fitting canvas and back again.
        borderheight = this.getHeight() - canvas.getHeight();
        setSize(bkgd.getWidth() + borderwidth, bkgd.getHeight() + borderheight);
        canvas.setSize(bkgd.getWidth(), bkgd.getHeight());

        this.validate();

        animator.start();
    }

    /**
     * getMorph and getCanvas let listeners and fitters built with this frame reach the model and
     * the canvas.
     */
    @Override
    public MorphableModel getMorph() {
        return morph;
    }

    @Override
    public GLCanvas getCanvas() {
        return canvas;
    }

    /**
     * Building the frame is all that start-up needs; the animator and AWT threads keep the program
     * running.
     */
    public static void main(String[] args) throws InterruptedException, IOException {
        MorphOffscreen morphGL = new MorphOffscreen(args);
    }

    /**
     * Copies any AWT Image into a TYPE_INT_RGB BufferedImage of the same size. The image must
     * already be loaded, because getWidth and getHeight return -1 while the size is unknown.
     */
    public static BufferedImage ImageToBufferedImage(Image img, ImageObserver iob) {
        int width, height;
        width = img.getWidth(iob);
        height = img.getHeight(iob);
        int[] pix = new int[width * height];
        int[] newpix = new int[width * height];
        BufferedImage bimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // PixelGrabber copies the pixels as default-model ARGB ints, with the scan width equal to
        // the image width. setRGB on an RGB image then drops alpha.
        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pix, 0, width);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.out.println(e);
            // If the thread is interrupted while grabbing, the method returns null rather than a
            // partial image.
            return null;
        }
        bimg.setRGB(0, 0, width, height, pix, 0, width);
        return (bimg);
    }

    // Smallest power of two not below |x|, with the sign of x
    public static int getPowerOfTwo(int x) {
        int y = x;

        if (x < 0) {
            y = -x;
        }
        int i;
        // Doubles i until it reaches |x|. For x = 300 the loop stops at 512, x = 256 gives 256, x
        // = 0 or 1 gives 1 because the loop body never runs, and x = -5 gives -8.
        for (i = 1; i < y; i *= 2) {
        }
        if (x < 0) {
            i = -i;
        }
        return i;
    }

    /**
     * Resamples the image to w x h and uploads it as float RGB into the 2D texture currently
     * bound; the caller must bind a texture first.
     */
    public static void makeRGBTexture(GL gl, BufferedImage bimg, int w, int h) {
        // Create an image of size w,h by scaling
        bimg = MorphOffscreen.ImageToBufferedImage(bimg.getScaledInstance(w, h, Image.SCALE_SMOOTH), null);
        float[] fimg = new float[bimg.getWidth() * bimg.getHeight() * 3];
        for (int i = 0; i < bimg.getWidth(); i++) {
            for (int j = 0; j < bimg.getHeight(); j++) {
                // Texture row j takes image row height-1-j, because OpenGL puts texture row 0 at
                // the bottom.
                int rgb = bimg.getRGB(i, bimg.getHeight() - j - 1);
                Color col = new Color(rgb);
                // Dividing by 256 maps 0 to 0 and 255 to about 0.996.
                fimg[(i + j * bimg.getWidth()) * 3] = col.getRed() / (float) 256.0;
                fimg[(i + j * bimg.getWidth()) * 3 + 1] = col.getGreen() / (float) 256.0;
                fimg[(i + j * bimg.getWidth()) * 3 + 2] = col.getBlue() / (float) 256.0;
            }
        }
        // Edges clamp, minification takes the nearest texel and magnification interpolates. The
        // nearest filter needs no mipmaps, so one level is enough.
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, bimg.getWidth(), bimg.getHeight(), 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(fimg));
    }

    /**
     * Same upload as the sized overload, but always at 512x512, the size used for the background
     * texture.
     */
    public static void makeRGBTexture(GL gl, BufferedImage bimg) {
        // Create an image of size 512x512 by scaling
        bimg = MorphOffscreen.ImageToBufferedImage(bimg.getScaledInstance(512, 512, Image.SCALE_SMOOTH), null);
        float[] fimg = new float[bimg.getWidth() * bimg.getHeight() * 3];
        for (int i = 0; i < bimg.getWidth(); i++) {
            for (int j = 0; j < bimg.getHeight(); j++) {
                int rgb = bimg.getRGB(i, bimg.getHeight() - j - 1);
                Color col = new Color(rgb);
                fimg[(i + j * bimg.getWidth()) * 3] = col.getRed() / (float) 256.0;
                fimg[(i + j * bimg.getWidth()) * 3 + 1] = col.getGreen() / (float) 256.0;
                fimg[(i + j * bimg.getWidth()) * 3 + 2] = col.getBlue() / (float) 256.0;
            }
        }
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, bimg.getWidth(), bimg.getHeight(), 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(fimg));
    }

    /**
     * Packs each component's three channels into one layer of a float 3D texture, each scaled by
     * its weight and by 1/256. Width and height are the next power of two above the first image's
     * size, capped at 256.
     */
    private void make3DTexture(GL gl, FloatImage[][] comps, float[] weights) {
        int w, h, d;
        w = getPowerOfTwo(comps[0][0].getWidth());
        h = getPowerOfTwo(comps[0][0].getHeight());
        // Depth is rounded up to a power of two; layers past comps.length stay zero.
        d = getPowerOfTwo(comps.length);
        if (w > 256) {
            w = 256;
        }
        if (h > 256) {
            h = 256;
        }

        float[] fimg = new float[w * h * d * 3];

        for (int k = 0; k < comps.length; k++) {
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    // Each texel maps back to a source position by the ratio of source size to
                    // texture size, with j flipped so texture row 0 is the image's bottom row. For
                    // a 400-wide source and w = 256, i = 128 samples x = 200.
                    float x = (float) (i * comps[k][0].getWidth()) / (float) w;
                    float y = (float) ((h - j - 1) * comps[k][0].getHeight()) / (float) h;
                    fimg[k * w * h * 3 + (i + j * w) * 3] = weights[k] * comps[k][0].sample(x, y) / (float) 256.0;
                    fimg[k * w * h * 3 + (i + j * w) * 3 + 1] = weights[k] * comps[k][1].sample(x, y) / (float) 256.0;
                    fimg[k * w * h * 3 + (i + j * w) * 3 + 2] = weights[k] * comps[k][2].sample(x, y) / (float) 256.0;
                }
            }
        }

        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_R, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexImage3D(GL.GL_TEXTURE_3D, 0, GL.GL_RGB, w, h, d, 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(fimg));
    }

    /**
     * Packs every shape component's per-vertex vectors into the layers of a float 3D texture, one
     * texel per vertex and one layer per component.
     */
    private void make3DShapeTexture(GL gl, MorphableModel morph, int shapeCount) {
        Vector coords = morph.getVertices();
        Point3f centre = morph.getCentre();
        float radius = morph.getMaxRadius(centre);
        int w, h, d;
        // Lays the vertices out on a grid of about their square root. With 5000 vertices, sqrt
        // gives 71, so w = 128; 5000/128 rounds to 39, so h = 64, a 128x64 grid of 8192 texels per
        // layer.
        w = getPowerOfTwo((int) (Math.sqrt(coords.size()) + 0.5));
        h = getPowerOfTwo((int) (((float) coords.size() / (float) w) + 0.5));
        d = getPowerOfTwo(shapeCount);

        float[] fimg = new float[w * h * d * 3];

        // Vertex offsets are normalised into [0,1] around the model centre
        for (int k = 0; k < shapeCount; k++) {
            for (int i = 0; i < coords.size(); i++) {
                Vector3f p = morph.getVertexComponent(k, i);
                // Vertex i goes to column i mod w and row i / w of layer k.
                int x = i % w;
                int y = i / w;
                fimg[k * w * h * 3 + (x + y * w) * 3] = (p.x - centre.x + radius) / (2.0f * radius);
                fimg[k * w * h * 3 + (x + y * w) * 3 + 1] = (p.y - centre.y + radius) / (2.0f * radius);
                fimg[k * w * h * 3 + (x + y * w) * 3 + 2] = (p.z - centre.z + radius) / (2.0f * radius);
            }
        }

        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_R, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        gl.glTexImage3D(GL.GL_TEXTURE_3D, 0, GL.GL_RGB, w, h, d, 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(fimg));

        int shapeTexW = w;
        int shapeTexH = h;
        int shapeTexD = d;
    }

    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
    }

    /**
     * Runs whenever the canvas size changes. It stores the new size, resets the projection and
     * base modelview, rebuilds the two render pbuffers at that size, and re-uploads the subject
     * textures, plus the per-parameter textures on the GPU path, so everything the fitters compare
     * matches the canvas pixel for pixel.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        GL gl = drawable.getGL();

        this.width = width;
        this.height = height;

        // h is the aspect ratio, so the frustum spans -1 to 1 across and -h to h vertically at the
        // near plane; a 640x480 canvas gives h = 0.75.
        float h = (float) height / (float) width;
        gl.glMatrixMode(GL.GL_PROJECTION);
        System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
        System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
        System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
        System.err.println();
        gl.glLoadIdentity();
        // Near plane 5 and the camera offset of 600 match the constants that convert3Dto2D and
        // sampleImage use to project points by hand.
        gl.glFrustum(-1.0f, 1.0f, -h, h, 5.0f, 6000.0f);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        // display pops back to this modelview on every frame, so the model sits 600 units in front
        // of the eye plus any translation.
        gl.glTranslatef(0.0f, 0.0f, -600.0f);

        // Single-buffered pbuffers with 32-bit float red, green and blue, so renders keep float
        // precision for the fitters.
        GLCapabilities cap = new GLCapabilities();
        cap.setDoubleBuffered(false);

        int floatBits = 32;
        int texmode = 34837; // float RGB internal format
        int floatAlphaBits = 0;
        int floatDepthBits = 1;

        cap.setPbufferFloatingPointBuffers(true);
        cap.setRedBits(floatBits);
        cap.setGreenBits(floatBits);
        cap.setBlueBits(floatBits);
        cap.setAlphaBits(floatAlphaBits);
        cap.setDepthBits(floatDepthBits);

        // Both renderers must match the canvas, so they are destroyed and rebuilt with new
        // listeners that share the canvas context. init must already have created them.
        offscreenRenderer.destroy();
        offscreenRenderer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, width, height, drawable.getContext());
        renderListener = new MorphOffscreenRenderListener(width, height, this);
        offscreenRenderer.addGLEventListener(renderListener);

        inverseRenderer.destroy();
        inverseRenderer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, width, height, drawable.getContext());
        inverseListener = new InverseFitterRenderListener(width, height, this);
        inverseRenderer.addGLEventListener(inverseListener);

        System.out.println("Reshape display");
        // Runs one offscreen pass at the new size.
        offscreenRenderer.display();

        // Only the GPU fitting path needs new per-parameter textures at the canvas size; otherwise
        // only the subject textures are rebuilt.
        if(fitting && offscreen)
        {
            try {
                floatBits = 32;
                texmode = 34837;
                floatAlphaBits = 0;
                floatDepthBits = 1;

                GLCapabilities caps = new GLCapabilities();
                caps.setDoubleBuffered(false);
                caps.setPbufferFloatingPointBuffers(true);
                caps.setRedBits(floatBits);
                caps.setGreenBits(floatBits);
                caps.setBlueBits(floatBits);
                caps.setAlphaBits(floatAlphaBits);
                caps.setDepthBits(floatDepthBits);

                if(dpbuffer != null)
                    dpbuffer.destroy();

                // dpbuffer matches the canvas so it can combine full-size render textures.
                dpbuffer = GLDrawableFactory.getFactory().createGLPbuffer(caps, null, width, height, drawable.getContext());
                dpl = new DotProductListener(width, height);
                dpbuffer.addGLEventListener(dpl);

                // Zero data only allocates float storage of the right size for each texture.
                float [] data = new float[width * height * 3];

                // One derivative texture for each entry of the parameter vector.
                int pCount = baseCount + shapeCount + colCount;

                if (diffID != null) {
                    gl.glDeleteTextures(diffID.length, IntBuffer.wrap(diffID));
                }

                if (currentID != null) {
                    gl.glDeleteTextures(currentID.length, IntBuffer.wrap(currentID));
                }

                if (subjectID != null) {
                    gl.glDeleteTextures(subjectID.length, IntBuffer.wrap(subjectID));
                }

                for (int i = 0; i < pCount; i++) {
                    gl.glBindTexture(GL.GL_TEXTURE_2D, diffID[i]);
                    MorphOffscreen.make2DTexture(gl, data, texmode, width, height);
                }

                for (int i = 0; i < 3; i++) {
                    gl.glBindTexture(GL.GL_TEXTURE_2D, currentID[i]);
                    MorphOffscreen.make2DTexture(gl, data, texmode, width, height);
                }

                gl.glBindTexture(GL.GL_TEXTURE_2D, currentID[3]);
                MorphOffscreen.make2DTexture(gl, data, texmode, width, height);

                gl.glBindTexture(GL.GL_TEXTURE_2D, subjectID[0]);
                // The subject is rescaled to the new canvas size so it lines up pixel for pixel
                // with renders.
                BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(width, height,
                        Image.SCALE_SMOOTH), null);
                makeRGBTexture(gl, bimg);

                gl.glBindTexture(GL.GL_TEXTURE_2D, subjectID[1]);
                // A brightened copy, using brightnessFudge as the amount, goes into the second
                // subject texture.
                bimg = MorphableModel.getBrightenedVersion(bimg, brightnessFudge);
                makeRGBTexture(gl, bimg);

                dpl.setTex(subjectID[0], subjectID[1], currentID[0]);
                dpl.setOperation(dpl.multiply);

                dpbuffer.display();
            } catch (InterruptedException ex) {
                Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
        {
            try {
                if (subjectID != null) 
                {
                    gl.glDeleteTextures(subjectID.length, IntBuffer.wrap(subjectID));
                }

                gl.glBindTexture(GL.GL_TEXTURE_2D, subjectID[0]);
                BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(width, height,
                        Image.SCALE_SMOOTH), null);
                makeRGBTexture(gl, bimg);

                gl.glBindTexture(GL.GL_TEXTURE_2D, subjectID[1]);
                bimg = MorphableModel.getBrightenedVersion(bimg, brightnessFudge);
                makeRGBTexture(gl, bimg);

             } catch (InterruptedException ex) {
                Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // glFinish blocks until the uploads are complete, so reshapeComplete only becomes true
        // once the new textures can be used.
        gl.glFlush();
        gl.glFinish();

        reshapeComplete = true;
    }

    boolean textureChanged = false;
    BufferedImage newTex;
    
    /**
     * Queues a new model texture. The upload happens in the next display, on the GL thread, into
     * the colour listener's output texture at that listener's size.
     */
    public void setTexture(BufferedImage newTexture) {
        newTex = newTexture;
        textureChanged = true;
    }

    /**
     * Null until a texture is set, and null again after each fit entry clears newTex. Save Object
     * reads back the blended colour texture instead when this is null.
     */
    public BufferedImage getTexture()
    {
        return newTex;
    }
    
    /**
     * Builds a grey texture: two float images are combined by addToVariance and scaled, and the
     * one result is used for red, green and blue.
     */
    public void setTexture(FloatImage f1, FloatImage f2, float scale) {
        FloatImage fimg = new FloatImage();
        fimg.addToVariance(f1, f2, 0);
        fimg.scale(scale);

        newTex = FloatImage.reconvertImage(fimg, fimg, fimg);
        textureChanged = true;
    }

    /**
     * Draws one frame: any pending texture or background upload first, then the background as a
     * full-screen quad, then the lit, textured model under the current pose, then the landmark
     * overlay when t3d is set. It ends with a read-back if grabbing is set. The matrix stacks are
     * pushed and popped so each frame starts from reshape's matrices.
     */
    public void display(GLAutoDrawable drawable) {
        GL gl = drawable.getGL();
        GLU glu = new GLU();

        // Uploads a texture queued by setTexture into the colour listener's output texture, which
        // the model is drawn with below.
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
                // The background is resampled to 512x512 whatever its shape; the full-screen quad
                // below stretches it back over the canvas.
                BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(512, 512, BufferedImage.SCALE_DEFAULT), null);
                makeRGBTexture(gl, bimg);
                gl.glActiveTexture(GL.GL_TEXTURE0);
                imgReloaded = false;
                
                // The remap pbuffer keeps the size of the model texture it remaps into, as in init.
                int w = getPowerOfTwo(offscreenColourListener.getWidth());
                int h = getPowerOfTwo(offscreenColourListener.getHeight());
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

                textureRemapper.destroy();

                // Rebuilt because a new background can have a different aspect ratio, which the
                // remap listener's y scale depends on.
                textureRemapper = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, w, h, drawable.getContext());

                // y scale for the remap listener. With a 640x480 background and a 256x256 buffer
                // it is 640*256 / (256*480), about 1.33. This local hides the yscale field, which
                // stays unchanged.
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
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glActiveTexture(gl.GL_TEXTURE3);
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glActiveTexture(gl.GL_TEXTURE2);
        gl.glDisable(gl.GL_TEXTURE_2D);
        gl.glActiveTexture(gl.GL_TEXTURE1);
        gl.glDisable(gl.GL_TEXTURE_2D);
        // Clears to a fixed colour; the background quad then covers the whole viewport.
        gl.glClearColor(0.05078125f, 0.05078125f, 0.49609375f, 1f);
        gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
        
        // Identity projection and modelview make the quad from -1 to 1 fill the viewport exactly.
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
        // Depth test and lighting are off, so the background is drawn unlit and never hides the
        // model.
        gl.glDisable(gl.GL_DEPTH_TEST);
        gl.glDisable(gl.GL_LIGHTING);
        gl.glDisable(gl.GL_LIGHT0);
        gl.glColor3f(1f, 1f, 1f);
        gl.glNormal3f(0f, 0f, 1f);

        // White emission and diffuse for the background; emission is set back to black before the
        // model is drawn.
        float[] emissive = {1.0f, 1.0f, 1.0f};
        float[] diffuse = {1.0f, 1.0f, 1.0f};
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(emissive));
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(diffuse));

        gl.glDisable(gl.GL_TEXTURE_3D);
        gl.glEnable(gl.GL_TEXTURE_2D);
        gl.glBindTexture(gl.GL_TEXTURE_2D, backgroundTexID);
        gl.glShadeModel(gl.GL_FLAT);
        // Texture coordinate (0,0) sits at the bottom-left corner, which matches the row flip in
        // makeRGBTexture, so the image appears upright.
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
        
        // Pops the modelview back to reshape's matrix. The projection is then popped and pushed
        // again so the changes below are undone at the end of display.
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glPushMatrix();
 
        double[] projMat=null;
        if(Kmat != null){
            // Column-major matrix: entries 11 and 14 make clip w equal eye z and clip z equal 0.2z
            // + 0.1, so points are divided by their own z while x and y pass through unscaled.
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
            // Slot i + 4j is row i, column j in OpenGL's column-major order, so GL receives Kmat
            // unchanged.
            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 4; j++){
                    kmat[i + j*4] = Kmat.get(i, j);
                }
            }
            
            gl.glLoadMatrixd(DoubleBuffer.wrap(kmat));


            // Display projection info:
            boolean debug = true;
            // Prints the modelview, then compares ten randomly chosen active template points,
            // projected with gluProject, against the matching 2D template points with y flipped to
            // GL's bottom-up rows. It needs both t3d and tem loaded whenever Kmat is set.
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
                        Point2D.Float p=new Point2D.Float(q.x, canvas.getHeight() - q.y -1);

                        glu.gluProject(coord.x, coord.y, coord.z, DoubleBuffer.wrap(modMat), DoubleBuffer.wrap(projMat),
                                IntBuffer.wrap(view), DoubleBuffer.wrap(X));
                        System.out.println("Original = ("+p.x+", "+p.y+"), Projected = ("+X[0]+", "+X[1]+", "+X[2]+")");
                    }
                }
            }
            
        }else{
            // Without Kmat the frustum from reshape stays, scaled by xscale and yscale, and the
            // modelview keeps reshape's 600-unit offset.
            gl.glScalef(xscale, yscale, 1.0f);
            gl.glMatrixMode(gl.GL_MODELVIEW);
            gl.glPushMatrix();

        }
        // Translation:
        gl.glTranslated(translation.x, translation.y, translation.z);
        // Scaling
        gl.glScalef(scale, scale, scale);
        // Rotation
        double[] aa = view_quat.getAngleAxis();
        // OpenGL applies these steps to each vertex in reverse order: shift by -centre, rotate,
        // scale, then translate. So the model turns about its own centre.
        gl.glRotated(aa[0], aa[1], aa[2], aa[3]);
        gl.glTranslated(-centre.x, -centre.y, -centre.z);
        // Draw with texture
        gl.glBindTexture(gl.GL_TEXTURE_2D, offscreenColourListener.getOutputTexID());

        // Depth test back on so nearer parts of the model hide farther ones; smooth shading
        // interpolates lighting across each triangle.
        gl.glEnable(gl.GL_DEPTH_TEST);
        gl.glShadeModel(gl.GL_SMOOTH);
        // Reset material
        float[] em = {0.0f, 0.0f, 0.0f};
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(em));
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE, FloatBuffer.wrap(diffuse));

        // Reinitialise lights
        float[] lpos = {(float)lightDirection.x, (float)lightDirection.y, (float)lightDirection.z, 0f};
        // w = 0 in lpos makes LIGHT0 directional. OpenGL transforms the position by the current
        // modelview, which already holds the model transform, so the light turns with the model.
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_LIGHT0);
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, FloatBuffer.wrap(lpos));
        float[] amb = {ambientBrightnessR, ambientBrightnessG, ambientBrightnessB, 1f};
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_AMBIENT, FloatBuffer.wrap(amb));
        float[] diff = {diffuseR, diffuseG, diffuseB, 1f};
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, FloatBuffer.wrap(diff));

        // The first pass writes the offset colour flat over the model's pixels, replacing what is
        // there. After the depth clear, the textured pass blends with factors one minus source
        // alpha and source alpha, so the fragment alpha decides how much of the offset pass shows
        // through.
        if(colourBlendCheckbox.getState()){
            gl.glDisable(gl.GL_TEXTURE_2D);
            gl.glDisable(gl.GL_LIGHTING);
            gl.glDisable(gl.GL_LIGHT0);
            gl.glColor4f(offset[0], offset[1], offset[2], 0.5f);
            gl.glEnable(gl.GL_BLEND);
            gl.glBlendFunc(gl.GL_ONE, gl.GL_ZERO);
            draw_obj(gl);
            gl.glEnable(gl.GL_LIGHT0);
            gl.glEnable(gl.GL_LIGHTING);
            gl.glEnable(gl.GL_TEXTURE_2D);
            gl.glTexEnvi(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(gain));

            gl.glClear(gl.GL_DEPTH_BUFFER_BIT);
            gl.glBlendFunc(gl.GL_ONE_MINUS_SRC_ALPHA, gl.GL_SRC_ALPHA);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 0.25f);
            draw_obj(gl);
            gl.glDisable(gl.GL_BLEND);
       
        }else{
        // GL_REPLACE uses the texture colour as is, so in this mode the lighting set above does
        // not change how the model looks.
        gl.glTexEnvi(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_EMISSION, FloatBuffer.wrap(gain));
        draw_obj(gl);
        }

        // Overlays the landmarks with depth, texture and lighting off and identity matrices. Red
        // dots are the 3D template projected by convert3Dto2D, which already returns coordinates
        // from -1 to 1; green dots are the 2D template. tem must be loaded whenever t3d is.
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
                // Turns pixels into device coordinates with y flipped. On a 640x480 image, pixel
                // (320, 239) lands at (0, 0) and pixel (0, 0) at (-1, about 1).
                gl.glVertex2d((2*p.x)/(background.getWidth()) - 1f, (2*(background.getHeight() -1 - p.y))/(background.getHeight()) - 1f);
            }
            gl.glEnd();

            gl.glPopMatrix();
            gl.glMatrixMode(gl.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(gl.GL_MODELVIEW);
        }

        // Undoes the modelview push from the transform set-up and the projection push made after
        // the background, leaving both as reshape set them.
        gl.glPopMatrix();
        gl.glMatrixMode(gl.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glFlush();
        // Reads the frame back while the GL context is current; render(Pyramid...) sets grabbing
        // and then uses grabImg.
        if(grabbing){
            grabImg = grab(gl);
            grabbing = false;
        }
    }

    /**
     * One-time GL set-up. It checks for shader support, creates the float pbuffers and listeners,
     * uploads the background and the packed colour components, picks the initial lighting and
     * view, and reserves the texture ids used by the GPU fit. Everything that renders or fits
     * depends on the state made here.
     */
    public void init(GLAutoDrawable drawable){
        try {
            // DebugGL checks glGetError after every call and throws on an error, so a bad GL call
            // fails where it is made.
            drawable.setGL(new DebugGL(drawable.getGL()));
            this.drawable = drawable;
            GL gl = drawable.getGL();
            GLU glu = new GLU();

            // Shader-object, vertex-shader and fragment-shader extensions are all required;
            // without any of them the program exits.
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

            if (!objectsSupported || !vertexSupported || !fragmentSupported) {
                System.out.println("Shader objects not supported, exiting");
                System.exit(0);
            }

            // Single-buffered float pbuffers, shared by the renderers, the colour pass and the
            // remapper, with float alpha as well as colour.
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

            // The renderers start at the canvas size, and reshape rebuilds them whenever that
            // changes. Passing the canvas context makes textures created here usable in every
            // pbuffer.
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
            // Background stored at 512x512 on texture unit 0; display stretches it over the
            // viewport.
            BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(512, 512, BufferedImage.SCALE_DEFAULT), null);
            makeRGBTexture(gl, bimg);

            // Centre of every model rotation. No draw or projection works before this line has
            // run.
            centre = morph.getCentre();

            // Starting light: straight along negative z, with 0.3 ambient and 0.7 diffuse in each
            // channel.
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
                for(int k = 0; k < 3; k++) comps[i+1][k] = comp[k];
            }
            // One scale per colour component, used below to stretch its values before packing;
            // index k-1 belongs to layer k.
            float[] pciMaxWeights = morph.getMaxWeights(0, 255);
            
            // Convert texture images to a float array
            int w = getPowerOfTwo(comps[0][0].getWidth());
            int h = getPowerOfTwo(comps[0][0].getHeight());
            int d = getPowerOfTwo(comps.length);

            w = w > 256 ? 256 : w;
            h = h > 256 ? 256 : h;
            float[] fimg = new float[w * h * d * 3];

            // Layer 0 is the mean colour, scaled by 1/256 so 0 to 255 fits 0 to 1, with texel rows
            // flipped as in makeRGBTexture.
            int k = 0;
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    float x = (float) (i * comps[k][0].getWidth()) / w;
                    float y = (float) ((h - j - 1) * comps[k][0].getHeight()) / h;
                    for (int l = 0; l < 3; l++) {
                        fimg[k * w * h * 3 + (i + j * w) * 3 + l] = comps[k][l].sample(x, y) / 256f;
                    }
                }
            }

            // For the component layers, a scaled value of 0 is stored as 0.5, +256 as 1 and -256
            // as 0, so signed components fit the texture range.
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

            // The component stack lives on texture unit 3 as a 3D texture with a float RGB format,
            // one layer per component.
            gl.glActiveTexture(GL.GL_TEXTURE3);
            gl.glGenTextures(1, IntBuffer.wrap(texID));
            TexID = texID[0];
            // Bind texture and generate it
            gl.glBindTexture(GL.GL_TEXTURE_3D, TexID);

            make3DTexture(gl, fimg, texmode, w, h, d);
            // One weight per layer: the mean at 1 and every component at 0, so the first texture
            // shows the mean colour.
            colourWeights = new float[d];
            colourWeights[0] = 1f;
            
            // The colour pass works at the component texture's w x h size, not the canvas size.
            // Its output texture is what display binds to draw the model.
            offscreenColour = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, w, h, drawable.getContext());
            
            // The listener gets the packed data, its sizes and the 3D texture id. setWeights must
            // be called before each display for new weights to show.
            offscreenColourListener = new OffscreenListener(fimg, w, h, d, w, h, 1, 2, floatBits, texmode, TexID);
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.addGLEventListener(offscreenColourListener);
            
            textureRemapper = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, w, h, drawable.getContext());
            // Same y scale rule as the remapper rebuild in display.
            float yscale = (float) (background.getWidth() * h)/(w * background.getHeight());
            float xscale = 1f;
            textureListener = new RemapTextureListener(w, h, xscale, yscale, Kmat, t3d, tem, canvas.getHeight(), this);
            textureRemapper.addGLEventListener(textureListener);
            textureListener.setTex(backgroundTexID, offscreenColourListener.getOutputTexID());
            
            radius = morph.getMaxRadius(centre)*1.0f;
            

            shapeWeights = new float[shapeCount];

            // Only printed, as diagnostics.
            int[] max = new int[1];
            gl.glGetIntegerv(gl.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS_ARB, IntBuffer.wrap(max));
            System.out.println("Maximum ARB vertex textures = " + max[0]);
            System.out.println("Maximum vertex textures = " + max[0]);
            gl.glGetIntegerv(gl.GL_MAX_VERTEX_UNIFORM_COMPONENTS_ARB, IntBuffer.wrap(max));
            System.out.println("Maximum ARB uniform components = " + max[0]);

            // Initial light; display replaces it from lightDirection on every frame.
            float[] lpos = {5f, 5f, 10f, 0f};
            // Enable culling, lighting, depth test and normalisation
            gl.glEnable(gl.GL_CULL_FACE);
            gl.glEnable(gl.GL_LIGHTING);
            gl.glEnable(gl.GL_LIGHT0);
            gl.glEnable(gl.GL_DEPTH_TEST);
            gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, FloatBuffer.wrap(lpos));
            gl.glShadeModel(gl.GL_SMOOTH);
            // GL_NORMALIZE renormalises normals after the model's scale, which would otherwise
            // change the lighting as scale changes.
            gl.glEnable(GL.GL_NORMALIZE);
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

            // Texture ids for the GPU path are reserved even when offscreen is false; reshape
            // uploads data into them at the canvas size.
            int pCount = baseCount + shapeCount + colCount;
            diffID = new int[pCount];
            currentID = new int[4];
            subjectID = new int[2];

            subjectID = new int[2];
            gl.glGenTextures(2, IntBuffer.wrap(subjectID));

            gl.glGenTextures(pCount, IntBuffer.wrap(diffID));

            gl.glGenTextures(4, IntBuffer.wrap(currentID));
            gl.glGenTextures(2, IntBuffer.wrap(subjectID));

            // The colour pass runs before the first model render, so its output texture already
            // holds the mean colour when display binds it.
            offscreenColour.display();
            System.out.println("Init display");
            offscreenRenderer.display();
            // Starts tilted 10 degrees about x.
            view_quat.setAngleAxis(10, 1, 0, 0);

            gl.glFlush();
            gl.glFinish();
        } catch (InterruptedException ex) {
            Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

	/**
	 * Draws the mesh in immediate mode with positions from newCoords, that is the shape weights at
	 * the last recalculate, and with the model's stored normals and texture coordinates for each
	 * corner. Normals are not recomputed from the new positions.
	 */
	@Override
	public void draw_obj(GL gl) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				// Triangles index positions, normals and texture coordinates separately, so one
				// vertex can carry different normals or texture coordinates in different
				// triangles.
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				gl.glVertex3f(v.x, v.y, v.z);
			}
		}
		gl.glEnd();
	}

	/**
	 * Draws from positions packed as three floats per vertex in [0,1]. Unpacking is data*2r +
	 * centre - r: with radius 100 and centre.x 0, a value of 0.5 gives 0 and 1 gives 100.
	 */
	public void draw_obj(GL gl, float[] data) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				int x = t.vertices[j] * 3;
				Point3f p = new Point3f(data[x] * 2 * radius + centre.x - radius, data[x + 1] * 2 * radius + centre.y
						- radius, data[x + 2] * 2 * radius + centre.z - radius);
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				gl.glVertex3f(p.x, p.y, p.z);
			}
		}
		gl.glEnd();
	}

	/**
	 * Draws the current shape with component comp added at weight w, v + w*disp, without changing
	 * newCoords.
	 */
	public void draw_obj(GL gl, int comp, float w) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);
				Vector3f disp = morph.getVertexComponent(comp, t.vertices[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				 gl.glVertex3f(v.x + w * disp.x , v.y + w * disp.y , v.z + w * disp.z);
			}
		}
		gl.glEnd();
	}

	/**
	 * Sends component comp's displacement as the generic attribute at vertexBHandle and the
	 * current position unchanged, leaving the offset to a shader. The attribute is set before
	 * glVertex3f, which ties it to that vertex.
	 */
	public void draw_obj(GL gl, int comp) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);				
				Vector3f disp = morph.getVertexComponent(comp, t.vertices[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				gl.glVertexAttrib3fARB(vertexBHandle, disp.x, disp.y, disp.z);
				gl.glVertex3f(v.x , v.y , v.z);
			}
		}
		gl.glEnd();
	}

	/**
	 * Same as the attribute variant, but the per-vertex attribute comes from oldCoords, indexed by
	 * vertex, instead of a shape component.
	 */
	public void draw_obj_inverse(GL gl, Vector oldCoords) {
		morph.getVertices();
		Vector triangles = morph.getTriangles();
		Vector normals = morph.getNormals();
		Vector texCoords = morph.getTexCoords();
		gl.glBegin(GL.GL_TRIANGLES);
		for (int i = 0; i < triangles.size(); i++) {
			Triangle t = (Triangle) triangles.elementAt(i);
			for (int j = 0; j < 3; j++) {
				Vector3f n = (Vector3f) normals.elementAt(t.normals[j]);
				TexCoord2f tc = (TexCoord2f) texCoords.elementAt(t.texCoords[j]);				
				Vector3f disp = (Vector3f) oldCoords.get(t.vertices[j]);
				Vector3f v = newCoords[t.vertices[j]];
				gl.glNormal3f(n.x, n.y, n.z);
				gl.glTexCoord2f(tc.x, tc.y);
				gl.glVertexAttrib3fARB(vertexBHandle, disp.x, disp.y, disp.z);
				gl.glVertex3f(v.x, v.y, v.z);
			}
		}
		gl.glEnd();
	}

	/**
	 * Stops the animator before the process exits.
	 */
	public void windowClosing(WindowEvent e) {
		animator.stop();
		System.exit(0);
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Each wheel notch moves the model 10 units along z, so a rotation of -2 gives -20.
	 */
	public void mouseWheelMoved(MouseWheelEvent e) {
		float dscale = e.getWheelRotation() * 10.0f;
		Vector3D v3 = new Vector3D(0.0, 0.0, dscale);
		Matrix3D mat = view_quat.getMatrix3D();
		mat.inverse();
		translation.x += v3.x;
		translation.y += v3.y;
		translation.z += v3.z;
	}

	public void mouseReleased(MouseEvent e) {

		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			mouseRButtonDown = false;

	}

	/**
	 * Records the press point so drags measure their deltas from it; a right-button press also
	 * sets mouseRButtonDown.
	 */
	public void mousePressed(MouseEvent e) {

		prevMouseX = e.getX();
		prevMouseY = e.getY();

		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
			mouseRButtonDown = true;
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Branches on exact modifier masks. Right button alone edits weights, middle button alone
	 * pans, and anything else, including left-button drags and drags with keys held, rotates the
	 * model.
	 */
	public void mouseDragged(MouseEvent e) {
		int x;

		if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
			x = e.getX();

			Dimension size = e.getComponent().getSize();

			// On a 500-pixel-wide canvas, x = 250 gives 1000*0.5 - 0.5 = 499.5 for the selected
			// shape component.
			this.shapeWeights[shapeSelector.getValue()] = 1000 * (float) x / (float) size.width - 0.5f;

			colourWeights[0] = 1.0f;
			// Vertical position sets the selected colour weight from -10 at the top to +10 at the
			// bottom; slot 0, the mean, is kept at 1.
			colourWeights[colourSelector.getValue()+1] = 20*((float) e.getY()/ (float) size.height - 0.5f);
			// Selected layer index divided by getComponentMax() - 1.
			colourComponent = (float)(colourSelector.getValue()+1)/(offscreenColourListener.getComponentMax()-1);
			offscreenColourListener.setWeights(colourWeights);
			// The colour pass must redisplay for the new weights to reach the model texture.
			offscreenColour.display();

			listChanged = true;
			currentComponent = shapeSelector.getValue();
			shapeWeight = shapeWeights[shapeSelector.getValue()];


			// Resetting t3d from t3d2 before adding shifts stops the landmarks from piling up each
			// drag's offset.
			if((t3d != null) && (shifts != null)) {
				t3d.copy(t3d2);
				addTemplateShifts(t3d, shifts, shapeWeights);
			
			}

			// Rebuilds newCoords so the next frame draws the new shape.
			recalculate();

		}
		// Pan the view:
		 else if (e.getModifiers() == MouseEvent.BUTTON2_MASK) {

			int x1, y1;
			x1 = e.getX();
			y1 = e.getY();

			// One unit per pixel; y is negated because screen y grows downward while model y grows
			// upward.
			Vector3D v3 = new Vector3D((x1 - prevMouseX) / 1.0f, (prevMouseY - y1) / 1.0f, 0.0);
			Matrix3D mat = view_quat.getMatrix3D();
			mat.inverse();

			translation.x += v3.x;
			translation.y += v3.y;
			translation.z += v3.z;

			prevMouseX = x1;
			prevMouseY = y1;

		} else {

			x = e.getX();

			int y = e.getY();
			Dimension size = e.getComponent().getSize();

			// Dragging across the full width turns 360 degrees about y, and the full height 360
			// degrees about x; a 50-pixel move on a 500-pixel canvas is 36 degrees.
			float thetaY = 360.0f * ((float) (x - prevMouseX) / (float) size.width);
			float thetaX = 360.0f * ((float) (y - prevMouseY) / (float) size.height);

			Quaternion q1 = new Quaternion();
			q1.setAngleAxis(thetaX, 1.0, 0.0, 0.0);
			Quaternion q2 = new Quaternion();
			q2.setAngleAxis(thetaY, 0.0, 1.0, 0.0);
			q1 = q2.multiply(q1);

			// Composes the drag's turn with the existing rotation; prevMouseX and prevMouseY then
			// move so the next event measures from here.
			view_quat = q1.multiply(view_quat);

			prevMouseX = x;
			prevMouseY = y;

		}
	}

	public void mouseClicked(MouseEvent e) {

		// Average the background colour over a 10x10 block around the click
		float [] sum = new float [3];
		// The 10x10 block runs from 5 before to 4 after the click; pixels outside background
		// are taken from its nearest edge. setImage must have loaded background first.
		for(int y = e.getY() -5; y < e.getY() + 5; y++) {
			for(int x = e.getX() -5; x < e.getX() + 5; x++) {
				Color c = new Color(background.getRGB(Math.min(Math.max(x, 0), background.getWidth() - 1), Math.min(Math.max(y, 0), background.getHeight() - 1)));
					sum[0] += c.getRed();
					sum[1] += c.getGreen();
					sum[2] += c.getBlue();
			}
		}

		// Dividing by 100, the number of samples, gives each channel's mean.
		backGroundColour = new Color((int) (sum[0]/100), (int) (sum[1]/100), (int) (sum[2]/100));

	}

	/**
	 * Loads the image and resizes the window to fit it.
	 */
	public void setImage(String imgname) throws InterruptedException {
		setImage(imgname,true);
	}

	/**
	 * Reads the file with ImageIO. On an I/O error it prints the trace and keeps the current
	 * image. The GL upload waits for the next display through imgReloaded. With resize set, the
	 * frame grows or shrinks around its current border so the canvas matches the image exactly;
	 * width and height are updated either way.
	 */
	public void setImage(String imgname, boolean resize) throws InterruptedException {
		BufferedImage bkgd = null;

		try {
			bkgd = ImageIO.read(new File(imgname));
		} catch (IOException e) {
			e.printStackTrace();
			return;	// Failed to load image
		}
		imgReloaded = true;
		background = bkgd;
		resizedBackground = background;

		width = bkgd.getWidth();
		height = bkgd.getHeight();

		if (resize) {
			int borderwidth = getWidth() - canvas.getWidth();
			int borderheight = getHeight() - canvas.getHeight();

			setSize(bkgd.getWidth() + borderwidth, bkgd.getHeight() + borderheight);
			canvas.setSize(bkgd.getWidth(), bkgd.getHeight());
			doLayout();
		}
	}

	boolean useTaylor = true;
	Dialog methodDialog;

    /**
     * Dispatches on the menu item that fired, and each branch returns when done. An interruption
     * from setImage or a fit entry is caught once at the end and logged.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == fitMenuItem) {
                multiScaleFitToImage();
                return;
            }
            if (e.getSource() == ifitMenuItem) {
                multiScaleFitToImageIC();
                return;
            }
            if (e.getSource() == pFitMenuItem) {
                multiScaleFitToImagePowell();
                return;
            }
            if (e.getSource() == gFitMenuItem) {
                multiScaleFitToImageGA();
                return;
            }
            if (e.getSource() == bFitMenuItem) {
                batchFitToImageGA();
                return;
            }
            // Estimate Texture: the remap pass maps the background into texture space with an
            // alpha channel, and the four read-back channels become float images. The first three
            // form the new model texture.
            if (e.getSource() == tFitMenuItem) {
                textureListener.setGetAlpha(true);
                textureListener.setTex(backgroundTexID, offscreenColourListener.getOutputTexID());
                textureRemapper.display();
                float[] data = textureListener.getData();
                FloatImage fimgs[] = createFloatImages(data, textureRemapper.getWidth(), textureRemapper.getHeight());

                BufferedImage tex = FloatImage.reconvertImage(fimgs[0], fimgs[1], fimgs[2]);
                setTexture(tex);
                return;
            }
            if (e.getSource() == loadMenuItem) {
                // Stopped while the modal dialog is open; every way out of this branch starts it
                // again.
                animator.stop();
                FileDialog fd = new FileDialog(this, "Load Image", FileDialog.LOAD);

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                try {
                    setImage(objfile);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }

                animator.start();
                return;
            }
            // Track sequence reads an image list, an output file and a 3D template, asks for
            // Taylor or Powell in a modal dialog, then fits each listed image in turn. The first
            // image gets the full multi-scale fit. Later ones start from the previous result with
            // one colour step and up to 200 shape iterations, or a Powell run, so the model
            // follows motion between frames.
            if (e.getSource() == trackMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Image List", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();

                fd = new FileDialog(this, "Tracking Results", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String outfile = fd.getDirectory() + fd.getFile();

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                Template3D averageT3D = new Template3D();
                try {
                    averageT3D.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                // Modal: setVisible blocks until a button hides the dialog, so useTaylor is set
                // before the loop reads it.
                methodDialog = new Dialog(this, true);
                Button taylorButton = new Button("Taylor");
                Button powellButton = new Button("Powell");
                Label methodLabel = new Label("Choose method");

                methodDialog.add(methodLabel, BorderLayout.NORTH);
                methodDialog.add(taylorButton, BorderLayout.CENTER);
                methodDialog.add(powellButton, BorderLayout.SOUTH);
                taylorButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = true;
                        methodDialog.setVisible(false);
                    }
                });

                powellButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = false;
                        methodDialog.setVisible(false);
                    }
                });

                methodDialog.setSize(200, 200);
                methodDialog.doLayout();
                methodDialog.setVisible(true);

                animator.start();
                Template3D averageT3Dcopy = new Template3D();
                averageT3Dcopy.copy(averageT3D);
                // Component shifts are built once from the unshifted template; averageT3Dcopy
                // restores that template before each frame's shifts are added.
                shifts = getTemplateComponents(averageT3D);

                // Try-with-resources closes the output and list files even if a fit or a write
                // fails; the catch prints the error and ends the run.
                try (FileWriter fout = new FileWriter(outfile); FileReader fr = new FileReader(objfile)) {
                    // Tokenizer set-up: quoted and bare words are file names, underscores,
                    // backslashes and slashes count as word characters so paths stay one token,
                    // and commas separate tokens like spaces.
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    st.eolIsSignificant(false);

                    double[] params = new double[baseCount + shapeCount + colCount];
                    String imgfile = "";
                    boolean first = true;

                    st.nextToken();
                    while (st.ttype != StreamTokenizer.TT_EOF) {
                        if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                            // Names are taken relative to the list file's directory.
                            imgfile = directory + File.separator + st.sval;
                            System.out.println("Opening image: " + imgfile);
                            setImage(imgfile, true);
                        }

                        st.nextToken();
                        float time = 0;


                        if (first) {
                            if (useTaylor) {
                                time = multiScaleFitToImage();
                            } else {
                                time = multiScaleFitToImagePowell();
                            }
                            first = false;
                        } else {
                            fitting = true;
                            if (useTaylor) {
                                fitToImage(background, 1.0, 0, colCount, 0.001, 1);
                                fitToImage(background, 1.0, shapeCount, 0, 0.001, 200);
                            } else {
                                fitToImagePowell(background, shapeCount, colCount, 1.0, 200);
                            }
                            fitting = false;
                        }
                        // Each output line holds the image path, the fit time (0 for frames after
                        // the first) and every parameter.
                        fout.write(imgfile + ", " + time);
                        params = getParameters(shapeCount, colCount);

                        for (int i = 0; i < params.length; i++) {
                            fout.write(", " + params[i]);
                        }

                        FloatImage[] newCurrent = new FloatImage[3];
                        for (int l = 0; l < 3; l++) {
                            newCurrent[l] = new FloatImage(background.getWidth(), background.getHeight());
                        }

                        // Renders the fitted model at the image size and saves it as fitted_<name>
                        // next to the source image.
                        render(newCurrent);

                        Image newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);
                        File f = new File(imgfile);
                        String outfilename = f.getParent() + File.separator + "fitted_" + f.getName();
                        FileOutputStream out = new FileOutputStream(outfilename);
                        ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
                        out.close();

                        fout.write("\n");
                        fout.flush();


                        // Applies the fitted shape weights to a fresh copy of the template so the
                        // landmarks match the fitted shape, then projects each active landmark to
                        // pixels and writes <image>.tem.
                        averageT3D.copy(averageT3Dcopy);
                        double[] newParams = getParameters(shapeCount, colCount);

                        for (int i = 0; i < shapeCount; i++) {
                            shapeWeights[i] = (float) newParams[i + baseCount];
                        }
                        addTemplateShifts(averageT3D, shifts, shapeWeights);

                        ArrayList<Point3d> coords = averageT3D.getCoords();
                        ArrayList<Boolean> active = averageT3D.getActiveFlags();

                        Template newTem = new Template();

                        for (int i = 0; i < coords.size(); i++) {
                            Boolean bool = active.get(i);
                            if (bool) {

                                Point3d coord = coords.get(i);

                                // projected point is in [-1, 1]; flip y and scale to pixel coordinates
                                Point2D.Double Q = convert3Dto2D(coord);
                                // On an 800x600 image, a projected point (0.5, 0.5) becomes pixel
                                // (600, 150).
                                Q.y = -Q.y;

                                Q.x += 1;
                                Q.y += 1;

                                Q.x *= background.getWidth() / 2.0;
                                Q.y *= background.getHeight() / 2.0;

                                newTem.addPoint((float) Q.x, (float) Q.y);
                            }
                        }

                        newTem.write(imgfile + ".tem");

                        st.nextToken();
                    }
                    fout.flush();
                    fout.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                return;
            }
            // Batch Align reads a list of images, opens the alignment output and shows the first
            // image. The user positions the model by hand and picks Save Alignment, which records
            // the pose and moves on to the next image, so this branch only sets up that loop.
            if (e.getSource() == batchAlignMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Load Image List", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);

                if ((fd.getFile() == null) || (fd.getFile() == "")) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();
                batchFiles = new ArrayList<String>();

                fd = new FileDialog(this, "Save Alignment File", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String savefile = fd.getDirectory() + fd.getFile();
                try {
                    alignOut = new FileWriter(savefile);
                } catch (IOException ex) {
                    System.out.println(ex);
                    animator.start();
                    return;
                }

                try {
                    FileReader fr = new FileReader(objfile);
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    // End-of-line tokens are returned but are neither words nor quoted strings, so
                    // the loop passes over them.
                    st.eolIsSignificant(true);
                    st.nextToken();
                    while (st.ttype != StreamTokenizer.TT_EOF) {
                        if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                            String imgfile = directory + st.sval;
                            batchFiles.add(imgfile);
                        }

                        st.nextToken();
                    }
                    fr.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                    animator.start();
                    return;
                }

                // Swaps the menu so Save Alignment is offered until the list is done.
                fileMenu.remove(batchAlignMenuItem);
                fileMenu.add(saveAlignmentMenuItem);

                try {
                    setImage(batchFiles.get(0));
                } catch (InterruptedException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }
                animator.start();
                return;
            }
            // getParameters(0, 0) returns only the first baseCount entries: pose and lighting, no
            // weights. Each line is the quoted path followed by those values, the format Batch Fit
            // reads.
            if (e.getSource() == saveAlignmentMenuItem) {
                double allParams[] = getParameters(0, 0);
                try {
                    alignOut.write("\"" + batchFiles.get(0) + "\"");
                    for (int i = 0; i < allParams.length; i++) {
                        alignOut.write(", " + allParams[i]);
                    }
                    alignOut.write("\n");

                } catch (Exception ex) {
                    System.out.println(ex);
                    return;
                }
                // The head is dropped only after a successful write. When the list empties, the
                // menu is restored and the file closed; otherwise the next image is shown.
                batchFiles.remove(0);

                if (batchFiles.size() == 0) {
                    fileMenu.add(batchAlignMenuItem);
                    fileMenu.remove(saveAlignmentMenuItem);
                    try {
                        alignOut.flush();
                        alignOut.close();
                    } catch (Exception ex) {
                        System.out.println(ex);
                        return;
                    }
                    return;
                }
                try {
                    setImage(batchFiles.get(0));
                } catch (InterruptedException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }
                return;
            }
            // Batch Fit reads the file that Save Alignment wrote: each line is a quoted image path
            // followed by baseCount pose and lighting values. Each image starts from its saved
            // pose with all weights zero, is fitted by the chosen method, and gets a results line,
            // a fitted_ image and a .tem landmark file, as in Track sequence.
            if (e.getSource() == batchFitMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Batch Aligned Image List", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();

                fd = new FileDialog(this, "Batch Aligned Image Results", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile() == "")) {
                    animator.start();
                    return;
                }

                String outfile = fd.getDirectory() + fd.getFile();

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                Template3D averageT3D = new Template3D();
                try {
                    averageT3D.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                methodDialog = new Dialog(this, true);
                Button taylorButton = new Button("Taylor");
                Button powellButton = new Button("Powell");
                Label methodLabel = new Label("Choose method");

                methodDialog.add(methodLabel, BorderLayout.NORTH);
                methodDialog.add(taylorButton, BorderLayout.CENTER);
                methodDialog.add(powellButton, BorderLayout.SOUTH);
                taylorButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = true;
                        methodDialog.setVisible(false);
                    }
                });

                powellButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent event) {
                        useTaylor = false;
                        methodDialog.setVisible(false);
                    }
                });

                methodDialog.setSize(200, 200);
                methodDialog.doLayout();
                methodDialog.setVisible(true);


                animator.start();

                Template3D averageT3Dcopy = new Template3D();
                averageT3Dcopy.copy(averageT3D);

                shifts = getTemplateComponents(averageT3D);

                try (FileWriter fout = new FileWriter(outfile); FileReader fr = new FileReader(objfile)) {
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    st.eolIsSignificant(false);

                    double[] params = new double[baseCount + shapeCount + colCount];
                    String imgfile = "";

                    st.nextToken();
                    while (st.ttype != StreamTokenizer.TT_EOF) {
                        if ((st.ttype == StreamTokenizer.TT_WORD) || (st.ttype == '\"')) {
                            // The name is taken as written: Save Alignment writes each image's
                            // full path.
                            imgfile = st.sval;
                            System.out.println("Opening image: " + imgfile);
                            setImage(imgfile);
                        }

                        // Reads exactly baseCount numbers after each name, the count Save
                        // Alignment writes; the shape and colour entries are zeroed.
                        for (int i = 0; i < baseCount; i++) {
                            params[i] = PCA.readDouble(st);
                        }
                        for (int i = baseCount; i < params.length; i++) {
                            params[i] = 0;
                        }
                        setParameters(params, shapeCount, colCount);

                        float time;
                        if (useTaylor) {
                            time = multiScaleFitToImage();
                        } else {
                            time = multiScaleFitToImagePowell();
                        }

                        fout.write(imgfile + ", " + time);
                        params = getParameters(shapeCount, colCount);

                        for (int i = 0; i < params.length; i++) {
                            fout.write(", " + params[i]);
                        }

                        FloatImage[] newCurrent = new FloatImage[3];
                        for (int l = 0; l < 3; l++) {
                            newCurrent[l] = new FloatImage(background.getWidth(), background.getHeight());
                        }
                        render(newCurrent);
                        Image newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);

                        File f = new File(imgfile);
                        String outfilename = f.getParent() + File.separator + "fitted_" + f.getName();

                        FileOutputStream out = new FileOutputStream(outfilename);
                        ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
                        out.close();

                        fout.write("\n");
                        fout.flush();

                        averageT3D.copy(averageT3Dcopy);
                        double[] newParams = getParameters(shapeCount, colCount);
                        for (int i = 0; i < shapeCount; i++) {
                            shapeWeights[i] = (float) newParams[i + baseCount];
                        }
                        addTemplateShifts(averageT3D, shifts, shapeWeights);

                        ArrayList<Point3d> coords = averageT3D.getCoords();
                        ArrayList<Boolean> active = averageT3D.getActiveFlags();

                        Template newTem = new Template();

                        for (int i = 0; i < coords.size(); i++) {
                            Boolean bool = active.get(i);
                            if (bool) {

                                Point3d coord = coords.get(i);

                                Point2D.Double Q = convert3Dto2D(coord);
                                Q.y = -Q.y;

                                Q.x += 1;
                                Q.y += 1;

                                Q.x *= background.getWidth() / 2.0;
                                Q.y *= background.getHeight() / 2.0;

                                newTem.addPoint((float) Q.x, (float) Q.y);
                            }
                        }

                        newTem.write(imgfile + ".tem");

                        st.nextToken();
                    }
                    fout.flush();
                    fout.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                return;
            }
            // Fit To Template loads a 2D landmark file and its 3D template, works out each shape
            // component's landmark shifts, and fits pose and shape with Powell so the projected 3D
            // landmarks meet the 2D ones.
            if (e.getSource() == fitToTemplateMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Template 2D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".tem")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String temfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                tem = new Template();
                tem.read(temfile);

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                t3d = new Template3D();
                try {
                    t3d.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                // t3d2 keeps the unshifted template during the fit so right-button drags can reset
                // from it; it is cleared afterwards.
                t3d2 = new Template3D();
                t3d2.copy(t3d);
                shifts = getTemplateComponents(t3d);

                // One row per shape component and three columns per usable landmark, x, y and z in
                // turn; 20 components and 60 usable points make it 20 x 180.
                BigMat mat = new BigMat(shifts.length - 1, shifts[1].size() * 3);

                try {
                    // Writes the shape variances and the shift matrix to covar3d.txt and pca3d.mat
                    // in the working directory.
                    FileWriter fw = new FileWriter("covar3d.txt");
                    for (int i = 0; i < shifts.length - 1; i++) {
                        fw.write("" + morph.getShapeCovariances()[i] + "\n");
                        ArrayList<Point3d> comp = shifts[i + 1];

                        for (int j = 0; j < comp.size(); j++) {
                            Point3d p = comp.get(j);
                            mat.put(i, j * 3, p.x);
                            mat.put(i, j * 3 + 1, p.y);
                            mat.put(i, j * 3 + 2, p.z);
                        }
                    }
                    mat.write("pca3d.mat");
                    fw.flush();
                    fw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The result, the fitted model's landmarks projected at the background size, is
                // written to projected.tem in the working directory.
                Template t2 = fitToTemplatePowell(shapeCount, 2000, tem, t3d, shifts, background.getWidth(), background.getHeight(), new Vector3D(centre.x, centre.y, centre.z));
                t2.write("projected.tem");

                t3d2 = null;
                animator.start();
                return;
            }

            // Batch Fit To Template reads pairs of image and 2D template names relative to the
            // list's directory and fits each pair as Fit To Template does, writing
            // <template>_projected.tem beside each template.
            if (e.getSource() == batchFitToTemplateMenuItem) {
                animator.stop();

                FileDialog fd = new FileDialog(this, "Batch List (Object template)", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String objfile = fd.getDirectory() + fd.getFile();
                String directory = fd.getDirectory();

                fd = new FileDialog(this, "Template 3D", FileDialog.LOAD);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".t3d")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String t3dfile = fd.getDirectory() + fd.getFile();
                fd.getDirectory();

                t3d = new Template3D();
                try {
                    t3d.readTemplate(t3dfile);
                } catch (IOException ex) {
                    System.out.println("Error " + ex);
                    animator.start();
                    return;
                }

                fd = new FileDialog(this, "Batch Fit Results", FileDialog.SAVE);
                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".txt")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                String outfile = fd.getDirectory() + fd.getFile();


                tem = new Template();
                shifts = getTemplateComponents(t3d);

                animator.start();
                try {
                    FileReader fr = new FileReader(objfile);
                    StreamTokenizer st = new StreamTokenizer(fr);
                    st.slashSlashComments(true);
                    st.slashStarComments(true);
                    st.quoteChar('\"');
                    st.ordinaryChar('_');
                    st.wordChars('_', '_');
                    st.wordChars('\\', '\\');
                    st.wordChars('/', '/');
                    st.whitespaceChars(',', ',');
                    st.eolIsSignificant(false);

                    double[] params = new double[baseCount + shapeCount + colCount];
                    String imgfile = "";

                    st.nextToken();

                    while (st.ttype != StreamTokenizer.TT_EOF) {

                        imgfile = st.sval;
                        System.out.println("Opening image: " + directory + imgfile);

                        File ftmp = new File(directory + imgfile);

                        // A missing image skips both its name and its template's name; a missing
                        // template skips only its own name, leaving the tokenizer on the next
                        // image.
                        if (!ftmp.exists()) {
                            st.nextToken();
                            st.nextToken();
                            continue;
                        }
                        setImage(directory + imgfile);

                        st.nextToken();
                        String temfile = st.sval;
                        System.out.println("Opening template: " + directory + temfile);

                        ftmp = new File(directory + temfile);
                        if (!ftmp.exists()) {
                            st.nextToken();
                            continue;
                        }
                        tem.read(directory + temfile);
                        // A fresh unshifted copy for each pair, as Fit To Template keeps.
                        t3d2 = new Template3D();
                        t3d2.copy(t3d);


                        Template t2 = fitToTemplatePowell(shapeCount, 2000, tem, t3d, shifts, background.getWidth(), background.getHeight(), new Vector3D(centre.x, centre.y, centre.z));
                        // Needs a dot in the template name; otherwise lastIndexOf returns -1,
                        // substring throws, and the batch ends through the catch.
                        String outtem = temfile.substring(0, temfile.lastIndexOf(".")) + "_projected.tem";
                        t2.write(directory + outtem);

                        st.nextToken();

                    }
                    fr.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }

                return;

            }

            // Save Object writes the current shape with a texture: the last queued texture if
            // there is one, otherwise the blended colour texture read back from the colour pass.
            if (e.getSource() == saveObjMenuItem) {
                animator.stop();
                FileDialog fd = new FileDialog(this, "Obj Files", FileDialog.SAVE);

                fd.setFilenameFilter(new java.io.FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        if (name.endsWith(".obj")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                fd.setVisible(true);
                if ((fd.getFile() == null) || (fd.getFile().equals(""))) {
                    animator.start();
                    return;
                }

                ObjectGeometry outObj = new ObjectGeometry();
                outObj.copy(morph);


                BufferedImage bimg = getTexture();
                if (bimg == null) {
                    // The output id is set to -1 for one display so the blended texture comes back
                    // through getData; the real id is restored right after.
                    int outID = offscreenColourListener.getOutputTexID();
                    offscreenColourListener.setOutputTexID(-1);
                    offscreenColour.display();
                    float[] data = offscreenColourListener.getData();
                    offscreenColourListener.setOutputTexID(outID);
                    FloatImage av[] = morph.getColourAverage();
                    int w = getPowerOfTwo(av[0].getWidth());
                    int h = getPowerOfTwo(av[0].getHeight());
                    w = w > 256 ? 256 : w;
                    h = h > 256 ? 256 : h;

                    // The read-back is at the pbuffer's power-of-two size, capped at 256 as in
                    // init; it is scaled back to the mean colour image's size before saving.
                    bimg = createBufferedImage(data, w, h);
                    bimg = ImageToBufferedImage(bimg.getScaledInstance(av[0].getWidth(), av[1].getHeight(), BufferedImage.SCALE_SMOOTH), null);

                }
                outObj.setTexture(bimg);

                // The object gets the deformed vertices from the last recalculate, not the mean
                // vertices.
                outObj.setVertices(newCoords);
                try {
                    outObj.write(fd.getDirectory() + fd.getFile(), ObjectGeometry.getImgFile(fd.getDirectory() + fd.getFile()));
                } catch (IOException ex) {
                    Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
                }
                animator.start();
                return;
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(MorphOffscreen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Moves each usable landmark by the weighted sum of its component shifts. The weights must
     * number one fewer than the shift entries; otherwise the method returns false and changes
     * nothing.
     */
    public static boolean addTemplateShifts(Template3D t3d, ArrayList[] shifts, float[] weights)
    {
	if(weights.length+1 != shifts.length)
	    {
		return false;
	    }
	int k=0;
	for(int i=0; i<t3d.getCount(); i++)
            {
		// k counts only points usable in both t3d and shifts[0], because each component list in
		// shifts holds one entry per such point.
		if(t3d.getActive(i) && ((Boolean) shifts[0].get(i)).booleanValue())
		    {
			Point3d p=t3d.getPoint(i);
			for(int j=0; j<weights.length; j++)
			    {
				Point3d q=(Point3d) shifts[j+1].get(k);
				// A weight of 2 with a shift of (1, 0, -0.5) moves the point by (2, 0, -1).
				p.x+=weights[j]*q.x;
				p.y+=weights[j]*q.y;
				p.z+=weights[j]*q.z;
			    }
			k++;
		    }
            }
	return true;
    }

    /**
     * Writes the shifts as text: a commented point count, one true or false per point, then a
     * commented block per component with one Point3d per usable point. Errors are printed, not
     * thrown.
     */
    public static void writeTemplateComponents(String filename, ArrayList[] shifts)
    {
	try
	    {
		FileWriter fw=new FileWriter(filename);
		ArrayList active=shifts[0];
		fw.write("//Point count\n"+active.size()+"\n");
		fw.write("//Active flags\n");
		for(int i=0; i<active.size(); i++)
		    {
			Boolean bval=(Boolean) active.get(i);
			if(bval.booleanValue())
			    fw.write("true\n");
			else
			    fw.write("false\n");
		    }
		for(int i=1; i<shifts.length; i++)
		    {
			fw.write("//Shifts "+i+"\n");
			for(int j=0; j<shifts[i].size(); j++)
			    {
				Point3d p=(Point3d) shifts[i].get(j);
				fw.write(""+p+"\n");
			    }
		    }
		fw.flush();
		fw.close();
	    }
	catch(Exception e)
	    {
		System.out.println(e);
	    }
    }

    // Entry 0 holds a flag per template point; entry j+1 holds the shift of each usable point for shape component j
    public ArrayList[] getTemplateComponents(Template3D t3d)
    {
	// Each active landmark is located in a triangle of the mean mesh and given that triangle's
	// texture coordinate for the point. The same coordinate is then evaluated on a triangle built
	// from each component's displacements at the three corners, which gives the landmark's
	// displacement per unit weight.
	ArrayList t3dcoords=t3d.getCoords();
	ArrayList<Boolean> active=t3d.getActiveFlags();
	Vector tri3D=morph.getTriangles3D();
	ArrayList[] shifts=new ArrayList[shapeCount+1];
        shifts[0]=new ArrayList();
	for(int i=0; i<shapeCount; i++)
	    shifts[i+1]=new ArrayList();
	for(int i=0; i<t3dcoords.size(); i++)
	    {
		if(active.get(i).booleanValue()==false)
		    {
			shifts[0].add(new Boolean(false));
		    }
		else
		    {
			Point3d p=(Point3d) t3dcoords.get(i);
			// A point outside every triangle is flagged false and gets no shift entries, just like
			// an inactive point.
			int tindex=MorphableModel.getTriangleContaining(tri3D, p);
			if(tindex==-1)
			    shifts[0].add(new Boolean(false));
			else
			    {
				shifts[0].add(new Boolean(true));
				Triangle3D tri=(Triangle3D) tri3D.get(tindex);
				TexCoord2f tc=tri.getTexCoord(p);
				// getTriangles and getTriangles3D must list the same triangles at the same
				// indices, since tindex is used in both.
				Vector triangles=morph.getTriangles();
				for(int j=0; j<shapeCount; j++)
				    {
					Point3d[] pts=new Point3d[3];
					pts[0]=new Point3d(morph.getVertexComponent(j, ((Triangle) triangles.get(tindex)).vertices[0]));
					pts[1]=new Point3d(morph.getVertexComponent(j, ((Triangle) triangles.get(tindex)).vertices[1]));
					pts[2]=new Point3d(morph.getVertexComponent(j, ((Triangle) triangles.get(tindex)).vertices[2]));
					Triangle3D t=new Triangle3D(tri.getTexCoords(), pts, null);
					Point3d shiftP=t.getPoint(tc);
					shifts[j+1].add(shiftP);
				    }
			    }
		    }
	    }	
	return shifts;
    }

    /**
     * Rebuilds newCoords as the mean plus each shape weight times its component. With mean x = 10,
     * weights {2, -1} and component x values {1, 3}, the result is 10 + 2 - 3 = 9. The cost grows
     * with vertices times shapeCount, and it must run after any change to the shape weights before
     * drawing.
     */
    @Override
    public void recalculate()
    {
	Vector coords=morph.getVertices();
	for(int i=0; i<newCoords.length; i++)
	    {
		Point3f p=(Point3f) coords.get(i);
		newCoords[i].x=p.x;
		newCoords[i].y=p.y;
		newCoords[i].z=p.z;
		for(int j=0; j<shapeCount; j++)
		    {
			Vector3f v=morph.getVertexComponent(j, i);
			newCoords[i].x+=shapeWeights[j]*v.x;
			newCoords[i].y+=shapeWeights[j]*v.y;
			newCoords[i].z+=shapeWeights[j]*v.z;
		    }
	    }
    }

    /**
     * Reads the current colour buffer at the background's size as floats, scales by 256 and clamps
     * to 0..255, then flips rows into a top-down image: 0.5 becomes 128 and 1.0 becomes 255.
     */
    public BufferedImage grab(GL gl)
    {
	float[] pix=new float[background.getWidth()*background.getHeight()*3];
	gl.glReadPixels(0, 0, background.getWidth(), background.getHeight(),  GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
	BufferedImage bimg=new BufferedImage(background.getWidth(), background.getHeight(), BufferedImage.TYPE_INT_RGB);
	for(int i=0; i<background.getWidth(); i++)
	    for(int j=0; j<background.getHeight(); j++)
		{
		    int r=(int) (256*pix[(i+j*background.getWidth())*3]);
		    int g=(int) (256*pix[(i+j*background.getWidth())*3+1]);
		    int b=(int) (256*pix[(i+j*background.getWidth())*3+2]);
		    r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
		    g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
		    b = (b < 0) ? 0 : ((b > 255) ? 255 : b);
		    bimg.setRGB(i,background.getHeight()-1-j,(new Color(r, g, b)).getRGB());
		}
	return bimg;
    }

    /**
     * Reads the canvas-sized buffer into three float images, scaled by 256 but not clamped, so
     * values outside 0..255 survive; rows are flipped to top-down. result must already be
     * canvas-sized.
     */
    public void grab(GL gl, FloatImage[] result)
    {
	int w=canvas.getWidth();
	int h=canvas.getHeight();
	float[] pix=new float[w*h*3];
	gl.glReadPixels(0, 0, w, h,  GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(pix));
	for(int i=0; i<w; i++)
	    for(int j=0; j<h; j++)
		{
		    int J=h-1-j;
		    result[0].set(i, J, 256*pix[(i+j*w)*3]);
		    result[1].set(i, J, 256*pix[(i+j*w)*3+1]);
		    result[2].set(i, J, 256*pix[(i+j*w)*3+2]);
		}
    }

    /**
     * RGBA variant: colour as above, with alpha stored unscaled in stencil.
     */
    public void grab(GL gl, FloatImage[] result, FloatImage stencil)
    {
	int w=canvas.getWidth();
	int h=canvas.getHeight();
	float[] pix=new float[w*h*4];
	gl.glReadPixels(0, 0, w, h,  GL.GL_RGBA, GL.GL_FLOAT, FloatBuffer.wrap(pix));
	for(int i=0; i<w; i++)
	    for(int j=0; j<h; j++)
		{
		    int J=h-1-j;
		    result[0].set(i, J, 256*pix[(i+j*w)*4]);
		    result[1].set(i, J, 256*pix[(i+j*w)*4+1]);
		    result[2].set(i, J, 256*pix[(i+j*w)*4+2]);
		    stencil.set(i, J, pix[(i+j*w)*4+3]);
		}
    }

    /**
     * grabfloat and grabtarget tell the offscreen pass where to put its read-back, and display
     * runs that pass at once, so result holds the render when this returns.
     */
    public void render(FloatImage[] result)
    {
	grabfloat=true;
	grabtarget=result;
	offscreenRenderer.display();
    }

    /**
     * Same hand-off as render(result), but through the inverse renderer.
     */
    public void renderInverse(FloatImage[] result)
    {
	grabfloat=true;
	grabtarget=result;
	inverseRenderer.display();
    }

    /**
     * Stencil variant: the offscreen pass also fills stencil and the background images.
     */
    public void render(FloatImage[] result, FloatImage stencil, FloatImage[] bckgrd)
    {
	grabstencil=true;
	grabtarget=result;
	stenciltarget=stencil;
	backgroundtarget=bckgrd;
	offscreenRenderer.display();
    }

    /**
     * Renders into the texture texID instead of CPU images; the listener's complete flag is
     * cleared first.
     */
    public void render(int texID)
    {
	targetTexID=texID;
	grabtexture=true;
	renderListener.setComplete(false);
	offscreenRenderer.display();
    }

    /**
     * Requests a frame grab and returns grabImg as it stands after the offscreen display.
     */
    public BufferedImage render()
    {
	grabbing=true;
	offscreenRenderer.display();
	return grabImg;
    }

    /**
     * Turns a texture magnitude pyramid into a rendered pyramid. The current texture's pyramid is
     * adapted to magPyr and collapsed into a texture, the canvas is drawn and grabbed with that
     * texture, and the grab's luminance is built back into a pyramid with magPyr's level count.
     */
    public Pyramid render(Pyramid magPyr, Pyramid curTexPyr, FloatImage U, FloatImage V)
    {
	//Set up
	float[] hvals={0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
	Filter H1=new Filter(2, hvals);
	float[] gvals={0.0625f, -0.25f, 0.375f, -0.25f, 0.0625f};
	Filter G=new Filter(2, gvals);
	float[] l1vals={0.0625f, 0.5f, 1.375f, 0.5f, 0.0625f};
	Filter L1=new Filter(2, l1vals);
	float[] l2vals={0.0625f, 0.5f, 1.6875f, 3.0f, 1.6875f, 0.5f, 0.0625f};
	Filter L2=new Filter(3, l2vals);
	float[] k1vals={-0.0078125f, -0.03125f, 0.03125f, 0.28125f, 1.453125f, 0.28125f, 0.03125f, -0.03125f, -0.0078125f};
	Filter K1=new Filter(4, k1vals);
	float[] k2vals={-0.0078125f, -0.03125f, -0.0078125f, 0.125f, 0.265625f, 1.3125f, 0.265625f, 0.125f, -0.0078125f, -0.03125f, -0.0078125f};
	Filter K2=new Filter(5, k2vals);
	float[] h2vals={-0.125f, -0.125f, 0.625f, 1.25f, 0.625f, -0.125f, -0.125f};
	Filter H2=new Filter(3, h2vals);
	Pyramid newTexPyr=new Pyramid();
	newTexPyr.copy(curTexPyr);
	// Adapts the current texture's pyramid to the magnitudes in magPyr, then collapses it back
	// into one image.
	newTexPyr.adaptAverage(magPyr, false);
	newTexPyr.collapse_pyramid(H2, L1, K1, L2, K2, -1);
	
	// Luminance comes from the adapted pyramid and chroma from the given U and V.
	BufferedImage tex=Transformer.ImageToBufferedImage(FloatImage.convertToImageYUV(newTexPyr.smooth, U, V), null);
	setTexture(tex);
	grabbing=true;
	// Draws the canvas with grabbing set, so display leaves the frame in grabImg.
	drawable.display();

	// Convert back to pyramid
	FloatImage Ur=new FloatImage();
	FloatImage Vr=new FloatImage();
	FloatImage Yr=new FloatImage();
	FloatImage.convertImageYUV(grabImg, Yr, Ur, Vr, null);
	//Now build a pyramid from this grab 
	newTexPyr.setImage(Yr);
	// Built with magPyr's level count so the returned pyramid lines up with magPyr and with the
	// subject pyramid.
	newTexPyr.build_pyramid(H1, G, magPyr.levels);
	Pyramid newMagPyr=new Pyramid();
	newMagPyr.add_to_variance(newTexPyr, 0);
	newMagPyr.convolve(H1);
	return newMagPyr;
    }

    /**
     * Nine values: ambient RGB, light direction xyz, diffuse RGB, in the same order as entries
     * 7–15 of getParameters.
     */
    public double[] getLightingParameters()
    {
	double[] params=new double[9];
	params[0]=(double) ambientBrightnessR;
	params[1]=(double) ambientBrightnessG;
	params[2]=(double) ambientBrightnessB;
	params[3]=lightDirection.x;
	params[4]=lightDirection.y;
	params[5]=lightDirection.z;
	params[6]=(double) diffuseR;
	params[7]=(double) diffuseG;
	params[8]=(double) diffuseB;
	return params;
    }

    /**
     * Packs the state into the shared layout: scale, translation, rotation vector, ambient, light
     * direction, diffuse, then sCount shape weights and cCount colour weights from baseCount.
     * Entries 16 to baseCount-1 stay zero. It also refreshes the rotation field from view_quat.
     */
    public double[] getParameters(int sCount, int cCount)
    {
	double[] params=new double[baseCount+sCount+cCount];
	params[0]=(double) scale;
	params[1]=translation.x;
	params[2]=translation.y;
	params[3]=translation.z;
	double[] rot=view_quat.getAngleAxis();
	// Angle times axis: 30 degrees about y gives (0, 30, 0).
	params[4]=rotation.x=rot[0]*rot[1];
	params[5]=rotation.y=rot[0]*rot[2];
	params[6]=rotation.z=rot[0]*rot[3];
	params[7]=(double) ambientBrightnessR;
	params[8]=(double) ambientBrightnessG;
	params[9]=(double) ambientBrightnessB;
	params[10]=lightDirection.x;
	params[11]=lightDirection.y;
	params[12]=lightDirection.z;
	params[13]=(double) diffuseR;
	params[14]=(double) diffuseG;
	params[15]=(double) diffuseB;
	for(int i=0; i<sCount; i++)
	    params[i+baseCount]=(double) shapeWeights[i];
	// Colour weight i comes from slot i+1, because slot 0 of colourWeights is the mean.
	for(int i=0; i<cCount; i++)
	    params[i+baseCount+sCount]=(double) colourWeights[i+1];
	return params;
    }

    /**
     * Reads seven entries from offset: scale, translation, and the rotation vector, whose length
     * is used as the angle in degrees and whose direction as the axis. A zero vector gives a zero
     * angle.
     */
    @Override
    public void setRigidBodyParameters(double[] params, int offset)
    {
	scale=(float) params[0+offset];
	translation.x=(float) params[1+offset];
	translation.y=(float) params[2+offset];
	translation.z=(float) params[3+offset];
	rotation.x=params[4+offset];
	rotation.y=params[5+offset];
	rotation.z=params[6+offset];
	view_quat.setAngleAxis(rotation.magnitude(), rotation.x, rotation.y, rotation.z);
    }

    /**
     * Reads nine entries from offset in getLightingParameters' order.
     */
    public void setLightingParameters(double[] params, int offset)
    {
	ambientBrightnessR=(float) params[0+offset];
	ambientBrightnessG=(float) params[1+offset];
	ambientBrightnessB=(float) params[2+offset];
	lightDirection.x=(float) params[3+offset];
	lightDirection.y=(float) params[4+offset];
	lightDirection.z=(float) params[5+offset];
	diffuseR=(float) params[6+offset];
	diffuseG=(float) params[7+offset];
	diffuseB=(float) params[8+offset];
    }

    /**
     * Copies sCount shape weights starting at offset.
     */
    @Override
    public void setShapeParameters(double[] params, int sCount, int offset)
    {
	for(int i=0; i<sCount; i++)
	    shapeWeights[i]=(float) params[i+offset];
    }

    /**
     * Copies cCount colour weights starting at offset into slots 1 upward, leaving the mean's slot
     * alone.
     */
    public void setColourParameters(double[] params, int cCount, int offset)
    {
	for(int i=0; i<cCount; i++)
	    colourWeights[i+1]=(float) params[i+offset];
    }

    /**
     * Unpacks the whole vector in getParameters' layout; entries 16 to 22 are not read. It does
     * not rebuild vertices or the texture: callers follow it with recalculate and a colour pass
     * display.
     */
    public void setParameters(double[] params, int sCount, int cCount)
    {
	setRigidBodyParameters(params,0);
	setLightingParameters(params, 7);
	setShapeParameters(params, sCount, baseCount);
	setColourParameters(params, cCount, baseCount+sCount);
    }

    /**
     * Shifts one entry, applies the whole vector and redisplays the colour pass, so colour changes
     * show immediately. Vertices are not rebuilt: callers that move a shape weight call
     * recalculate before rendering. A null vector or an index past its end is ignored.
     */
    public void incrementParameter(double[] params, int compIndex, double shift, int sCount, int cCount)
    {
	if(params==null || compIndex >= params.length)
	    return;
	params[compIndex]+=shift;
	setParameters(params, sCount, cCount);
	offscreenColourListener.setWeights(colourWeights);
	offscreenColour.display();
    }

    /**
     * Clears reshapeComplete and resizes the canvas, then displays so reshape can rebuild buffers
     * at the new size.
     */
    public void resizeScreen(int w, int h)
    {
	reshapeComplete=false;
	canvas.setSize(w, h);
	canvas.display();
    }

    /**
     * Neutral start for a fit: 0.5 ambient and diffuse light along negative z, unit gain and zero
     * offset.
     */
    public void initialiseLights()
    {
	ambientBrightnessR=0.5f;
	ambientBrightnessG=0.5f;
	ambientBrightnessB=0.5f;
	lightDirection.x=0;
	lightDirection.y=0;
	lightDirection.z=-1;
	diffuseR=0.5f;
	diffuseG=0.5f;
	diffuseB=0.5f;
	gain[0]=gain[1]=gain[2]=1.0f;
	offset[0]=offset[1]=offset[2]=0.0f;
    }

    /**
     * Taylor fit entry. It clears the queued texture, resets lighting and all model weights, runs
     * the multi-scale fit, puts the canvas back to its old size and returns the elapsed seconds.
     * Pose is kept, so the fit starts from wherever the model is.
     */
    public float multiScaleFitToImage() throws InterruptedException
    {
	// t3d is hidden during the fit so display skips the landmark overlay, and it is restored at
	// the end.
	Template3D t3d2=t3d;
	t3d=null;
	newTex=null;
	long starttime=System.currentTimeMillis();
	int width=canvas.getWidth();
	int height=canvas.getHeight();
	if(offscreen)
	    {
		// Set width and height to powers of two
		int newWidth=getPowerOfTwo(width);
		int newHeight=getPowerOfTwo(height);
		if(newWidth>512)
		    newWidth=512;
		if(newHeight>512)
		    newHeight=512;
		if(newWidth>newHeight)
		    {
			newWidth=newHeight;
		    }
		else
		    {
			newHeight=newWidth;
		    }
		yscale=(float) (width*newHeight)/(newWidth*height);
		BufferedImage backgroundP2=ImageToBufferedImage(background.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH),null);
		resizedBackground=backgroundP2;
		fitting=true;
		setSize(newWidth+borderwidth, newHeight+borderheight);
		initialiseLights();
	
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
	
		// Fits on the GPU at the square size, then restores the full background, the canvas, the
		// frame and the scales.
		multiScaleFitToImageOffscreen(newWidth, newHeight, shapeCount, colCount, 1.0, 0.001, 200);
		resizedBackground=background;
		fitting=false;
		resizeScreen(width, height);
		setSize(width+borderwidth, height+borderheight);
		yscale=1.0f;
		xscale=1.0f;
	    }
	else
	    {
		fitting=true;
		initialiseLights();
		
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
		gain[0]=gain[1]=gain[2]=1.0f;
		offset[0]=offset[1]=offset[2]=0.0f;
		contrast=1.0f;
		
		// Run the multi-scale fitter
		multiScaleFitToImage(background, shapeCount, colCount, 1.0, 0.001, 200);
		fitting=false;
		resizeScreen(width, height);
	    }
	// Elapsed wall-clock seconds, which Track sequence and Batch Fit write into their results.
	float time=(System.currentTimeMillis()-starttime)/(float) 1000.0;
	System.out.println("Total fitting time "+time);
	t3d=t3d2;
	return time;
    }

    /**
     * Inverse fit entry: the same resets as the Taylor entry on the CPU path, then the inverse
     * multi-scale fit with up to 20 iterations per level.
     */
    public float multiScaleFitToImageIC() throws InterruptedException
    {
	Template3D t3d2=t3d;
	t3d=null;
	newTex=null;
	long starttime=System.currentTimeMillis();
	int width=canvas.getWidth();
	int height=canvas.getHeight();

	fitting=true;
	initialiseLights();
	
	// Set all weights to zero
	for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
	for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
	gain[0]=gain[1]=gain[2]=1.0f;
	offset[0]=offset[1]=offset[2]=0.0f;
	contrast=1.0f;
		
	// Run the multi-scale fitter
	multiScaleFitToImageIC(background, shapeCount, colCount, 1.0, 0.001, 20);
	fitting=false;
	resizeScreen(width, height);

	float time=(System.currentTimeMillis()-starttime)/(float) 1000.0;
	System.out.println("Total fitting time "+time);
	t3d=t3d2;
	return time;
    }

    /**
     * Same set-up as the Taylor entry, but the CPU path runs the Powell multi-scale fit, and t3d
     * is left null afterwards rather than restored.
     */
    public float multiScaleFitToImagePowell() throws InterruptedException
    {
	t3d=null;
	newTex=null;
	long starttime=System.currentTimeMillis();
	int width=canvas.getWidth();
	int height=canvas.getHeight();
	if(offscreen)
	    {
		// Set width and height to powers of two
		int newWidth=getPowerOfTwo(width);
		int newHeight=getPowerOfTwo(height);
		if(newWidth>512)
		    newWidth=512;
		if(newHeight>512)
		    newHeight=512;
		if(newWidth>newHeight)
		    {
			newWidth=newHeight;
		    }
		else
		    {
			newHeight=newWidth;
		    }
		yscale=(float) (width*newHeight)/(newWidth*height);
		BufferedImage backgroundP2=ImageToBufferedImage(background.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH),null);
		resizedBackground=backgroundP2;
		fitting=true;
		reshapeComplete=false;
		setSize(newWidth+borderwidth, newHeight+borderheight);
		initialiseLights();
	
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
	
		multiScaleFitToImageOffscreen(newWidth, newHeight, shapeCount, colCount, 1.0, 0.001, 200);
		resizedBackground=background;
		fitting=false;
		resizeScreen(width, height);
		setSize(width+borderwidth, height+borderheight);
		yscale=1.0f;
		xscale=1.0f;
	    }
	else
	    {
		fitting=true;
		initialiseLights();
		
		// Set all weights to zero
		for(int i=0; i<colCount; i++) colourWeights[i+1]=0.0f;
		for(int i=0; i<shapeCount; i++) shapeWeights[i]=0.0f;
		
		// Run the multi-scale fitter
		multiScaleFitToImagePowell(background, shapeCount, colCount, 1.0);
		fitting=false;
		resizeScreen(width, height);
	    }
	float time=(System.currentTimeMillis()-starttime)/(float) 1000.0;
	System.out.println("Total fitting time "+time);
	return time;    }

    /**
     * Fits every image in a chosen list with the genetic algorithm, starting each from the same
     * parameters, and saves a rendered fit and a projected landmark template for each.
     */
    public void batchFitToImageGA() {
        animator.stop();
        FileDialog fd = new FileDialog(this,"Load Image List",FileDialog.LOAD);
        fd.setFilenameFilter(
           new FilenameFilter() {
               public boolean accept(File dir, String name) {
                   if(name.endsWith(".txt")) {                   
                       return true;
                   }
                    return false;
               }
           });
        fd.setVisible(true);
        if(fd.getFile() == null || fd.getFile() == "") {
            animator.start();
            return;
        }
        String imageFile = fd.getFile();
        String directory = fd.getDirectory();
        ArrayList<String> imageFiles = new ArrayList<String>();
        
        // Read list of images
        try {
            FileReader fr = new FileReader(directory +imageFile);
            StreamTokenizer st = new StreamTokenizer(fr);
            st.slashSlashComments(true);
            st.slashStarComments(true);
            st.quoteChar('"');
            // set parser to make word strings
            st.ordinaryChar('_');
            st.wordChars('_', '_');
            st.wordChars('\\', '\\');
            st.wordChars('/', '/');
            st.whitespaceChars(',', ',');
            st.eolIsSignificant(true);
            
            st.nextToken();
            while(st.ttype != StreamTokenizer.TT_EOF) {

                if(st.ttype == StreamTokenizer.TT_WORD || st.ttype == '"') {
                    String imgfile = st.sval;
                    // Only names containing .jpg or .png are kept; end-of-line and number tokens
                    // are passed over.
                    if(imgfile.contains(".jpg") || (imgfile.contains(".png"))) {
                        imageFiles.add(imgfile);
                    }                    
                }
                    st.nextToken();
            }            
            fr.close();
        }
        catch(Exception ex) {
            System.out.println(ex);
            animator.start();
            return;
        }
        
        // Read template file for base 3D model
        fd = new FileDialog(this,"Template 3D",FileDialog.LOAD);
        fd.setFilenameFilter(
           new FilenameFilter() {
               public boolean accept(File dir, String name) {
                   if(name.endsWith(".t3d")) {                   
                       return true;
                   }
                    return false;
               }
           });
        fd.setVisible(true);
        if(fd.getFile() == null || fd.getFile().equals("")) {
            animator.start();
            return;
        }
        String t3dfile = fd.getDirectory()+fd.getFile();
        fd.getDirectory();
        Template3D averageT3D = new Template3D();
        try {
            averageT3D.readTemplate(t3dfile);            
        }
        catch(IOException ex) {
            System.out.println("Error "+ex);
            animator.start();
            return;
        }
        Template3D averageT3Dcopy = new Template3D();
        averageT3Dcopy.copy(averageT3D);

        shifts = this.getTemplateComponents(averageT3D);
        // Every image starts from these parameters, captured once before the loop.
        double[] initParams = getParameters(shapeCount, colCount);
        
        // for each image
        for(String imgFile:imageFiles) {                
            try {
                // set parameters to initial values
                this.setParameters(initParams, shapeCount, colCount);
                this.recalculate();

                System.out.println(imgFile);
                // fit morph to image
                this.setImage(directory+imgFile);
                this.multiScaleFitToImageGA();
                this.recalculate();
                offscreenColourListener.setWeights(colourWeights);
                offscreenColour.display();
                canvas.display();
                
                
                boolean debug = true;
                if(debug) {
                    // Compare rendered image with source
                    FloatImage current[] = new FloatImage[3];
                    current[0] = new FloatImage(background.getWidth(), background.getHeight());
                    current[1] = new FloatImage(background.getWidth(), background.getHeight());
                    current[2] = new FloatImage(background.getWidth(), background.getHeight());
                    this.render(current);
                    BufferedImage rendered = FloatImage.reconvertImage(current[0], current[1], current[2]);
                    try {
                        // The output name is built from the listed name inside the working
                        // directory, so a listed name with directory parts needs those directories
                        // to exist there.
                        FileOutputStream out = new FileOutputStream("output_image_"+imgFile+".jpg");
                        ImageToJpeg.writeJpeg(rendered, out, null);
                        out.flush();
                        out.close();

                        out.flush();
                        out.close();

                    }
                    catch (Exception e) {
                        System.out.println(e);
                    }
                }
                
                
                // generate new shifts from averageT3D
                // basically a combination of addTemplateShifts and getTemplate components
                averageT3D.copy(averageT3Dcopy);
                double[] newParams = this.getParameters(shapeCount, colCount);
                for(int i=0;i<shapeCount;i++) {
                    shapeWeights[i] = (float)newParams[i+this.baseCount];
                }
                this.addTemplateShifts(averageT3D, this.shifts, shapeWeights);
                
                
                // save to template file
                ArrayList<Point3d> coords = averageT3D.getCoords();
                ArrayList<Boolean> active = averageT3D.getActiveFlags();
                Template newTem = new Template();
                for(int i=0;i<coords.size();i++) {
                    Boolean bool = active.get(i);
                    if(bool) { 
                        Point3d coord = coords.get(i);
                        Point2D.Double Q = this.convert3Dto2D(coord);
                        // Maps projected coordinates to pixels with y flipped. For 640x480, (-1,1)
                        // becomes (0,0) and (0,0) becomes (320,240).
                        Q.y = -Q.y;
                        Q.x += 1.0;
                        Q.y += 1.0;
                        Q.x *= background.getWidth()/2.0;
                        Q.y *= background.getHeight()/2.0;
                        newTem.addPoint((float)Q.x, (float)Q.y);
                        if(i < 4 && debug) {
                            System.out.println("Projected = ("+Q.x+", "+Q.y+")");
                        }
                    }
                }
                // Landmarks for each image go to output_<name>.tem in the working directory.
                newTem.write("output_"+ imgFile+".tem");                
                
                
            }
            catch(InterruptedException ex) {
                ex.printStackTrace();
            }
            
        }
        animator.start();
    }

    /**
     * Genetic-algorithm fit entry, with the same size handling and resets as the Powell entry; t3d
     * is left null afterwards.
     */
    public float multiScaleFitToImageGA() throws InterruptedException{
        t3d = null;
        newTex = null;
        long starttime = System.currentTimeMillis();
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        if(offscreen) {
            int newWidth = this.getPowerOfTwo(width);
            int newHeight = this.getPowerOfTwo(height);
            if(newWidth > 512) newWidth = 512;
            if(newHeight > 512) newHeight = 512;
            if(newWidth > newHeight) {
                newWidth = newHeight;
            }
            else {
                newHeight = newWidth;
            }
            
            yscale =  (float)(width * newHeight)/(float)(newWidth * height);
            BufferedImage backgroundP2 = ImageToBufferedImage(background.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), null);
            resizedBackground = backgroundP2;
            fitting = true;            
            reshapeComplete = false;
            setSize(newWidth+borderwidth, newHeight+borderheight);
            initialiseLights();
            for(int i=0;i<colCount;i++) {
                colourWeights[i+1] = 0;
            }
            for(int i=0;i<shapeCount;i++) shapeWeights[i] = 0.0F;
            multiScaleFitToImageOffscreen(newWidth, newHeight, shapeCount, colCount, 1.0, 0.001,200);

            
            resizedBackground = background;
            fitting = false;
            resizeScreen(width, height);
            setSize(width+borderwidth, height+borderheight);
            yscale = 1.0F;
            xscale = 1.0F;

        }
        else {
            fitting = true;
            initialiseLights();
            for(int i=0;i<colCount;i++) {
                colourWeights[i+1] = 0;
            }
            for(int i=0;i<shapeCount;i++) shapeWeights[i] = 0.0F;
            multiScaleFitToImageGA(background, shapeCount, colCount, 1.0);
            fitting = false;
            resizeScreen(width, height);
        }

        float time = (System.currentTimeMillis()-starttime)/1000.0F;
        System.out.println("Total fitting time "+time);
        return time;

    }

    /**
     * Coarse-to-fine: while both sides exceed 50 pixels, it first fits a half-size image with
     * about half the shape components and twice the step. For 400x300 and 40 components the levels
     * are 50x37 (5 components, step 8), 100x75 (10, step 4), 200x150 (20, step 2) and 400x300 (40,
     * step 1).
     */
    public double multiScaleFitToImage(BufferedImage subjectImg, int shpCount, int colCount, double step, double lambda, int maxits) throws InterruptedException {
        
        if(subjectImg.getWidth() > 50 && subjectImg.getHeight() > 50)  {
            BufferedImage smallSubjectImg = ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            lambda = multiScaleFitToImage(smallSubjectImg, (shpCount+1)/2, colCount, step * 2.0, lambda,maxits);        
        }
        resizedBackground = subjectImg;
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());       
        // Each level first takes one step on pose and lighting with colour, then up to maxits
        // steps on pose, lighting and shape.
        fitToImage(subjectImg, step, 0, colCount, lambda,1);
        // Lambda from the coarser level seeds this one, so the damping reached there carries over.
        lambda = fitToImage(subjectImg, step, shpCount, 0, lambda,maxits);
        return lambda;
    }    

    /**
     * Coarse-to-fine like multiScaleFitToImage, but it halves only while both sides exceed 150
     * pixels, takes five colour steps per level, and fits shape with the inverse method.
     */
    public double multiScaleFitToImageIC(BufferedImage subjectImg, int shpCount, int colCount, double step, double lambda, int maxits) throws InterruptedException {
        
        if(subjectImg.getWidth() > 150 && subjectImg.getHeight() > 150)  {
            BufferedImage smallSubjectImg = ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            lambda = multiScaleFitToImageIC(smallSubjectImg, (shpCount+1)/2, colCount, step * 2.0, lambda, maxits);        
        }
        resizedBackground = subjectImg;
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());    
        fitToImage(subjectImg, step, 0, colCount, lambda,5);
        lambda = fitToImageIC(subjectImg, step, shpCount, 0, lambda,maxits);
        
        boolean debug_image = false;
        if(debug_image) {
            // Compare rendered image with source
            FloatImage current[] = new FloatImage[3];
            current[0] = new FloatImage(background.getWidth(), background.getHeight());
            current[1] = new FloatImage(background.getWidth(), background.getHeight());
            current[2] = new FloatImage(background.getWidth(), background.getHeight());
            this.render(current);
            try {
                java.awt.Image newImg = FloatImage.convertToImage(current[0], current[1], current[2]);   
                FileOutputStream out = new FileOutputStream("test_pre_"+step+".jpg");
                ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
                out.flush();
                out.close();
            }
            catch (Exception e) {
                System.out.println(e);
            }
        }
        
        return lambda;
    }

    /**
     * Coarse-to-fine gradient descent, halving the shape count and doubling the step for each
     * halved level while both sides exceed 50 pixels.
     */
    public double multiScaleFitToImageGD(BufferedImage subjectImg, int shpCount, int colCount, double step, double lambda, int maxits) throws InterruptedException {
        BufferedImage smallSubjectImg = subjectImg;
        if(subjectImg.getWidth() > 50 && subjectImg.getHeight() > 50)  {
            smallSubjectImg = ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            lambda = multiScaleFitToImageGD(smallSubjectImg, shpCount/2, colCount, step * 2.0, lambda, maxits);                    
        }
        resizedBackground = smallSubjectImg;
        resizeScreen(smallSubjectImg.getWidth(), smallSubjectImg.getHeight());
        lambda = fitToImageGD(smallSubjectImg, step, shpCount, colCount, lambda, maxits);
        return lambda;
    }

    /**
     * Recursion on size only: w and h halve while both exceed 50, so 512 gives levels 32, 64, 128,
     * 256 and 512, with the shape count halved at each step down. Any level above 256 is fitted at
     * 256.
     */
    public double multiScaleFitToImageOffscreen(int w, int h, int shpCount, int colCount, double step, double lambda, int maxits) {
        if(w > 50 && h > 50) {
            lambda = multiScaleFitToImageOffscreen(w/2, h/2, shpCount/2, colCount, step * 2.0, lambda, maxits);        
        }
        if(w > 256) w = 256; // restrict to max 256 pixels
        if(h > 256) h = 256;
        // resizeScreen before each pass makes reshape rebuild the GPU textures at this level's
        // size.
        resizeScreen(w, h);
        fitToImageOffscreen(step, 0, colCount, lambda,1);        
        resizeScreen(w, h);
        lambda = fitToImageOffscreen(step, shpCount, 0, lambda,maxits);        
        return lambda;
    }    

    /**
     * Levenberg–Marquardt fit of pose, lighting and the first shpCount shape or colCount colour
     * weights to the image. Derivative images come from central differences of renders, the normal
     * equations include a prior that pulls weights toward zero, and the damping lambda rises on
     * rejected steps and falls on accepted ones. Returns the final lambda for the next level.
     */
    public double fitToImage(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits) {
        boolean debug_image = true;
        boolean debug_deriv = false;
        boolean debug_error = true;
        double[] allParams = this.getParameters(shpCount, colCount);
        double[] delta = new double[allParams.length];
        double[] meanParams = new double[allParams.length];
        double[] sigma = new double[allParams.length];
        
        // Finite-difference steps: 1% of scale, 1% of the mean radius times scale for translation
        // (0.8 units for radius 80 at scale 1), one degree for rotation, and 0.05 for lighting.
        delta[0] = scale * 0.01;
        double d = 0.01 * morph.getMeanRadius(morph.getCentre()) * scale;
        delta[3] = d;
        delta[2] = d;
        delta[1] = d;
        delta[6] = 1.0;
        delta[5] = 1.0;
        delta[4] = 1.0;
        
        delta[15] = 0.05;
        delta[14] = 0.05;
        delta[13] = 0.05;
        delta[12] = 0.05;
        delta[11] = 0.05;
        delta[10] = 0.05;
        delta[9] = 0.05;
        delta[8] = 0.05;
        delta[7] = 0.05;
        delta[18] = 0.05;
        delta[17] = 0.05;
        delta[16] = 0.05;
        delta[21] = 0.05;
        delta[20] = 0.05;
        delta[19] = 0.05;
        delta[22] = 0.05;
        
        
        double[] shapeCovar = morph.getShapeCovariances();
        double[] colCovar = morph.getColourCovar();
        double totalColVar = morph.getColourTotalVar();
        
        // Half a standard deviation per shape weight: variance 400 gives a delta of 10, and 20 at
        // step 2.
        for(int i=baseCount;i<(baseCount+shpCount);i++) {
            delta[i] = 0.5 * Math.sqrt(shapeCovar[i - baseCount]);
        }      
        for(int i=baseCount+shpCount;i<allParams.length;i++) {
            delta[i] = 0.5;
        }
        
        // step scales every delta except the last colCount, the colour ones, so coarse levels take
        // larger pose and shape steps.
        for(int i=0;i<delta.length-colCount;i++) {
            delta[i] *= step;
        }
        
        // Prior weight is image area over variance: a 100x100 image and variance 400 give 25.
        for(int i=0;i<shpCount;i++) {
            sigma[i+baseCount] = 1.0 * background.getWidth() * background.getHeight() / shapeCovar[i];
        }
        
        // Colour prior weight, scaled by 100000 and divided by each component's variance times the
        // total colour variance.
        for(int i=0;i<colCount;i++) {
            sigma[i + baseCount + shpCount] = 100000.0 * background.getWidth() * background.getHeight() / (colCovar[i] * totalColVar);
        }
        
        // Get required images
        FloatImage[][] diffImg = new FloatImage[allParams.length][3];
        FloatImage[] current = new FloatImage[3];
        current[0] = new FloatImage(background.getWidth(), background.getHeight());
        current[1] = new FloatImage(background.getWidth(), background.getHeight());
        current[2] = new FloatImage(background.getWidth(), background.getHeight());
        FloatImage[] negImg = new FloatImage[3];
        negImg[0] = new FloatImage(background.getWidth(), background.getHeight());
        negImg[1] = new FloatImage(background.getWidth(), background.getHeight());
        negImg[2] = new FloatImage(background.getWidth(), background.getHeight());
        
        
        for(int i=0;i<diffImg.length;i++) {
            diffImg[i] = new FloatImage[3];
            for(int j=0;j<3;j++) 
                diffImg[i][j] = new FloatImage(background.getWidth(), background.getHeight());
        }
        FloatImage subject[] = new FloatImage[3];
        subject[0] = new FloatImage();
        subject[1] = new FloatImage();
        subject[2] = new FloatImage();
        
        // Subject channels at the subject's own size. Renders must be the same size for subtract
        // and dotProduct, which resizeScreen arranges.
        FloatImage.convertImage(background, subject[0], subject[1], subject[2]);
        FloatImage newCurrent[] = new FloatImage[3];
        for(int l=0;l<3;l++) {
            newCurrent[l] = new FloatImage(background.getWidth(), background.getHeight());
        }
        
        // Render the current estimate
        this.setParameters(allParams, shpCount, colCount);
        
        this.recalculate();
        offscreenColourListener.setWeights(colourWeights);
        offscreenColour.display();
        this.render(current);
        
        if(debug_image) {
            try {
                java.awt.Image newImg = FloatImage.convertToImage(current[0], current[1], current[2]);   
                FileOutputStream out = new FileOutputStream("test_pre_"+step+".jpg");
                ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
                out.flush();
                out.close();
            }
            catch (Exception e) {
                System.out.println(e);
            }
        }
        
        // Error is the sum over channels of squared differences; current keeps the residual,
        // render minus subject.
        float error = 0;
        for(int l=0;l<3;l++) {
            current[l].subtract(subject[l]);            
            error += current[l].dotProduct(current[l]);
        }
        
        
        // Perform Levenberg-Marquadt fit        
        BigMat D1 = new BigMat(allParams.length,allParams.length);
        BigMat U = new BigMat(allParams.length,allParams.length);
        double[] grad = new double[allParams.length];
        
        boolean changed = true;
        boolean converged = false;
        boolean last_iteration = false;
        for(int i=0;!converged && i<maxits;i++) {
            if(changed) {
                // If previous step was accepted 
                // create new D1 and U matrices
                long starttime = System.currentTimeMillis();
                for(int j=0; j< allParams.length; j++) {
                    
                    // Central difference: render at +delta, then at -delta, take (plus - minus) /
                    // (2 delta), then step back by +delta so the entry ends where it started. With
                    // delta 0.5, a difference of 3 between the two renders gives a derivative of 3
                    // per unit.
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                    this.recalculate();
                    offscreenColourListener.setWeights(colourWeights);
                    offscreenColour.display();
                    this.render(diffImg[j]);

                    incrementParameter(allParams, j, -2 *delta[j], shpCount, colCount);
                    
                    this.recalculate();
                    offscreenColourListener.setWeights(colourWeights);
                    offscreenColour.display();
                    this.render(negImg);

                    for(int l=0;l<3;l++) {
                        diffImg[j][l].subtract(negImg[l]);
                        diffImg[j][l].scale(1.0F / (float)(2.0 * delta[j]));                        
                    }
                    if(debug_deriv) {
                        try {
                            
                            FloatImage shiftR = diffImg[j][0].shift(128.0F, (float)delta[j] * 0.5F);
                            FloatImage shiftG = diffImg[j][1].shift(128.0F, (float)delta[j] * 0.5F);
                            FloatImage shiftB = diffImg[j][2].shift(128.0F, (float)delta[j] * 0.5F);
                            java.awt.Image dimg = FloatImage.convertToImage(shiftR, shiftG, shiftB);                                 
                        
                            FileOutputStream out = new FileOutputStream("diffImg"+step+"_"+i+"_"+j+".jpg");
                            ImageToJpeg.writeJpeg(dimg, out, background.getWidth(), background.getHeight());
                            out.flush();
                            out.close();
                        }
                        catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                        
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                }
                long endtime = System.currentTimeMillis();
                
    
                float time = (endtime-starttime)/1000.0F;
                System.out.println("Derivative image calculation "+time);
                U = new BigMat(allParams.length,allParams.length);
                
                if(debug_error) {
                    try {
                        FloatImage shiftR = current[0].shift(128.0F, 1.0F);
                        FloatImage shiftG = current[1].shift(128.0F, 1.0F);
                        FloatImage shiftB = current[2].shift(128.0F, 1.0F);
                        java.awt.Image dimg = FloatImage.convertToImage(shiftR, shiftG, shiftB);                                 
                        FileOutputStream out = new FileOutputStream("error_"+step+"_"+i+".jpg");
                        ImageToJpeg.writeJpeg(dimg, out, background.getWidth(), background.getHeight());
                        out.flush();
                        out.close();
                        dimg = FloatImage.convertToImage(subject[0], subject[1], subject[2]);                
                        out = new FileOutputStream("subject_"+step+"_"+i+".jpg");
                        ImageToJpeg.writeJpeg(dimg, out, background.getWidth(), background.getHeight());
                        out.flush();
                        out.close();
                    }
                    catch (Exception e) {
                        System.out.println(e);
                    }
                }
                
                starttime = System.currentTimeMillis();
                for(int j=0;j<allParams.length;j++) {
                    double dp = 0;
                    for(int l=0;l<3;l++)                 
                        dp += diffImg[j][l].dotProduct(current[l]);
                    
                    // grad is J·r plus the prior term sigma*(p - mean). meanParams is all zero and
                    // sigma is zero for the first baseCount entries, so only the weights are
                    // pulled toward zero.
                    grad[j] = dp - (meanParams[j] - allParams[j]) * sigma[j];
                    // U is JᵀJ, filled from the upper triangle and mirrored; the diagonal then
                    // gets sigma added, the prior's curvature.
                    for(int k=j;k<allParams.length;k++) {
                        dp = 0;
                        for(int l=0;l<3;l++) {
                            dp += diffImg[j][l].dotProduct(diffImg[k][l]);
                        }
                        U.put(j,k,dp);
                        U.put(k,j,dp);
                    }
                    U.put(j,j,U.get(j,j) + 1 * sigma[j]);   
                }
                endtime = System.currentTimeMillis();
                time = (endtime-starttime)/1000.0F;
                System.out.println("Dot product calculation "+time);
                // D1 keeps the undamped matrix so a rejected step can retry with more damping
                // without recomputing derivative images.
                D1.copy(U);
            }
            else {
                U.copy(D1);
            }
                                    
            for(int l=0;l<allParams.length;l++) {
                
                // Multiplying the diagonal by 1 + lambda moves the step from Gauss–Newton toward
                // scaled gradient descent as lambda grows.
                U.put(l,l,U.get(l,l)*(1.0 + lambda));
            }
            BigMat V = new BigMat(allParams.length,allParams.length);
            double[] w = new double[allParams.length];

            // SVD solve, with 0.0001 passed to svbksb as its threshold; the update is subtracted,
            // because grad points uphill.
            U.svdcmp(V, w);
            
            double[] updates = new double[allParams.length];
            U.svbksb(w, V, grad, updates, 0.0001);

            for(int j=0; j<allParams.length;j++) {
                allParams[j] = allParams[j] - updates[j];
            }
            
            this.setParameters(allParams, shpCount, colCount);
            this.recalculate();
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.display();
            this.render(newCurrent);
            for(int l=0;l<3;l++)             
                newCurrent[l].subtract(subject[l]);
            
            
            float newError = 0;
            for(int l=0;l<3;l++) 
                newError += newCurrent[l].dotProduct(newCurrent[l]);
            
            System.out.println("Error = "+error+", newError = "+newError);
            // An accepted step keeps its residual, cuts lambda tenfold unless the gain was small,
            // and rebuilds derivatives on the next pass.
            if(newError <= error) {
                if(debug_image) {
                    try {
                        for(int l=0;l<3;l++) 
                                newCurrent[l].add(subject[l]);
                        
                        java.awt.Image newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);
                        for(int l=0;l<3;l++)
                            newCurrent[l].subtract(subject[l]);
                        
                        FileOutputStream out = new FileOutputStream("test_"+step+"_"+i+".jpg");
                        ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
                        out.flush();
                        out.close();
                    }
                    catch (Exception e) {
                        System.out.println(e);
                    }
                }
                
                if(error - newError < newCurrent[0].getWidth() * newCurrent[0].getHeight() * 0.5F) { // less than 0.5 per pixel gain -> end
                    converged = true;
                }
                else {               
                    lambda = lambda/10;            
                }
                // After this, current shares newCurrent's images. The next gradient is built right
                // after this accept, before newCurrent is rendered again, so it still reads the
                // accepted residual.
                for(int l=0;l<3;l++) 
                    current[l] = newCurrent[l];
                error = newError;
                changed = true;
                canvas.display();
            }
            else { 
                // Rejected: undo the update and retry from D1 with ten times the damping; i is
                // decremented so rejections do not use up iterations.
                lambda = lambda*10.0;
                for(int j=0;j<allParams.length;j++) {             
                    allParams[j] = allParams[j] + updates[j];
                }
                System.out.println("Rejected step "+i+", lambda = "+lambda);
                changed = false;           
                i--;
            }
        }
        return lambda;        
    }

    /**
     * Samples the three channels at each current vertex's projected pixel, using the same
     * projection as convert3Dto2D. Vertices landing outside the image are returned as not visible.
     * Side effect: view_quat is reset from the rotation field.
     */
    public Sample[] sampleImage(FloatImage red,FloatImage green,FloatImage blue,FloatImage depth)
    {
	Vector coords = morph.getVertices();
	Sample[] samples = new Sample[coords.size()];
	view_quat.setAngleAxis(rotation.magnitude(),rotation.x,rotation.y,rotation.z);
        Matrix3D R = view_quat.getMatrix3D(); 
	
	int width = red.getWidth();
	int height = red.getHeight();

	double zNear=5.0;
	double left=-1;
	double right=1;
	// Frustum bounds as reshape sets them, taken from the red image's aspect ratio.
	double bottom=(-height)/(double)width;
	double top=height/(double)width;

	Graphics g = null;
	BufferedImage img = null;
	OutputStream out = null;

	boolean debug = false;
	FloatImage redshift = null;
	FloatImage greenshift = null;
	FloatImage blueshift = null;
	if (debug)
	{
	    redshift = red.shift(128, 2);
	    greenshift = green.shift(128, 2);
	    blueshift = blue.shift(128, 2);
	}

	for (int i=0; i<coords.size(); i++)
	{
	    Vector3f coord = newCoords[i];
			
	    /*
             * Model viewTransform.
	     */			
	    Vector3D v = new Vector3D(coord.x-centre.x,coord.y-centre.y,coord.z-centre.z); 
	    v = v.scale(scale);
	    v = R.transform(v);
	    v = v.add(translation);
		    
	    // A point at x = 60, z = 0 maps to 60*5/600 = 0.5.
	    Vector3f Q = new Vector3f((float)(v.x*(2*zNear/(right-left))/(600-v.z)),
				    (float)(v.y*(2*zNear/(top-bottom))/(600-v.z)),
				    (float)v.z);
	
	    // Device coordinates to pixels with y flipped: on a 200-pixel-wide image, x = 0.5 gives
	    // pixel 150.
	    Q.x = width * (Q.x+1)/2;
	    Q.y = height * (-Q.y+1)/2;

	    if ((Q.x < 0) || (Q.y < 0) || (Q.x >= width) || (Q.y >= height))
	    {
		Sample samp = new Sample();
		samp.visible = false;
		samples[i] = samp;
	    }
	    else
	    {
		Sample samp = new Sample();
		samp.visible = true;
		samp.red = red.sample(Q.x,Q.y);
		samp.green = green.sample(Q.x,Q.y);
		samp.blue = blue.sample(Q.x,Q.y);
		samples[i] = samp;

		if (debug)
		{
		    int px = (int)Q.x;
		    int py = (int)Q.y;
		    redshift.set_nocheck(px, py, 0);
		    greenshift.set_nocheck(px, py, 255);
		    blueshift.set_nocheck(px, py, 0);
		}
	    }
	}

	if (debug)
	{
	    try
	    {
	        out = new FileOutputStream("samplePoints.jpg");
		img = FloatImage.reconvertImage(redshift, greenshift, blueshift);
	        ImageToJpeg.writeJpeg(img, out, this);
	        out.flush();
	        out.close();
	    }
	    catch (Exception e)
	    {
		System.out.println("Error in samplePoints debug "+e);
	    }
	}

	return(samples);
    }

    /**
     * Sum of RGB products over vertices visible in both sample sets; the two arrays must have the
     * same length.
     */
    private static double dotProduct(Sample[] s1, Sample[] s2)
    {
	double sum = 0;
	for (int i=0; i<s1.length; i++)
	{
	    if ((s1[i].visible == true) && (s2[i].visible == true))
	    {
	         sum += s1[i].red*s2[i].red+s1[i].green*s2[i].green+s1[i].blue*s2[i].blue;
	    }
	}
	return(sum);
    }

    /**
     * Builds S·T·R from a pose vector. Applied to a point, it rotates, then translates, then
     * scales, so the stored translation is in unscaled units. The rotation vector's length is the
     * angle in degrees. It returns null for a null or short array.
     */
    private static Matrix4d getMatrix(double[] params)
    {
	if (params == null)
	{
	    return(null);
	}
	if (params.length < 7)
	{
	    return(null);
	}
	Matrix4d smat = new Matrix4d();
	smat.setIdentity();
	smat.setScale(params[0]);
	Matrix4d tmat = new Matrix4d();
	tmat.setIdentity();
	tmat.setTranslation(new Vector3d(params[1],params[2],params[3]));
	Matrix4d rmat = new Matrix4d();
	rmat.setIdentity();
	Vector3D rot = new Vector3D(params[4],params[5],params[6]);
	double ang = rot.magnitude();		
 	if (ang != 0)
	{
	    rot.normalise();
	    rmat.setRotation(new AxisAngle4d(rot.x,rot.y,rot.z,Quaternion.degToRad(ang)));		
	}		

	smat.mul(tmat);
	smat.mul(rmat);
	return(smat);
    }

    /**
     * Inverse of getMatrix: scale from the rotation-scale block, the rotation from that block
     * divided by scale, and the translation from the last column.
     */
    private static double[] getParams(Matrix4d mat)
    {
	if (mat == null)
	{
	    return(null);
	}
	double[] params = new double[7];

	params[0] = mat.getScale();
	Matrix3d rsmat = new Matrix3d();
	mat.getRotationScale(rsmat);
	params[0] = rsmat.getScale();
	rsmat.mul(1.0/params[0]); // get the rotation matrix
	Vector4d tran = new Vector4d();
	mat.getColumn(3,tran);
	// The translation column of S·T·R is s·t, so dividing by scale recovers t: scale 2 and column
	// (4, 0, 0) give t = (2, 0, 0).
	params[1] = tran.x/params[0];
	params[2] = tran.y/params[0];
	params[3] = tran.z/params[0];

	AxisAngle4d aa = new AxisAngle4d();
	aa.set(rsmat);
	double[] ro = new double[4];
	aa.get(ro);
	ro[3] = Quaternion.radToDeg(ro[3]);
	params[4] = ro[3]*ro[0];
	params[5] = ro[3]*ro[1];
	params[6] = ro[3]*ro[2];

	return(params);
    }

    /**
     * Entries from 7 on take the update directly. The pose becomes C·S⁻¹·N, where S is the start
     * pose, N the start pose plus the update and C the current pose, so the change the update
     * makes at the start is applied on top of the current pose.
     */
    public static void concatRigidBody(double[] params, double[] update, double[] startParams)
    {
	double[] newParams = new double[params.length];
	for (int i=7; i<params.length; i++)
	{
	    params[i] += update[i];
	}
	for (int i=0; i<7; i++)
	{
	    newParams[i] = startParams[i]+update[i];
	}
	Matrix4d startMat = getMatrix(startParams);
	Matrix4d newMat = getMatrix(newParams);
	Matrix4d curMat = getMatrix(params);

	startMat.invert();
	newMat.mul(startMat,newMat);
	startMat.mul(curMat,newMat);
	newParams = getParams(startMat);
	for (int i=0; i<7; i++)
	{
	    params[i] = newParams[i];
	}
    }

    /**
     * Inverse-compositional style fit. Derivative images and the damped-system base D1 are
     * computed once at the starting parameters. Each iteration only re-renders through the inverse
     * pass and compares it with the first forward render. Pose updates are composed with
     * concatRigidBody, and a rejected step restores oldParams.
     */
    public double fitToImageIC(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits)
    {
	boolean debug_image = true;
	boolean debug_deriv = false;
	boolean debug_error = true;

	double[] allParams = getParameters(shpCount, colCount);
	double[] delta = new double[allParams.length];
	double[] meanParams = new double[allParams.length];
	double[] sigma = new double[allParams.length];
	
	double[] startParams = getParameters(shpCount, colCount);
	double[] oldParams = getParameters(shpCount, colCount);

	delta[0] = 0.01 * scale;
	double d = 0.01 * morph.getMeanRadius(morph.getCentre()) * scale;
	delta[1] = delta[2] = delta[3] = d;
	delta[4] = delta[5] = delta[6] = 1;

	delta[15] = 0.05;
	delta[14] = 0.05;
	delta[13] = 0.05;
	delta[12] = 0.05;
	delta[11] = 0.05;
	delta[10] = 0.05;
	delta[9] = 0.05;
	delta[8] = 0.05;
	delta[7] = 0.05;
	delta[18] = 0.05;
	delta[17] = 0.05;
	delta[16] = 0.05;
	delta[21] = 0.05;
	delta[20] = 0.05;
	delta[19] = 0.05;
	delta[22] = 0.05;

	double[] shapeCovar = morph.getShapeCovariances();
	double[] colCovar = morph.getColourCovar();
	double totalColVar = morph.getColourTotalVar();

	for (int i=baseCount; i<baseCount+shpCount; i++)
	{
	    delta[i] = 0.5*Math.sqrt(shapeCovar[i-baseCount]);
	}
	for (int i=baseCount+shpCount; i<allParams.length; i++)
	{
	    delta[i] = 0.5;
	}

	for (int i=0; i<(delta.length-colCount); i++)
	{
	    delta[i] = delta[i] * step;
	}
	for (int i=0; i<shpCount; i++)
	{
	    sigma[i+baseCount] = 1.0 * background.getWidth() * background.getHeight() / shapeCovar[i];
	}
	for (int i=0; i<colCount; i++)
	{
	    sigma[i+baseCount+shpCount] = 100000.0 * background.getWidth() * background.getHeight() / 
							   (colCovar[i]*totalColVar);
	}

	FloatImage[][] diffImg = new FloatImage[allParams.length][3];
	FloatImage[] current = new FloatImage[3];
	current[0] = new FloatImage(background.getWidth(), background.getHeight());
	current[1] = new FloatImage(background.getWidth(), background.getHeight());
	current[2] = new FloatImage(background.getWidth(), background.getHeight());

	FloatImage[] negImg = new FloatImage[3];
	negImg[0] = new FloatImage(background.getWidth(), background.getHeight());
	negImg[1] = new FloatImage(background.getWidth(), background.getHeight());
	negImg[2] = new FloatImage(background.getWidth(), background.getHeight());
	for (int i=0; i<diffImg.length; i++)
	{
	    diffImg[i] = new FloatImage[3];
	    for (int j=0; j<3; j++)
	    {
	        diffImg[i][j] = new FloatImage(background.getWidth(), background.getHeight()); 
	    }
	}
	FloatImage[] subject = new FloatImage[3];
	subject[0] = new FloatImage();
	subject[1] = new FloatImage();
	subject[2] = new FloatImage();
	FloatImage.convertImage(background, subject[0], subject[1], subject[2]);

	FloatImage[] newCurrent = new FloatImage[3];
	for (int l=0; l<3; l++)
	{
	    newCurrent[l] = new FloatImage(background.getWidth(), background.getHeight());
	}
	FileOutputStream out;

	setParameters(allParams, shpCount, colCount);
	recalculate();
	offscreenColourListener.setWeights(colourWeights);
	offscreenColour.display();
	// The inverse pass gets the current vertices here and, below, the modelview and projection the
	// forward render saved, so both draw with the same camera.
	inverseListener.setVerts(newCoords);

	renderListener.setSaveMat(true);
	render(current);
	inverseListener.setMVmat(renderListener.getModelViewMat());
	inverseListener.setPmat(renderListener.getProjectionMat());
	renderListener.setSaveMat(false);
	// newCurrent is the inverse render; its difference from the forward render current is the
	// residual for the whole fit.
	renderInverse(newCurrent);

	if (debug_image)
	{
	    try
	    {
		 Image newImg = FloatImage.convertToImage(current[0], current[1], current[2]);
	         out = new FileOutputStream("test_pre_"+step+".jpg");
	         ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
	         out.flush();
	         out.close();
		 newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);
	         out = new FileOutputStream("test_new_"+step+".jpg");
	         ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
	         out.flush();
	         out.close();
	    }
	    catch (Exception e)
	    {
		System.out.println(e);
	    }
	}
	float error = 0;
	for (int l=0; l<3; l++)
	{
	    newCurrent[l].subtract(current[l]);
	    error += newCurrent[l].dotProduct(newCurrent[l]);
	}
	if (debug_image)
	{
	    try
	    {
		FloatImage[] shift = new FloatImage[3];
		for (int k=0; k<3; k++)
	    	{
		    shift[k] = newCurrent[k].shift(128, 1);
		}
		Image newImg = FloatImage.convertToImage(shift[0], shift[1], shift[2]);
	        out = new FileOutputStream("error_pre_"+step+".jpg");
	        ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
	        out.flush();
	        out.close();
	    }
	    catch (Exception e)
	    {
		System.out.println(e);
	    }
	}
	    
	BigMat D1 = new BigMat(allParams.length, allParams.length);
	BigMat U = new BigMat(allParams.length, allParams.length);

	double grad[] = new double[allParams.length];
	boolean changed = true;
	boolean converged = false;
	boolean last_iteration = false;
	int i = 0;

	long starttime = System.currentTimeMillis();
	// Derivative images are computed once, at the starting parameters, and reused by every
	// iteration; only the residual is refreshed.
	for (int j=0; j<allParams.length; j++)
	{
	    incrementParameter(allParams, j, delta[j], shpCount, colCount);		  
	    recalculate();
	    offscreenColourListener.setWeights(colourWeights);
	    offscreenColour.display();
	    render(diffImg[j]);

	    incrementParameter(allParams, j, -2.0*delta[j], shpCount, colCount);
	    recalculate();
	    offscreenColourListener.setWeights(colourWeights);
	    offscreenColour.display();
	    render(negImg);

	    for (int l=0; l<3; l++)
	    {
	        diffImg[j][l].subtract(negImg[l]);
		diffImg[j][l].scale(1/(float)(2.0*delta[j]));
	    }

	    if (debug_deriv)
	    {
	        try
	        {
		    FloatImage shiftR = diffImg[j][0].shift(128,(float)delta[j]*1);
		    FloatImage shiftG = diffImg[j][1].shift(128,(float)delta[j]*1);
		    FloatImage shiftB = diffImg[j][2].shift(128,(float)delta[j]*1);
		    Image dimg = FloatImage.convertToImage(shiftR, shiftG, shiftB);
    	            out = new FileOutputStream("diffImg"+step+"_"+i+"_"+j+".jpg");
      	            ImageToJpeg.writeJpeg(dimg, out, background.getWidth(), background.getHeight());
      	            out.flush();
      	            out.close();
	        }
	        catch (Exception e)
	        {
		    System.out.println(e);
	        }
	    }
	    incrementParameter(allParams, j, delta[j], shpCount, colCount);		  
	}
	long endtime = System.currentTimeMillis();
	float time = (endtime - starttime)/(float)1000.0;
	System.out.println("Derivative image calculation "+time);
	U = new BigMat(allParams.length, allParams.length);

	if (debug_error)
	{
	    try
	    {
		FloatImage shiftR = newCurrent[0].shift(128, 1);
		FloatImage shiftG = newCurrent[1].shift(128, 1);
		FloatImage shiftB = newCurrent[2].shift(128, 1);

		Image dimg = FloatImage.convertToImage(shiftR, shiftG, shiftB);
                out = new FileOutputStream("error_"+step+"_"+i+".jpg");
                ImageToJpeg.writeJpeg(dimg, out, background.getWidth(), background.getHeight());
                out.flush();
                out.close();
	    }
	    catch (Exception e)
	    {
	        System.out.println(e);
	    }
	}	

	starttime = System.currentTimeMillis();
	for (int j=0; j<allParams.length; j++)
	{
	    double dp = 0;
	    for (int l=0; l<3; l++)
	    {
	        dp += diffImg[j][l].dotProduct(newCurrent[l]);
	    }
	    grad[j] = dp - (meanParams[j]-allParams[j])*sigma[j];
	    
	    for (int k=j; k<allParams.length; k++)
	    {
		dp = 0;
	        for (int l=0; l<3; l++)
	        {
	            dp += diffImg[j][l].dotProduct(diffImg[k][l]);
		}
	        U.put(j, k, dp);
	        U.put(k, j, dp);
	    }
	    U.put(j, j, U.get(j,j) + 1.0*sigma[j]);
	}
	endtime = System.currentTimeMillis();
	time = (endtime - starttime)/(float)1000.0;
	System.out.println("Dot product calculation "+time);

	// D1 is the fixed undamped matrix; each iteration copies it back before damping.
	D1.copy(U);

	BigMat V = new BigMat(allParams.length, allParams.length);
	double[] w = new double[allParams.length];
	int outCount = 0;

	for (; ((!converged) && (i < maxits)); i++)
	{
	    U.copy(D1);
	    
	    for (int l=0; l<allParams.length; l++)
	    {
		U.put(l, l, U.get(l,l)*(1.0 + lambda));
	    }
	    U.svdcmp(V, w);

	    for (int j=0; j<allParams.length; j++)
	    {
		double dp = 0;
		for (int l=0; l<3; l++)
		{
		    dp += diffImg[j][l].dotProduct(newCurrent[l]);
		}
		grad[j] = dp - (meanParams[j]-allParams[j])*sigma[j];
	    }

	    double[] updates = new double[allParams.length];
	    U.svbksb(w,V,grad,updates,1e-4);
	    // Pose updates are composed with concatRigidBody relative to startParams instead of being
	    // added.
	    concatRigidBody(allParams, updates, startParams);
	    setParameters(allParams, shpCount, colCount);
	    recalculate();
	    offscreenColourListener.setWeights(colourWeights);
	    offscreenColour.display();
	    renderInverse(newCurrent);

            for (int l=0; l<3; l++)
            {
                newCurrent[l].subtract(current[l]);
            }

	    float newError = 0;
	    for (int l=0; l<3; l++)
	    {
		newError += newCurrent[l].dotProduct(newCurrent[l]);
	    }
	    System.out.println("Error = "+error+", newError = "+newError);

	    if (debug_image)
	    {
	        try
	        {
	    	    for (int l=0; l<3; l++)
	    	    {
			newCurrent[l].add(current[l]);
		    }
		    Image newImg = FloatImage.convertToImage(newCurrent[0], newCurrent[1], newCurrent[2]);
	    	    for (int l=0; l<3; l++)
	    	    {
			newCurrent[l].subtract(current[l]);
		    }
	            out = new FileOutputStream("test_"+step+"_"+outCount+".jpg");
	            outCount++;
	            ImageToJpeg.writeJpeg(newImg, out, background.getWidth(), background.getHeight());
	            out.flush();
	            out.close();
	        }
	        catch (Exception e)
	        {
		    System.out.println(e);
	        }
	    }

            // oldParams records the accepted state that a later rejected step returns to.
            if (newError <= error)
            {
		for (int k=0; k<allParams.length; k++)
		{
		    oldParams[k] = allParams[k];
		}
		if ((error - newError) < newCurrent[0].getWidth()*newCurrent[0].getHeight()*0.5f)
		{
		    System.out.println("Converged step "+i+", lambda = "+lambda);
		    converged = true;
		}
		else
		{
		    lambda = lambda/10;
		    System.out.println("Accepted step "+i+", lambda = "+lambda);
		}
                error = newError;
		changed = true;
		canvas.display();
            }
            else
            {
		lambda = lambda*10;
                // Rejected: parameters go back to the last accepted state, and damping rises
                // tenfold.
                for (int k=0; k<allParams.length; k++)
                {
                    allParams[k] = oldParams[k];
                }
                System.out.println("Rejected step "+i+", lambda = "+lambda);
		changed = false;
		// a rejected step does not count as an iteration
		i--;
            }
	}
	return(lambda);
    }

    /**
     * Packs three floats per pixel into an RGB image: each channel times 256, clamped to 0..255,
     * rows flipped so data row 0 becomes the bottom row.
     */
    public static BufferedImage createBufferedImage(float[] pix, int w, int h)
    {
	BufferedImage bimg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

	for (int i=0; i<w; i++)
	{
	    for (int j=0; j<h; j++)
	    {
		int r = (int)(256*pix[(i+j*w)*3]);
		int g = (int)(256*pix[(i+j*w)*3+1]);
		int b = (int)(256*pix[(i+j*w)*3+2]);
        	r = (r < 0) ? 0 : ((r > 255) ? 255 : r);
        	g = (g < 0) ? 0 : ((g > 255) ? 255 : g);
        	b = (b < 0) ? 0 : ((b > 255) ? 255 : b);

		bimg.setRGB(i, h-1-j, new Color(r,g,b).getRGB());
	    }
	}
	return(bimg);
    }

    /**
     * Unpacks four floats per pixel into four float images scaled by 256, rows flipped; pix must
     * hold w*h*4 values.
     */
    public FloatImage[] createFloatImages(float[] pix, int w, int h)
    {
	FloatImage[] fimgs = new FloatImage[4];
	for (int i=0; i<4; i++)
	{
	    fimgs[i] = new FloatImage(w,h);
	}

	for (int i=0; i<w; i++)
	{
	    for (int j=0; j<h; j++)
	    {
		fimgs[0].set(i, h-1-j, 256*pix[(i+j*w)*4]);
		fimgs[1].set(i, h-1-j, 256*pix[(i+j*w)*4+1]);
		fimgs[2].set(i, h-1-j, 256*pix[(i+j*w)*4+2]);
		fimgs[3].set(i, h-1-j, 256*pix[(i+j*w)*4+3]);
	    }
	}
	return(fimgs);
    }

    /**
     * Takes a single Gauss–Newton step on the texture weights in the pcw model. It renders the
     * current texture pyramid, takes central differences along each component, solves the normal
     * equations against the subject's luminance pyramid, and installs the resulting texture.
     */
    public void estimateTexture(BufferedImage background, PCW pcw)
    {
       
        Pyramid diffPyr[] = new Pyramid[pcw.getCount()];
        Pyramid average = pcw.getAverage();
        Pyramid currentPyr = new Pyramid();
        
        FloatImage Y = new FloatImage();
        FloatImage U = new FloatImage();
        FloatImage V = new FloatImage();
        
        float[] hvals = { 0.0625f, 0.25f, 0.375f, 0.25f,0.0625f};
        final Filter H1 = new Filter(2,hvals);
        
        float[] gvals = { 0.0625f, -0.25f, 0.375f, -0.25f, 0.0625f };
        Filter G = new Filter(2,gvals);
        
        float[] l1vals = { 0.0625f, 0.5f, 1.375f, 0.5f,0.0625f};
        Filter L1 = new Filter(2,l1vals);
        
        float[] l2vals = { 0.0625f, 0.5f, 1.6875f, 3f, 1.6875f, 0.5f, 0.0625f };
        Filter L2 = new Filter(3,l2vals);
        
        float[] k1vals = { -0.0078125f, -0.03125f,0.03125f,0.28125f,1.453125f,0.28125f,0.03125f,-0.03125f,-0.0078125f};
        Filter K1 = new Filter(4,k1vals);
        
        float[] k2vals = { -0.0078125f, -0.03125f, -0.0078125f, 0.125f, 0.265625f, 1.3125f, 0.265625f, 0.125f, -0.0078125f, -0.03125f, -0.0078125f};
        Filter K2 = new Filter(5,k2vals);
        
        float[] h2vals = { -0.125f, -0.125f, 0.625f, 1.25f,0.625f, -0.125f, -0.125f };
        Filter H2 = new Filter(3,h2vals);
        
        Pyramid negPyr = new Pyramid();
        Pyramid subject = new Pyramid();
        
        FloatImage.convertImageYUV(background,Y,U,V,null);
        subject.setImage(Y);
        subject.build_pyramid(H1,G,average.levels);
        
        float[] params = new float[pcw.getCount()];
        
        // Starts from all-zero weights.
        Pyramid magPyr = pcw.reconstruct(params);
        
        int outTexID = offscreenColourListener.getOutputTexID();
        // Same -1 read-back as Save Object, giving the current blended texture as data.
        offscreenColourListener.setOutputTexID(-1);
        offscreenColour.display();
        float[] data = offscreenColourListener.getData();
        offscreenColourListener.setOutputTexID(outTexID);
        BufferedImage currentTexture = createBufferedImage(data,offscreenColourListener.getWidth(),offscreenColourListener.getHeight());
        currentTexture = Transformer.ImageToBufferedImage(currentTexture.getScaledInstance(average.horizontal[0].getWidth(),average.horizontal[0].getHeight(),BufferedImage.SCALE_SMOOTH),null);
        
        FloatImage.convertImageYUV(currentTexture,Y,U,V,null);
        
        Pyramid currentTexPyr = new Pyramid();
        currentTexPyr.setImage(Y);
        currentTexPyr.build_pyramid(H1,G,average.levels);
        
        currentPyr = render(magPyr, currentTexPyr,U,V);
        
        float error = 0;
        currentPyr.addWeighted(subject,-1);
        error += currentPyr.dotProduct(currentPyr);
        
        BigMat Umat = new BigMat(pcw.getCount(),pcw.getCount());
        double[] grad = new double[pcw.getCount()];
        
        long starttime = 0;
        starttime = System.currentTimeMillis();
        
        // Central difference of ±1000 along each component: the two renders lie 2000 units apart,
        // so scaling by 0.0005 gives the change per unit weight, and the final +1000 restores
        // magPyr.
        for (int j = 0; j < pcw.getCount(); j++)
        {
            magPyr.addWeighted(pcw.getComponent(j),1000);
            
            diffPyr[j] = render(magPyr, currentTexPyr,U,V);
            
            magPyr.addWeighted(pcw.getComponent(j),-2000);
            
            negPyr = render(magPyr, currentTexPyr,U,V);
            
            diffPyr[j].addWeighted(negPyr,-1);
            diffPyr[j].scale(0.0005f);
            magPyr.addWeighted(pcw.getComponent(j),1000);
        }
        long endtime = System.currentTimeMillis();
        float time = (float)(endtime-starttime)/1000;
        System.out.println("Derivative image calculation " + time);
        starttime = System.currentTimeMillis();
        
        
        // Gauss–Newton normal equations with no damping or prior; one step is taken.
        for (int j = 0; j < pcw.getCount(); j++)
        {
            double dp = 0.0;
            dp += (double)diffPyr[j].dotProduct(currentPyr);
            grad[j] = (dp);
            for (int k = j; k < pcw.getCount(); k++)
            {
                dp = 0.0;
                dp += (double)diffPyr[j].dotProduct(diffPyr[k]);
                Umat.put(j,k,(dp));
                Umat.put(k,j,(dp));
            }
        }
        
        endtime = System.currentTimeMillis();
        time = (float)(endtime-starttime)/1000;
        System.out.println("Dot product calculation " + time);
        
        BigMat Vmat = new BigMat(pcw.getCount(),pcw.getCount());
        double[] w = new double[pcw.getCount()];
        
        Umat.svdcmp(Vmat,w);
        
        double[] updates = new double[pcw.getCount()];
        Umat.svbksb(w,Vmat,grad,updates, 0.0001);
        
        for (int j = 0; j < pcw.getCount(); j++)
        {
            params[j] -= updates[j];
        }
        
        magPyr = pcw.reconstruct(params);
        currentTexPyr.adaptAverage(magPyr,false);
        currentTexPyr.collapse_pyramid(H2,L1,K1,L2,K2,-1);
        BufferedImage tex = Transformer.ImageToBufferedImage(FloatImage.convertToImageYUV(currentTexPyr.smooth,U,V),null);
        
        setTexture(tex);
        drawable.display();
    }

    /**
     * Non-iterative texture estimate: the background is remapped into texture space, its luminance
     * pyramid is filtered and projected onto the pcw components, and the current texture is
     * adapted to the reconstruction.
     */
    public void estimateTexture2(BufferedImage background, PCW pcw)
    {
        
        Pyramid diffPyr[] = new Pyramid[pcw.getCount()];
        Pyramid average = pcw.getAverage();
        Pyramid currentPyr = new Pyramid();
        
        FloatImage Y = new FloatImage();
        FloatImage U = new FloatImage();
        FloatImage V = new FloatImage();
        
        float[] hvals = { 0.0625f, 0.25f, 0.375f, 0.25f,0.0625f};
        final Filter H1 = new Filter(2,hvals);
        
        float[] gvals = { 0.0625f, -0.25f, 0.375f, -0.25f, 0.0625f };
        Filter G = new Filter(2,gvals);
        
        float[] l1vals = { 0.0625f, 0.5f, 1.375f, 0.5f,0.0625f};
        Filter L1 = new Filter(2,l1vals);
        
        float[] l2vals = { 0.0625f, 0.5f, 1.6875f, 3f, 1.6875f, 0.5f, 0.0625f };
        Filter L2 = new Filter(3,l2vals);
        
        float[] k1vals = { -0.0078125f, -0.03125f,0.03125f,0.28125f,1.453125f,0.28125f,0.03125f,-0.03125f,-0.0078125f};
        Filter K1 = new Filter(4,k1vals);
        
        float[] k2vals = { -0.0078125f, -0.03125f, -0.0078125f, 0.125f, 0.265625f, 1.3125f, 0.265625f, 0.125f, -0.0078125f, -0.03125f, -0.0078125f};
        Filter K2 = new Filter(5,k2vals);
        
        float[] h2vals = { -0.125f, -0.125f, 0.625f, 1.25f,0.625f, -0.125f, -0.125f };
        Filter H2 = new Filter(3,h2vals);
        
        textureListener.setGetAlpha(true);
        textureListener.setTex(backgroundTexID,offscreenColourListener.getOutputTexID());
        textureRemapper.display();
        float[] data = textureListener.getData();
        
        FloatImage[] fimgs = createFloatImages(data,textureRemapper.getWidth(),textureRemapper.getHeight());
        
        BufferedImage remappedTexture = FloatImage.reconvertImage(fimgs[0],fimgs[1],fimgs[2]);
        remappedTexture = Transformer.ImageToBufferedImage(remappedTexture.getScaledInstance(average.horizontal[0].getWidth(),average.horizontal[0].getHeight(),BufferedImage.SCALE_SMOOTH),null);
        
        try
        {
            // Open a file for writing.
            FileOutputStream out = new FileOutputStream("remappedTexture.jpg");
            ImageToJpeg.writeJpeg(remappedTexture, out, null);
            out.close();
        }
        catch (IOException ex)
        {
            System.out.println(ex);
        }
        
        // Alpha is resized to the pyramid's base size and only saved as an image.
        FloatImage alpha = fimgs[3].resize(average.horizontal[0].getWidth(),average.horizontal[0].getHeight());
        try
        {
            // Open a file for writing.
            FileOutputStream out = new FileOutputStream("remappedTextureAlpha.jpg");
            BufferedImage alphaBimg = FloatImage.reconvertImage(alpha,alpha,alpha);
            
            ImageToJpeg.writeJpeg(alphaBimg, out, null);
            out.close();
        }
        catch (IOException ex)
        {
            System.out.println(ex);
        }
        
        FloatImage.convertImageYUV(remappedTexture,Y,U,V,null);
        Pyramid remappedTexPyr = new Pyramid();
        remappedTexPyr.setImage(Y);
        remappedTexPyr.build_pyramid(H1,G,average.levels);
        
        // Filter
        remappedTexPyr.magnitude();
        
        remappedTexPyr.convolve(H1);
        
        // Projects the filtered pyramid onto the texture components and rebuilds it from the
        // resulting weights.
        double[] weights = pcw.analyse(remappedTexPyr);
        Pyramid magPyr = pcw.reconstruct(weights);
                
        int outTexID = offscreenColourListener.getOutputTexID();
        offscreenColourListener.setOutputTexID(-1);
        offscreenColour.display();
        data = offscreenColourListener.getData();
        offscreenColourListener.setOutputTexID(outTexID);
        
        BufferedImage currentTexture = createBufferedImage(data,offscreenColourListener.getWidth(),offscreenColourListener.getHeight());
        currentTexture = Transformer.ImageToBufferedImage(currentTexture.getScaledInstance(average.horizontal[0].getWidth(),average.horizontal[0].getHeight(),BufferedImage.SCALE_SMOOTH),null);
        
        FloatImage.convertImageYUV(currentTexture,Y,U,V,null);
        
        Pyramid currentTexPyr = new Pyramid();
        currentTexPyr.setImage(Y);
        currentTexPyr.build_pyramid(H1,G,average.levels);
        
        currentTexPyr.adaptAverage(magPyr,false);
        
        currentTexPyr.collapse_pyramid(H2,L1,K1,L2,K2,-1);
        BufferedImage tex = Transformer.ImageToBufferedImage(FloatImage.convertToImageYUV(currentTexPyr.smooth,U,V),null);
        setTexture(tex);
        drawable.display();
    }

    /**
     * Levenberg–Marquardt fit against a background rendered alongside the model, with the error
     * normalised by the stencil's covered area. The loop otherwise follows fitToImage:
     * derivatives, normal equations with damping, accept or reject.
     */
    public double fitToImageStencil(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits)
    {
        double[] allParams = getParameters(shpCount,colCount);
        
        double[] delta = new double[allParams.length];
        double[] meanParams = new double[allParams.length];
        
        double[] sigma = new double[allParams.length];
        float[] pixcounts = new float[allParams.length];
        
        // Finite-difference step sizes for each parameter
        delta[0] = scale*0.01;
        
        
        double d = 0.01*morph.getMeanRadius(morph.getCentre())*scale;
        delta[3] = d;
        delta[2] = d;
        delta[1] = d;
        
        delta[6] = 1.0;
        delta[5] = 1.0;
        delta[4] = 1.0;
        
        
        delta[10] = 0.05;
        delta[9] = 0.05;
        delta[8] = 0.05;
        delta[7] = 0.05;
        
        for (int i = baseCount; i < (baseCount+shpCount); i++)
        {
            delta[i] = 0.05;
        }
        
        for (int i = baseCount+shpCount; i < allParams.length; i++)
        {
            delta[i] = 0.5;
        }
        
        
        for (int i = 0; i < (delta.length-colCount); i++)
        {
            delta[i] *= step;
        }
        
        
        
        // Create the output image
        FloatImage[][] diffImg = new FloatImage[allParams.length][3];
        FloatImage[] current = new FloatImage[3];
        
        FloatImage[] bckgrd1 = new FloatImage[3];
        FloatImage stencil1 = new FloatImage(background.getWidth(),background.getHeight());
        
        for (int i = 0; i < 3; i++)
            bckgrd1[i] = new FloatImage(background.getWidth(),background.getHeight());

        FloatImage[] bckgrd2 = new FloatImage[3];
        FloatImage stencil2 = new FloatImage(background.getWidth(),background.getHeight());
        for (int i = 0; i < 3; i++)
            bckgrd2[i] = new FloatImage(background.getWidth(),background.getHeight());
        
        current[0] = new FloatImage(background.getWidth(),background.getHeight());
        current[1] = new FloatImage(background.getWidth(),background.getHeight());
        current[2] = new FloatImage(background.getWidth(),background.getHeight());
        
        FloatImage[] negImg = new FloatImage[3];
        negImg[0] = new FloatImage(background.getWidth(),background.getHeight());
        negImg[1] = new FloatImage(background.getWidth(),background.getHeight());
        negImg[2] = new FloatImage(background.getWidth(),background.getHeight());
        
        for (int i = 0; i < diffImg.length; i++)
        {
            diffImg[i] = new FloatImage[3];
            for (int j = 0; j < 3; j++)
                diffImg[i][j] = new FloatImage(background.getWidth(),background.getHeight());
        }
        
        FloatImage[] subject = new FloatImage[3];
        subject[0] = new FloatImage();
        subject[1] = new FloatImage();
        subject[2] = new FloatImage();
        
        FloatImage.convertImage(background,subject[0],subject[1],subject[2]);
        
        FloatImage[] newCurrent = new FloatImage[3];
        
        for (int l = 0; l < 3; l++)
            newCurrent[l] = new FloatImage(background.getWidth(),background.getHeight());
        
        
        float error = 0;

        
        setParameters(allParams,shpCount,colCount);
        recalculate();
        
        offscreenColourListener.setWeights(colourWeights);
        offscreenColour.display();
        
        // This render also returns stencil and background images. The residual is render minus
        // background, divided by the stencil's sum of squares, which is the covered area for a 0/1
        // stencil.
        render(current,stencil1,bckgrd1);
        float pixCount = 0;
        for (int l = 0; l < 3; l++)
        {
            current[l].subtract(bckgrd1[l]);
            error += current[l].dotProduct(current[l]);
        }
        
        pixCount = stencil1.dotProduct(stencil1);
        
        error /= pixCount;
        
        BigMat D1 = new BigMat(allParams.length,allParams.length);
        BigMat U = new BigMat(allParams.length,allParams.length);
        double[] grad = new double[allParams.length];
        boolean changed = true;
        boolean converged = false;
        boolean last_iteration = false;
        
        for (int i = 0; !converged && i < maxits; i++)
        {
           if(changed)
           {
                long starttime = 0;
                starttime = System.currentTimeMillis();
                
                // Create diffImgs
                for (int j = 0; j < allParams.length; j++)
                {
                    incrementParameter(allParams,j,delta[j],shpCount,colCount);
                    render(diffImg[j],stencil1,bckgrd1);
                    // pixcounts[j] holds how the covered area changes between the two renders; it
                    // feeds the area term of the gradient.
                    pixcounts[j] = stencil1.dotProduct(stencil1);
                    
                    
                    if (j >= baseCount)
                    {
                        incrementParameter(allParams,j,-1.0*delta[j],shpCount,colCount);
                    }
                    else
                    {
                        incrementParameter(allParams,j,-2.0*delta[j],shpCount,colCount);
                    }

                    render(negImg,stencil2,bckgrd2);
                    pixcounts[j] -= stencil2.dotProduct(stencil2);
                    
                    for (int l = 0; l < 3; l++)
                    {
                        diffImg[j][l].subtract(bckgrd1[l]);
                        negImg[l].subtract(bckgrd2[l]);
                        diffImg[j][l].subtract(negImg[l]);
                        diffImg[j][l].scale(1.0f/(float)(2.0*delta[j]));
                    }
                    if (j >= baseCount && j < baseCount + shapeCount)
                    {
                        shapeWeight = 0.0f;
                    }
                    else if(j >= baseCount + shapeCount)
                    {
                        colourWeight = 0.0f;
                    }
                    else
                    {
                        incrementParameter(allParams,j,delta[j],shpCount,colCount);
                    }
                }
                
                long endtime = System.currentTimeMillis();
                float time = (float)(endtime-starttime)/1000;
                System.out.println("Derivative image calculation " + time);
                U = new BigMat(allParams.length,allParams.length);
                
                starttime = System.currentTimeMillis();
                
                for (int j = 0; j < allParams.length; j++)
                {
                    double dp = 0.0;
                    for (int l = 0; l < 3; l++)
                        dp += (double)diffImg[j][l].dotProduct(current[l]);

                    grad[j] = (dp + (meanParams[j]-allParams[j])*sigma[j] + 0.5*error*pixcounts[j]);
                    for (int k = j; k < allParams.length; k++)
                    {
                        dp = 0.0;
                        for (int l = 0; l < 3; l++)
                            dp += (double)diffImg[j][l].dotProduct(diffImg[k][l]);
                        U.put(j,k,(dp));
                        U.put(k,j,(dp));
                    }
                    U.put(j,j,U.get(j,j)+1.0*sigma[j]);
                }
                endtime = System.currentTimeMillis();
                time = (float)(endtime-starttime)/1000;
                System.out.println("Dot product calculation " + time);
                D1.copy(U);
            }
            else U.copy(D1);
            
            for (int l = 0; l < allParams.length; l++)
            {
                U.put(l,l,U.get(l,l)*(1.0+lambda));
            }
            BigMat V = new BigMat(allParams.length,allParams.length);
            double[] w = new double[allParams.length];
            
            U.svdcmp(V,w);
            
            double[] updates = new double[allParams.length];
            U.svbksb(w,V,grad,updates, 0.0001);
            
            for (int j = 0; j < allParams.length; j++)
            {
                allParams[j] -= updates[j];
                 
            }
            
            setParameters(allParams,shpCount,colCount);
            recalculate();

            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.display();
            
            
            render(newCurrent,stencil1,bckgrd1);
            for (int l = 0; l < 3; l++)
            {
                newCurrent[l].subtract(bckgrd1[l]);
            }
            float newError = 0;
            
            for (int l = 0; l < 3; l++)
                newError += newCurrent[l].dotProduct(newCurrent[l]);

            float newpixcount = stencil1.dotProduct(stencil1);
            
            
            newError /= newpixcount;
            
            if (newError <= error)
            {
                // The normalised error must improve by at least 0.1, or the fit stops.
                if (error-newError < 0.1f)
                    converged = true;
                else lambda /= 10;
                for (int l = 0; l < 3; l++)
                    current[l] = newCurrent[l];
                
                error = newError;
                pixCount = newpixcount;
                changed = true;
                
                canvas.display();

            }
            else 
            {
                lambda = 10*lambda;
                
                // Restore old parameters
                for (int j = 0; j < allParams.length; j++)
                {
                    allParams[j] += updates[j];
                }
                
                System.out.println("Rejected step " + i + ", lambda = " + lambda);
                
                changed = false;
                
                i--;
            }
            
        }
        return lambda;
    }

    /**
     * Gradient descent with an adaptive step: derivatives by finite differences, a gradient per
     * pixel, a step length doubled after an accepted step and halved after a rejected one.
     */
    public double fitToImageGD(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits) {
        double[] allParams=getParameters(shpCount,colCount);
        double delta[]=new double[allParams.length];
        double meanParams[]=new double[allParams.length];
        double sigma[]=new double[allParams.length];
	delta[0]=scale*0.01;
	double d=0.01*morph.getMeanRadius(morph.getCentre())*scale;
	delta[3]=d;
	delta[2]=d;
	delta[1]=d;
	delta[6]=1.0;
	delta[5]=1.0;
	delta[4]=1.0;
	delta[10]=0.05;
	delta[9]=0.05;
	delta[8]=0.05;
	delta[7]=0.05;
        //Shape parameters
        for (int i=baseCount; i<baseCount+shpCount; i++) {
            delta[i]=0.05;
        }
        //Texture parameters
        for (int i=baseCount+shpCount; i<allParams.length; i++) {
            delta[i]=0.5;
        }
        //Rescale deltas appropriately
        for (int i=0; i<delta.length-colCount; i++) delta[i]=delta[i]*step;
        //Subtracted images are used to compute the dot products
        FloatImage diffImg[][]=new FloatImage[allParams.length][3];
        FloatImage[] current=new FloatImage[3];
        current[0]=new FloatImage(background.getWidth(), background.getHeight());
        current[1]=new FloatImage(background.getWidth(), background.getHeight());
        current[2]=new FloatImage(background.getWidth(), background.getHeight());
        FloatImage[] negImg=new FloatImage[3];
        negImg[0]=new FloatImage(background.getWidth(), background.getHeight());
        negImg[1]=new FloatImage(background.getWidth(), background.getHeight());
        negImg[2]=new FloatImage(background.getWidth(), background.getHeight());
        for (int i=0; i<diffImg.length; i++) {
            diffImg[i]=new FloatImage[3];            
            for (int j=0; j<3; j++) diffImg[i][j]=new FloatImage(background.getWidth(), background.getHeight());
        }
        FloatImage[] subject=new FloatImage[3];
        subject[0]=new FloatImage();   
        subject[1]=new FloatImage();        
        subject[2]=new FloatImage(); 
        FloatImage.convertImage(background, subject[0], subject[1], subject[2]);
        FloatImage[] newCurrent=new FloatImage[3];
        for (int l=0; l<3; l++) newCurrent[l]=new FloatImage(background.getWidth(), background.getHeight());
        //Init error
        setParameters(allParams, shpCount, colCount);
        recalculate();
        offscreenColourListener.setWeights(colourWeights);
        offscreenColour.display();
        render(current);  
        float error=0.0f;  
        for (int l=0; l<3; l++) {
            current[l].subtract(subject[l]);
            error=error+current[l].dotProduct(current[l]);
        }
        double[] grad=new double[allParams.length];
        boolean changed=true;
        boolean converged=false;
        boolean last_iteration=false;
        int i=0;
        FileWriter pout=null;
        // Parameters are logged to parameters.txt in the working directory each time derivatives
        // are rebuilt.
        try {pout=new FileWriter("parameters.txt");} catch (IOException e) {System.out.println(e);}
        while (!converged && i<maxits) {
            if (changed) {
                if (pout!=null) try {
                    for (int j=0; j<allParams.length; j++) pout.write(""+allParams[j]+", ");
                    pout.write("\n");
                } catch (IOException e) {System.out.println(e);}
                //Calculate derivative images
                long starttime=System.currentTimeMillis();
                for (int j=0; j<allParams.length; j++) {
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                    render(diffImg[j]);
                    if (j>=baseCount) incrementParameter(allParams, j, -1.0*delta[j], shpCount, colCount);
                    else incrementParameter(allParams, j, -2.0*delta[j], shpCount, colCount);
                    render(negImg);
                    //Calculate derivative image for this particular parameter
                    for (int l=0; l<3; l++) {
                        diffImg[j][l].subtract(negImg[l]);
                        diffImg[j][l].scale(1/(float)(2.0*delta[j]));
                    }
                    if ((j>=baseCount) && (j<baseCount+shapeCount)) shapeWeight=0;
                    else if (j>=baseCount+shapeCount) colourWeight=0;
                    else incrementParameter(allParams, j, delta[j], shpCount, colCount);
                }
                long endtime=System.currentTimeMillis();
                float time=(float) (endtime-starttime)/1000.0f;
                System.out.println("Derivative image calculation "+time);      
                //Gradient: error image dotted with each derivative image, plus the prior term
                starttime=System.currentTimeMillis();
                for (int j=0; j<allParams.length; j++) {
                    double dp=0.0;
                    for (int l=0; l<3; l++) dp=dp+diffImg[j][l].dotProduct(current[l]);
                    // Gradient per pixel: J·r divided by the image area. sigma and meanParams stay
                    // zero in this method, so the prior term adds nothing.
                    grad[j]=dp/(float) (background.getWidth()*background.getHeight())+(meanParams[j]-allParams[j])*sigma[j];
                }                        
                endtime=System.currentTimeMillis();
                time=(float) (endtime-starttime)/1000.0f;
                System.out.println("Dot product calculation "+time);                     
            }
            // Plain step against the gradient, with lambda as the step length.
            for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]-grad[j]*lambda;
            setParameters(allParams, shpCount, colCount);
            recalculate();
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.display();            
            render(newCurrent);
            for (int l=0; l<3; l++) newCurrent[l].subtract(subject[l]);
            float newError=0;
            for (int l=0; l<3; l++) newError=newError+newCurrent[l].dotProduct(newCurrent[l]);
            // Accepted steps double lambda unless the gain is below lambda per pixel; rejected
            // ones undo the step and halve lambda.
            if (newError<=error) {
                //Check if we have converged 
                if ((error-newError) < (newCurrent[0].getWidth()*newCurrent[0].getHeight())*lambda) {
                    converged=true;
                } else {
                    lambda=lambda*2.0;
                }
                for (int l=0; l<3; l++) current[l]=newCurrent[l];
                error=newError;
                changed=true;
                //Update image
                canvas.display();
            } else {
                for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]+grad[j]*lambda;                
                lambda=lambda/2.0;
                System.out.println("Rejected step "+i+", lambda = "+lambda);
                changed=false;
                i--;
            }
            i++;
        }
        if (pout!=null) try {pout.flush(); pout.close();} catch (IOException e) {System.out.println(e);}        
        return lambda;
    }        

    /**
     * Levenberg–Marquardt on the GPU path: renders go to textures, and dpbuffer does the
     * subtractions and dot products, so no CPU images are built. There is no prior term.
     */
    public double fitToImageOffscreen(double step, int shpCount, int colCount, double lambda, int maxits) {
        boolean debug=false;
        double[] allParams=getParameters(shpCount,colCount);
        double delta[]=new double[allParams.length];
	delta[0]=scale*0.01;
	double d=0.01*morph.getMeanRadius(morph.getCentre())*scale;
	delta[3]=d;
	delta[2]=d;
	delta[1]=d;
	delta[6]=1.0;
	delta[5]=1.0;
	delta[4]=1.0;
	delta[10]=0.05;
	delta[9]=0.05;
	delta[8]=0.05;
	delta[7]=0.05;
        //Shape parameters
        for (int i=baseCount; i<baseCount+shpCount; i++) {
            delta[i]=0.1;
        }
        //Texture parameters
        for (int i=baseCount+shpCount; i<allParams.length; i++) {
            delta[i]=0.5;
        }
        //Rescale deltas appropriately
        for (int i=0; i<delta.length-colCount; i++) delta[i]=delta[i]*step;
        setParameters(allParams, shpCount, colCount);
        recalculate();
        offscreenColourListener.setWeights(colourWeights);
        offscreenColour.display();
        // Error on the GPU: render into currentID[0], subtract the subject into currentID[1],
        // multiply that by itself into currentID[3], and read the reduced value back with
        // getResult.
        render(currentID[0]);
        //Init error
        dpl.setTex(currentID[0], subjectID[0], currentID[1]);
        dpl.setDebug(debug);
        dpl.setOperation(dpl.subtract);
        dpbuffer.display();
        dpl.setOperation(dpl.multiply);
        dpl.setTex(currentID[1],currentID[1],currentID[3]);
        dpbuffer.display();
        dpl.setDebug(false);
        float error=dpl.getResult();  
        BigMat D1=new BigMat(allParams.length, allParams.length);
        BigMat U=new BigMat(allParams.length,allParams.length);        
        double[] grad=new double[allParams.length];
        boolean changed=true;
        boolean converged=false;
        boolean last_iteration=false;
        int i=0;
        FileWriter pout=null;
        try {pout=new FileWriter("parameters.txt");} catch (IOException e) {System.out.println(e);}
        while (!converged && i<maxits) {
            if (changed) {
                if (pout!=null) try {
                    for (int j=0; j<allParams.length; j++) pout.write(""+allParams[j]+", ");
                    pout.write("\n");
                } catch (IOException e) {System.out.println(e);}
                //Calculate derivative images
                long starttime=System.currentTimeMillis();
                // Derivative textures: render at +delta and at the lower point into currentID[0]
                // and [2], then subtract and scale by 1/(2 delta) into diffID[j].
                for (int j=0; j<allParams.length; j++) {
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                    render(currentID[0]);                    
                    if (j>=baseCount) incrementParameter(allParams, j, -1.0*delta[j], shpCount, colCount);
                    else incrementParameter(allParams, j, -2.0*delta[j], shpCount, colCount);
                    render(currentID[2]);
                    dpl.setTex(currentID[0], currentID[2], diffID[j]);
                    dpl.setOperation(dpl.subtract);
                    dpl.setScale(1/(float)(2.0*delta[j]));
                    dpl.setDebug(debug);
                    dpbuffer.display();
                    dpl.setDebug(false);
                    dpl.setScale(1.0f);
                    if ((j>=baseCount) && (j<baseCount+shpCount)) shapeWeight=0;
                    else if (j>=baseCount+shpCount) colourWeight=0;
                    else incrementParameter(allParams, j, delta[j], shpCount, colCount);
                }
                long endtime=System.currentTimeMillis();
                float time=(float) (endtime-starttime)/1000.0f;
                System.out.println("Derivative image calculation "+time);
                U=new BigMat(allParams.length,allParams.length);                
                starttime=System.currentTimeMillis();
                //Here we compute G=U'U but need only compute the top half
                dpl.setOperation(dpl.multiply);
                // grad[j] is diffID[j] times the residual in currentID[1]; U comes from each pair
                // of derivative textures.
                for (int j=0; j<allParams.length; j++) {
                    dpl.setTex(diffID[j], currentID[1], currentID[3]);
                    dpbuffer.display();
                    double dp=dpl.getResult();
                    grad[j]=dp;
                    for (int k=j; k<allParams.length; k++) {
                        dpl.setTex(diffID[j],diffID[k],currentID[3]);                    
                        dpbuffer.display();
                        dp=dpl.getResult();
                        U.put(j, k, dp);
                        U.put(k, j, dp);
                    }
                }            
                endtime=System.currentTimeMillis();
                time=(float) (endtime-starttime)/1000.0f;
                System.out.println("Dot product calculation "+time);
                D1.copy(U);
            } else {
                U.copy(D1);
            }
            //Damp the diagonal and solve for the parameter update
            for (int l=0; l<allParams.length; l++) U.put(l, l, U.get(l, l)*(1+lambda));            
            BigMat V=new BigMat(allParams.length,allParams.length);
            double[] w=new double[allParams.length];
            U.svdcmp(V,w);
            double[] updates=new double[allParams.length];
            U.svbksb(w, V,grad,updates,0.0001);
            for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]-updates[j];                            
            setParameters(allParams, shpCount, colCount);
            recalculate();
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.display();            
            render(currentID[0]);
            dpl.setDebug(debug);
            dpl.setOperation(dpl.subtract);
            dpl.setTex(currentID[0], subjectID[0], currentID[1]);
            dpbuffer.display();
            dpl.setDebug(false);
            dpl.setOperation(dpl.multiply);
            dpl.setTex(currentID[1],currentID[1],currentID[3]);
            System.out.println("Error calculation");
            dpbuffer.display();
            float newError=dpl.getResult();
            if (newError<=error) {
                //If debug is turned on then place error image in [1]
                if (debug) {
                    render(currentID[0]);
                    dpl.setDebug(true);
                    dpl.setOperation(dpl.subtract);
                    dpl.setTex(currentID[0], subjectID[0], currentID[1]);  
                    dpbuffer.display();
                    dpl.setDebug(false);
                }                
                //Check if we have converged 
                if ((error-newError) < 1.5258789e-06f) {                
                    converged=true;
                } else {
                    lambda=lambda/10.0;
                }
                error=newError;
                changed=true;
                //Update image
                canvas.display();
            } else {                
                lambda=lambda*10.0;
                for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]+updates[j];                
                System.out.println("Rejected step "+i+", lambda = "+lambda);
                changed=false;
                i--;
            }
            i++;
        }
        if (pout!=null) try {pout.flush(); pout.close();} catch (IOException e) {System.out.println(e);}        
        return lambda;
    }        

    /**
     * Projects a model point the way display draws it: shift by centre, scale, rotate by view_quat
     * and translate. x is then multiplied by 2*zNear / (right - left) = 5 and y by 5*width/height,
     * and both are divided by the distance from the eye, 600 - z. On a 640x480 canvas, a point at
     * y = 60, z = 0 gives 60*6.67/600, about 0.67.
     */
    @Override
    public Point2D.Double convert3Dto2D(Point3d coord) {
        double zNear=5.0;
        double left=-1.0;
        double right=1.0;  
        double bottom=-(double) height/(double) width;
        double top=(double) height/(double) width;        
        //Create vector relative to centre
        Vector3D v=new Vector3D(coord.x-centre.x, coord.y-centre.y, coord.z-centre.z);
        //Get rotation matrix to convert to screen/eye coordinates
        Matrix3D R=view_quat.getMatrix3D();
        //Rescale, rotate and translate
	v=v.scale(scale);
	v=R.transform(v);
	v=v.add(translation);
        //Convert to 2D
        Point2D.Double Q=new Point2D.Double(v.x*(2.0*zNear/(right-left))/(600-v.z),v.y*(2.0*zNear/(top-bottom))/(600-v.z));        
        return Q;
    }

    /**
     * Coarse-to-fine while both sides exceed 150 pixels. Each level takes one pose-and-lighting
     * step, runs Powell on pose, lighting and shape, then takes one colour step.
     */
    public void multiScaleFitToImagePowell(BufferedImage subjectImg, int shpCount, int colCount, double step) throws InterruptedException {
        if (subjectImg.getWidth()>150 && subjectImg.getHeight()>150) {
            BufferedImage smallSubjectImg=ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            multiScaleFitToImagePowell(smallSubjectImg, (shpCount+1)/2, colCount, step*2.0);
        }
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());
        fitToImage(subjectImg, step, 0, 0, 0.001,1);        
        fitToImagePowell(subjectImg,shpCount,0,step,200);
        fitToImage(subjectImg, step, 0, colCount, 0.001,1);
    }    

    /**
     * Powell search over pose, lighting and the first shpCount or colCount weights, within a box
     * around the start and with a prior centred on it. The result is applied and, in debug, saved
     * as output_image_<step>.jpg.
     */
    public void fitToImagePowell(BufferedImage background, int shpCount, int colCount, double step, int maxits) {
        System.out.println("Powell fitting "+maxits);
        FloatImage[] current=new FloatImage[3];
        current[0]=new FloatImage(background.getWidth(), background.getHeight());
        current[1]=new FloatImage(background.getWidth(), background.getHeight());
        current[2]=new FloatImage(background.getWidth(), background.getHeight());
        FloatImage[] subject=new FloatImage[3];
        subject[0]=new FloatImage();   
        subject[1]=new FloatImage();        
        subject[2]=new FloatImage(); 
        FloatImage.convertImage(background, subject[0], subject[1], subject[2]);
        double[] allParams=getParameters(shpCount,colCount);
        double delta[]=new double[allParams.length];
	delta[0]=scale*0.05;
	double d=0.025*morph.getMeanRadius(morph.getCentre())*scale;
	delta[3]=d;
	delta[2]=d;
	delta[1]=d;
	delta[6]=0.01;
	delta[5]=0.01;
	delta[4]=0.01;
        delta[15]=0.00001;
        delta[14]=0.00001;
        delta[13]=0.00001;
        delta[12]=0.00001;
        delta[11]=0.00001;
        delta[10]=0.00001;
        delta[9]=0.00001;
        delta[8]=0.00001;
        delta[7]=0.00001;
        delta[18]=0.00001;
        delta[17]=0.00001;
        delta[16]=0.00001;
        delta[21]=0.00001;
        delta[20]=0.00001;
        delta[19]=0.00001;
        delta[22]=0.05;
        //Shape parameters
        for (int i=baseCount; i<baseCount+shpCount; i++) {
            delta[i]=10.0; 
        }
        //Texture parameters
        for (int i=baseCount+shpCount; i<allParams.length; i++) {
            delta[i]=0.0001;
        }              
        double min[]=new double[allParams.length];
        double max[]=new double[allParams.length];
        double mean[]=new double[allParams.length];
        double sd[]=new double[allParams.length];
        //Set range of parameters
        for (int i=0; i<allParams.length; i++) {
            // Search box of ±delta*step around the start: with the shape delta of 10 and step 4, a
            // weight at 0 may range from -40 to 40.
            min[i]=allParams[i]-delta[i]*step;
            max[i]=allParams[i]+delta[i]*step;
        }
        //Prior on parameters
        for (int i=0; i<allParams.length; i++) {
            mean[i]=allParams[i];
            // Prior centred on the start, with sd = 1/(10 delta); the shape delta of 10 gives
            // 0.01.
            sd[i]=1/(10.0*delta[i]);
        }
        // The arithmetic is done in integers before the value becomes a double: a 100x100 image
        // with 38 parameters gives 30000/38 = 789.
        double lambda=background.getWidth()*background.getHeight()*3/allParams.length;
        PowellFitter p=new PowellFitter(shpCount,colCount,current, subject, min, max, mean, sd, lambda,this);
        // PowellFitter works in its own parameter space; reconvertParams maps into it and
        // convertParams maps the result back.
        double[] powellParams=p.reconvertParams(allParams);
        //Identity for line directions
        double[][] dir=new double[allParams.length][allParams.length];
        // Search directions start as the coordinate axes.
        for (int i=0; i<allParams.length; i++) dir[i][i]=1;
        //Fit with Powell
        int[] iter={0};
        double[] fret={0};
        double ftol=0.1;
        long starttime=System.currentTimeMillis();
        try {
            p.powell(powellParams,dir,powellParams.length,ftol,iter,fret,maxits);
        } catch (PowellException e) {
            System.out.println("Error: "+e);
        }
        allParams=p.convertParams(powellParams);
        //Show the results for debug purposes
        setParameters(allParams, shpCount, colCount);
        recalculate();
        offscreenColourListener.setWeights(colourWeights);
        offscreenColour.display();
        canvas.display();        
        long endtime=System.currentTimeMillis();
        float time=(float) (endtime-starttime)/1000.0f;
        System.out.println("Fitting time "+time);
        boolean debug=true;
        if (debug) {
            render(current);
            BufferedImage rendered=FloatImage.reconvertImage(current[0],current[1],current[2]);
            try {
                    FileOutputStream out=new FileOutputStream("output_image_"+step+".jpg");
                    ImageToJpeg.writeJpeg(rendered, out, null);
                    out.flush();
                    out.close();
                    out.flush();
                    out.close();
            }
            catch (Exception e2) {

                    System.out.println(e2);
            }
        }
    }  

    /**
     * Single-level genetic fit: one pose-and-lighting step, the genetic search on pose and shape,
     * then one colour step.
     */
    public void multiScaleFitToImageGA(BufferedImage subjectImg, int shpCount, int colCount, double step) throws InterruptedException {
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());
        fitToImage(subjectImg, step, 0, 0, 0.001,1);
        fitToImageGA(subjectImg, shpCount, colCount, step, 200);
        fitToImage(subjectImg, step, 0, colCount, 0.001,1);
    }        

    /** Gets the scale. @return The current scale which is applied to the object. */
    @Override
    public float getScale() { return scale; }

    /** Gets the rotation. @return The quaternion which describes the current rotation of the model. */
    @Override
    public Quaternion getQuaternion() { return view_quat; }

    /** Gets the translation. @return The current translation of the model. */
    @Override
    public Vector3D getTranslation() { return translation; }

    /** Gets the centre. @return The centre which is being used as the centre of the model. */
    @Override
    public Point3f getCentre() { return centre; }

    /**
     * Fits a morphable model to a given 2D image by using
     * GA fitting.
     * @param background The image to fit
     * @param shpCount The number of shape vectors to use
     * @param colCount The number of colour vectors to use
     * @param step The multiple of the parameter deltas which bounds the search range
     * @param maxits The maximum number of iterations (only reported)
     */
    public void fitToImageGA(BufferedImage background, final int shpCount, int colCount, double step,int maxits) {
        // Genetic search over pose and shape only, inside a box around the start, then applies the
        // result.
        System.out.println("GA fitting "+maxits);
        System.out.println("Shape count : "+shpCount+", colour colour : "+colCount);
        FloatImage toImage[] = new FloatImage[3];
        toImage[0] = new FloatImage(background.getWidth(),background.getHeight());
        toImage[1] = new FloatImage(background.getWidth(),background.getHeight());
        toImage[2] = new FloatImage(background.getWidth(),background.getHeight());
        FloatImage fromImage[] = new FloatImage[3];
        fromImage[0] = new FloatImage();
        fromImage[1] = new FloatImage();
        fromImage[2] = new FloatImage();
        FloatImage.convertImage(
            background,fromImage[0],fromImage[1],fromImage[2]            
        );
        double[] allParams = getParameters(shpCount,colCount);
        double[] delta = new double[allParams.length];
        
        // Initialise to default values
        delta[0] = 0.2*scale;
        // Search half-widths: scale ±20%, x ±0.35 and y, z ±0.75 of the mean radius, rotation ±3π
        // in the rotation vector's degree units, and each shape weight ±3 standard deviations.
        delta[1]=0.35*morph.getMeanRadius(morph.getCentre())*scale;
        delta[2]=0.75*morph.getMeanRadius(morph.getCentre())*scale;
        delta[3]=0.75*morph.getMeanRadius(morph.getCentre())*scale;
        delta[6]=3*Math.PI;
        delta[5]=3*Math.PI;
        delta[4]=3*Math.PI;
        
        delta[15]=1;
        delta[14]=1;
        delta[13]=1;
        delta[12]=1;
        delta[11]=1;
        delta[10]=1;
        delta[9]=1;
        delta[8]=1;
        delta[7]=1;
        delta[18]=1;
        delta[17]=1;
        delta[16]=1;
        delta[21]=1;
        delta[20]=1;
        delta[19]=1;
        delta[22]=1;
        
        for (int i=baseCount;i<baseCount+shpCount;i++) {
           delta[i] = Math.sqrt(morph.shapeCovariances[i-baseCount])*3;
        }
        for (int i=baseCount+shpCount;i<allParams.length;i++) {
           delta[i] = 1;
        }
        
        // Only pose and shape weights are searched; lighting and colour keep their start values.
        boolean[] selected = new boolean[delta.length];
        for (int i=0;i<selected.length;i++) {
            selected[i] = false;  
        }
        
        for (int i=7;i<23;i++) {
            selected[i] = false;
        }
        
        for (int i=baseCount+shpCount;i<allParams.length;i++) {
            selected[i] = false;
        }
            
        selected[6] = true; // rotation
        selected[5] = true; // rotation
        selected[4] = true; // rotation
        selected[3] = true; // z translation
        selected[2] = true; // y translation
        selected[1] = true; // x translation
        selected[0] = true; // scale
        
        for (int i=baseCount;i<baseCount+shpCount;i++) {
            selected[i] = true;
        }
            
        double[] min = new double[allParams.length];
        double[] max = new double[allParams.length];
        double[] mean = new double[allParams.length];
        double[] sd = new double[allParams.length];
        for (int i=0;i<allParams.length;i++) {
            min[i] = allParams[i] - delta[i]*step;
            max[i] = allParams[i] + delta[i]*step;
        }
        // Keeps scale at 0.1 or more so the model cannot shrink to nothing or turn inside out.
        min[0] = Math.max(0.1,min[0]);
        
        for (int i=0;i<allParams.length;i++) {
            mean[i] = allParams[i];
            sd[i] = 1D / (10D * delta[i]);
        }
        
        double lambda = background.getWidth()*background.getHeight()*3/allParams.length;
        
        GAEdgeFitter p= new GAEdgeFitter(shpCount,colCount,selected,toImage,fromImage,min,max,mean,sd,lambda,this);
        
        double[] powellParams = p.reconvertParams(allParams);
        
        double[][] dir = new double[allParams.length][allParams.length];
        for (int i=0;i<allParams.length;i++) {
            dir[i][i] = 1;
        }
        
        int[] iter = new int[] {0};
        double[] fret = new double[1];
        double ftol = 0.1;
                    
        long starttime = System.currentTimeMillis();
        
        System.out.println("Initial error func: "+p.func(powellParams));
        
        p.optimiseGA(powellParams,250,15,0.25,true,50);
        
        allParams = p.convertParams(powellParams);
        
        System.out.println("Final error func: "+p.func(powellParams));
        
        setParameters(allParams,shpCount,colCount);
        recalculate();

        // Output results
        offscreenColourListener.setWeights(colourWeights);
        offscreenColour.display();

        canvas.display();
                
        long endtime = System.currentTimeMillis();
        float time = (endtime - starttime) / 1000f;
        
        System.out.println("Fitting time "+time);
        
        boolean debug = true;
        if (debug) {
            // Save the rendered fit
            render(toImage);
            BufferedImage rendered = FloatImage.reconvertImage(toImage[0],toImage[1],toImage[2]);
            try {
                FileOutputStream out = new FileOutputStream("output_image_"+step+".jpg");
                ImageToJpeg.writeJpeg(rendered,out,null);
                out.flush();
                out.close();
                out.flush();
                out.close();
            }
            catch (Exception e) {
                System.out.println(e);
            }
            
            // Save the edge image of the rendered fit
            FloatImage[] LAB = new FloatImage[3];
            // Debug output: the fit's edge map, from LAB lightness scaled to 0..1, Sobel-filtered
            // and weighted by the fitter's subjectEdge, saved as edge_image_<step>.jpg.
            for (int i=0;i<LAB.length;i++) {
                LAB[i] = new FloatImage();
            }
            FloatImage.convertImageLAB(toImage[0],toImage[1],toImage[2],LAB[0],LAB[1],LAB[2],null);
            LAB[0].scale(1f/256f);
            FloatImage sobel = LAB[0].sobelEdge(0.05);
            sobel.scale(p.subjectEdge);
            if (debug) {
                FloatImage sobelCopy = sobel.copy();
                sobelCopy.scale(256f);
                rendered = FloatImage.reconvertImage(sobelCopy,sobelCopy,sobelCopy);
                try {
                    FileOutputStream out = new FileOutputStream("edge_image_"+step+".jpg");
                    ImageToJpeg.writeJpeg(rendered,out,null);
                    out.flush();
                    out.close();
                }
                catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }

    /**
     * Fits a morphable model to a given 2D template by using
     * Powell fitting.
     * @param shpCount The number of shape vectors to use
     * @param maxits The maximum number of iterations of Powell permitted
     * @param target The template to fit to
     * @param t3d The 3D template of the model
     * @param shifts The shifts passed to the template fitter
     * @param width Width of the output
     * @param height Height of the output
     * @param centre Position of the centre of rotation
     * @return The projected template of the fitted model
     */
    public Template fitToTemplatePowell(int shpCount, int maxits, Template target, Template3D t3d, ArrayList[] shifts, int width, int height, Vector3D centre) {
        // Powell fit of pose and shape so the projected 3D landmarks, moved by the component
        // shifts, meet the 2D target. It returns the fitter's projected template.
        System.out.println("Powell fitting "+maxits);
        double[] allParams = getParameters(shpCount,0);
        double[] delta = new double[allParams.length];
        
        // Initialise to default values
        delta[0] = scale * 0.01;
        double d=0.01*morph.getMeanRadius(morph.getCentre())*scale;
        delta[3]=d;
        delta[2]=d;
        delta[1]=d;
        delta[6]=1;
        delta[5]=1;
        delta[4]=1;
        
        for (int i=0;i<shpCount;i++) {
           delta[i+7] = 0.1;
        }
        
        // The fitter's vector is compact: seven pose entries then the shape weights, so its length
        // is 7 + shpCount; lighting and colour are not searched.
        double[] min = new double[allParams.length + 7 - baseCount];
        double[] max = new double[allParams.length + 7 - baseCount];
        double[] newParams = new double[allParams.length + 7 - baseCount];
        
        // Each entry may move ten deltas either way: ±10% scale, ±10 degrees of rotation, and ±1
        // on a shape weight.
        for (int i=0;i<7;i++) {
            min[i] = allParams[i] - delta[i]*10;
            max[i] = allParams[i] + delta[i]*10;
            newParams[i] = allParams[i];
        }
        for (int i=0;i<shpCount;i++) {
            min[i+7] = allParams[i+baseCount] - delta[i+7]*10;
            max[i+7] = allParams[i+baseCount] + delta[i+7]*10;
            newParams[i+7] = allParams[i+baseCount];
        }
        
        double lambda = background.getWidth()*background.getHeight()*3/allParams.length;
        
        PowellTemplateFitter p= new PowellTemplateFitter(this,target,t3d,shifts,shpCount,min,max,width,height,centre);
        
        double[] powellParams = p.reconvertParams(newParams);
        
        p.onIteration(powellParams);
        
        double[][] dir = new double[newParams.length][newParams.length];
        for (int i=0;i<newParams.length;i++) {
            dir[i][i] = 1;
        }
        
        int[] iter = new int[] {0};
        double[] fret = new double[1];
        double ftol = 0.0000001;
                    
        long starttime = System.currentTimeMillis();
        
        try {
            p.powell(powellParams,dir,powellParams.length,ftol,iter,fret,maxits);
        }
        catch (PowellException e) {
            System.out.println("Error: "+e);
        }
        
        long endtime = System.currentTimeMillis();
        float time = (endtime - starttime) / 1000f;
                
        System.out.println("Fitting time "+time);

        // Output results
        recalculate();

        // Vertices are rebuilt from whatever shape weights are set at this point, then the canvas
        // redraws.
        canvas.display();
        
        Template tem2 = p.getProjectedTemplate(powellParams);
        return tem2;

    }

    /**
     * Uploads float RGB data into the bound 3D texture with the given internal format. Nearest
     * filtering on all axes makes a lookup return one layer's value without mixing neighbouring
     * components, and clamping stops reads from wrapping to the far side.
     */
    public static void make3DTexture( GL gl, float data[], int type, int w, int h, int d ) {
        gl.glTexParameteri (GL.GL_TEXTURE_3D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_3D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_3D, GL.GL_TEXTURE_WRAP_R,GL.GL_CLAMP);
        
        gl.glTexParameteri (GL.GL_TEXTURE_3D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_NEAREST);
        gl.glTexParameteri (GL.GL_TEXTURE_3D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_NEAREST);
        
        gl.glTexImage3D(GL.GL_TEXTURE_3D,0 /*lev*/,type,w,h,d,0 /*bord*/,GL.GL_RGB,GL.GL_FLOAT,FloatBuffer.wrap(data) /*data*/);    
    }

    /**
     * Uploads float RGB data into the bound 2D texture with an RGB internal format: clamped,
     * nearest when minified and linear when magnified.
     */
    public static void make2DTexture( GL gl, float data[], int w, int h) {
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_NEAREST);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);
        
        gl.glTexImage2D(GL.GL_TEXTURE_2D,0 /*lev*/,GL.GL_RGB,w,h,0 /*bord*/,GL.GL_RGB,GL.GL_FLOAT,FloatBuffer.wrap(data) /*data*/);        
    }

    /**
     * As above, with a caller-chosen internal format, such as the float format used for derivative
     * textures.
     */
    public static void make2DTexture( GL gl, float data[], int type, int w, int h) {
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_NEAREST);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);
        
        FloatBuffer fb = FloatBuffer.wrap(data);
        
        gl.glTexImage2D(GL.GL_TEXTURE_2D,0 /*lev*/,type,w,h,0 /*bord*/,GL.GL_RGB,GL.GL_FLOAT,fb /*data*/);        
    }

    /**
     * Asks for mipmap levels to be generated at upload; the parameter is set before glTexImage2D
     * so the levels are built from this data.
     */
    public static void make2DMipMapTexture( GL gl, float data[], int type, int w, int h) {
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_NEAREST_MIPMAP_LINEAR);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_GENERATE_MIPMAP_SGIS,GL.GL_TRUE);        
        
        gl.glTexImage2D(GL.GL_TEXTURE_2D,0 /*lev*/,type,w,h,0 /*bord*/,GL.GL_RGB,GL.GL_FLOAT,FloatBuffer.wrap(data) /*data*/);        
    }

    public static int counter = 0;
}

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

/**
 * Frame that draws the morphable model on a GL canvas over a background image and keeps several
 * pbuffers for offscreen passes. The pbuffers share the canvas context, so texture ids made on one
 * are valid on the others.
 */
public class MorphOffscreen extends Frame implements WindowListener, GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, ActionListener, ObjectDrawer {

    Animator animator;
    GLCanvas canvas;
    GLPbuffer offscreenShape, offscreenColour, offscreenRenderer, textureRemapper, inverseRenderer;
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
    int backgroundTexID;
    int diff, amb, spec;
    int targetTexID;
    int shapeCount, colCount;
    int shapeW, shapeH;
    int currentComponent;
    /**
     * Added to shapeCount and colCount in reshape to give pCount, the number of difference
     * textures.
     */
    int baseCount = 23;

    Vector3D translation = new Vector3D();
    Vector3D rotation = new Vector3D();
    Point3f centre;
    Quaternion view_quat = new Quaternion();
    float scale = 1.0f;
    float radius;
    float diffuseR = 0.7f, diffuseG = 0.7f, diffuseB = 0.7f;
    float ambientBrightnessR = 0.3f, ambientBrightnessG = 0.3f, ambientBrightnessB = 0.3f;
    float componentValue;
    float shapeWeight;
    float colourWeight;
    float colourComponent;
    float xscale = 1.0f, yscale = 1.0f;
    float contrast = 1.0f;

    float[] shapeWeights;
    float[] colourWeights;
    float[] shapeData;

    boolean mouseRButtonDown;

    boolean fitting = false;
    boolean offscreen = false;
    boolean reshapeComplete = false;

    int prevMouseX, prevMouseY;
    int borderwidth, borderheight;
    /**
     * Passed to getBrightenedVersion when building the second subject texture.
     */
    int brightnessFudge = 50;

    int width, height;

    Vector3D lightDirection = new Vector3D();

    OffscreenListener offscreenShapeListener, offscreenColourListener;
    InverseFitterRenderListener inverseListener;
    RemapTextureListener textureListener;

    Scrollbar shapeSelector;
    Scrollbar colourSelector;

    boolean listChanged = false;
    boolean imgReloaded = false;

    Button recalcButton, powellButton;

    Vector3f[] newCoords;
    BufferedImage background, grabImg, resizedBackground;

    boolean grabbing = false;
    boolean grabfloat = false;
    boolean grabtexture = false;
    boolean grabstencil = false;
    FloatImage[] grabtarget;
    FloatImage[] backgroundtarget;

    int[] currentID, subjectID;
    int[] diffID;

    GLPbuffer dpbuffer;
    DotProductListener dpl;
    MorphOffscreenRenderListener renderListener;

    MenuItem openShapeMenuItem, openColourMenuItem, grabMenuItem, fitMenuItem, pFitMenuItem;
    MenuItem gFitMenuItem, bFitMenuItem, tFitMenuItem, loadMenuItem, batchAlignMenuItem;
    MenuItem saveAlignmentMenuItem, batchFitMenuItem, fitToTemplateMenuItem, saveObjMenuItem;
    MenuItem batchFitToTemplateMenuItem, ifitMenuItem, trackMenuItem;
    CheckboxMenuItem colourBlendCheckbox;

    ArrayList shifts[];
    ArrayList<String> batchFiles;
    FileWriter alignOut = null;
    Menu fileMenu;

    FloatImage stenciltarget;

    Color backGroundColour = new Color(0,0,0);

    double proj_mat[] = null;

    Template3D t3d = null;
    Template3D t3d2 = null;
    Template tem = null;
    BigMat Kmat = null;
    float[] gain = {1F,1F,1F};
    float[] offset = {0F,0F,0F};

    /**
     * Expects args as: shape component file, shape count, colour component file, colour count,
     * background image. Fewer than five args, or a non-numeric count, throws before any window is
     * shown.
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

        // ImageIcon waits for the image to load, so the width and height read below are already
        // valid.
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
        // With a visible amount of 1, the selectable values are 0 to shapeCount-1; the same holds
        // for colourSelector with colCount.
        shapeSelector = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, shapeCount);
        panel.add(shapeSelector, BorderLayout.NORTH);
        colourSelector = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, colCount);
        panel.add(colourSelector, BorderLayout.CENTER);

        // One Vector3f per model vertex, in the same order as morph.getVertices().
        Vector coords = morph.getVertices();
        newCoords = new Vector3f[coords.size()];
        for (int i = 0; i < coords.size(); i++) {
            Point3f p = (Point3f) coords.elementAt(i);
            newCoords[i] = new Vector3f(p.x, p.y, p.z);
        }

        setSize(bkgd.getWidth(), bkgd.getHeight() + 50);

        // The frame has to be shown before the difference between frame and canvas size can be
        // measured below.
        setVisible(true);

        // Resize the frame so the canvas matches the image size exactly
        borderwidth = this.getWidth() - canvas.getWidth();
        borderheight = this.getHeight() - canvas.getHeight();
        setSize(bkgd.getWidth() + borderwidth, bkgd.getHeight() + borderheight);
        canvas.setSize(bkgd.getWidth(), bkgd.getHeight());

        this.validate();

        // Started only once layout is final, so the first reshape sees the image-sized canvas.
        animator.start();
    }

    @Override
    public MorphableModel getMorph() {
        return morph;
    }

    @Override
    public GLCanvas getCanvas() {
        return canvas;
    }

    public static void main(String[] args) throws InterruptedException, IOException {
        MorphOffscreen morphGL = new MorphOffscreen(args);
    }

    /**
     * The image must be fully loaded; otherwise getWidth returns -1 and the array allocation
     * throws. Returns null if the grab is interrupted. The result is TYPE_INT_RGB, so any alpha is
     * dropped.
     */
    public static BufferedImage ImageToBufferedImage(Image img, ImageObserver iob) {
        int width, height;
        width = img.getWidth(iob);
        height = img.getHeight(iob);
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
        return (bimg);
    }

    // Smallest power of two not below |x|, with the sign of x
    public static int getPowerOfTwo(int x) {
        // Examples: 300 gives 512, 256 gives 256, -5 gives -8, and 0 or 1 give 1. |x| must stay at
        // or below 2^30 so the doubling stays in int range.
        int y = x;

        if (x < 0) {
            y = -x;
        }
        int i;
        for (i = 1; i < y; i *= 2) {
        }
        if (x < 0) {
            i = -i;
        }
        return i;
    }

    /**
     * Uploads into whatever texture is bound to GL_TEXTURE_2D, so the caller binds first. Aspect
     * ratio is not kept.
     */
    public static void makeRGBTexture(GL gl, BufferedImage bimg, int w, int h) {
        // Create an image of size w,h by scaling
        bimg = MorphOffscreen.ImageToBufferedImage(bimg.getScaledInstance(w, h, Image.SCALE_SMOOTH), null);
        float[] fimg = new float[bimg.getWidth() * bimg.getHeight() * 3];
        for (int i = 0; i < bimg.getWidth(); i++) {
            for (int j = 0; j < bimg.getHeight(); j++) {
                // Rows are read bottom-up because GL puts texture row 0 at the bottom.
                int rgb = bimg.getRGB(i, bimg.getHeight() - j - 1);
                Color col = new Color(rgb);
                // Row-major, 3 floats per texel. With width 512, texel (2,1) starts at (2 + 512) *
                // 3 = 1542. Dividing by 256 makes 255 map to about 0.996, never 1.0.
                fimg[(i + j * bimg.getWidth()) * 3] = col.getRed() / (float) 256.0;
                fimg[(i + j * bimg.getWidth()) * 3 + 1] = col.getGreen() / (float) 256.0;
                fimg[(i + j * bimg.getWidth()) * 3 + 2] = col.getBlue() / (float) 256.0;
            }
        }
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
        // A NEAREST min filter needs no mipmaps, so level 0 alone makes the texture complete.
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, bimg.getWidth(), bimg.getHeight(), 0, GL.GL_RGB, GL.GL_FLOAT, FloatBuffer.wrap(fimg));
    }

    /**
     * Always 512x512, whatever the input size, so the result is a power of two on both sides.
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
     * Each entry comps[k] holds the R, G and B images of one component and becomes slice k, scaled
     * by weights[k]. weights must have at least comps.length entries. Width and height are rounded
     * up to a power of two and capped at 256. Depth is rounded up too, and slices past
     * comps.length stay zero.
     */
    private void make3DTexture(GL gl, FloatImage[][] comps, float[] weights) {
        int w, h, d;
        w = getPowerOfTwo(comps[0][0].getWidth());
        h = getPowerOfTwo(comps[0][0].getHeight());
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
                    // Texel i samples source column i * srcWidth / w. For a 300-wide source, w is
                    // 256 after the cap, so texel 128 samples x = 150.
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
     * Stores component k as slice k, with vertex i at texel (i % w, i / w). For 1000 vertices, w =
     * 32 (from 31.6) and h = 32 (from 31.25), which gives 1024 slots.
     */
    private void make3DShapeTexture(GL gl, MorphableModel morph, int shapeCount) {
        Vector coords = morph.getVertices();
        Point3f centre = morph.getCentre();
        float radius = morph.getMaxRadius(centre);
        int w, h, d;
        w = getPowerOfTwo((int) (Math.sqrt(coords.size()) + 0.5));
        h = getPowerOfTwo((int) (((float) coords.size() / (float) w) + 0.5));
        d = getPowerOfTwo(shapeCount);

        float[] fimg = new float[w * h * d * 3];

        // Vertex offsets are normalised into [0,1] around the model centre
        for (int k = 0; k < shapeCount; k++) {
            for (int i = 0; i < coords.size(); i++) {
                Vector3f p = morph.getVertexComponent(k, i);
                int x = i % w;
                int y = i / w;
                // Maps centre ± radius onto [0,1]. With radius 100, an x offset of 50 gives 0.75.
                // A zero radius divides by zero. The GL_RGB internal format clamps anything
                // outside [0,1].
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
     * Runs on every canvas resize. It rebuilds the projection and the size-dependent pbuffers and
     * textures, and then sets reshapeComplete.
     */
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        GL gl = drawable.getGL();

        this.width = width;
        this.height = height;

        // Aspect ratio, so the frustum spans x in [-1,1] and y in [-h,h]. A 640x480 canvas gives h
        // = 0.75.
        float h = (float) height / (float) width;
        gl.glMatrixMode(GL.GL_PROJECTION);
        System.err.println("GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR));
        System.err.println("GL_RENDERER: " + gl.glGetString(GL.GL_RENDERER));
        System.err.println("GL_VERSION: " + gl.glGetString(GL.GL_VERSION));
        System.err.println();
        gl.glLoadIdentity();
        gl.glFrustum(-1.0f, 1.0f, -h, h, 5.0f, 6000.0f);
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The camera sits 600 units from the origin, well inside the near 5 / far 6000 range.
        gl.glTranslatef(0.0f, 0.0f, -600.0f);

        // Single-buffered pbuffer with 32-bit float colour channels, no alpha and minimal depth,
        // used for reading back values.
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

        offscreenRenderer.destroy();
        // Shares drawable.getContext(), so textures created on the canvas can be read inside the
        // pbuffer.
        offscreenRenderer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, width, height, drawable.getContext());
        renderListener = new MorphOffscreenRenderListener(width, height, this);
        offscreenRenderer.addGLEventListener(renderListener);

        inverseRenderer.destroy();
        inverseRenderer = GLDrawableFactory.getFactory().createGLPbuffer(cap, null, width, height, drawable.getContext());
        inverseListener = new InverseFitterRenderListener(width, height, this);
        inverseRenderer.addGLEventListener(inverseListener);

        System.out.println("Reshape display");
        // Renders once at the new size before any texture rebuild.
        offscreenRenderer.display();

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

                dpbuffer = GLDrawableFactory.getFactory().createGLPbuffer(caps, null, width, height, drawable.getContext());
                dpl = new DotProductListener(width, height);
                dpbuffer.addGLEventListener(dpl);

                // Zero-filled and used only to allocate each width x height texture.
                float [] data = new float[width * height * 3];

                // One difference texture per parameter. For example, 23 + 10 shape + 10 colour
                // components gives 43.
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

                // diffID must hold at least pCount ids, currentID at least 4 and subjectID at
                // least 2.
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

                // The background is scaled to the canvas size, then rescaled to 512x512 by
                // makeRGBTexture.
                gl.glBindTexture(GL.GL_TEXTURE_2D, subjectID[0]);
                BufferedImage bimg = ObjectGeometry.ImageToBufferedImage(background.getScaledInstance(width, height,
                        Image.SCALE_SMOOTH), null);
                makeRGBTexture(gl, bimg);

                gl.glBindTexture(GL.GL_TEXTURE_2D, subjectID[1]);
                // subjectID[1] holds the same image brightened by brightnessFudge.
                bimg = MorphableModel.getBrightenedVersion(bimg, brightnessFudge);
                makeRGBTexture(gl, bimg);

                // Textures and operation are set before display() so the pass uses these inputs.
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
        // glFinish blocks until all uploads are done, so reshapeComplete is only set once the
        // textures exist.
        gl.glFlush();
        gl.glFinish();

        reshapeComplete = true;
    }

    boolean textureChanged = false;
    BufferedImage newTex;
    
    /**
     * Makes no GL call; it only records the image and raises textureChanged.
     */
    public void setTexture(BufferedImage newTexture) {
        newTex = newTexture;
        textureChanged = true;
    }

    public BufferedImage getTexture()
    {
        return newTex;
    }
    
    /**
     * The same image is passed as all three arguments of reconvertImage, so the texture is grey.
     */
    public void setTexture(FloatImage f1, FloatImage f2, float scale) {
        FloatImage fimg = new FloatImage();
        fimg.addToVariance(f1, f2, 0);
        fimg.scale(scale);

        newTex = FloatImage.reconvertImage(fimg, fimg, fimg);
        textureChanged = true;
    }
}

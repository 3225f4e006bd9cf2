// Stand-in for the Facemorph library class aam.OpenGLwarp, written for DalvoZo from its callers.
// It renders offscreen through JOGL 2 (GL2 profile) into a float framebuffer object.
package Facemorph.aam;

import Facemorph.DelaunayTriangle;
import Facemorph.FloatImage;
import Facemorph.TessGen;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Vector;

/**
 * Warps an image by a triangle mesh on the graphics card: each triangle is textured from the
 * image at the source points and drawn at the destination points, into a width x height
 * result. Points are in pixels, pixel centres at whole numbers. With setDrawWarp(true) the
 * result holds instead, at each output pixel, the shift to the source position it comes from.
 * Outside the mesh the result is 0 with alpha 0.
 */
public class OpenGLwarp {
    private int width, height;
    private BufferedImage image;
    private Vector<Point2D.Float> src, dst;
    private DelaunayTriangle[] tess;
    private boolean drawTriangulation, drawWarp;

    private GLAutoDrawable drawable;
    private int fbo, target, texture;
    private int fboWidth, fboHeight;
    private boolean imageChanged = true;

    /**
     * A warper of img into a w x h result, taking the image at the src points to the dst points,
     * over a Delaunay triangulation of src.
     */
    public OpenGLwarp(int w, int h, BufferedImage img, Vector<Point2D.Float> src, Vector<Point2D.Float> dst) {
        width = w;
        height = h;
        image = img;
        this.src = src;
        this.dst = dst;
        tess = computeTriangulation(src);
        GLProfile profile = GLProfile.get(GLProfile.GL2);
        GLCapabilities caps = new GLCapabilities(profile);
        caps.setOnscreen(false);
        drawable = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, caps, null, 1, 1);
        drawable.display();
    }

    /** A Delaunay triangulation of the points, ended by an entry with v[0] == -1. */
    public DelaunayTriangle[] computeTriangulation(Vector<Point2D.Float> pts) {
        float xmin = Float.MAX_VALUE, xmax = -Float.MAX_VALUE, ymin = Float.MAX_VALUE, ymax = -Float.MAX_VALUE;
        for (Point2D.Float p : pts) {
            xmin = Math.min(xmin, p.x); xmax = Math.max(xmax, p.x);
            ymin = Math.min(ymin, p.y); ymax = Math.max(ymax, p.y);
        }
        return new TessGen().delaunay(pts.toArray(new Point2D.Float[0]), pts.size(), xmin, xmax, ymin, ymax);
    }

    /**
     * Appends the four corners and the four edge midpoints of a w x h image, on its outer edge
     * (half a pixel beyond the outer pixel centres) so that a mesh over them covers every pixel.
     */
    public static void addBorderPoints(Vector<Point2D.Float> pts, int w, int h) {
        float[] xs = { -0.5f, (w - 1) / 2f, w - 0.5f }, ys = { -0.5f, (h - 1) / 2f, h - 0.5f };
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 3; i++)
                if (i != 1 || j != 1) pts.add(new Point2D.Float(xs[i], ys[j]));
    }

    /** A copy of img with its alpha taken from mask (0..1). */
    public static BufferedImage setAlpha(BufferedImage img, FloatImage mask) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pix = img.getRGB(0, 0, w, h, null, 0, w);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int a = Math.round(Math.min(1, Math.max(0, mask.get(x, y))) * 255);
                pix[x + y * w] = (pix[x + y * w] & 0xffffff) | (a << 24);
            }
        BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        res.setRGB(0, 0, w, h, pix, 0, w);
        return res;
    }

    /** The alpha of img, 0..1. */
    public static FloatImage getAlpha(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pix = img.getRGB(0, 0, w, h, null, 0, w);
        FloatImage a = new FloatImage(w, h);
        float[] d = a.getData();
        for (int i = 0; i < d.length; i++) d[i] = (pix[i] >>> 24) / 255f;
        return a;
    }

    public void setPoints(Vector<Point2D.Float> src, Vector<Point2D.Float> dst) {
        this.src = src;
        this.dst = dst;
    }

    public void setTriangulation(DelaunayTriangle[] tess) {
        this.tess = tess;
    }

    public void setImage(BufferedImage img) {
        image = img;
        imageChanged = true;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Whether the mesh edges are drawn (green) over the result. */
    public void setDrawTriangulation(boolean b) {
        drawTriangulation = b;
    }

    /** Whether the result is the warp's x and y shifts instead of the image's colours. */
    public void setDrawWarp(boolean b) {
        drawWarp = b;
    }

    /** R, G, B (0..255) of the warped image, or the x and y shifts and 0 with setDrawWarp. */
    public FloatImage[] getResult() {
        return getResult(false);
    }

    /** As getResult(); with alpha true a fourth plane holds the warped alpha (0..1). */
    public FloatImage[] getResult(boolean alpha) {
        FloatBuffer pixels = Buffers.newDirectFloatBuffer(width * height * 4);
        GLContext context = drawable.getContext();
        context.makeCurrent();
        try {
            GL2 gl = context.getGL().getGL2();
            prepare(gl);
            render(gl);
            gl.glReadPixels(0, 0, width, height, GL.GL_RGBA, GL.GL_FLOAT, pixels);
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        } finally {
            context.release();
        }
        int planes = alpha ? 4 : 3;
        FloatImage[] res = new FloatImage[planes];
        float[][] d = new float[planes][];
        for (int k = 0; k < planes; k++) {
            res[k] = new FloatImage(width, height);
            d[k] = res[k].getData();
        }
        float scale = drawWarp ? 1 : 255;
        for (int i = 0; i < width * height; i++)
            for (int k = 0; k < planes; k++) d[k][i] = pixels.get(4 * i + k) * (k < 3 ? scale : 1);
        return res;
    }

    /** Makes the float framebuffer of the current size and loads the image as a texture. */
    private void prepare(GL2 gl) {
        int[] id = new int[1];
        if (fbo == 0 || fboWidth != width || fboHeight != height) {
            deleteFramebuffer(gl);
            gl.glGenTextures(1, id, 0);
            target = id[0];
            gl.glBindTexture(GL.GL_TEXTURE_2D, target);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA32F, width, height, 0, GL.GL_RGBA, GL.GL_FLOAT, null);
            gl.glGenFramebuffers(1, id, 0);
            fbo = id[0];
            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo);
            gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, target, 0);
            fboWidth = width;
            fboHeight = height;
        }
        if (imageChanged) {
            int w = image.getWidth(), h = image.getHeight();
            int[] pix = image.getRGB(0, 0, w, h, null, 0, w);
            ByteBuffer bytes = Buffers.newDirectByteBuffer(w * h * 4);
            for (int p : pix)
                bytes.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
            bytes.flip();
            if (texture == 0) {
                gl.glGenTextures(1, id, 0);
                texture = id[0];
            }
            gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
            gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
            gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, w, h, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, bytes);
            imageChanged = false;
        }
    }

    private void render(GL2 gl) {
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fbo);
        gl.glViewport(0, 0, width, height);
        // Colours carry shifts in warp mode, so nothing may clamp them to 0..1.
        gl.glClampColor(GL2.GL_CLAMP_VERTEX_COLOR, GL.GL_FALSE);
        gl.glClampColor(GL2.GL_CLAMP_FRAGMENT_COLOR, GL.GL_FALSE);
        gl.glClampColor(GL2.GL_CLAMP_READ_COLOR, GL.GL_FALSE);
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        gl.glDisable(GL.GL_DEPTH_TEST);
        gl.glDisable(GL.GL_BLEND);
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // Row y of the framebuffer holds output row y, so the read pixels need no flip.
        gl.glOrtho(-0.5, width - 0.5, -0.5, height - 0.5, -1, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        int iw = image.getWidth(), ih = image.getHeight();
        if (drawWarp) {
            gl.glDisable(GL.GL_TEXTURE_2D);
        } else {
            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
            gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
        }
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
        gl.glBegin(GL.GL_TRIANGLES);
        for (int k = 0; k < tess.length && tess[k].v[0] != -1; k++)
            for (int j = 0; j < 3; j++) {
                Point2D.Float s = src.get(tess[k].v[j]), d = dst.get(tess[k].v[j]);
                if (drawWarp) gl.glColor4f(s.x - d.x, s.y - d.y, 0, 1);
                else gl.glTexCoord2f((s.x + 0.5f) / iw, (s.y + 0.5f) / ih);
                gl.glVertex2f(d.x, d.y);
            }
        gl.glEnd();
        if (drawTriangulation) {
            gl.glDisable(GL.GL_TEXTURE_2D);
            gl.glColor4f(0, 1, 0, 1);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_LINE);
            gl.glBegin(GL.GL_TRIANGLES);
            for (int k = 0; k < tess.length && tess[k].v[0] != -1; k++)
                for (int j = 0; j < 3; j++) {
                    Point2D.Float d = dst.get(tess[k].v[j]);
                    gl.glVertex2f(d.x, d.y);
                }
            gl.glEnd();
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
        }
        gl.glDisable(GL.GL_TEXTURE_2D);
    }

    private void deleteFramebuffer(GL2 gl) {
        if (fbo != 0) gl.glDeleteFramebuffers(1, new int[] { fbo }, 0);
        if (target != 0) gl.glDeleteTextures(1, new int[] { target }, 0);
        fbo = target = 0;
    }

    /** Frees the framebuffer and texture (the GL context stays until dispose). */
    public void destroy() {
        if (drawable == null) return;
        GLContext context = drawable.getContext();
        context.makeCurrent();
        try {
            GL2 gl = context.getGL().getGL2();
            deleteFramebuffer(gl);
            if (texture != 0) gl.glDeleteTextures(1, new int[] { texture }, 0);
            texture = 0;
            imageChanged = true;
        } finally {
            context.release();
        }
    }

    /** Closes the offscreen drawable and its GL context; the GL objects go with it. */
    public void dispose() {
        if (drawable == null) return;
        drawable.destroy();
        drawable = null;
        fbo = target = texture = 0;
    }
}

/*
 * Draws a mesh in a Swing window with OpenGL, texturing each triangle of the new mesh with image
 * coordinates from the matching triangle of the old mesh, so the old texture appears remapped onto
 * the new layout. The constructor resamples the image to 1024 by 1024 and starts an Animator that
 * keeps redrawing the panel. init and reshape both call setUpOpenGL, which sets an orthographic
 * view centred on the window and uploads the texture. getImage sets a flag that makes the next
 * display call read the frame buffer back into a BufferedImage.
 */
package DalvoZo.halfedge;

import DalvoZo.math.Triangle;

import com.sun.opengl.util.Animator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.swing.JFrame;
import javax.vecmath.TexCoord2f;

public class TextureMapRenderer extends JFrame implements GLEventListener
{
    GLJPanel canvas;
    BufferedImage texture;
    BufferedImage grabbed; // The grabbed image. 
    boolean capture=false; // Set when we want to grab.
    int xsize;
    int ysize;
    /**
     * Parallel lists: triangle c of the new mesh is drawn with the texture coordinates of triangle
     * c of the old mesh, and newTriangles sets the count.
     */
    Vector<Triangle> oldTriangles,newTriangles;
    /**
     * Indexed by the texCoords entries of the triangles; new coordinates become screen positions,
     * where 0..1 spans the whole window, and old ones become texture lookups.
     */
    Vector<TexCoord2f> oldCoords,newCoords;
    /**
     * Holds the OpenGL texture name; 0 means none has been generated yet.
     */
    int [] texID=new int[1];
    double screenAspect;
    
    
    public TextureMapRenderer(BufferedImage texture,
            Vector<Triangle> oldTriangles, Vector<Triangle> newTriangles,
            Vector<TexCoord2f> oldCoords, Vector<TexCoord2f> newCoords,
            int w, int h)
    {
        // Scaling ignores the aspect ratio, so a 512 by 256 image is stretched to 1024 by 1024.
        Image tmp=texture.getScaledInstance(1024,1024,BufferedImage.TYPE_INT_RGB);//glTexImage requires 2^n size
        this.texture=new BufferedImage(1024,1024,BufferedImage.TYPE_INT_RGB);
        Graphics g=this.texture.getGraphics();
        // Drawing into the new image gives a TYPE_INT_RGB copy whose pixels toByteImage reads with
        // getRGB; this frame serves as the ImageObserver.
        g.drawImage(tmp,0,0,this);
        GLCapabilities caps=new GLCapabilities();
        canvas=new GLJPanel(caps);

        this.oldCoords=oldCoords;
        this.newCoords=newCoords;
        this.oldTriangles=oldTriangles;
        this.newTriangles=newTriangles;
        
        // Registering this frame makes the panel call init, display and reshape here.
        canvas.addGLEventListener(this);
        this.setLayout(new FlowLayout());
        this.setSize(w,h);
        canvas.setSize(w, h);
        canvas.setPreferredSize(new Dimension(w, h));
        canvas.setMinimumSize(new Dimension(w, h));
        // Starting sizes only; init and reshape replace them with the actual dimensions.
        xsize=w;
        ysize=h;
        add(canvas);
        // The animator keeps calling display, so the picture is redrawn without explicit repaint
        // requests.
        Animator animator = new Animator(canvas);
        animator.start();
    }

    /**
     * Relies on canvas.display running display before it returns, so that grabbed holds the new
     * frame; until a capture has run, grabbed is null.
     */
    public BufferedImage getImage()
    {
        capture=true;//display() will grab it
        canvas.display();
        return grabbed;
    }


    public void init(GLAutoDrawable drawable)
    {
        GL gl=drawable.getGL();
        GLU glu=new GLU();

        // Takes the size of the frame, not the drawable; reshape later switches to the width and
        // height of the panel.
        xsize = this.getWidth();
        ysize = this.getHeight();
        screenAspect = (double)xsize / ysize;
        System.out.println("TextureMapRenderer init: xsize = " + xsize + ", ysize = " + ysize + ", aspect = " + screenAspect);

        setUpOpenGL(gl,glu);
    }
    
    public void setUpOpenGL(GL gl,GLU glu)
    {
        gl.glViewport(0, 0, xsize, ysize);
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();
        // Origin at the window centre with one unit per pixel: an 800 by 600 window spans
        // -400..400 and -300..300, and integer division drops the half unit on odd sizes.
        glu.gluOrtho2D(-xsize/2,xsize/2,-ysize/2,ysize/2);
        gl.glDepthFunc(GL.GL_LESS);
        gl.glEnable(GL.GL_TEXTURE_2D);
        // DECAL set here is replaced by REPLACE in every display call.
        gl.glTexEnvi(GL.GL_TEXTURE_ENV,GL.GL_TEXTURE_ENV_MODE,GL.GL_DECAL);
        // Called again on every reshape, so each resize deletes the previous texture and uploads a new one.
        if(texID[0]!=0) gl.glDeleteTextures(1,IntBuffer.wrap(texID));
        gl.glGenTextures(1,IntBuffer.wrap(texID));
        gl.glBindTexture(GL.GL_TEXTURE_2D,texID[0]);
        // Clamping holds coordinates outside 0..1 at the edge texels instead of repeating the
        // image.
        gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,(float)GL.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,(float)GL.GL_CLAMP);
        gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,(float)GL.GL_LINEAR);
        gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,(float)GL.GL_LINEAR);
        // Size must match the 1024 by 1024 buffer built in the constructor; rows of 3072 bytes are
        // a multiple of four, so the default unpack alignment needs no change.
        gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL.GL_RGB,
            1024,1024,         
            0,GL.GL_RGB,GL.GL_UNSIGNED_BYTE,toByteImage(texture));

        gl.glShadeModel(GL.GL_FLAT);
        gl.glDisable(GL.GL_LIGHTING); 
        System.out.println("HWmorph: setUpOpenGL");

    } 
    
    /**
     * Packs pixels as RGB bytes, bottom row first, because OpenGL texture rows start at the bottom
     * while BufferedImage rows start at the top; for a height of 1024, output row 0 is image row
     * 1023.
     */
    static public ByteBuffer toByteImage(BufferedImage bimg)
    {
        byte [] fimg=new byte [bimg.getWidth()*bimg.getHeight()*3];
        for(int i=0;i<bimg.getWidth();i++)
            for(int j=0;j<bimg.getHeight();j++)
            {
                int rgb=bimg.getRGB(i,bimg.getHeight()-j-1);
                Color col=new Color(rgb);// Get rid of alpha. Later!
                // Pixel (i, j) starts at byte (i + j*width)*3; with width 1024, pixel (2, 1)
                // starts at byte 3078.
                fimg[(i+j*bimg.getWidth())*3]    =(byte)col.getRed();
                fimg[(i+j*bimg.getWidth())*3 +1]=(byte)col.getGreen();
                fimg[(i+j*bimg.getWidth())*3 +2]=(byte) col.getBlue();
            }
        return ByteBuffer.wrap(fimg);
    }
    /**
     * Same layout as toByteImage but in floats; dividing by 256 turns 255 into about 0.996.
     */
    static public FloatBuffer toFloatImage(BufferedImage bimg)
    {
        float [] fimg=new float [bimg.getWidth()*bimg.getHeight()*3];
        for(int i=0;i<bimg.getWidth();i++)
            for(int j=0;j<bimg.getHeight();j++)
            {
                int rgb=bimg.getRGB(i,bimg.getHeight()-j-1);
                Color col=new Color(rgb);// Get rid of alpha. Later!
                fimg[(i+j*bimg.getWidth())*3]    =col.getRed()/256.0F;
                fimg[(i+j*bimg.getWidth())*3 +1]=col.getGreen()/256.0F;
                fimg[(i+j*bimg.getWidth())*3 +2]=col.getBlue()/256.0F;
            }
        return FloatBuffer.wrap(fimg);
    }

    /**
     * Draws every new triangle in one GL_TRIANGLES batch, then reads the frame back if a capture
     * was requested.
     */
    public void display(GLAutoDrawable drawable)
    {
        GL gl=drawable.getGL();
        gl.glColor4f(1.0f, 1.0f, 1.0f,1.0f); // A is transparency. 1=opaque
        gl.glEnable(GL.GL_TEXTURE_2D);
        gl.glTexEnvi(GL.GL_TEXTURE_ENV,GL.GL_TEXTURE_ENV_MODE,GL.GL_REPLACE);
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_COLOR_BUFFER_BIT);
        gl.glPushMatrix();
        gl.glBindTexture(GL.GL_TEXTURE_2D,texID[0]);
        gl.glBegin(GL.GL_TRIANGLES);
        // Loops over newTriangles, so oldTriangles needs at least as many entries or get throws.
        for(int c=0;c<newTriangles.size();c++)
        {
            Triangle ot=oldTriangles.get(c);
            Triangle nt=newTriangles.get(c);
            for(int p=0;p<3;p++)
            {
                int v=ot.texCoords[p]; // The corresponding texture coordinates in old mesh
                int k=nt.texCoords[p]; // The texture coordinates in new mesh
                TexCoord2f tf1=oldCoords.get(v);
                TexCoord2f tf2=newCoords.get(k);
                gl.glTexCoord2f(tf1.x,tf1.y);
                // Maps a new coordinate of 0..1 to -size/2..size/2 to fit the centred projection;
                // in an 800 pixel wide window, x = 0.75 gives 200.
                gl.glVertex3f((tf2.x-.5f)*xsize,(tf2.y-.5f)*ysize,0);
            }
        }
        gl.glEnd();


        // Flush and finish complete the drawing before grab reads the pixels.
        gl.glFlush();
        gl.glPopMatrix();
        gl.glFinish();

        // capture is cleared after one read, so only the frame drawn after getImage is copied.
        if (capture) { // copy the image to "grabbed"
            grabbed=grab(gl);
            System.out.println("grabbed = " + grabbed);
            capture = false;
        }
    }

    /*
     * Helper function for our own "screen shot" needs: record the graphics window to bitmap.
     */
    private BufferedImage grab(GL gl) {

        // Reads the panel's own size, which matches the viewport that reshape set.
        int w = canvas.getWidth(), h = canvas.getHeight();
        System.out.println("grab start: " + w + ", " + h);
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] pix = new int[w * h];
        gl.glReadPixels(0, 0, w, h, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE,
                IntBuffer.wrap(pix));
        int j, i, row;
        for (i = 0; i < w; i++) {
            for (j = 0; j < h; j++) {
                // OpenGL returns the bottom row first, so buffer row j goes to image row h-1-j.
                row = h - 1 - j;
                final int p = pix[i + j * w];
                // Swaps the lowest byte and the third byte: if each int holds 0xAABBGGRR, it
                // becomes the 0xAARRGGBB that setRGB expects, so 0xFF0000FF turns into 0xFFFF0000.
                final int q = (p & 0xff00ff00) |
                        ((p >>> 16) & 0xff) | ((p & 0xff) << 16);
                result.setRGB(i, row, q);
            }
        }
        System.out.println("result = " + result + ", w = " + w + ", h = " + h);
        return result;
    }

    /**
     * Takes the new panel size and reruns setUpOpenGL, so the viewport, the projection and the
     * texture follow the size.
     */
    public void reshape(GLAutoDrawable drawable,int x,int y,int width,int height)
    {
        xsize = width;
        ysize = height;
        screenAspect = (double)xsize / ysize;
        System.out.println("reshape: xsize = " + xsize + ", ysize = " + ysize + ", aspect = " + screenAspect);
        setUpOpenGL(drawable.getGL(),new GLU());
    }

    /**
     * Throws if the panel reports a display mode or device change.
     */
    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

package DalvoZo.fitter;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.PowellException;
import Facemorph.Template;

import DalvoZo.MorphableModel;
import DalvoZo.Template3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import javax.media.opengl.GL;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.Point3f;

/**
 * A class which wraps a three dimensional MorphableModel and
 * a GL display and allows automatic fitting of the morphable
 * model to a 2D image.
 */
public class MorphOffscreen extends Frame implements WindowListener, GLEventListener, MouseListener, MouseMotionListener,MouseWheelListener,ActionListener, ObjectDrawer {
    
    GLCanvas canvas;
    GLPbuffer offscreenColour;
    
    MorphableModel morph;
    
    int baseCount = 23;  // number of parameters preceding the shape coefficients
    
    Vector3D translation = new Vector3D();
    Point3f centre;
    
    Quaternion view_quat = new Quaternion();
    
    float scale = 1;
    
    float[] colourWeights;
    
    OffscreenListener offscreenColourListener;
    
    BufferedImage background;
    
    ArrayList[] shifts;
        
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
        System.out.println("GA fitting "+maxits);
        System.out.println("Shape count : "+shpCount+", colour colour : "+colCount);
        // toImage is sized to the background as a render target; fromImage is filled from the
        // background below.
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
        // Translation ranges follow the model's mean radius, so they grow with model size and
        // scale. The x range is narrower than y and z.
        delta[1]=0.35*morph.getMeanRadius(morph.getCentre())*scale;
        delta[2]=0.75*morph.getMeanRadius(morph.getCentre())*scale;
        delta[3]=0.75*morph.getMeanRadius(morph.getCentre())*scale;
        // A rotation delta of 3*PI means that, for any step of 1 or more, the range covers more
        // than a full turn either way.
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
           // Each shape delta is three standard deviations of its mode. shapeCovariances must hold
           // at least shpCount entries.
           delta[i] = Math.sqrt(morph.shapeCovariances[i-baseCount])*3;
        }
        for (int i=baseCount+shpCount;i<allParams.length;i++) {
           delta[i] = 1;
        }
        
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
            
        // Only scale, translation, rotation and the shape coefficients are searched. Indices 7 to
        // 22 and every colour coefficient stay fixed.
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
        // This keeps scale positive. With scale 1 and step 5, min[0] would be 1 - 0.2*5 = 0, so it
        // is raised to 0.1.
        min[0] = Math.max(0.1,min[0]);
        
        for (int i=0;i<allParams.length;i++) {
            mean[i] = allParams[i];
            // The spread is the reciprocal of ten deltas. Delta 1 gives 0.1, and the scale delta
            // 0.2 (scale 1) gives 0.5.
            sd[i] = 1D / (10D * delta[i]);
        }
        
        // This is integer arithmetic and truncates before widening to double. For example,
        // 640*480*3/40 gives 23040.
        double lambda = background.getWidth()*background.getHeight()*3/allParams.length;
        
        GAEdgeFitter p= new GAEdgeFitter(shpCount,colCount,selected,toImage,fromImage,min,max,mean,sd,lambda,this);
        
        // The fitter works in its own parameter space. Results must pass back through
        // convertParams before setParameters.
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
        
        // Parameters are applied and the model recalculated before either display, so both views
        // show the fitted model.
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
                // The step is part of the file name, so runs with different steps keep separate
                // images.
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
            for (int i=0;i<LAB.length;i++) {
                LAB[i] = new FloatImage();
            }
            FloatImage.convertImageLAB(toImage[0],toImage[1],toImage[2],LAB[0],LAB[1],LAB[2],null);
            // The L channel is divided by 256 before edge detection with threshold 0.05, and the
            // edges are weighted by the subject's edge image.
            LAB[0].scale(1f/256f);
            FloatImage sobel = LAB[0].sobelEdge(0.05);
            sobel.scale(p.subjectEdge);
            if (debug) {
                // Only the copy is scaled back by 256 for the JPEG; sobel keeps its own range.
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
        
        // The shape deltas are indexed in the compact layout (7+i), not at baseCount+i as in the
        // full vector.
        for (int i=0;i<shpCount;i++) {
           delta[i+7] = 0.1;
        }
        
        // The compact vector keeps pose parameters 0 to 6 and drops indices 7 to baseCount-1, so
        // the shape coefficient at allParams[baseCount+i] moves to index 7+i. For example, if
        // getParameters returns 33 values with baseCount 23, newParams holds 17.
        double[] min = new double[allParams.length + 7 - baseCount];
        double[] max = new double[allParams.length + 7 - baseCount];
        double[] newParams = new double[allParams.length + 7 - baseCount];
        
        // Each bound lies ten deltas either side of the current value. With scale 1, scale may
        // range from 0.9 to 1.1.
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
        
        // If Powell throws, the exception is only printed, and the template below is projected
        // from powellParams as they stand.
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

        canvas.display();
        
        Template tem2 = p.getProjectedTemplate(powellParams);
        return tem2;

    }
    
    
    /**
     * This applies to the texture currently bound to GL_TEXTURE_3D. data must hold w*h*d*3 floats
     * in RGB order. Wrapping is clamped and filtering is nearest, so texels are not blended.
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
     * This uploads to the bound GL_TEXTURE_2D with internal format GL_RGB. data must hold w*h*3
     * floats. Minification is nearest and magnification is linear.
     */
    public static void make2DTexture( GL gl, float data[], int w, int h) {
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_NEAREST);
        gl.glTexParameteri (GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);
        
        gl.glTexImage2D(GL.GL_TEXTURE_2D,0 /*lev*/,GL.GL_RGB,w,h,0 /*bord*/,GL.GL_RGB,GL.GL_FLOAT,FloatBuffer.wrap(data) /*data*/);        
    }
    
    /**
     * This is the same upload as the overload above, but the caller chooses the internal format.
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
     * Mipmap generation is enabled before glTexImage2D, so the levels are built when level 0 is
     * uploaded. The mipmapped minification filter depends on those levels.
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

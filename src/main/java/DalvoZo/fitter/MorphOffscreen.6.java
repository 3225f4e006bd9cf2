package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.Template;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.Template3D;

import com.sun.opengl.util.Animator;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.Point3d;

/**
 * Renderer for the fitting routines
 * 
 */
public class MorphOffscreen extends Frame implements WindowListener, GLEventListener,
                                       MouseListener, MouseMotionListener, MouseWheelListener, 
                                       ActionListener, ObjectDrawer {
    
    Animator animator;
    GLCanvas canvas;
    GLPbuffer offscreenColour;
    MorphableModel morph;
    int shapeCount, colCount;
    /**
     * Number of parameters that come before the shape weights; fitToImage sets deltas for indices
     * 0 to 22.
     */
    int baseCount = 23;
    
    float scale = 1.0F, xscale=1.0F, yscale = 1.0F;
    float[] shapeWeights, colourWeights;
    boolean fitting = false;
    boolean offscreen = false;
    boolean reshapeComplete = false;
    
    int borderwidth, borderheight;
    OffscreenListener offscreenColourListener;
    BufferedImage background, resizedBackground;
    ArrayList[] shifts;
    Template3D t3d = null;
    BufferedImage newTex;
    
    public void batchFitToImageGA() {
        // The render loop is paused during the dialogs and fitting; every return path below starts
        // it again.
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
                    // Only names containing .jpg or .png are kept. Each is read relative to the
                    // list file's directory.
                    if(imgfile.contains(".jpg") || (imgfile.contains(".png"))) {
                        imageFiles.add(imgfile);
                    }                    
                }
                    st.nextToken();
            }            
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
        // An unmodified copy, restored before each image so that shifts from one fit never build
        // up into the next.
        averageT3Dcopy.copy(averageT3D);

        // Components and starting parameters are taken once, before any image is fitted, so every
        // image starts from the same state.
        shifts = this.getTemplateComponents(averageT3D);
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
                    // Shape weights follow the baseCount base parameters in the parameter array.
                    shapeWeights[i] = (float)newParams[i+this.baseCount];
                }
                this.addTemplateShifts(averageT3D, this.shifts, shapeWeights);
                
                
                // save to template file
                ArrayList<Point3d> coords = averageT3D.getCoords();
                ArrayList<Boolean> active = averageT3D.getActiveFlags();
                Template newTem = new Template();
                for(int i=0;i<coords.size();i++) {
                    Boolean bool = active.get(i);
                    // Only active points go into the 2D template, so its point numbering can
                    // differ from the 3D one.
                    if(bool) { 
                        Point3d coord = coords.get(i);
                        Point2D.Double Q = this.convert3Dto2D(coord);
                        // Maps projected coordinates to pixels with y flipped. For 640x480, (-1,1)
                        // becomes (0,0) and (0,0) becomes (320,240). The integer division rounds
                        // half of an odd width down.
                        Q.y = -Q.y;
                        Q.x += 1.0;
                        Q.y += 1.0;
                        Q.x *= (double)(background.getWidth()/2);
                        Q.y *= (double)(background.getHeight()/2);
                        newTem.addPoint((float)Q.x, (float)Q.y);
                        if(i < 4 && debug) {
                            System.out.println("Projected = ("+Q.x+", "+Q.y+")");
                        }
                    }
                }
                // Written to the working directory, with a name built from the image name.
                newTem.write("output_"+ imgFile+".tem");                
                
                
            }
            catch(InterruptedException ex) {
                ex.printStackTrace();
            }
            
        }
        animator.start();
    }
    
    public float multiScaleFitToImageGA() throws InterruptedException{
        // Cleared at the start of every fit.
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
            // The buffer is square and uses the smaller side.
            if(newWidth > newHeight) {
                newWidth = newHeight;
            }
            else {
                newHeight = newWidth;
            }
            
            // Keeps the rendered aspect correct in a square buffer: a 640x480 canvas fitted at
            // 512x512 gives yscale = 640*512/(512*480) = 1.333.
            yscale =  (float)(width * newHeight)/(float)(newWidth * height);
            BufferedImage backgroundP2 = ImageToBufferedImage(background.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), null);
            resizedBackground = backgroundP2;
            fitting = true;            
            reshapeComplete = false;
            setSize(newWidth+borderwidth, newHeight+borderheight);
            initialiseLights();
            // Index 0 of colourWeights is left as is. Entries 1 to colCount are reset, so the
            // array needs at least colCount+1 entries.
            for(int i=0;i<colCount;i++) {
                colourWeights[i+1] = 0;
            }
            // Every fit starts from the mean shape.
            for(int i=0;i<shapeCount;i++) shapeWeights[i] = 0.0F;
            multiScaleFitToImageOffscreen(newWidth, newHeight, shapeCount, colCount, 1.0, 0.001,200);

            
            // Restores the full-size background, canvas size and scales that were changed for the
            // offscreen fit.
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
        // Wall-clock seconds for the whole fit.
        return time;

    }
    
    public double multiScaleFitToImage(BufferedImage subjectImg, int shpCount, int colCount, double step, double lambda, int maxits) throws InterruptedException {
        
        if(subjectImg.getWidth() > 50 && subjectImg.getHeight() > 50)  {
            BufferedImage smallSubjectImg = ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            // Coarse to fine: a half-size image is fitted first with about half the shape modes
            // and double the step, and its final lambda is carried up. A 200x200 image runs at 50,
            // 100 and 200 pixels with 10, 20 and 40 modes.
            lambda = multiScaleFitToImage(smallSubjectImg, (shpCount+1)/2, colCount, step * 2.0, lambda,maxits);        
        }
        resizedBackground = subjectImg;
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());       
        // Colour weights get one iteration with no shape modes; then shape modes are fitted
        // without the colour weights.
        fitToImage(subjectImg, step, 0, colCount, lambda,1);
        fitToImage(subjectImg, step, shpCount, 0, lambda,maxits);
        return lambda;
    }    
    
    public double multiScaleFitToImageIC(BufferedImage subjectImg, int shpCount, int colCount, double step, double lambda, int maxits) throws InterruptedException {
        
        if(subjectImg.getWidth() > 150 && subjectImg.getHeight() > 150)  {
            BufferedImage smallSubjectImg = ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            // Recursion stops at 150 pixels rather than 50, so there are fewer levels than in
            // multiScaleFitToImage.
            lambda = multiScaleFitToImageIC(smallSubjectImg, (shpCount+1)/2, colCount, step * 2.0, lambda, maxits);        
        }
        resizedBackground = subjectImg;
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());    
        // Five colour iterations here, against one in multiScaleFitToImage.
        fitToImage(subjectImg, step, 0, colCount, lambda,5);
        fitToImageIC(subjectImg, step, shpCount, 0, lambda,maxits);
        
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
    
    public double multiScaleFitToImageGD(BufferedImage subjectImg, int shpCount, int colCount, double step, double lambda, int maxits) throws InterruptedException {
        BufferedImage smallSubjectImg = subjectImg;
        if(subjectImg.getWidth() > 50 && subjectImg.getHeight() > 50)  {
            smallSubjectImg = ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            lambda = multiScaleFitToImageGD(smallSubjectImg, shpCount/2, colCount, step * 2.0, lambda, maxits);                    
        }
        resizedBackground = smallSubjectImg;
        resizeScreen(smallSubjectImg.getWidth(), smallSubjectImg.getHeight());
        fitToImageGD(smallSubjectImg, step, shpCount, colCount, lambda, maxits);
        return lambda;
    }
    
    public double multiScaleFitToImageOffscreen(int w, int h, int shpCount, int colCount, double step, double lambda, int maxits) {
        if(w > 50 && h > 50) {
            // The recursion works on sizes only. Each level renders at its own size, capped at 256
            // after the recursion returns.
            lambda = multiScaleFitToImageOffscreen(w/2, h/2, shpCount/2, colCount, step * 2.0, lambda, maxits);        
        }
        if(w > 256) w = 256; // restrict to max 256 pixels
        if(h > 256) h = 256;
        // Called before each pass, so both passes render at this level's size.
        resizeScreen(w, h);
        fitToImageOffscreen(step, 0, colCount, lambda,1);        
        resizeScreen(w, h);
        fitToImageOffscreen(step, shpCount, 0, lambda,maxits);        
        return lambda;
    }    
    
    
    public double fitToImage(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits) {
        boolean debug_image = true;
        boolean debug_deriv = false;
        boolean debug_error = true;
        // allParams holds baseCount base parameters, then shpCount shape weights, then colCount
        // colour weights. Indices up to 22 are set below, so it needs at least 23 entries.
        double[] allParams = this.getParameters(shpCount, colCount);
        double[] delta = new double[allParams.length];
        double[] meanParams = new double[allParams.length];
        double[] sigma = new double[allParams.length];
        
        delta[0] = scale * 0.01;
        // Deltas 1 to 3 are 1% of the model's mean radius at the current scale.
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
        
        for(int i=baseCount;i<(baseCount+shpCount);i++) {
            // Each shape delta is half a standard deviation of its mode: a covariance of 16 gives
            // 2.0 before step scaling.
            delta[i] = 0.5 * Math.sqrt(shapeCovar[i - baseCount]);
        }      
        for(int i=baseCount+shpCount;i<allParams.length;i++) {
            delta[i] = 0.5;
        }
        
        // Only the last colCount entries, the colour weights, escape the step factor. step doubles
        // at each coarser level, so base and shape deltas grow with it.
        for(int i=0;i<delta.length-colCount;i++) {
            delta[i] *= step;
        }
        
        for(int i=0;i<shpCount;i++) {
            // The prior weight grows with pixel count so it keeps pace with the summed image
            // error. A 128x128 image with covariance 4 gives 16384 / 4 = 4096.
            sigma[i+baseCount] = 1.0 * background.getWidth() * background.getHeight() / shapeCovar[i];
        }
        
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
        
        float error = 0;
        for(int l=0;l<3;l++) {
            // current now holds the residual (rendered minus subject), and error is its sum of
            // squares over the three channels.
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
                    
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                    this.recalculate();
                    offscreenColourListener.setWeights(colourWeights);
                    offscreenColour.display();
                    this.render(diffImg[j]);

                    // Moves from +delta straight to -delta, so the two renders sit either side of
                    // the current value for a central difference.
                    incrementParameter(allParams, j, -2 *delta[j], shpCount, colCount);
                    
                    this.recalculate();
                    offscreenColourListener.setWeights(colourWeights);
                    offscreenColour.display();
                    this.render(negImg);

                    // Central difference: (render(p+d) - render(p-d)) / 2d. With delta 0.05 the
                    // difference is divided by 0.1.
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
                        
                    // Returns the parameter to its starting value. The three increments (+d, -2d,
                    // +d) must stay balanced, or every derivative pass shifts the parameters.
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
                    
                    // Gradient of the residual plus the prior term. meanParams is all zeros, so
                    // this equals J^T r + sigma * p and pulls weights toward zero. Base parameters
                    // have sigma 0 and carry no prior.
                    grad[j] = dp - (meanParams[j] - allParams[j]) * sigma[j];
                    for(int k=j;k<allParams.length;k++) {
                        dp = 0;
                        for(int l=0;l<3;l++) {
                            dp += diffImg[j][l].dotProduct(diffImg[k][l]);
                        }
                        U.put(j,k,dp);
                        U.put(k,j,dp);
                    }
                    // Adds the prior weight to the diagonal, giving U = J^T J + diag(sigma).
                    U.put(j,j,U.get(j,j) + 1 * sigma[j]);   
                }
                endtime = System.currentTimeMillis();
                time = (endtime-starttime)/1000.0F;
                System.out.println("Dot product calculation "+time);
                // D1 keeps the undamped matrix, so a rejected step can re-damp it with a larger
                // lambda without rendering the derivative images again.
                D1.copy(U);
            }
            else {
                // After a rejection the derivatives and gradient are unchanged; only the damping
                // differs.
                U.copy(D1);
            }
                                    
            for(int l=0;l<allParams.length;l++) {
                
                // Damping scales the diagonal by 1 + lambda; with lambda 0.001 each diagonal entry
                // becomes 1.001 times itself.
                U.put(l,l,U.get(l,l)*(1.0 + lambda));
            }
            BigMat V = new BigMat(allParams.length,allParams.length);
            double[] w = new double[allParams.length];

            U.svdcmp(V, w);
            
            double[] updates = new double[allParams.length];
            // Solves U * updates = grad through the SVD; 0.0001 is passed as the cut-off for small
            // singular values.
            U.svbksb(w, V, grad, updates, 0.0001);

            for(int j=0; j<allParams.length;j++) {
                // Subtracted because the residual is rendered minus subject, so the gradient
                // points toward higher error.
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
            if(newError <= error) {
                if(debug_image) {
                    try {
                        // The residual is turned back into the rendered image only for saving,
                        // then restored straight after.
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
                
                // A step counts as converged when the gain is under half a unit per pixel. For a
                // 100x100 image, a drop smaller than 5000 ends the loop.
                if(error - newError < newCurrent[0].getWidth() * newCurrent[0].getHeight() * 0.5F) { // less than 0.5 per pixel gain -> end
                    converged = true;
                }
                else {               
                    // After an accepted step the damping is lowered, so steps move closer to plain
                    // Gauss-Newton.
                    lambda = lambda/10;            
                }
                // From here current and newCurrent refer to the same images. current is read only
                // in the gradient pass, which runs before newCurrent is rendered again.
                for(int l=0;l<3;l++) 
                    current[l] = newCurrent[l];
                error = newError;
                changed = true;
                canvas.display();
            }
            else { 
                // A rejected step is undone and retried with ten times the damping. The i-- means
                // rejected tries do not count toward maxits.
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
    
}

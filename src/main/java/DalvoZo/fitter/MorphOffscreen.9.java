package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.PowellException;

import DalvoZo.MorphableModel;
import DalvoZo.ObjectGeometry;
import DalvoZo.math.Matrix3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * This class fits the morphable model to an image by rendering the model, differencing the render
 * against the subject, and adjusting the parameters. The parameter array holds baseCount base
 * entries, then shpCount shape entries, then the colour entries.
 */
public class MorphOffscreen extends Frame implements WindowListener,GLEventListener, MouseListener, MouseMotionListener, MouseWheelListener, ActionListener, ObjectDrawer {

    GLCanvas canvas;
    GLPbuffer offscreenColour;

    MorphableModel morph;
    int shapeCount;
    /**
     * This is the number of leading base parameters. Shape parameters start at this index and
     * texture parameters follow them.
     */
    int baseCount=23;
    Vector3D translation=new Vector3D();
    Point3f centre;
    Quaternion view_quat=new Quaternion();
    float scale=1.0f;
    float shapeWeight;
    float colourWeight;

    float[] colourWeights;
    int width, height;
    OffscreenListener offscreenColourListener;
    int[] currentID;
    int[] subjectID;
    int[] diffID;
    GLPbuffer dpbuffer;
    DotProductListener dpl;

    public double fitToImageGD(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits) {
        double[] allParams=getParameters(shpCount,colCount);
        double delta[]=new double[allParams.length];
        double meanParams[]=new double[allParams.length];
        double sigma[]=new double[allParams.length];
	delta[0]=scale*0.01;
	// Translation deltas follow model size. For example, mean radius 100 and scale 1 give d=1
	// before the step scaling.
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
        try {pout=new FileWriter("parameters.txt");} catch (IOException e) {System.out.println(e);}
        while (!converged && i<maxits) {
            if (changed) {
                try {
                    for (int j=0; j<allParams.length; j++) pout.write(""+allParams[j]+", ");
                    pout.write("\n");
                } catch (IOException e) {System.out.println(e);}
                //Calculate derivative images
                long starttime=System.currentTimeMillis();
                for (int j=0; j<allParams.length; j++) {
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                    render(diffImg[j]);
                    // Shape and texture parameters were stepped by +delta, so stepping back by
                    // delta returns them to their start. The second image is then taken at the
                    // unperturbed value. Base parameters go to -delta for a symmetric difference.
                    if (j>=baseCount) incrementParameter(allParams, j, -1.0*delta[j], shpCount, colCount);
                    else incrementParameter(allParams, j, -2.0*delta[j], shpCount, colCount);
                    render(negImg);
                    //Calculate derivative image for this particular parameter
                    for (int l=0; l<3; l++) {
                        diffImg[j][l].subtract(negImg[l]);
                        diffImg[j][l].scale(1/(float)(2.0*delta[j]));
                    }
                    // A shape or texture parameter is already back at its start, so only the
                    // weight field is cleared. A base parameter still sits at -delta and is
                    // stepped forward again.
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
                    // The gradient term is normalised by pixel count, so lambda does not depend on
                    // image size.
                    grad[j]=dp/(float) (background.getWidth()*background.getHeight())+(meanParams[j]-allParams[j])*sigma[j];
                }                        
                endtime=System.currentTimeMillis();
                time=(float) (endtime-starttime)/1000.0f;
                System.out.println("Dot product calculation "+time);                     
            }
            for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]-grad[j]*lambda;
            setParameters(allParams, shpCount, colCount);
            recalculate();
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.display();            
            render(newCurrent);
            for (int l=0; l<3; l++) newCurrent[l].subtract(subject[l]);
            float newError=0;
            for (int l=0; l<3; l++) newError=newError+newCurrent[l].dotProduct(newCurrent[l]);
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
                // Undo the rejected step and halve lambda. With changed=false the gradient is
                // reused, and i-- means rejected steps never count against maxits.
                for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]+grad[j]*lambda;                
                lambda=lambda/2.0;
                System.out.println("Rejected step "+i+", lambda = "+lambda);
                changed=false;
                i--;
            }
            i++;
        }
        try {pout.flush(); pout.close();} catch (IOException e) {System.out.println(e);}        
        // The final lambda is returned so a later call can start from it.
        return lambda;
    }        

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
                try {
                    for (int j=0; j<allParams.length; j++) pout.write(""+allParams[j]+", ");
                    pout.write("\n");
                } catch (IOException e) {System.out.println(e);}
                //Calculate derivative images
                long starttime=System.currentTimeMillis();
                for (int j=0; j<allParams.length; j++) {
                    incrementParameter(allParams, j, delta[j], shpCount, colCount);
                    render(currentID[0]);                    
                    if (j>=baseCount) incrementParameter(allParams, j, -1.0*delta[j], shpCount, colCount);
                    else incrementParameter(allParams, j, -2.0*delta[j], shpCount, colCount);
                    render(currentID[2]);
                    dpl.setTex(currentID[0], currentID[2], diffID[j]);
                    dpl.setOperation(dpl.subtract);
                    dpl.setScale((float) (1/(float)(2.0*delta[j])));
                    dpl.setDebug(debug);
                    dpbuffer.display();
                    dpl.setDebug(false);
                    dpl.setScale(1.0f);
                    // A shape or texture parameter is already back at its start, so only the
                    // weight field is cleared. A base parameter still sits at -delta and is
                    // stepped forward again.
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
                for (int j=0; j<allParams.length; j++) {
                    // Slot 3 is scratch output for every product. The gradient entry is the
                    // derivative image dotted with the residual in slot 1.
                    dpl.setTex(diffID[j], currentID[1], currentID[3]);
                    dpbuffer.display();
                    double dp=dpl.getResult();
                    grad[j]=dp;
                    // U is symmetric, so only k>=j is evaluated and both halves are filled, which
                    // nearly halves the GPU passes.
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
                // U is overwritten by svdcmp below, so D1 keeps the undamped U'U. A rejected step
                // restores it from D1 and damps again with the larger lambda, without recomputing
                // any derivative images.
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
            // Solve the damped system through its SVD. The update is subtracted because grad is
            // built from rendered minus subject.
            U.svbksb(w, V,grad,updates,0.0001);
            for (int j=0; j<allParams.length; j++) allParams[j]=allParams[j]-updates[j];                            
            setParameters(allParams, shpCount, colCount);
            recalculate();
            offscreenColourListener.setWeights(colourWeights);
            offscreenColour.display();            
            render(currentID[0]);
            dpl.setDebug(debug);
            dpl.setOperation(dpl.subtract);
            dpl.setTex(currentID[0], subjectID[0], currentID[2]);
            dpbuffer.display();
            dpl.setDebug(false);
            dpl.setOperation(dpl.multiply);
            dpl.setTex(currentID[2],currentID[2],currentID[3]);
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
                    // Here lambda moves the opposite way to the gradient descent fitter: success
                    // divides it by 10 and a rejected step multiplies it by 10.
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
        try {pout.flush(); pout.close();} catch (IOException e) {System.out.println(e);}        
        return lambda;
    }        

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
    
    
    public void multiScaleFitToImagePowell(BufferedImage subjectImg, int shpCount, int colCount, double step) throws InterruptedException {
        // Recurse on a half-size image while both sides exceed 150. For example, 600x400 becomes
        // 300x200, then 150x100, where recursion stops. Each level halves the shape count,
        // rounding up (40, 20, 10), and doubles step.
        if (subjectImg.getWidth()>150 && subjectImg.getHeight()>150) {
            BufferedImage smallSubjectImg=ObjectGeometry.ImageToBufferedImage(subjectImg.getScaledInstance(subjectImg.getWidth()/2, subjectImg.getHeight()/2, Image.SCALE_SMOOTH), null);
            multiScaleFitToImagePowell(smallSubjectImg, (shpCount+1)/2, colCount, step*2.0);
        }
        // Resize only after the recursion returns, so each level renders at its own image size.
        // The finer level starts from the parameters the coarser level left set.
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());
        // Pose only first, with no shape or colour, then Powell on shape alone, then colour added.
        fitToImage(subjectImg, step, 0, 0, 0.001,1);        
        fitToImagePowell(subjectImg,shpCount,0,step,200);
        fitToImage(subjectImg, step, 0, colCount, 0.001,1);
    }    
    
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
        // Explicit indices up to 22 require getParameters to return at least baseCount (23)
        // entries.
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
            min[i]=allParams[i]-delta[i]*step;
            max[i]=allParams[i]+delta[i]*step;
        }
        //Prior on parameters
        for (int i=0; i<allParams.length; i++) {
            mean[i]=allParams[i];
            // sd is the reciprocal of ten times delta. Delta 10 gives 0.01, and delta 0.00001
            // gives 10000.
            sd[i]=1/(10.0*delta[i]);
        }
        // All operands are int, so the division truncates before conversion to double. For
        // example, 300x200 with 33 parameters gives 180000/33 = 5454, not 5454.5.
        double lambda=background.getWidth()*background.getHeight()*3/allParams.length;
        PowellFitter p=new PowellFitter(shpCount,colCount,current, subject, min, max, mean, sd, lambda,this);
        double[] powellParams=p.reconvertParams(allParams);
        //Identity for line directions
        double[][] dir=new double[allParams.length][allParams.length];
        // An identity matrix means Powell's first line searches run along each single parameter.
        for (int i=0; i<allParams.length; i++) dir[i][i]=1;
        //Fit with Powell
        int[] iter={0};
        // iter and fret are one-element arrays so powell can hand values back through them.
        double[] fret={0};
        double ftol=0.1;
        long starttime=System.currentTimeMillis();
        try {
            p.powell(powellParams,dir,powellParams.length,ftol,iter,fret,maxits);
        } catch (PowellException e) {
            System.out.println("Error: "+e);
        }
        // This also runs after a PowellException, so the fit keeps whatever parameters powell had
        // reached.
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
     * Same three stages as the Powell version but with the GA stage, run at the image's own
     * resolution only.
     */
    public void multiScaleFitToImageGA(BufferedImage subjectImg, int shpCount, int colCount, double step) throws InterruptedException {
        resizeScreen(subjectImg.getWidth(), subjectImg.getHeight());
        fitToImage(subjectImg, step, 0, 0, 0.001,1);
        fitToImageGA(subjectImg, shpCount, colCount, step, 200);
        fitToImage(subjectImg, step, 0, colCount, 0.001,1);
    }        
    
    
}

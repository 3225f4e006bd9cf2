package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;

import DalvoZo.MorphableModel;
import DalvoZo.math.Matrix3D;
import DalvoZo.math.Quaternion;
import DalvoZo.math.Vector3D;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

public class MorphOffscreen extends Frame implements
    WindowListener, GLEventListener,
    MouseListener, MouseMotionListener, MouseWheelListener,
    ActionListener, ObjectDrawer
{
    GLCanvas canvas;
    GLPbuffer offscreenColour;
    MorphableModel morph;
    int baseCount = 23;

    Vector3D translation = new Vector3D();
    Vector3D rotation = new Vector3D();
    Point3f centre;
 
    Quaternion view_quat = new Quaternion();
    float scale = 1.0f;
    float[] colourWeights;

    OffscreenListener offscreenColourListener;
    InverseFitterRenderListener inverseListener;

    Vector3f[] newCoords;
    MorphOffscreenRenderListener renderListener;

    /**
     * Projects each transformed model vertex into the image and reads its colour there. "visible"
     * means only that the point lands inside the frame; no depth test is made. newCoords must have
     * at least as many entries as the model has vertices.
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
	// top and bottom keep the aspect ratio: top-bottom = 2*height/width.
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
		    
	    Vector3f Q = new Vector3f((float)(v.x*(2*zNear/(right-left))/(600-v.z)),
				    (float)(v.y*(2*zNear/(top-bottom))/(600-v.z)),
				    (float)v.z);
	
	    // Maps x from [-1,1] to [0,width), and flips y because image rows run downwards. Q.x = 0
	    // lands at width/2.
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
     * Sums RGB products only where both samples are visible. s2 must be at least as long as s1.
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
     * Builds scale*translation*rotation from params[0..6]. params[4..6] is a rotation vector whose
     * length is the angle in degrees. Because scale is applied last, the stored translation is
     * scaled too: scale 2 with translation (1,0,0) gives column 3 = (2,0,0).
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
 	// A zero rotation vector cannot be normalised, so the rotation stays identity.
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
     * Inverse of getMatrix. The scale is divided out of the 3x3 block before the axis-angle
     * conversion, and out of the translation to undo the scaling getMatrix applied. Rotation comes
     * back as axis times angle in degrees.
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
     * Applies a fitting update. Shape and colour parameters (index 7 on) are simply added, but the
     * seven rigid-body ones are composed as matrices: the change from startParams to
     * startParams+update is taken as inverse(start)*new and appended to the current pose, giving
     * current*inverse(start)*new. params and startParams must both have at least seven entries, or
     * getMatrix returns null and this throws.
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
     * Levenberg-Marquardt fit with a prior on shape and colour terms. Parameter layout: 0 scale,
     * 1-3 translation, 4-6 rotation in degrees, 7-22 fixed-step terms, then shpCount shape and
     * colCount colour weights starting at baseCount. Derivative images and the normal matrix are
     * built once, at the starting parameters, and reused on every iteration. Returns the final
     * lambda so a caller can carry the damping over to another call.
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

	// Only the non-colour steps scale with step; colour steps stay at 0.5.
	for (int i=0; i<(delta.length-colCount); i++)
	{
	    delta[i] = delta[i] * step;
	}
	// Prior weights grow with image area and shrink with the component's variance, so low-variance
	// modes are held closer to meanParams. meanParams is all zeros, so the prior pulls towards
	// zero.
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
	inverseListener.setVerts(newCoords);

	// The matrices captured during this render are handed to the inverse listener, so later
	// inverse renders use this starting pose.
	renderListener.setSaveMat(true);
	render(current);
	inverseListener.setMVmat(renderListener.getModelViewMat());
	inverseListener.setPmat(renderListener.getProjectionMat());
	renderListener.setSaveMat(false);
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
	// Central differences: +delta, then -2*delta, then +delta again to restore the parameter. With
	// delta 0.05 the difference image is divided by 0.1.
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
	// U is J^T J from the derivative images, plus the prior weight on the diagonal. Only the upper
	// triangle is computed and then mirrored.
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

	D1.copy(U);

	BigMat V = new BigMat(allParams.length, allParams.length);
	double[] w = new double[allParams.length];
	int outCount = 0;

	for (; ((!converged) && (i < maxits)); i++)
	{
	    // Restarts from the undamped matrix so the damping is not compounded across iterations.
	    U.copy(D1);
	    
	    for (int l=0; l<allParams.length; l++)
	    {
		// Marquardt damping: larger lambda scales up the diagonal and gives smaller, more
		// gradient-like steps.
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
	    concatRigidBody(allParams, updates, startParams);
	    setParameters(allParams, shpCount, colCount);
	    recalculate();
	    offscreenColourListener.setWeights(colourWeights);
	    offscreenColour.display();
	    renderInverse(newCurrent);

            // The residual is measured against the image rendered at the starting pose, not
            // against the subject photo.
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
	    	    // The residual is temporarily turned back into an image for output and then
	    	    // restored, so the error test below still sees the difference.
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

            if (newError <= error)
            {
		for (int k=0; k<allParams.length; k++)
		{
		    oldParams[k] = allParams[k];
		}
		// Converges once the gain is under half a unit of squared error per pixel; for 640x480
		// that is 153600.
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
		// On rejection, parameters are restored from the last accepted step and damping is raised
		// tenfold.
		lambda = lambda*10;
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
     * pix holds packed RGB floats with row 0 at the bottom, so rows are flipped. Values are scaled
     * by 256 and clamped: 1.0 gives 256, stored as 255.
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
     * Like createBufferedImage but with four floats per pixel and no clamping, so out-of-range
     * values survive.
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
	
}

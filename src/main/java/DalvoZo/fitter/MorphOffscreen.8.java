package DalvoZo.fitter;

import Facemorph.BigMat;
import Facemorph.Filter;
import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.PCW;
import Facemorph.Pyramid;
import Facemorph.Transformer;

import DalvoZo.MorphableModel;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLPbuffer;

/**
 * Window that renders a morphable model and fits its parameters to a photograph from
 * finite-difference renders of each parameter.
 */
public class MorphOffscreen extends Frame implements WindowListener, GLEventListener, MouseListener, MouseMotionListener,MouseWheelListener, ActionListener, ObjectDrawer  
{
    GLCanvas canvas;
    GLPbuffer offscreenColour;
    GLPbuffer textureRemapper;
    GLAutoDrawable drawable;
    MorphableModel morph;
    int backgroundTexID;
    int shapeCount;
    /**
     * Number of leading non-shape, non-colour parameters; shape and colour indices are offset by
     * this.
     */
    int baseCount = 23;
    float scale = 1.0f;
    float shapeWeight;
    float colourWeight;
    float[] colourWeights;
    OffscreenListener offscreenColourListener;
    RemapTextureListener textureListener;
    
    public void estimateTexture(BufferedImage background, PCW pcw)
    {
       
        Pyramid diffPyr[] = new Pyramid[pcw.getCount()];
        Pyramid average = pcw.getAverage();
        Pyramid currentPyr = new Pyramid();
        
        FloatImage Y = new FloatImage();
        FloatImage U = new FloatImage();
        FloatImage V = new FloatImage();
        
        // These weights sum to 1: 0.0625+0.25+0.375+0.25+0.0625. G's alternating signs sum to 0,
        // making it the high-pass partner. The first Filter argument is the half-width: 5 taps
        // give 2, 7 give 3, 9 give 4, and 11 give 5.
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
        
        // All weights start at zero, so this is a single Gauss-Newton step taken from the
        // zero-weight reconstruction.
        float[] params = new float[pcw.getCount()];
        
        Pyramid magPyr = pcw.reconstruct(params);
        
        // The listener's output texture id is saved, cleared for the read-back, and restored, so
        // its target is unchanged afterwards.
        int outTexID = offscreenColourListener.getOutputTexID();
        offscreenColourListener.setOutputTexID(-1);
        offscreenColour.display();
        float[] data = offscreenColourListener.getData();
        offscreenColourListener.setOutputTexID(outTexID);
        BufferedImage currentTexture = createBufferedImage(data,offscreenColourListener.getWidth(),offscreenColourListener.getHeight());
        // The texture is resized to the finest level of the average pyramid so its pyramid lines
        // up with the PCW components level by level.
        currentTexture = Transformer.ImageToBufferedImage(currentTexture.getScaledInstance(average.horizontal[0].getWidth(),average.horizontal[0].getHeight(),BufferedImage.SCALE_SMOOTH),null);
        
        FloatImage.convertImageYUV(currentTexture,Y,U,V,null);
        
        Pyramid currentTexPyr = new Pyramid();
        currentTexPyr.setImage(Y);
        currentTexPyr.build_pyramid(H1,G,average.levels);
        
        currentPyr = render(magPyr, currentTexPyr,U,V);
        
        float error = 0;
        // currentPyr now holds the rendered image minus the subject, the residual used for the
        // gradient.
        currentPyr.addWeighted(subject,-1);
        error += currentPyr.dotProduct(currentPyr);
        
        BigMat Umat = new BigMat(pcw.getCount(),pcw.getCount());
        double[] grad = new double[pcw.getCount()];
        
        long starttime = 0;
        starttime = System.currentTimeMillis();
        
        for (int j = 0; j < pcw.getCount(); j++)
        {
            // The offsets +1000, -2000 and +1000 return magPyr to its starting value after each
            // component. The 0.0005 scale is 1/2000, giving a central difference over the ±1000
            // step.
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
        
        
        for (int j = 0; j < pcw.getCount(); j++)
        {
            double dp = 0.0;
            dp += (double)diffPyr[j].dotProduct(currentPyr);
            grad[j] = (dp);
            for (int k = j; k < pcw.getCount(); k++)
            {
                dp = 0.0;
                dp += (double)diffPyr[j].dotProduct(diffPyr[k]);
                // The matrix is symmetric: only k >= j is computed and mirrored, which halves the
                // dot products.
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
        
        // Alpha is requested so fimgs carries a fourth channel, read as fimgs[3] below.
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
        }
        catch (IOException ex)
        {
            System.out.println(ex);
        }
        
        // Alpha is resized to the same finest-level size as the remapped texture.
        FloatImage alpha = fimgs[3].resize(average.horizontal[0].getWidth(),average.horizontal[0].getHeight());
        try
        {
            // Open a file for writing.
            FileOutputStream out = new FileOutputStream("remappedTextureAlpha.jpg");
            BufferedImage alphaBimg = FloatImage.reconvertImage(alpha,alpha,alpha);
            
            ImageToJpeg.writeJpeg(alphaBimg, out, null);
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
    
    public double fitToImageStencil(BufferedImage background, double step, int shpCount, int colCount, double lambda, int maxits)
    {
        double[] allParams = getParameters(shpCount,colCount);
        
        double[] delta = new double[allParams.length];
        double[] meanParams = new double[allParams.length];
        
        double[] sigma = new double[allParams.length];
        float[] pixcounts = new float[allParams.length];
        
        // Finite-difference step sizes for each parameter
        delta[0] = scale*0.01;
        
        
        // Position-like steps are 1% of the model's mean radius times scale, so the step follows
        // the model's on-screen size.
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
        
        // Parameter layout: [0, baseCount) base, then shpCount shape parameters, then colour
        // parameters up to allParams.length.
        for (int i = baseCount; i < (baseCount+shpCount); i++)
        {
            delta[i] = 0.05;
        }
        
        for (int i = baseCount+shpCount; i < allParams.length; i++)
        {
            delta[i] = 0.5;
        }
        
        
        // step scales every delta except the last colCount entries, so colour steps stay at 0.5.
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
        
        render(current,stencil1,bckgrd1);
        float pixCount = 0;
        for (int l = 0; l < 3; l++)
        {
            current[l].subtract(bckgrd1[l]);
            error += current[l].dotProduct(current[l]);
        }
        
        pixCount = stencil1.dotProduct(stencil1);
        
        // Error is the squared difference per stencil pixel, so renders that cover different areas
        // compare on the same footing.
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
                    pixcounts[j] = stencil1.dotProduct(stencil1);
                    
                    
                    // Parameters from baseCount on are stepped back by one delta only, so the
                    // second render sees them at their unperturbed value and they need no restore
                    // afterwards. Base parameters go down to value minus delta and are stepped
                    // forward again at the end of the loop body.
                    if (j >= baseCount)
                    {
                        incrementParameter(allParams,j,-1.0*delta[j],shpCount,colCount);
                    }
                    else
                    {
                        incrementParameter(allParams,j,-2.0*delta[j],shpCount,colCount);
                    }

                    render(negImg,stencil2,bckgrd2);
                    // pixcounts[j] ends up as the change in stencil sum between the two renders.
                    // It feeds the gradient term that accounts for error being divided by the
                    // covered pixel count.
                    pixcounts[j] -= stencil2.dotProduct(stencil2);
                    
                    for (int l = 0; l < 3; l++)
                    {
                        diffImg[j][l].subtract(bckgrd1[l]);
                        negImg[l].subtract(bckgrd2[l]);
                        diffImg[j][l].subtract(negImg[l]);
                        // Dividing by 2*delta turns the difference of the two renders into a
                        // derivative image. For example, with delta 0.05 the difference is
                        // multiplied by 10.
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

                    // The gradient is J^T r, plus a pull toward meanParams weighted by sigma, plus
                    // 0.5*error*pixcounts[j]. sigma and meanParams stay zero in this method, so
                    // only the first and last terms act here.
                    grad[j] = (dp + (meanParams[j]-allParams[j])*sigma[j] + 0.5*error*pixcounts[j]);
                    for (int k = j; k < allParams.length; k++)
                    {
                        dp = 0.0;
                        for (int l = 0; l < 3; l++)
                            dp += (double)diffImg[j][l].dotProduct(diffImg[k][l]);
                        U.put(j,k,(dp));
                        U.put(k,j,(dp));
                    }
                    // sigma is also added to the diagonal to match the sigma term in grad.
                    U.put(j,j,U.get(j,j)+1.0*sigma[j]);
                }
                endtime = System.currentTimeMillis();
                time = (float)(endtime-starttime)/1000;
                System.out.println("Dot product calculation " + time);
                // D1 keeps the undamped matrix so a rejected step can be retried with a larger
                // lambda without rendering the derivative images again.
                D1.copy(U);
            }
            else U.copy(D1);
            
            for (int l = 0; l < allParams.length; l++)
            {
                // Marquardt damping. Scaling the diagonal by 1+lambda shrinks the step and turns
                // it toward gradient descent as lambda grows. With lambda 0.01, each diagonal
                // entry rises by 1%.
                U.put(l,l,U.get(l,l)*(1.0+lambda));
            }
            BigMat V = new BigMat(allParams.length,allParams.length);
            double[] w = new double[allParams.length];
            
            U.svdcmp(V,w);
            
            double[] updates = new double[allParams.length];
            // Solving through the SVD with the 0.0001 cutoff keeps near-singular directions,
            // meaning parameters with little effect on the image, from producing very large
            // updates.
            U.svbksb(w,V,grad,updates, 0.0001);
            
            for (int j = 0; j < allParams.length; j++)
            {
                // Updates are subtracted because the residual is rendered image minus target.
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
            
            // A step with equal error is still accepted. An improvement below 0.1 counts as
            // converged; otherwise lambda drops tenfold so the next step is bolder.
            if (newError <= error)
            {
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
                    // Adds back exactly the updates subtracted above, returning allParams to the
                    // last accepted point.
                    allParams[j] += updates[j];
                }
                
                System.out.println("Rejected step " + i + ", lambda = " + lambda);
                
                changed = false;
                
                // Decrementing i means rejected steps do not count toward maxits; only accepted
                // steps use up the budget.
                i--;
            }
            
        }
        // lambda is returned so a caller can resume with the final damping.
        return lambda;
    }
}

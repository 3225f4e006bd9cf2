package DalvoZo.fitter;

import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

/**
 *  Morphable Model fitter that uses colour and edge information
 */
public class GAEdgeFitter extends GAFitter {
    
    FloatImage subjectEdge;
    FloatImage[] subjectLAB = new FloatImage[3];
    
    /**
     * Makes a new GAFitter instance, and calculates the subjectEdge image
     * @param scount shape count
     * @param ccount colour count
     * @param s parvector
     * @param lambda Lagrange multiplier
     * @param morphOffscreen morphable model hander
     */
    public GAEdgeFitter(int scount, int ccount, boolean[] selected, 
        FloatImage[] cur, FloatImage[] sub, double[] min, double[] max,
        double[] p, double[] s, double lambda, MorphOffscreen morphOffscreen) {
        super(scount, ccount, selected, cur, sub, min, max, p, s, lambda, morphOffscreen);
        for (int i=0; i< this.subjectLAB.length; i++)
            this.subjectLAB[i] = new FloatImage();
        // L is scaled by 1/256 only so the 0.05 Sobel threshold applies. The reconversion
        // afterwards restores unscaled LAB for the colour error in func().
        FloatImage.convertImageLAB(sub[0],sub[1],sub[2],
                this.subjectLAB[0],this.subjectLAB[1],this.subjectLAB[2],null);
        subjectLAB[0].scale(1.0f/256.0f);
        FloatImage sobel = this.subjectLAB[0].sobelEdge(0.05);
        FloatImage.convertImageLAB(sub[0],sub[1],sub[2],
            this.subjectLAB[0],this.subjectLAB[1],this.subjectLAB[2],null);
        this.subjectEdge = sobel.edgeDistance(); // get the euclidean distance to the nearest strong grad point
        
        // Always on, so construction always writes both edge images to the working directory.
        boolean debug = true;
        if (debug) {
                FloatImage sobelCopy = sobel.copy();
                sobelCopy.scale(256);
                BufferedImage rendered = FloatImage.reconvertImage(sobelCopy,sobelCopy,sobelCopy);
                try {
                      FileOutputStream out = new FileOutputStream("edge_image.jpg");
                    ImageToJpeg.writeJpeg(rendered,out, null);
                    out.flush();
                    out.close();
                    this.debugCount++;
                } catch (Exception e) { System.out.println(e); }
                
                rendered = FloatImage.reconvertImage(this.subjectEdge,this.subjectEdge,this.subjectEdge);
                try {
                  FileOutputStream out = new FileOutputStream("edge_distance_image.jpg");
                  ImageToJpeg.writeJpeg(rendered,out, null);
                  out.flush();
                  out.close();
                  this.debugCount++;
                } catch (Exception e) { System.out.println(e); }
        }
    }
    /**
     * Calculates the normalised colour and edge error for the current parvector.
     * @param params the current parvector, range [0,1]
     * @return the fitness ... it actually returns the negative error, so that
     * maximising the fitness minimises the error.
     */
    public double func(double[] params) {
        // Parameters are mapped out of [0,1], rendered, and the rendered colour is compared with
        // the subject in LAB inside the stencil.
        double[] newParams = convertParams(params);
        this.morphOffscreen.setParameters(newParams,shpCount,colCount);
        this.morphOffscreen.recalculate();
        this.morphOffscreen.offscreenColourListener.setWeights(this.morphOffscreen.colourWeights);
        this.morphOffscreen.offscreenColour.display();
        this.morphOffscreen.render(this.current, this.stencil, this.subject);
        
        boolean debug = true;
        if (debug) {
            BufferedImage rendered = FloatImage.reconvertImage(this.current[0],this.current[1],this.current[2]);
            FloatImage stencil2 = this.stencil.shift(0,200);
            FloatImage.reconvertImage(stencil2,stencil2,stencil2);
            try (FileOutputStream out = new FileOutputStream("output_image"+this.debugCount+".jpg")) {
              ImageToJpeg.writeJpeg(rendered,out, null);
              out.flush();
              this.debugCount++;
            } catch (Exception e) { System.out.println(e); }
        }
        for (int l=0; l<3; l++) {
        }
        double newError = 0;
        FloatImage[] LAB = new FloatImage[3];
        for (int i=0; i< LAB.length; i++)
            LAB[i] = new FloatImage();
        FloatImage.convertImageLAB(this.current[0],this.current[1],this.current[2],
                LAB[0],LAB[1],LAB[2],null);
        FloatImage renderedL = LAB[0].copy();
        
        for (int l=0; l<3; l++) {
            LAB[l].subtract(this.subjectLAB[l]);
            newError += LAB[l].dotProduct(LAB[l],this.stencil);
        }
        double pixCount = this.stencil.dotProduct(this.stencil);
        // Normalises the colour error per stencil pixel. An empty stencil skips the division.
        if (pixCount!=0) newError /= (pixCount);
        // Coverage penalty of 900 times the uncovered fraction. For example, a stencil over half
        // the image adds 450.
        newError += 30.0*30.0*(1.0-pixCount/((double)(this.stencil.getWidth()*this.stencil.getHeight())));
        
        
        // Edge error block
        renderedL.scale(1.0f/256.0f);
        FloatImage sobel = renderedL.sobelEdge(0.05);
        // Weights the rendered edges by subjectEdge, the distance to the nearest strong subject
        // gradient.
        sobel.scale(this.subjectEdge);
        // Normalises the edge error per stencil pixel. An empty stencil skips the division.
        double edgeErr = (pixCount!=0) ? (sobel.dotProduct(sobel)/pixCount) : sobel.dotProduct(sobel);
        
        if (debug) {
                FloatImage sobelCopy = sobel.copy();
                sobelCopy.scale(256);
                BufferedImage rendered = FloatImage.reconvertImage(sobelCopy,sobelCopy,sobelCopy);
                 try (FileOutputStream out = new FileOutputStream("edge_image_"+this.debugCount+".jpg")) {
                 ImageToJpeg.writeJpeg(rendered,out, null);
                 out.flush();
                 this.debugCount++;
                 } catch (Exception e) { System.out.println(e); }
                
                
        }
        // The edge term is weighted 15 times relative to the colour error.
        newError += edgeErr*15.0;
        return -newError; // return negative since the GA maximises the fitness
    }
    /**
     * Maximum Likelihood method to get the Mahalanobis distance
     * As this assumes a Gaussian distribution this is a crude
     * approximation that may not accurately reflect the real
     * distribution of allowed faces
     * @param params parvector for testing
     * @return Euclidean distance in PCA space
     */
    public double prior(double[] params) {
        double sum = 0;
        for (int i= this.morphOffscreen.baseCount; i< this.morphOffscreen.baseCount+this.shpCount; i++) {
            // Maps [0,1] to z-scores in [-3,3]. For example, 0.75 gives 1.5. Only the shape
            // parameters after baseCount are counted.
            double zscore = (params[i]-0.5)*6;
            sum += zscore*zscore;
        }
        return Math.sqrt(sum);
    }
    /**
     * Alternative Maximum Likelihood method for estiamting the 
     * tyical face prior distribution.
     * 
     * The theory is that the error in PCA space is 
     * chi-squared distributed, so if we normalise to make the number of degrees
     * of freedom = 1, and convert to a gaussian by using the formula 
     * root(2*Xsquared) then we have a pseudo Gaussian with standard error... 
     * since each of these gaussians is independent the overall distribution
     * should be Gaussian.
     * 
     * However the effect of these functionally approximate to the Maximum Likelihood function
     * so they are utterly pointless... won't make any difference within more
     * than 1 std of the average
     * 
     */
    public double priorChiSqaured(double[] params) {
        double sum = 0;
        for (int i= this.morphOffscreen.baseCount; i< this.morphOffscreen.baseCount+this.shpCount; i++) {
            double zscore = (params[i]-0.5)*6;
            sum += zscore*zscore;
        }
        if (sum>0) {
            // need it distributed about 0
            double t = Math.sqrt(2.0*sum);
            // sqrt(2*chi-squared) has a mean near sqrt(2k-1). For example, shpCount 10 gives about
            // 4.36. The sum==0 branch returns the same value, since t would be 0.
            double mean = (Math.sqrt(2.0*this.shpCount-1.0));
            return Math.abs(t-mean);
        } else 
            return Math.abs(Math.sqrt(2.0*this.shpCount-1.0));
    }
}

package DalvoZo.fitter;

import Facemorph.FloatImage;
import Facemorph.ImageToJpeg;
import Facemorph.Powell;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

/** A class that allows occess to the Powell method to minimise over the differences between
 * two images.  Provides a convenience method func to access the optimiser and convertParams
 * and reconvertParams to take care of the different ranges of the parameters.
 */

public class PowellFitter extends Powell
  {
  /** Number of shape parameters. */
  public int shpCount;
  /** Number of colour parameters. */
  public int colCount;
  int debugCount = 0;
  
  FloatImage[] current;
  FloatImage[] subject;
  FloatImage stencil;
  double[] min;
  double[] max;
  double[] p;
  double[] s;
  double lambda;
  
  MorphOffscreen morphOffscreen;

  /** Create a PowellFitter.
  @param scount shape parameter count.
  @param ccount colour parameter count.
  @param cur initial image.
  @param sub target image.
  @param min minimum parameter values.
  @param max maximum parameter values.
  @param s mean values for the parameters.
  @param p covariance values for the parameters.
  @param lambda ratio of alpha over beta determining importance of the normalisation by covariance (larger are more importance).
  @param morphOffscreen MorphOffscreen object to render the image.
  */
  public  PowellFitter(int scount, int ccount, 
                      FloatImage[] cur, FloatImage[] sub,  
                      double[] min, double[] max, double[] p, double[] s, 
		      double lambda, MorphOffscreen morphOffscreen)
    {
    super ();
    
    this.morphOffscreen = morphOffscreen;

    shpCount = scount;
    colCount = ccount;
    current = cur;    
    subject = sub;
    stencil = new FloatImage (current[0].getWidth(),
    		              current[0].getHeight());
    this.min = min;
    this.max = max;
    this.lambda = lambda;
    this.p = p;
    this.s = s;
    }

  /** Change asymtotic parameters in the range [0, 1] to values in parameters ranges. */
  public double[] convertParams (double[]params)
    {
    // The first colCount entries of the optimiser vector are colour parameters. They map to
    // positions baseCount+shpCount onward in the model vector, and the remaining entries map to
    // positions 0 onward.
    double[] newParams = new double[params.length];
    for (int i=0; i<colCount; i++)
      {
      // This is a linear map from [0, 1] to [min, max]. For example, 0.25 with min -2 and max 2
      // gives -1.
      newParams[i+morphOffscreen.baseCount+shpCount] = params[i]*(max[i+morphOffscreen.baseCount+shpCount]-min[i+morphOffscreen.baseCount+shpCount])  
    		    +min[i+morphOffscreen.baseCount+shpCount];
      }
    // Because the result has params.length entries, colCount + baseCount + shpCount must not
    // exceed params.length, or the colour writes go out of bounds.
    for (int i=colCount; i<params.length; i++)
      {
      newParams[i-colCount] = params[i]*(max[i-colCount]-min[i-colCount])  
    		    +min[i-colCount];
      }
    return newParams;
    }

  /** Change parameters in the range to asymtotic values to values in parameters ranges. */
  public double[] reconvertParams (double[]params)
    {
    double[] newParams = new double[params.length];
    for (int i=0; i<colCount; i++)
      {
      newParams[i] = (params[i+morphOffscreen.baseCount+shpCount]-min[i+morphOffscreen.baseCount+shpCount])/(max[i+morphOffscreen.baseCount+shpCount]-min[i+morphOffscreen.baseCount+shpCount]);
      }
    for (int i=colCount; i<params.length; i++)
      {
      newParams[i] = (params[i-colCount]-min[i-colCount])/(max[i-colCount]-min[i-colCount]);
      }
    return newParams;
    }
    
    /** Called on each iteration to render an image with the current parameters.
    @param params current parameter values.
    */
    public void onIteration (double[]params)
      {
      double[] newParams = convertParams (params);
      morphOffscreen.setParameters (newParams, shpCount, colCount);
      morphOffscreen.recalculate();
      morphOffscreen.offscreenColourListener.setWeights(morphOffscreen.colourWeights);
      // The colour texture has to be re-rendered after the weights change, before the frame is
      // displayed.
      morphOffscreen.offscreenColour.display();
      morphOffscreen.canvas.display();
      }
  
    /** Method for the optimiser. */
    public double func (double[] params)
    {
    double newError = 0;
    double[] newParams = convertParams (params);
    morphOffscreen.setParameters (newParams, shpCount, colCount);
    morphOffscreen.recalculate();
    morphOffscreen.offscreenColourListener.setWeights(morphOffscreen.colourWeights);
    morphOffscreen.offscreenColour.display();
    // render fills current and stencil, and both are read by the error computation below.
    morphOffscreen.render (current, stencil, subject);

    // debug is always true here, so every evaluation writes a numbered JPEG and increments
    // debugCount.
    boolean debug = true;
    if (debug)
      {
      BufferedImage rendered = FloatImage.reconvertImage (current[0], 
                                                          current[1], 
                                                          current[2]);
      FloatImage stencil2 = stencil.shift (0f, 200f);
      BufferedImage stencil3 = FloatImage.reconvertImage (stencil2, 
                                                          stencil2, 
                                                          stencil2);
      try 
	{
	FileOutputStream out = new FileOutputStream
				("output_image"+debugCount+".jpg");
	try
	  {
	  ImageToJpeg.writeJpeg (rendered, out, null);
	  out.flush();
	  }
	finally
	  {
	  out.close();
	  }
	debugCount++;
	} 
      catch (Exception e)
	{
	// A failed write is only printed, so the evaluation still returns an error value.
	System.out.println (e);
	}
      }

    for (int l=0; l<3; l++)
      {
      }

    // compute functional value
    newError = 0;
    // The error is the negated sum of the ncc results over the three channels, so a closer match
    // gives a lower value for powell to minimise.
    for (int l=0; l<3; l++)
      {
      newError -= current[l].ncc (subject[l], stencil);
      }

    return newError;
    }
  }

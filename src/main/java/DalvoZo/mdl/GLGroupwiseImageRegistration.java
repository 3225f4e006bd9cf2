/*
 * Registers a set of same-sized colour images to a common mean shape. Each image owns a grid of
 * points (partialWarps) that maps it onto the mean of all grids. The mean image is built by
 * warping every image through the shared static OpenGLwarp onto those mean points. Images are
 * visited in random order: the mean is rebuilt without the current image, and a sparse set of
 * random control points is fitted. The fit uses either the inherited spsa on func or, in
 * optimiseTaylor, linearised updates checked by normalised cross-correlation over a four-level
 * pyramid. The fitted warp is then folded into that image's grid by concatenate, and because
 * ptVec, iPtVec and the warper's modes are shared, setUpWarp, getWarp and getWarped must follow
 * the order used in the optimise methods.
 */
package DalvoZo.mdl;

import Facemorph.DelaunayTriangle;
import Facemorph.FloatImage;
import Facemorph.LinearWarp;
import Facemorph.Powell;
import Facemorph.aam.CAAMSolver;
import Facemorph.aam.OpenGLwarp;
import Facemorph.aam.TaylorSolver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Parameter vectors passed to spsa and the solvers hold pcount control points as x0, y0, x1, y1,
 * …, matching the first pcount entries of ptVec.
 */
public class GLGroupwiseImageRegistration extends Powell{
	// Images to groupwise register
	ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
	// List of warp points from original images to mean image
	ArrayList<Vector<Point2D.Float> > partialWarps = new ArrayList<Vector<Point2D.Float> >();
	int pcount; // number of parameters/warp points
	int width, height;
	int current; // index of currently used image (to be left out of average)
	FloatImage average[] = new FloatImage[3]; // colour channels of mean image
	FloatImage subject[] = new FloatImage[3]; // colour channels of subject image
	FloatImage subwarped[] = new FloatImage[3]; // colour channels of subject image (warped)
	int count = 0;
	int pwidth, pheight; // grid size
	/**
	 * Half-resolution copy made by optimiseTaylor; upsampleWarps reads its grids, which have the
	 * same grid size.
	 */
	GLGroupwiseImageRegistration lowres;

	/**
	 * Static, so every instance, including the low-resolution ones, draws through one warper whose
	 * size and draw flags persist between calls; hence optimiseTaylor resizes it after recursion
	 * and only level 0 releases it.
	 */
	static OpenGLwarp glwarp;

	/**
	 * Moving control points: the first pcount entries are overwritten from parameter vectors,
	 * while entries added by addBorderPoints are never written from parameters; iPtVec holds the
	 * same points unmoved as the reference.
	 */
	Vector<Point2D.Float> ptVec = new Vector<Point2D.Float>();
	Vector<Point2D.Float> iPtVec = new Vector<Point2D.Float>();

	/**
	 * Width and height come from the first image, so all images are taken to be that size; every
	 * image starts with a regular grid, which is the identity warp.
	 */
	public GLGroupwiseImageRegistration(ArrayList<BufferedImage> images, int pcount, int pw, int ph) {
		this.images = images;
		this.pcount = pcount;
		width = images.get(0).getWidth();
		height = images.get(0).getHeight();
		pwidth = pw;
		pheight = ph;
		for (int i = 0; i < images.size(); i++) {
			Vector<Point2D.Float> points = getInitialPoints();
			partialWarps.add(points);
		}
		for (int k = 0; k < 3; k++) {
			subject[k] = new FloatImage(width, height);
		}
	}

	Vector<Point2D.Float> getInitialPoints() {
		Vector<Point2D.Float> points = new Vector<Point2D.Float>();
		int i = 0;
		// The step spreads pwidth points from 0 to width-1 inclusive; e.g. width 257 and pwidth 65
		// give step 4 and x positions 0, 4, …, 256. Needs pwidth and pheight above 1.
		float pwstep = (float)(width - 1)/(float)(pwidth - 1), phstep = (float)(height - 1)/(float)(pheight - 1);
		for (int y = 0; y < pheight; y++) {
			for (int x = 0; x < pwidth; x++) {
				points.add(new Point2D.Float(x*pwstep, y*phstep));
				i++;
			}
		}
		return points;
	}

	GLGroupwiseImageRegistration getLowRes() {
		ArrayList<BufferedImage> smallImages = new ArrayList<BufferedImage>();
		for (BufferedImage img: images) {
			FloatImage fimg[] = new FloatImage[3];
			FloatImage small[] = new FloatImage[3];
			for (int k = 0; k < 3; k++) {
				fimg[k] = (new FloatImage());
				small[k] = (new FloatImage());
			}
			FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
			// Binomial 1-4-6-4-1 kernel over 16, smoothing before the size is halved.
			float[] filter = {0.0625f, 0.25f, 0.375f, 0.25f, 0.0625f};
			for (int k = 0; k < 3; k++)
				small[k].reduce(fimg[k], filter, 2);
			BufferedImage smallImg = FloatImage.reconvertImage(small[0], small[1], small[2]);
			smallImages.add(smallImg);
		}
		// The coarse copy keeps the same pcount and grid size, so its grids index one-to-one with
		// this level's.
		return new GLGroupwiseImageRegistration(smallImages, pcount, pwidth, pheight);
	}

	void upsampleWarps() {
		float pwstep = (float)(width - 1)/(float)(pwidth - 1), phstep = (float)(height - 1)/(float)(pheight - 1);
		for (int i = 0; i < partialWarps.size(); i++) {
			Vector<Point2D.Float> low = lowres.partialWarps.get(i), high = partialWarps.get(i);
			for (int y = 0; y < pheight; y++) {
				for (int x = 0; x < pwidth; x++) {
					Point2D.Float p = high.get(x + y*pwidth);
					// Border grid points are reset to their regular positions so image edges stay
					// pinned; interior points take the coarse position doubled, e.g. (10.5, 20) at
					// half resolution becomes (21, 40).
					if (x == 0 || y == 0 || x == pwidth - 1 || y == pheight - 1) {
						p.x = x*pwstep;
						p.y = y*phstep;
					}
					else {
						Point2D.Float q = low.get(x + y*pwidth);
						p.x = q.x*2.0f;
						p.y = q.y*2.0f;
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	Vector<Point2D.Float>[] initialisePoints() {
		Vector<Point2D.Float> initialPoints = new Vector<Point2D.Float>();
		Vector<Point2D.Float> copyPoints = new Vector<Point2D.Float>();
		for (int i = 0; i < pcount; i++) {
			Point2D.Float p = new Point2D.Float((float)Math.random()*width, (float)Math.random()*height);
			initialPoints.add(p);
			copyPoints.add(new Point2D.Float(p.x, p.y));
		}
		Vector res[] = new Vector[2];
		res[0] = initialPoints;
		res[1] = copyPoints;
		return res;
	}

    /**
     * Builds 2*pcount derivative images of mean, x then y for each control point, matching the
     * parameter layout. Ix and Iy are smoothed central differences; each coordinate is nudged by
     * shift, the warper's displacement field is read back, and field_x*Ix + field_y*Iy is scaled
     * by 1/shift. Each nudge is undone, so ptVec is unchanged on return; ptVec, iPtVec and glwarp
     * must already be set up.
     */
    public ArrayList<FloatImage[]> calculateDerivatives(FloatImage[] mean, float shift) {
    	ArrayList<FloatImage[]> derivatives = new ArrayList<FloatImage[]>();
    	FloatImage Ix[] = new FloatImage[3], Iy[] = new FloatImage[3];
    	float div_filt[] = new float[]{0.125f, 0.25f, 0.0f, -0.25f, -0.125f};
    	for (int i = 0; i < 3; i++) {
    		Ix[i] = new FloatImage(width, height);
    		Iy[i] = new FloatImage(width, height);
    		mean[i].convolve_x(Ix[i], div_filt, 2, 1);
    		mean[i].convolve_y(Iy[i], div_filt, 2, 1);
    	}
		FloatImage Wy = new FloatImage(width, height), Wx = new FloatImage(width, height);
		glwarp.setDrawWarp(true);
		for (int i = 0; i < pcount; i++) {
			Point2D.Float p = ptVec.get(i);
			p.x += shift;
			glwarp.setPoints(iPtVec, ptVec);
			FloatImage[] diff = new FloatImage[3];
			FloatImage warp[] = glwarp.getResult();
			for (int k = 0; k < 3; k++) {
				Wx = warp[0].copy();
				Wy = warp[1].copy();
				Wx.multiply(Ix[k]);
				Wy.multiply(Iy[k]);
				Wx.add(Wy);
				diff[k] = Wx.shift(0, 1.0f/shift);
			}
			derivatives.add(diff);
			p.x -= shift;
			p.y += shift;
			glwarp.setPoints(iPtVec, ptVec);
			diff = new FloatImage[3];
			warp = glwarp.getResult();
			for (int k = 0; k < 3; k++) {
				Wx = warp[0].copy();
				Wy = warp[1].copy();
				Wx.multiply(Ix[k]);
				Wy.multiply(Iy[k]);
				Wx.add(Wy);
				diff[k] = Wx.shift(0, 1.0f/shift);
			}
			derivatives.add(diff);
			p.y -= shift;
		}
		return derivatives;
    }

    /**
     * Flattens mean and every derivative with vectorise; each flattened derivative replaces the
     * preallocated row, giving one row of length 3*width*height per parameter.
     */
    TaylorSolver getTaylorSolver(FloatImage mean[], ArrayList<FloatImage[]> derivatives) {
		int length = width*height;
		double df[][] = new double[derivatives.size()][length*3];
		double f[] = vectorise(mean);
		for (int j = 0; j < derivatives.size(); j++) {
			df[j] = vectorise(derivatives.get(j));
		}
		TaylorSolver ts = new TaylorSolver(f, df);
		return ts;
    }

    /**
     * Same construction as getTaylorSolver but for CAAMSolver, which optimiseTaylor uses.
     */
    CAAMSolver getCAAMSolver(FloatImage mean[], ArrayList<FloatImage[]> derivatives) {
		int length = width*height;
		double df[][] = new double[derivatives.size()][length*3];
		double f[] = vectorise(mean);
		for (int j = 0; j < derivatives.size(); j++) {
			df[j] = vectorise(derivatives.get(j));
		}
		CAAMSolver ts = new CAAMSolver(f, df);
		return ts;
    }

    /**
     * Channel-major layout: pixel i of channel k lands at i + k*width*height; e.g. width 4, height
     * 3, channel 1 pixel 5 goes to 17. unvectorise reverses this exactly.
     */
    double[] vectorise(FloatImage[] fimg) {
		double f[] = new double[width*height*3];
		for (int k = 0; k < 3; k++) {
			for (int i = 0; i < width*height; i++) {
				f[i + k*width*height] = fimg[k].getData()[i];
			}
		}
		return f;
    }

    FloatImage[] unvectorise(double[] vec) {
		FloatImage[] fimg = new FloatImage[3];
		for (int i = 0; i < 3; i++) {
			fimg[i] = new FloatImage(width, height);
			for (int k = 0; k < width*height; k++) {
				fimg[i].getData()[k] = (float)vec[k + i*width*height];
			}
		}
		return fimg;
    }

    /**
     * Averages each grid point over all images, or over all but leaveOut when it is 0 or more;
     * e.g. five images with leaveOut 2 divide each coordinate by 4 before summing.
     */
    Vector<Point2D.Float> averagePoints(int leaveOut) {
    	int len = partialWarps.get(0).size();
    	Vector<Point2D.Float> avPoints = new Vector<Point2D.Float>();
    	for (int j = 0; j < len; j++) {
    		avPoints.add(new Point2D.Float());
    	}
    	float N = (float)partialWarps.size();
		if (leaveOut > -1)
    		N -= 1.0f;
    	for (int i = 0; i < partialWarps.size(); i++) {
			if (i != leaveOut) {
				Vector<Point2D.Float> ps = partialWarps.get(i);
				for (int j = 0; j < len; j++) {
					Point2D.Float p = ps.get(j);
					Point2D.Float q = avPoints.get(j);
					q.x += p.x/N;
					q.y += p.y/N;
				}
			}
		}
		return avPoints;
    }

    FloatImage[] calculateAverage(int leaveOut) {
    	Vector<Point2D.Float> avPts = averagePoints(leaveOut);
    	return calculateAverage(leaveOut, avPts);
    }

    /**
     * Warps each included image from its own grid onto avPts and folds it into a running mean; j
     * counts images already added, so skipping leaveOut leaves no gap in the weights. Draw modes
     * are switched off so getResult returns a picture rather than a field or mesh; on the very
     * first call glwarp is still null and setUpWarp creates it.
     */
    FloatImage[] calculateAverage(int leaveOut, Vector<Point2D.Float> avPts) {
    	FloatImage[] avFimg = new FloatImage[3];
    	for (int i = 0; i < 3; i++) {
    		avFimg[i] = new FloatImage(width, height);
    	}

		if (glwarp != null) {
			glwarp.setDrawWarp(false);
			glwarp.setDrawTriangulation(false);
		}

		// j counts only the images that are included in the running average
		int j = 0;
		for (int i = 0; i < images.size(); i++) {
			if (i != leaveOut) {
				Vector<Point2D.Float> lw = partialWarps.get(i);
				FloatImage fimg[] = new FloatImage[3];
				for (int k = 0; k < 3; k++) {
					fimg[k] = new FloatImage(width, height);
				}
				FloatImage.convertImage(images.get(i), fimg[0], fimg[1], fimg[2]);
				setUpWarp(fimg, lw, avPts);
				FloatImage[] warped = glwarp.getResult();
				for (int k = 0; k < 3; k++) {
					avFimg[k].addToAverage(warped[k], j);
				}
				j++;
			}
		}
    	return avFimg;
    }

    /**
     * The first call creates the shared warper at this instance's size; later calls recompute the
     * Delaunay mesh from the first point list and load the new image, keeping the size until
     * setSize is called.
     */
    public void setUpWarp(FloatImage[] subject, Vector<Point2D.Float> ptVec, Vector<Point2D.Float> iPtVec) {
		if (glwarp == null) {
			glwarp = new OpenGLwarp(width, height, FloatImage.reconvertImage(subject[0], subject[1], subject[2]), ptVec, iPtVec);
		}
		else {
			DelaunayTriangle tess[] = glwarp.computeTriangulation(ptVec);
			glwarp.setTriangulation(tess);
			glwarp.setPoints(ptVec, iPtVec);
			glwarp.setImage(FloatImage.reconvertImage(subject[0], subject[1], subject[2]));
		}
    }

    /**
     * SPSA path used by main: ten passes, each rebuilding the mean from all images, then fitting
     * every image in random order against the mean of the others.
     */
    void optimise(int level)  {
		double div = 20;
		int start = 0;

		for (int i = start; i < 10; i++) {
			System.out.println("Iteration " + i);
			// Mean points are computed once per pass, so grids updated during the pass only move
			// them in the next pass.
			Vector<Point2D.Float> avPts = averagePoints(-1);
			average = calculateAverage(-1, avPts);
			BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
			try {
				ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Get random order of images over which to optimise
			int order[] = getRandomOrder(images.size());
			for (int j = 0; j < images.size(); j++) {
				System.out.println("Face " + j);
				current = order[j];
				// Leave-one-out mean, aligned to the all-image mean points, becomes the target
				// that func compares against.
				average = calculateAverage(current, avPts);
				Vector<Point2D.Float> ptArr[] = initialisePoints();
				ptVec = ptArr[0];
				iPtVec = ptArr[1];
				// Both lists get the same border points, so the frame edges do not move under the
				// warp.
				OpenGLwarp.addBorderPoints(ptVec, width, height);
				OpenGLwarp.addBorderPoints(iPtVec, width, height);
				Vector<Point2D.Float> warp = partialWarps.get(current);
				FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);
				// The subject is first moved into the mean frame, and that result becomes the
				// image the control points warp, so func measures only the remaining misalignment.
				setUpWarp(subject, warp, avPts);
				subwarped = glwarp.getResult();
				setUpWarp(subwarped, ptVec, iPtVec);
				double p[] = new double[pcount*2];
				for (int k = 0; k < pcount; k++) {
					Point2D.Float q = ptVec.get(k);
					p[2*k] = q.x;
					p[2*k + 1] = q.y;
				}
				// The step width/div shrinks as div grows each pass; the other arguments go
				// straight to the inherited spsa.
				spsa(p, width/div, width/div, 1.0, 0.602, 0.101, 1.0E-8, 100);
				LinearWarp lw = getWarp(p);
				// Composes the fitted warp into the image's grid, so later passes start from the
				// accumulated warp.
				concatenate(warp, lw);
	    	}
			// div rises by 2^(1/16), about 4.4 %, per pass; with width 256 the step falls from
			// 12.8 to about 8.7 by the tenth pass, and the cap keeps it from dropping below one
			// pixel.
			div *= Math.pow(2.0, 1.0/16.0);
			if (div >= width)
				div = width;
		}
		average = calculateAverage(-1);
    	BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
		try {
			ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the top-level call releases the shared warper.
		if (level == 0) {
	    	glwarp.destroy();
	    	glwarp.dispose();
		}
    }

    /**
     * Replaces each interior grid point with lw sampled at its position; border points are skipped
     * but still counted, so i stays equal to x + y*pwidth.
     */
    void concatenate(Vector<Point2D.Float> pts, LinearWarp lw) {
		int i = 0;
		for (int y = 0; y < pheight; y++) {
			for (int x = 0; x < pwidth; x++) {
				if (x == 0 || y == 0 || y == pheight - 1 || x == pwidth - 1) {
					i++;
					continue;
				}
				Point2D.Float p = pts.get(i);
				float u[] = lw.sample(p.x, p.y);
				p.x = u[0];
				p.y = u[1];
				i++;
			}
		}
    }

    /**
     * Coarse-to-fine variant: levels below 3 first solve a half-resolution copy, so four
     * resolutions run coarsest first, each seeding the next. Five passes follow, with the
     * derivative step div shrinking by 1.1 each pass (20, about 18.2, 16.5, 15.0, 13.7).
     */
    void optimiseTaylor(int level)  {
    	if (level < 3) {
	    	lowres = getLowRes();
	    	lowres.optimiseTaylor(level + 1);
	    	// Higher resolution now initialised with results from lower resolution
	    	upsampleWarps();
	    	// The warper was created at the coarsest size, so it must be resized before this level
	    	// uses it.
	    	glwarp.setSize(width, height);
    	}
		float div = 20.0f;
		for (int i = 0; i < 5; i++) {
			System.out.println("Iteration " + i);
			Vector<Point2D.Float> avPts = averagePoints(-1);
			average = calculateAverage(-1, avPts);
			BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
			try {
				ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Get random order of images over which to optimise
			int order[] = getRandomOrder(images.size());
			for (int j = 0; j < images.size(); j++) {
				System.out.println("Face " + j);
				// This all-image mean is only saved for inspection; the leave-one-out mean below
				// replaces it.
				average = calculateAverage(-1, avPts);
				bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
				try {
					ImageIO.write(bimg, "jpeg", new File("GIR_preav_" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				current = order[j];
				/*----------------------------------
				 * Calculate the average from all but 
				 * the current image.
				 *----------------------------------*/
				average = calculateAverage(current);
				// Set up warp ready to start calculating derivatives at the identity
				Vector<Point2D.Float> ptArr[] = initialisePoints();
				ptVec = ptArr[0];
				iPtVec = ptArr[1];
				OpenGLwarp.addBorderPoints(ptVec, width, height);
				OpenGLwarp.addBorderPoints(iPtVec, width, height);
				FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);
				double p[] = new double[pcount*2];
				for (int k = 0; k < pcount; k++) {
					Point2D.Float q = ptVec.get(k);
					p[2*k] = q.x;
					p[2*k + 1] = q.y;
				}
				Vector<Point2D.Float> warp = partialWarps.get(current);
				// Warps the leave-one-out mean from the mean points into the subject's own frame,
				// so the fit runs in subject coordinates.
				setUpWarp(average, avPts, warp);
				FloatImage avwarped[] = glwarp.getResult();
		    	BufferedImage bimg3 = FloatImage.reconvertImage(avwarped[0], avwarped[1], avwarped[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_avwarp" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				setUpWarp(avwarped, ptVec, iPtVec);
				// Derivatives are taken of avwarped at the identity control points with step div.
				ArrayList<FloatImage[]> derivatives = calculateDerivatives(avwarped, div);
				CAAMSolver ts = getCAAMSolver(avwarped, derivatives);
				// Set up warp ready to warp the subject image
				glwarp.setDrawWarp(false);
				// From here the warper holds the subject image, so getWarped(p) returns the
				// subject under parameters p.
				setUpWarp(subject, iPtVec, ptVec);
				double subvec[] = vectorise(subject);
				double vec[] = vectorise(avwarped);
				// Starting score is the correlation between the warped mean and the unwarped
				// subject; an accepted step must not lower it.
				double oldNcc = CAAMSolver.ncc(vec, subvec);
				for (int k = 0; k < 10; k++) {
					// Despite its name, warpedAv is the subject under p, since the warper holds
					// the subject.
					FloatImage[] warpedAv = getWarped(p, true);
					double g[] = vectorise(warpedAv);
					double update[] = ts.getUpdate(g);
					for (int l = 0; l < 3; l++) {
						warpedAv[l].subtract(avwarped[l]);
						// Residual is shifted by 128 so both signs show in the saved picture; g
						// was taken before this change.
						warpedAv[l] = warpedAv[l].shift(128.0f, 1.0f);
					}
			    	bimg3 = FloatImage.reconvertImage(warpedAv[0], warpedAv[1], warpedAv[2]);
					try {
						ImageIO.write(bimg3, "jpeg", new File("GIR_error" + level + "_" + i + "_" + j + "_" + k + ".jpg"));
					} catch (IOException e) {
						e.printStackTrace();
					}
					LinearWarp lw = getWarp(p, true);
					double q[] = new double[p.length];
					// The solver's update is applied at each reference point and then mapped
					// through the current warp lw, composing the step with the warp so far instead
					// of adding it to p.
					for (int l = 0; l < pcount; l++) {
						Point2D.Float P = iPtVec.get(l);
						float u[] = lw.sample((float)(P.x + update[2*l]), (float)(P.y + update[2*l + 1]));
						q[2*l] = u[0];
						q[2*l + 1] = u[1];
					}
					warpedAv = getWarped(q, true);
					subvec = vectorise(warpedAv);
					double ncc = CAAMSolver.ncc(vec, subvec);
					int its = 0;
					int maxCount = 10;
					// Backtracking: q moves halfway back toward p until the correlation is no
					// lower; e.g. p=10, q=18 tries 14, 12, 11, …; after ten halvings the fit of
					// this image stops with p unchanged.
					while (ncc < oldNcc && its < maxCount) {
						for (int l = 0; l < pcount*2; l++) {
							q[l] = (p[l] + q[l])*0.5;
						}
						// Halve update
						warpedAv = getWarped(q, true);
						subvec = vectorise(warpedAv);
						ncc = CAAMSolver.ncc(vec, subvec);
						its++;
					}
					if (its == maxCount) {
						System.out.println("Update failed, moving on");
						break;
					}
					else {
						System.out.println("nnc = " + ncc + ", oldNcc = " + oldNcc);
						p = q;
						oldNcc = ncc;
					}
				}
				LinearWarp lw = getWarp(p, true);
				FloatImage[] testWarp = getWarped(p, true);
				for (int l = 0; l < 3; l++) {
					// The fitted subject is folded into avwarped as if it were the last image,
					// only for the saved postav picture.
					avwarped[l].addToAverage(testWarp[l], images.size() - 1);
				}
		    	bimg3 = FloatImage.reconvertImage(testWarp[0], testWarp[1], testWarp[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_testwarp" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				bimg3 = FloatImage.reconvertImage(avwarped[0], avwarped[1], avwarped[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_postav" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				Vector<Point2D.Float> pts = partialWarps.get(current);
				// Composes the fitted warp into the subject's grid; avPts is not recomputed until
				// the next pass.
				concatenate(pts, lw);
				output(subject, pts, "GIR_params" + level + "_" + i + "_" + j + ".jpg");
				setUpWarp(subject, pts, avPts);
				testWarp = glwarp.getResult();
				for (int l = 0; l < 3; l++) {
					// Same update for the leave-one-out mean, again only for saved pictures;
					// average is rebuilt for the next image.
					average[l].addToAverage(testWarp[l], images.size() - 1);
				}
		    	bimg3 = FloatImage.reconvertImage(testWarp[0], testWarp[1], testWarp[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_ttestwarp" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				bimg3 = FloatImage.reconvertImage(avwarped[0], avwarped[1], avwarped[2]);
				try {
					ImageIO.write(bimg3, "jpeg", new File("GIR_ppostav" + level + "_" + i + "_" + j + ".jpg"));
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
			div /= 1.1;
		}
		average = calculateAverage(-1);
    	BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
		try {
			ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (level == 0) {
	    	glwarp.destroy();
	    	glwarp.dispose();
		}
    }

	/**
	 * Draws each point as a small green circle centred on it and saves a JPEG; write failures are
	 * only printed.
	 */
	public void output(FloatImage fimg[], Vector<Point2D.Float> pts, String fname) {
		// Put face into image to draw points on to
    	BufferedImage bimg = FloatImage.reconvertImage(fimg[0], fimg[1], fimg[2]);
    	
    	Graphics gr = bimg.getGraphics();
	    gr.setColor(Color.green);
	    for (int l = 0; l < pts.size(); l++) {
			//put point into drawn image
			Point2D.Float p = pts.get(l);
			gr.drawOval((int)(p.x - 1), (int)(p.y - 1), 2, 2);
	    }
		try {
			ImageIO.write(bimg, "jpeg", new File(fname));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Starts from 0..size-1 and only swaps slots, so the result holds every index exactly once;
     * size 0 gives an empty array.
     */
    static int[] getRandomOrder(int size) {
		int[] order = new int[size];
		for (int i = 0; i < size; i++)
		    order[i] = i;
		for (int i = 0; i < size; i++) {
		    int v = (int)(size*Math.random());
		    int tmp = order[i];
		    order[i] = order[v];
		    order[v] = tmp;
		}
		return order;
    }

	public double func(double[] params) {
		return func(params, false);
	}

	FloatImage[] getWarped(double[] params) {
		return getWarped(params, false);
	}

	/**
	 * Writes params into the first pcount moving points and returns the warper's loaded image
	 * under them, with draw modes off so a picture comes back.
	 */
	FloatImage[] getWarped(double[] params, boolean overlap) {
		glwarp.setDrawWarp(false);
		glwarp.setDrawTriangulation(false);
		for (int k = 0; k < pcount; k++) {
			Point2D.Float p = ptVec.get(k);
			p.x = (float)params[2*k];
			p.y = (float)params[2*k + 1];
		}
		glwarp.setPoints(ptVec, iPtVec);
		FloatImage diff[] = glwarp.getResult();
		return diff;
	}

	LinearWarp getWarp(double[] params) {
		return getWarp(params, false);
	}

	/**
	 * Builds a dense LinearWarp: ptVec is set from params, the warper switches to
	 * displacement-field mode, and the two field channels are converted. drawWarp is left on, so
	 * images must then be fetched through getWarped, which turns it off.
	 */
	LinearWarp getWarp(double[] params, boolean overlap) {
		LinearWarp lw = new LinearWarp(width, height, width, height, true);
		for (int k = 0; k < pcount; k++) {
			Point2D.Float p = ptVec.get(k);
			p.x = (float)params[2*k];
			p.y = (float)params[2*k + 1];
		}
		glwarp.setPoints(iPtVec, ptVec);
		glwarp.setDrawWarp(true);
		FloatImage warpFimg[] = glwarp.getResult();
		lw.reconvert(warpFimg[0], warpFimg[1]);
		return lw;
	}

	/**
	 * Warps any given channels on the CPU through the LinearWarp instead of using the warper's
	 * loaded image.
	 */
	FloatImage[] getWarped(double[] params, FloatImage[] fimg) {
		LinearWarp lw = getWarp(params);
		FloatImage diff[] = new FloatImage[3];
		for (int k = 0; k < 3; k++) {
			diff[k] = lw.warpFloatImage(fimg[k]);
		}
		return diff;
	}

	/**
	 * Sums squared differences between the warper's image under params and average over three
	 * channels, divided by width*height*3*256²; e.g. a uniform difference of 16 gives 256/65536 ≈
	 * 0.0039.
	 */
	public double func(double[] params, boolean display) {
		FloatImage[] diff = getWarped(params);
		double error = 0;
		for (int k = 0; k < 3; k++) {
			diff[k].subtract(average[k]);
			error += diff[k].dotProduct(diff[k]);
		}
		error /= (width*height*3.0*256.0*256.0);
		if (display) {
			System.out.println("\nError = " + error);
		}
		return error;
	}

	/**
	 * Prints the error for params; the returned value is discarded.
	 */
	public void onIteration(double[] params) {
		func(params, true);
	}

    /**
     * Reads whitespace-separated tokens from the file named by args[0] in pairs: the first of each
     * pair is an image path and the second is skipped. Unreadable images are reported and left
     * out, then SPSA registration runs with 10 control points on a 65×65 grid.
     */
    public static void main(String[] args) throws FileNotFoundException {
		ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    	
		Scanner sc = new Scanner(new File(args[0]));
		while (sc.hasNext()) {
			String iname = sc.next();
		    try {
				BufferedImage img = ImageIO.read(new File(iname));
				if (img != null) images.add(img);
				else System.err.println("Unsupported image format: " + iname);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    sc.next();
		}
		sc.close();
		GLGroupwiseImageRegistration gir = new GLGroupwiseImageRegistration(images, 10, 65, 65);
		gir.optimise(0);
    }
}

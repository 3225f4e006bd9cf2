/*
 * Registers a set of colour images to one another by giving each image its own MultiscaleWarp and
 * repeatedly refining it so the warped image matches the average of the other warped images. Each
 * refinement picks random control points and moves them. The moves come from SPSA or Powell
 * through the inherited optimiser and func, or from a linearised CAAMSolver step with step-halving
 * in optimiseTaylor. The resulting local warp is then concatenated onto that image's stored warp.
 * optimise and optimiseTaylor first solve a reduced copy recursively, upsample its warps, and
 * normalise all warps against their average after each pass. The fields current, subject, average,
 * pts, initialPts and newWarp are shared state that must be set before func or getWarp run, and
 * progress is written as JPEG, .fimg and text files in the working directory.
 */
package DalvoZo.mdl;

import Facemorph.BigMat;
import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.Powell;
import Facemorph.PowellException;
import Facemorph.aam.CAAMSolver;
import Facemorph.aam.TaylorSolver;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * Extends Powell so the inherited spsa and powell searches can be run on control-point vectors,
 * with func(double[]) as the value they evaluate.
 */
public class GroupwiseImageRegistration extends Powell
{
    /**
     * Index i of this list lines up with index i of partialWarps.
     */
    ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    /**
     * One warp per image that maps it into the common frame; calculateAverage, getWarped and the
     * objective all read it, and each refinement step concatenates onto it in place.
     */
    ArrayList<MultiscaleWarp> partialWarps = new ArrayList<MultiscaleWarp>();

    /**
     * Number of random control points per local warp; parameter vectors hold 2*pcount values, x of
     * point k at 2k and y at 2k+1.
     */
    int pcount;
    /**
     * Taken from the first image and used as the size of every image, warp and vector in this
     * class.
     */
    int width;
    int height;

    /**
     * getWarped reads this, so it must be set before the optimiser evaluates func.
     */
    int current; // current image being registered

    /**
     * Three channels of the current average, usually leave-one-out; calculateAverage callers,
     * including calculateObjectiveFunction, overwrite it.
     */
    FloatImage[] average = new FloatImage[3];

    /**
     * Channels of image current, refilled by convertImage before each refinement; writeWarps and
     * calculateObjectiveFunction also overwrite them.
     */
    FloatImage[] subject = new FloatImage[3];

    /**
     * Subject channels after its stored warp; the slots stay null until optimiseTaylor or
     * writeWarps fills them.
     */
    FloatImage[] subwarped = new FloatImage[3];

    /**
     * Moving control points; calculateDerivatives nudges them and restores them before returning.
     */
    Point2D.Float[] pts;
    /**
     * Fixed source positions for every local warp built by getWarp and calculateDerivatives; they
     * are separate objects from pts, so moving pts leaves them in place.
     */
    Point2D.Float[] initialPts;

    /**
     * Reusable target for concatenation in getWarped; it is null until optimise, optimiseTaylor or
     * optimisePowell creates it.
     */
    MultiscaleWarp newWarp;

    /**
     * Numbers the GIR_iteration images written when func displays.
     */
    int count = 0;

    /**
     * Reduced-resolution registration solved before this level and read by upsampleWarps.
     */
    GroupwiseImageRegistration lowres;

    /**
     * Multiplies func's normalised error; optimise sets it to 1000*(4-level).
     */
    double scaleFactor;

    /**
     * Opened in append mode, written and closed on each pass of optimiseTaylor; being static, it
     * is shared by every resolution level.
     */
    static FileWriter fw;

    /**
     * The list must not be empty, since get(0) supplies the size. One point set is drawn and
     * reused for every image's starting warp.
     */
    public GroupwiseImageRegistration (ArrayList<BufferedImage> images, int pcount)
    {
        this.images = images;
        this.pcount = pcount;

        this.width = images.get(0).getWidth();
        this.height = images.get(0).getHeight();

        // Both arrays hold the same coordinates, so each starting warp is interpolated with every
        // control point mapped onto itself.
        Point2D.Float[][] pts = initialisePoints();

        for (int i = 0; i < images.size(); i++) {
            MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);
            lw.interpolate(pcount, pts[0], pts[1], true);
            partialWarps.add(lw);
        }

        // Only subject is allocated here; average and subwarped are filled later by the methods
        // that use them.
        for (int k = 0; k < 3; k++) {
            subject[k] = new FloatImage(width, height);
        }
    }

    /**
     * Converts each image to three float channels, smooths and reduces each channel with a 1-2-1
     * binomial filter, converts back, and wraps the results in a new registration with the same
     * pcount. Its warps start from their own random points.
     */
    GroupwiseImageRegistration getLowRes()
    {
        ArrayList<BufferedImage> smallImages = new ArrayList<BufferedImage>();

        for (BufferedImage img: images) {
            FloatImage[] fimg = new FloatImage[3];
            FloatImage[] small = new FloatImage[3];
            for (int k = 0; k < 3; k++) {
                fimg[k] = new FloatImage();
                small[k] = new FloatImage();
            }
            FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
            
            // The weights sum to 1, so a flat region of value 100 stays 100 after filtering.
            float[] filter = { 0.25f, 0.50f, 0.25f };
            for (int k = 0; k < 3; k++) {
                small[k].reduce(fimg[k], filter, 1);
            }
            
            BufferedImage smallImg = FloatImage.reconvertImage(small[0], small[1], small[2]);
            smallImages.add(smallImg);
        }

        return new GroupwiseImageRegistration(smallImages, pcount);
    }

    /**
     * Needs lowres already optimised and holding one warp per image, which getLowRes guarantees.
     * Low-res pixel (x,y) becomes high-res source point (2x,2y), and its low.get value is doubled
     * for the destination. For example, pixel (3,5) with value (3.5,5.25) becomes (6,10) →
     * (7,10.5). Each high-res warp is then rebuilt from all of these pairs.
     */
    void upsampleWarps()
    {
        // The source grid is the same for every warp, so it is built once; the dest objects are
        // overwritten for each warp.
        Point2D.Float[] source = new Point2D.Float[lowres.width * lowres.height];
        Point2D.Float[] dest = new Point2D.Float[lowres.width * lowres.height];

        int j = 0;
        for (int y = 0; y < lowres.height; y++) {
            for (int x = 0; x < lowres.width; x++) {
                source[j] = new Point2D.Float(2*x, 2*y);
                dest[j] = new Point2D.Float();
                j++;
            }
        }

        for (int i = 0; i < partialWarps.size(); i++) {
            MultiscaleWarp low = lowres.partialWarps.get(i);
            MultiscaleWarp high = partialWarps.get(i);

            j = 0;
            for (int y = 0; y < lowres.height; y++) {
                for (int x = 0; x < lowres.width; x++) {
                    float[] u = low.get(x, y);
                    dest[j].x = 2 * u[0];
                    dest[j].y = 2 * u[1];
                    j++;
                }
            }

            high.interpolate(source.length, source, dest, false);

            // Picks a random low-res pixel and prints its doubled value beside the high-res value
            // at the matching point as a console spot check of the upsampling.
            int x = (int) (Math.random() * low.width);
            int y = (int) (Math.random() * low.height);
            int X = x * 2;
            int Y = y * 2;

            float[] u = low.get(x, y);
            float[] v = high.get(X, Y);
               
            u[0] *= 2;
            u[1] *= 2;

            System.out.println("u = " + u[0] + ", " + u[1]);
            System.out.println("v = " + v[0] + ", " + v[1]);
        }
    }

    /**
     * Draws pcount points uniformly in [0,width)x[0,height) and a second array of distinct Point
     * objects with equal coordinates. Callers move the first and keep the second fixed. Each call
     * gives a fresh layout, so successive refinements act at different places in the image.
     */
    Point2D.Float[][] initialisePoints()
    {
        Point2D.Float[] initialPoints = new Point2D.Float[pcount];
        Point2D.Float[] copyPoints = new Point2D.Float[pcount];

        for (int i = 0; i < pcount; i++) {
            initialPoints[i] = new Point2D.Float((float) Math.random() * width, (float) Math.random() * height);
            copyPoints[i] = new Point2D.Float(initialPoints[i].x, initialPoints[i].y);
        }

        Point2D.Float[][] res = { initialPoints, copyPoints };

        return res;
    }

    /**
     * Returns 2*pcount channel triples ordered x of point 0, y of point 0, x of point 1 and so on,
     * matching the parameter layout. For each coordinate it moves one point by shift and builds
     * the warp from initialPts to pts. It then forms Wx*Ix + Wy*Iy per channel from the warp field
     * and the image gradients. pts and initialPts must already be set.
     */
    public ArrayList<FloatImage[]> calculateDerivatives(FloatImage[] fimg, float shift) 
    {
        ArrayList<FloatImage[]> derivatives = new ArrayList<FloatImage[]>();
        MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);

        // Find the image derivatives
        FloatImage[] Ix = new FloatImage[3];
        FloatImage[] Iy = new FloatImage[3];
        // The outer taps ±0.125 and inner taps ±0.25 cancel on a constant image, so flat regions
        // give zero gradient.
        float[] div_filt = { 0.125f, 0.25f, 0.0f, -0.25f, -0.125f };

        for (int i = 0; i < 3; i++) {
            Ix[i] = new FloatImage(width, height);
            Iy[i] = new FloatImage(width, height);
            fimg[i].convolve_x(Ix[i], div_filt, 2, 1);
            fimg[i].convolve_y(Iy[i], div_filt, 2, 1);
        }

        // Find the warp derivatives
        FloatImage Wy = new FloatImage(width, height);
        FloatImage Wx = new FloatImage(width, height);

        // lw is reused for every perturbation; each interpolate call rebuilds it from the current
        // pts.
        for (int i = 0; i < pcount; i++) {
            
            // X
            pts[i].x += shift;
            lw.interpolate(pcount, initialPts, pts, true);

            FloatImage[] diff = new FloatImage[3];
            for (int k = 0; k < 3; k++) {
                // Conversion sits inside the channel loop because multiply and add overwrite Wx in
                // place; reusing it would weight channel 1 by data already weighted for channel 0.
                lw.convert(Wx, Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);

                // Scales by the reciprocal of the step, giving a difference quotient; a step of 20
                // gives a factor of 0.05.
                diff[k] = Wx.shift(0.0f, 1.0f / shift);
            }
            derivatives.add(diff);

            // Y
            diff = new FloatImage[3];
            pts[i].x -= shift;
            pts[i].y += shift;
            lw.interpolate(pcount, initialPts, pts, true);

            for (int k = 0; k < 3; k++) {
                lw.convert(Wx, Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);

                diff[k] = Wx.shift(0.0f, 1.0f / shift);
            }
            derivatives.add(diff);
            pts[i].y -= shift;
        }

        return derivatives;
    }

    /**
     * Uses subwarped as the reference vector and one derivative image per row, so subwarped must
     * be filled first.
     */
    TaylorSolver getTaylorSolver(ArrayList<FloatImage[]> derivatives)
    {
        int length = width * height;
        // These preallocated rows are replaced by the arrays vectorise returns.
        double[][] df = new double[derivatives.size()][length * 3];
        double[] f = vectorise(subwarped);
        
        for (int j = 0; j < derivatives.size(); j++) {
            df[j] = vectorise(derivatives.get(j));
        }
        
        TaylorSolver ts = new TaylorSolver(f, df);

        return ts;
    }

    /**
     * Same layout as getTaylorSolver but around start; optimiseTaylor passes average together with
     * average's own derivatives, so the solver is linearised around the average.
     */
    CAAMSolver getCAAMSolver(FloatImage[] start, ArrayList<FloatImage[]> derivatives)
    {
        int length = width * height;
        double[][] df = new double[derivatives.size()][length * 3];
        double[] f = vectorise(start);
        
        for (int j = 0; j < derivatives.size(); j++) {
            df[j] = vectorise(derivatives.get(j));
        }
        
        CAAMSolver ts = new CAAMSolver(f, df);

        return ts;
    }

    /**
     * Channel-major layout with each channel at offset k*width*height. With width 4 and height 3,
     * pixel 5 of channel 2 lands at 5 + 2*12 = 29.
     */
    double[] vectorise(FloatImage[] fimg)
    {
        double[] f = new double[width * height * 3];

        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < width*height; i++) {
                f[i + k*width*height] = fimg[k].getData()[i];
            }
        }

        return f;
    }

    /**
     * Inverse of vectorise, building new images and narrowing each value to float.
     */
    FloatImage[] unvectorise(double[] vec)
    {
        FloatImage[] fimg = new FloatImage[3];
        for (int i = 0; i < 3; i++) {
            fimg[i] = new FloatImage(width, height);
            for (int k = 0; k < width * height; k++) {
                fimg[i].getData()[k] = (float) vec[k + i * width * height];
            }
        }

        return fimg;
    }

    /**
     * Warps each included image with its stored warp and folds it into a running mean through
     * addToAverage, with j counting images already added so the skipped one does not count. With 4
     * images and leaveOut 2, images 0, 1 and 3 are added with j = 0, 1, 2. Passing -1 averages all
     * images. Images are re-decoded on every call.
     */
    FloatImage[] calculateAverage(int leaveOut)
    {
        FloatImage[] avFimg = new FloatImage[3];
        for (int i = 0; i < 3; i++) {
            avFimg[i] = new FloatImage(width, height);
        }

        int j = 0;
        for (int i = 0; i < images.size(); i++) {

            if (i == leaveOut) continue;

            MultiscaleWarp lw = partialWarps.get(i);
            FloatImage[] fimg = new FloatImage[3];
            for (int k = 0; k < 3; k++) {
                fimg[k] = new FloatImage(width, height);
            }

            FloatImage.convertImage(images.get(i), fimg[0], fimg[1], fimg[2]);

            for (int k = 0; k < 3; k++) {
                fimg[k] = lw.warpFloatImage(fimg[k]);
                avFimg[k].addToAverage(fimg[k], j);
            }
            j++;
        }

        return avFimg;
    }

    /**
     * Below level 3 it solves a reduced copy first and upsamples its warps, so a call at level 0
     * runs four levels, coarsest first. Each of the 30 passes visits the images in random order,
     * runs SPSA on 2*pcount coordinates from fresh random points, concatenates the result, and
     * then normalises all warps.
     */
    void optimise(int level)
    {
        if (level < 3) {
            lowres = getLowRes();
            lowres.optimise(level + 1);
            upsampleWarps();
        }

        // Level 0 gives 4000 and level 3 gives 1000.
        scaleFactor = 1000 * (4 - level);

        newWarp = new MultiscaleWarp(width, height, width, height);

        double div = 5.0;

        for (int i = 0; i < 30; i++) {

            System.out.println("Iteration " + i);

            // The full average is only written out as a progress image; it is replaced by a
            // leave-one-out average before any image is refined.
            average = calculateAverage(-1);

            BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
            } 
            catch (IOException e) {
                e.printStackTrace();
            }

            int[] order = getRandomOrder(images.size());

            for (int j = 0; j < images.size(); j++) {
                System.out.println("Face " + j);
                current = order[j];
                // Leaving the image out keeps it from being compared with itself.
                average = calculateAverage(current);

                Point2D.Float[][] ptArr = initialisePoints();
                pts = ptArr[0];
                initialPts = ptArr[1];

                // func reads subject, so it must be filled before spsa runs.
                FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);

                double[] p = new double[pcount * 2];

                for (int k = 0; k < pcount; k++) {
                    p[2 * k] = pts[k].x;
                    p[2 * k + 1] = pts[k].y;
                }

                // div is supplied for two of spsa's arguments; the remaining constants are passed
                // as they stand.
                spsa(p, div, div, 1.0, 0.602, 0.101, 1e-10, 100);

                MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);

                for (int k = 0; k < pcount; k++) {
                    pts[k].x = (float) p[2 * k];
                    pts[k].y = (float) p[2 * k + 1];
                }

                // Source is the fixed initialPts and destination is the optimised pts.
                lw.interpolate(pcount, initialPts, pts, true);

                // Tell original warp about all the changes we've made
                MultiscaleWarp warp = partialWarps.get(current);
                // The receiver takes the result, as newWarp does in getWarped, so the stored warp
                // is updated in place and later averages see the change.
                warp.concatenate(warp, lw);

            }

            // Normalisation runs after every full pass over the images.
            normaliseWarps();
        }

        average = calculateAverage(-1);

        BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
        } 
        catch (IOException e) {
            e.printStackTrace();
        }

        // Writes each image's warped JPEG and warp fields for this level.
        writeWarps(level);
    }

    /**
     * Uses the same coarse-to-fine recursion as optimise, with 10 passes. For each image it
     * projects its warp onto the other warps, linearises the average by finite differences, and
     * takes up to 10 CAAMSolver steps checked by ncc. It then concatenates the result and
     * refreshes the dot products. The derivative step div starts at 20 and is divided by 1.1 after
     * each pass, giving about 18.18, 16.53 and so on.
     */
    void optimiseTaylor(int level)
    {
        // This average is written before recursion and upsampling, so it shows the images under
        // the warps as constructed.
        average = calculateAverage(-1);
        BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_nowarp_av_" + level + ".jpg"));
        } 
        catch (IOException e) {
            e.printStackTrace();
        }

        if (level < 3) {
            lowres = getLowRes();
            lowres.optimiseTaylor(level + 1);
            upsampleWarps();
        }

        newWarp = new MultiscaleWarp(width, height, width, height);

        float div = 20;

        // The dot products are computed before the loop and kept up to date as the warps
        // change, so projectWarp always rebuilds warps from current values.
        BigMat wdp = warpDotProducts();

        for (int i = 0; i < 10; i++) {

            System.out.println("Iteration " + i);

            // This overwrites average and subject, which is why average is recomputed just below.
            double error = calculateObjectiveFunction();
    
            // Each line has the form "level, iteration, error", and lines from all levels and
            // earlier runs accumulate in the same file; a write failure ends the program.
            try {
                fw = new FileWriter("GIR_error.txt", true);
                fw.write("" + level + ", " + i + ", " + error + "\n");
                fw.flush();
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(-1);
            }
            
            average = calculateAverage(-1);

            bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_" + level + "_" + i + ".jpg"));
            } 
            catch (IOException e) {
                e.printStackTrace();
            }

            int[] order = getRandomOrder(images.size());

            for (int j = 0; j < images.size(); j++) {
                System.out.println("Face " + j);
                current = order[j];
                average = calculateAverage(current);

                // Replaces the image's warp with a combination of the others before refining it,
                // so at least two images are needed.
                projectWarp(wdp, current);

                Point2D.Float[][] ptArr = initialisePoints();
                pts = ptArr[0];
                initialPts = ptArr[1];

                FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);

                double[] p = new double[pcount * 2];

                for (int k = 0; k < pcount; k++) {
                    p[2 * k] = pts[k].x;
                    p[2 * k + 1] = pts[k].y;
                }

                // subwarped is the subject under its stored, now projected, warp; the steps below
                // warp it further.
                MultiscaleWarp lw = partialWarps.get(current);
                for (int k = 0; k < 3; k++) {
                    subwarped[k] = lw.warpFloatImage(subject[k]);
                }

                // Derivatives are taken of the average, not the subject, and are computed once per
                // image and reused for all 10 steps.
                ArrayList<FloatImage[]> derivatives = calculateDerivatives(average, div);
                CAAMSolver ts = getCAAMSolver(average, derivatives);

                double[] subvec = vectorise(subwarped);
                double[] vec = vectorise(average);

                // Baseline similarity before any extra warp; a step is kept only if it does not
                // lower this.
                double oldNcc = CAAMSolver.ncc(vec, subvec);

                for (int k = 0; k < 10; k++) {

                    // p starts equal to initialPts, so the first warp maps each control point onto
                    // itself.
                    MultiscaleWarp warp = getWarp(p);
                    
                    FloatImage[] warpedAv = new FloatImage[3];
                    
                    for (int l = 0; l < 3; l++) {
                        warpedAv[l] = warp.warpFloatImage(subwarped[l]);
                    }
                    
                    double[] g = vectorise(warpedAv);
                    // update is read in pairs per control point, in the same layout as p.
                    double[] update = ts.getUpdate(g);

                    // The difference offset by 128 is only for the error image; g was already
                    // vectorised, so the update is unaffected.
                    for (int l = 0; l < 3; l++) {
                        warpedAv[l].subtract(average[l]);
                        warpedAv[l] = warpedAv[l].shift(128, 1.0f);
                    }

                    bimg = FloatImage.reconvertImage(warpedAv[0], warpedAv[1], warpedAv[2]);
                        
                    try {
                        ImageIO.write(bimg, "jpeg", new File("GIR_error" + level + "_" + i + "_" + j + "_" + k + ".jpg"));
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    Point2D.Float[] newPts = new Point2D.Float[pcount];
                    double[] q = new double[pcount * 2];
                    // Nothing in this loop writes pts, so it keeps the starting positions. The
                    // step is added there and then carried through the current warp by sample,
                    // composing the new step with what p already encodes.
                    for (int l = 0; l < pcount; l++) {
                        newPts[l] = new Point2D.Float((float) (pts[l].x + update[2*l]), (float) (pts[l].y + update[2*l+1]));
                        float [] u = warp.sample(newPts[l].x, newPts[l].y);
                        newPts[l].x = u[0];
                        newPts[l].y = u[1];
                        q[2*l] = u[0];
                        q[2*l+1] = u[1];
                    }
                    
                    warp = getWarp(q);
                    
                    warpedAv = new FloatImage[3];
                    for (int l = 0; l < 3; l++) {
                        warpedAv[l] = warp.warpFloatImage(subwarped[l]);
                    }
                    
                    subvec = vectorise(warpedAv);
                    double ncc = CAAMSolver.ncc(vec, subvec);

                    int its = 0;
                    int maxCount  = 10;
                    
                    // Each halving moves q halfway back toward p; for p = 10 and q = 14 the tries
                    // go 12, 11, 10.5 and so on.
                    while (ncc < oldNcc && its < maxCount) {
                        
                        for (int l = 0; l < pcount*2; l++) {
                            q[l] = (p[l] + q[l]) * 0.5;
                        }
                        
                        warp = getWarp(q);
                        warpedAv = new FloatImage[3];
                        for (int l = 0; l < 3; l++) {
                            warpedAv[l] = warp.warpFloatImage(subwarped[l]);
                        }
                        subvec = vectorise(warpedAv);
                        ncc = CAAMSolver.ncc(vec, subvec);

                        its++;
                    }
                    
                    // Leaves after ten halvings even when the tenth one brought ncc back above
                    // oldNcc; p keeps its last accepted value.
                    if (its == maxCount) {
                        System.out.println("Update failed, moving on");
                        break;
                    }
                    
                    System.out.println("nnc = " + ncc + ", oldNcc = " + oldNcc);

                    // p and q now share one array; the next step builds a fresh q, so the two do
                    // not interfere.
                    p = q;
                    oldNcc = ncc;
                }

                lw = getWarp(p);

                // Tell original warp about all the changes we've made
                MultiscaleWarp warp = partialWarps.get(current);
                warp.concatenate(warp, lw);
                // Refreshes row and column current so the next projectWarp call sees this change.
                updateDotPoducts(current, wdp);

                // Uses the stored warp after concatenation, so these outputs show the image in the
                // common frame.
                for (int k = 0; k < 3; k++) {
                    subwarped[k] = warp.warpFloatImage(subject[k]);
                }

                bimg = FloatImage.reconvertImage(subwarped[0], subwarped[1], subwarped[2]);
                try {
                    ImageIO.write(bimg, "jpeg", new File("GIR_rewarp" + level + "_" + i + "_" + j + ".jpg"));
                } 
                catch (IOException e) {
                    e.printStackTrace();
                }

                FloatImage Wx = new FloatImage(width, height);
                FloatImage Wy = new FloatImage(width, height);
                warp.convert(Wx, Wy);
                Wx.write("GIR_warp_x" + level + "_" + i + "_" + j + ".fimg");
                Wy.write("GIR_warp_y" + level + "_" + i + "_" + j + ".fimg");

            }

            div /= 1.1;
            normaliseWarps();
            // Normalisation changes every warp, so the whole matrix is rebuilt rather than
            // patched.
            wdp = warpDotProducts();
        }

        average = calculateAverage(-1);

        bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final" + level + ".jpg"));
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each image it writes the warped JPEG and the x and y warp fields; subject and subwarped
     * are overwritten, and Wx and Wy are reused across images.
     */
    void writeWarps(int level)
    {
        FloatImage Wx = new FloatImage(width, height);
        FloatImage Wy = new FloatImage(width, height);
        
        for (int i = 0; i < images.size(); i++) {
            MultiscaleWarp warp = partialWarps.get(i);
            
            FloatImage.convertImage(images.get(i), subject[0], subject[1], subject[2]);
            
            for (int k = 0; k < 3; k++) {
                subwarped[k] = warp.warpFloatImage(subject[k]);
            }

            BufferedImage bimg = FloatImage.reconvertImage(subwarped[0], subwarped[1], subwarped[2]);

            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_rewarp" + level + "_" + i + ".jpg"));
            } 
            catch (IOException e) {
                e.printStackTrace();
            }

            warp.convert(Wx, Wy);
            Wx.write("GIR_warp_x" + level + "_" + i + ".fimg");
            Wy.write("GIR_warp_y" + level + "_" + i + ".fimg");
        }
    }

    /**
     * Sums, over all images and channels, the squared difference between each warped image and the
     * average of the others. Unlike func, the sum is not normalised or scaled. As side effects it
     * leaves average and subject holding the last image's values.
     */
    double calculateObjectiveFunction()
    {
        double error = 0.0;

        for (int i = 0; i < images.size(); i++) {
            average = calculateAverage(i);
            
            MultiscaleWarp warp = partialWarps.get(i);

            FloatImage.convertImage(images.get(i), subject[0], subject[1], subject[2]);

            FloatImage[] diff = new FloatImage[3];
            for (int k = 0; k < 3; k++) {
                diff[k] = warp.warpFloatImage(subject[k]);
                diff[k].subtract(average[k]);
                
                error += diff[k].dotProduct(diff[k]);
            }
        }

        return error;
    }

    /**
     * Averages the values get returns at each pixel over all warps, then builds a warp from the
     * pixel grid to those means. Two warps sending (10,10) to (12,10) and (8,11) give (10,10.5).
     * partialWarps must not be empty, since N is the divisor.
     */
    MultiscaleWarp averageWarps()
    {
        MultiscaleWarp avWarp = new MultiscaleWarp(width, height, width, height);

        Point2D.Float[] source = new Point2D.Float[width * height];
        Point2D.Float[] dest = new Point2D.Float[width * height];

        int i = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                source[i] = new Point2D.Float(x, y);
                dest[i] = new Point2D.Float(0.0f, 0.0f);
                i++;
            }
        }

        float N = partialWarps.size();

        for (MultiscaleWarp w : partialWarps) {
            i = 0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float[] u = w.get(x, y);
                    dest[i].x += u[0]/N;
                    dest[i].y += u[1]/N;
                    i++;
                }
            }
        }

        avWarp.interpolate(source.length, source, dest, false);

        return avWarp;
    }

    /**
     * avWarp is computed once before any warp changes; recomputing it inside the loop would
     * measure later warps against an average that already includes normalised ones. Each warp is
     * rebuilt to map avWarp's value at a pixel to its own value at that pixel, dividing out the
     * shared part. The arrays are fully overwritten for each warp.
     */
    void normaliseWarps()
    {
        MultiscaleWarp avWarp = averageWarps();

        Point2D.Float[] source = new Point2D.Float[width * height];
        Point2D.Float[] dest = new Point2D.Float[width * height];

        int i = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                source[i] = new Point2D.Float(0.0f, 0.0f);
                dest[i] = new Point2D.Float(0.0f, 0.0f);
                i++;
            }
        }

        for (MultiscaleWarp w: partialWarps) {
            i = 0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float[] u = w.get(x, y);
                    float[] v = avWarp.get(x, y);
                    dest[i].x = u[0];
                    dest[i].y = u[1];
                    source[i].x = v[0];
                    source[i].y = v[1];
                    i++;
                }
            }

            w.interpolate(source.length, source, dest, false);
        }
    }

    /**
     * dotProducts must be current for every warp. subMat(current, current) serves as an
     * (n-1)-square system matching vec, the products of the current warp with each other warp.
     * Solving it gives the least-squares coefficients of the current warp in the span of the
     * others under warpDotProduct. The shift fields are then replaced by that combination. With 3
     * images and current 1, vec is [G(1,0), G(1,2)] and res is applied to warps 0 and 2 in that
     * order.
     */
    void projectWarp(BigMat dotProducts, int current)
    {
        BigMat subMat = dotProducts.subMat(current, current);

        double[] vec = new double[partialWarps.size() - 1];

        int j = 0;
        
        MultiscaleWarp w = partialWarps.get(current);
        
        for (int i = 0; i < partialWarps.size(); i++) {
            if (i == current) continue;
            vec[j] = dotProducts.get(current, i);
            j++;
        }
        
        BigMat V = new BigMat(subMat.getWidth(), subMat.getHeight());
        double[] diag = new double[vec.length];
        subMat.svdcmp(V, diag);
        
        double[] res = new double[vec.length];
        subMat.svbksb(diag, V, vec, res, 0.0001);

        j = 0;

        // Fresh arrays start at zero, so the += below builds the sum from nothing; only xshift and
        // yshift are replaced.
        w.xshift = new float[w.width * w.height];
        w.yshift = new float[w.width * w.height];

        for (int i = 0; i < partialWarps.size(); i++) {
            if (i == current) continue;
            
            MultiscaleWarp w2 = partialWarps.get(i);
            
            for (int k = 0; k < w.width*w.height; k++) {
                w.xshift[k] += res[j] * w2.xshift[k];
                w.yshift[k] += res[j] * w2.yshift[k];
            }
            j++;
        }
    }

    /**
     * Recomputes the n entries of row current, including the diagonal, and mirrors each one into
     * the column so the matrix stays symmetric.
     */
    void updateDotPoducts(int current, BigMat bm)
    {
        MultiscaleWarp w = partialWarps.get(current);

        for (int i = 0; i < partialWarps.size(); i++) {
            MultiscaleWarp w2 = partialWarps.get(i);
            double dp = warpDotProduct(w, w2);
            bm.put(current, i, dp);
            bm.put(i, current, dp);
        }
    }

    /**
     * Computes only the upper triangle and mirrors it, n(n+1)/2 products in all; 4 warps need 10.
     */
    BigMat warpDotProducts()
    {
        BigMat bm = new BigMat(partialWarps.size(), partialWarps.size());

        for (int i = 0; i < partialWarps.size(); i++) {
            
            MultiscaleWarp w1 = partialWarps.get(i);
            
            for (int j = i; j < partialWarps.size(); j++) {
                MultiscaleWarp w2 = partialWarps.get(j);
                bm.put(i, j, warpDotProduct(w1, w2));
                bm.put(j, i, bm.get(i, j));
            }
        }

        return bm;
    }

    /**
     * Sums xshift and yshift products over w1's pixel count, so w2 must be at least as large. Each
     * product is formed in float before being added to the double total.
     */
    double warpDotProduct(MultiscaleWarp w1, MultiscaleWarp w2)
    {
        double dp = 0.0;
        for (int i = 0; i < w1.width*w1.height; i++) {
            dp += w1.xshift[i] * w2.xshift[i];
            dp += w1.yshift[i] * w2.yshift[i];
        }

        return dp;
    }

    
    /**
     * Single-resolution variant that runs Powell from fresh random points for each image over 10
     * passes, without recursion or normalisation.
     */
    void optimisePowell()
    {
        newWarp = new MultiscaleWarp(width, height, width, height);

        double div = 20.0;
        
        for (int i = 0; i < 10; i++) {

            System.out.println("Iteration " + i);

            average = calculateAverage(-1);

            BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av" + i + ".jpg"));
            } 
            catch (IOException e) {
                e.printStackTrace();
            }

            int[] order = getRandomOrder(images.size());

            for (int j = 0; j < images.size(); j++) {
                System.out.println("Face " + j);
                current = order[j];
                average = calculateAverage(current);

                Point2D.Float[][] ptArr = initialisePoints();
                pts = ptArr[0];
                initialPts = ptArr[1];

                FloatImage.convertImage(images.get(current), subject[0], subject[1], subject[2]);

                double[] p = new double[pcount * 2];
                // The identity matrix starts the search along each coordinate in turn.
                double[][] xi = new double[pcount * 2][pcount * 2];

                for (int k = 0; k < pcount; k++) {
                    p[2 * k] = pts[k].x;
                    p[2 * k + 1] = pts[k].y;
                    xi[2 * k][2 * k] = 1.0;
                    xi[2 * k + 1][2 * k + 1] = 1.0;
                }

                // One-element arrays let powell report the iteration count and final value back to
                // the caller.
                int[] iter = { 0 };
                double[] fret = { 0.0 };

                // A PowellException is printed and the values then in p are still applied below.
                try {
                    powell(p, xi, pcount * 2, 0.0001, iter, fret, 100);
                } 
                catch (PowellException e) {
                    e.printStackTrace();
                }

                MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);

                for (int k = 0; k < pcount; k++) {
                    pts[k].x = (float) p[2 * k];
                    pts[k].y = (float) p[2 * k + 1];
                }

                lw.interpolate(pcount, initialPts, pts, true);

                // Tell original warp about all the changes we've made
                MultiscaleWarp warp = partialWarps.get(current);
                warp.concatenate(warp, lw);

            }

            if (div >= width) div = width;
        }

        average = calculateAverage(-1);

        BufferedImage bimg = FloatImage.reconvertImage(average[0], average[1], average[2]);
            
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final.jpg"));
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies only swaps, so the result is always a permutation of 0..size-1; size 0 gives an
     * empty array.
     */
    static int[] getRandomOrder(int size)
    {
        int[] order = new int[size];

        for (int i = 0; i < size; i++) order[i] = i;

        for (int i = 0; i < size; i++) {
            int v = (int) (size * Math.random());
            int tmp = order[i];
            order[i] = order[v];
            order[v] = tmp;
        }

        return order;
    }

    /**
     * Value the inherited searches minimise; it writes no images.
     */
    public double func(double[] params)
    {
        return func(params, false);
    }

    /**
     * Builds the local warp from params, combines the stored warp of current with it into newWarp,
     * and warps subject. The stored warp is left unchanged. newWarp, subject and current must
     * already be set.
     */
    FloatImage[] getWarped(double[] params)
    {
        MultiscaleWarp lw = getWarp(params);

        MultiscaleWarp warp = partialWarps.get(current);
        newWarp.concatenate(warp, lw);

        FloatImage[] diff = new FloatImage[3];
        for (int k = 0; k < 3; k++) {
            diff[k] = newWarp.warpFloatImage(subject[k]);
        }

        return diff;
    }

    /**
     * Reads params as (x,y) pairs of destinations and uses initialPts as sources.
     */
    MultiscaleWarp getWarp(double[] params)
    {
        MultiscaleWarp lw = new MultiscaleWarp(width, height, width, height);

        Point2D.Float[] ps = new Point2D.Float[pcount];
        for (int k = 0; k < pcount; k++) {
            ps[k] = new Point2D.Float((float) params[2 * k], (float) params[2 * k + 1]);
        }

        lw.interpolate(pcount, initialPts, ps, true);
        // The value overlap returns is only printed.
        float s = lw.overlap(0.1f);
        System.out.println("scaled by " + s);

        return lw;
    }

    /**
     * Applies only the local warp from params to fimg, without the stored warp.
     */
    FloatImage[] getWarped(double[] params, FloatImage[] fimg)
    {
        MultiscaleWarp lw = getWarp(params);

        FloatImage[] diff = new FloatImage[3];
        for (int k = 0; k < 3; k++) {
            diff[k] = lw.warpFloatImage(fimg[k]);
        }

        return diff;
    }

    /**
     * The error is the sum of squared differences between the warped subject and average, over all
     * channels. It is normalised by pixel count and 256² and then multiplied by scaleFactor.
     */
    public double func(double[] params, boolean display)
    {
        FloatImage[] diff = getWarped(params);

        double error = 0.0;

        for (int k = 0; k < 3; k++) {
            diff[k].subtract(average[k]);
            error += diff[k].dotProduct(diff[k]);
        }

        // The display copy is offset by 128 only after the error has been summed, so it does not
        // change the returned value.
        if (display) {
            for (int k = 0; k < 3; k++) {
                diff[k] = diff[k].shift(128, 1.0f);
            }

            BufferedImage bimg = FloatImage.reconvertImage(diff[0], diff[1], diff[2]);
        
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_iteration" + count + ".jpg"));
                count++;
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If every channel differs by 16, the result is (16/256)² = 1/256 ≈ 0.0039, and at level 0
        // a scaleFactor of 4000 makes it 15.625.
        error /= (width * height * 3.0 * 256.0 * 256.0);
        error *= scaleFactor;

        if (display) System.out.println("\nError = " + error);

        return error;
    }

    /**
     * The returned value is discarded; the call only rebuilds newWarp and prints the overlap
     * value.
     */
    public void onIteration(double[] params)
    {
        func(params, false);
    }


    /**
     * argv[0] names a list of token pairs, each an image name (quoted if it has spaces) followed
     * by a token that is skipped. At least one image must load, because the constructor reads the
     * first image's size.
     */
    public static void main(String argv[]) throws FileNotFoundException
    {
        ArrayList<BufferedImage> images = new ArrayList<>();

        Scanner sc = new Scanner(new File(argv[0]));

        while (sc.hasNext()) {

            String iname;
            
            if (hasNextQuotedString(sc)) {
                iname = nextQuotedString(sc);
            } else {
                iname = sc.next();
            }

            try {
                BufferedImage img = ImageIO.read(new File(iname));
                // ImageIO.read returns null when no reader handles the file, so such files are
                // reported and skipped.
                if (img != null) images.add(img);
                else System.err.println("Unsupported image format: " + iname);
            } 
            catch (IOException e) {
                e.printStackTrace();
            }

            // skip the token following each image name
            if (hasNextQuotedString(sc)) {
                // If a name is the last token, the skip finds nothing and throws
                // NoSuchElementException, ending the program.
                nextQuotedString(sc);
            } else {
                sc.next();
            }
        }
        sc.close();

        // Uses 30 control points and starts the Taylor path at level 0, the full resolution.
        GroupwiseImageRegistration gir = new GroupwiseImageRegistration(images, 30);

        gir.optimiseTaylor(0);
    }

    public static boolean hasNextQuotedString(Scanner sc) {
        // True when the next token starts with a double quote, such as the first half of a quoted
        // name with a space.
        return sc.hasNext("\\\".*");
    }

    /**
     * Throws unless a quoted token is next. Horizon 0 leaves the search unbounded, so the match
     * can run past the first token up to the closing quote.
     */
    public static String nextQuotedString(Scanner sc) {
        if (!sc.hasNext())
            throw new NoSuchElementException();
        if (!hasNextQuotedString(sc))
            throw new InputMismatchException();
        // This matches a quoted string up to its closing quote, so it may contain spaces.
        final String s = sc.findWithinHorizon("\\\"[^\\\"]*\\\"", 0);
        if (s == null)
            throw new InputMismatchException();
        // Drops the two quote characters, so a quoted my face.jpg comes back without its quotes.
        return s.substring(1, s.length()-1);
    }

}

/*
 * Registers a group of same-size colour images to a shared average by giving each image its own
 * LinearWarp and refining these warps one image at a time against the average of all the other
 * warped images. Each refinement scatters pcount random control points and optimises their
 * displaced positions. It then builds a warp that pairs the optimised positions with the starting
 * ones and concatenates it onto that image's partial warp. Three drivers share this loop: optimise
 * uses the inherited spsa routine, optimisePowell uses powell, and optimiseTaylor works coarse to
 * fine with a linearised update from TaylorSolver built on finite-difference derivatives. The
 * fields current, subject, average, pts, initialPts and newWarp must all be set before func is
 * evaluated. Progress images are written as JPEGs to the working directory.
 */
package DalvoZo.mdl;

import Facemorph.FloatImage;
import Facemorph.LinearWarp;
import Facemorph.Powell;
import Facemorph.PowellException;
import Facemorph.aam.TaylorSolver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * func, defined below, is the objective that the inherited powell and spsa routines are given to
 * minimise.
 */
public class GroupwiseImageRegistrationLinear extends Powell {
    /**
     * Every image is assumed to have the width and height of the first one, since all warps and
     * channel buffers use that size.
     */
    ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    
    /**
     * Holds one accumulated warp per image, at the same index as in images.
     */
    ArrayList<LinearWarp> partialWarps = new ArrayList<LinearWarp>();
    /**
     * Sets the number of control points; parameter vectors hold 2*pcount values, interleaved as
     * x0, y0, x1, y1 and so on.
     */
    int pcount;
    
    int width;
    int height;
    
    /**
     * Holds the index of the image being refined, which getWarped and the drivers read.
     */
    int current;
    
    /**
     * Holds three colour channels; during a refinement this is the leave-one-out average that the
     * subject is compared against.
     */
    FloatImage[] average = new FloatImage[3];
    FloatImage[] subject = new FloatImage[3];
    /**
     * Holds the subject already warped by its current partial warp; only the Taylor path fills it,
     * and calculateDerivatives and getTaylorSolver need it set first.
     */
    FloatImage[] subwarped = new FloatImage[3];
    
    Point2D.Float[] pts;
    /**
     * Holds separate copies of the starting positions, so moving pts or the parameter vector never
     * moves these.
     */
    Point2D.Float[] initialPts;
    
    /**
     * Scratch warp that every getWarped call overwrites; a driver must allocate it before func can
     * run.
     */
    LinearWarp newWarp;
    
    int count = 0;
    
    /**
     * Holds a half-size copy of the registration, created only by optimiseTaylor.
     */
    GroupwiseImageRegistrationLinear lowres;
    
    /**
     * Throws if the list is empty, because the size is read from image 0.
     */
    public GroupwiseImageRegistrationLinear(ArrayList<BufferedImage> images,int pcount) {
        this.images = images;
        this.pcount = pcount;
        width = images.get(0).getWidth();
        height = images.get(0).getHeight();
        initialisePoints();
        for(int i=0;i<images.size();i++) {
            LinearWarp lw = new LinearWarp(width, height, width, height,true);
            partialWarps.add(lw);
        }
        // subject is allocated once and refilled by convertImage, whereas average and subwarped
        // are replaced with new arrays.
        for(int k=0;k<3;k++) 
            subject[k] = new FloatImage(width,height);
    }
    
    /**
     * Builds a registration at half resolution with the same number of control points, one reduced
     * image per input image.
     */
    GroupwiseImageRegistrationLinear getLowRes() {
        ArrayList<BufferedImage> smallImages = new ArrayList();
        for(BufferedImage img : images) {
            FloatImage[] fimg = new FloatImage[3];
            FloatImage[] small = new FloatImage[3];
            for(int k=0;k<3;k++) {
                fimg[k] = new FloatImage();
                small[k] = new FloatImage();
            }
            FloatImage.convertImage(img, fimg[0], fimg[1], fimg[2]);
            // The binomial weights 1,4,6,4,1 sum to 16, so smoothing keeps overall brightness
            // before reduce halves each side.
            float[] filter = {1/16f,4/16f,6/16f,4/16f,1/16f};
            for(int k=0;k<3;k++)
                small[k].reduce(fimg[k], filter,2);
            BufferedImage smallImg = FloatImage.reconvertImage(small[0], small[1], small[2]);
            smallImages.add(smallImg);
        }
        return new GroupwiseImageRegistrationLinear(smallImages, pcount);
    }
    
    /**
     * Requires lowres to hold warps for the same images. Each full-size pixel samples the low-res
     * warp at half its coordinates and doubles the result, e.g. pixel (10,6) samples (5,3); a
     * sample of (4.5,2.5) is stored as (9,5).
     */
    void upsampleWarps() {
        for(int i=0;i<partialWarps.size();i++) {
            LinearWarp low = lowres.partialWarps.get(i);
            LinearWarp high =  partialWarps.get(i);
            for(int y=0;y<height;y++) {
                for(int x=0;x<width;x++) {
                    float[] u = low.sample(x/2.f, y/2.f);
                    high.set(x, y, 2*u[0], 2*u[1]);
                }
            }
        }
    }
    
    /**
     * Returns two arrays of pcount points placed uniformly at random over the image: the points
     * and independent copies of them.
     */
    Point2D.Float[][] initialisePoints() {
        Point2D.Float[] initialPoints = new Point2D.Float[pcount];
        Point2D.Float[] copyPoints = new Point2D.Float[pcount];
        for(int i=0;i<pcount;i++) {
            initialPoints[i] = new Point2D.Float((float)Math.random()*width,(float)Math.random()*height);
            copyPoints[i] = new Point2D.Float(initialPoints[i].x,initialPoints[i].y);
        }
        Point2D.Float[][] res = {initialPoints,copyPoints};
        return res;
    }
    
    /**
     * Approximates how the warped subject changes as each control point moves by shift pixels. For
     * each point, the x derivative is added to the list first and then the y derivative, which
     * matches the 2k, 2k+1 order of the parameter vectors. subwarped must be set first.
     */
    public ArrayList<FloatImage[]> calculateDerivatives(float shift) {
        ArrayList<FloatImage[]> derivatives = new ArrayList<FloatImage[]>();
        
        LinearWarp lw = new LinearWarp(width,height,width,height,true);
        
        FloatImage[] Ix = new FloatImage[3]; FloatImage[] Iy = new FloatImage[3];
        // The weights are antisymmetric and sum to zero, so a flat region gives a zero gradient.
        float[] div_filt = {0.125f,0.25f,0.0f,-0.25f,-0.125f};
        for(int i=0;i<3;i++) {
            Ix[i] = new FloatImage(width,height); Iy[i] = new FloatImage(width,height);
            subwarped[i].convolve_x(Ix[i], div_filt, 2,1);  
            subwarped[i].convolve_y(Iy[i], div_filt, 2,1);     
        }
        FloatImage Wy = new FloatImage(width,height); FloatImage Wx = new FloatImage(width,height);
        
        // pts is moved temporarily and restored after each axis, so it is unchanged when the
        // method returns.
        for(int i=0;i < pcount;i++) {
            // We calculate shifting horizontally and vertically so as not to have to instantiate multiple LinearWarps.
            pts[i].x += shift;
            
            lw.interpolate(pcount, pts, initialPts,true);
 
            FloatImage[] diff = new FloatImage[3];
            for(int k=0;k<3;k++) {
                // multiply and add overwrite Wx and Wy in place, so the field is converted again
                // for each channel before it is combined with that channel's gradients.
                lw.convert(Wx,Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);
                
                diff[k] = Wx.shift(0.f,1/shift);
            }
            derivatives.add(diff);
            
            // Debug output only: the derivative image with the tessellation and the displacement
            // drawn on it.
            FloatImage[] warpShift = new FloatImage[3];
            for(int k=0;k<3;k++) 
                warpShift[k] = diff[k].shift(128,5);
            BufferedImage bimg = FloatImage.reconvertImage(warpShift[0],warpShift[1],warpShift[2]);
            bimg = (BufferedImage) lw.drawTess(bimg);
            Graphics g = bimg.getGraphics();
            g.setColor(Color.green);
            g.drawLine((int)pts[i].x,(int)pts[i].y,(int)(pts[i].x-shift),(int)pts[i].y);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_diffImg_x_"+i+".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
     
            diff = new FloatImage[3];
            // Undoing the x move before applying the y move keeps the two derivatives separate.
            pts[i].x -= shift;
            pts[i].y += shift;
            
            lw.interpolate(pcount, pts, initialPts,true);
            for(int k=0;k<3;k++) {
                lw.convert(Wx,Wy);
                Wx.multiply(Ix[k]);
                Wy.multiply(Iy[k]);
                Wx.add(Wy);
                
                diff[k] = Wx.shift(0.f,1/shift);
            }
            
            warpShift = new FloatImage[3];
            for(int k=0;k<3;k++) 
                warpShift[k] = diff[k].shift(128,5);
            bimg = FloatImage.reconvertImage(warpShift[0],warpShift[1],warpShift[2]);
            bimg = (BufferedImage) lw.drawTess(bimg);
            g = bimg.getGraphics();
            g.drawLine((int)pts[i].x,(int)pts[i].y,(int)pts[i].x,(int)(pts[i].y-shift));
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_diffImg_y_"+i+".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            derivatives.add(diff);
            
            pts[i].y -= shift;
        }
        return derivatives;
    }
    
    /**
     * Pairs the vectorised subwarped image with one derivative row per parameter (2*pcount rows)
     * to build the solver.
     */
    TaylorSolver getTaylorSolver(ArrayList<FloatImage[]> derivatives) {
        int length = width * height;
        double df[][] = new double[derivatives.size()][length*3];
        double[] f = vectorise(subwarped);
        for(int j = 0;j<derivatives.size();j++) 
            df[j] = vectorise(derivatives.get(j));

        TaylorSolver ts = new TaylorSolver(f,df);
        return ts;
    }
    
    /**
     * The layout is channel-major: channel k, pixel i goes to index i + k*width*height. For
     * example, at 4x3, channel 1 pixel 5 goes to index 17.
     */
    double[] vectorise(FloatImage[] fimg) {
        double[] f = new double[width*height*3];
        for(int k=0;k<3;k++) {
            for(int i=0;i<width*height;i++) 
                f[i+k*width*height] = fimg[k].getData()[i];
        }
        return f;
    }
    
    /**
     * Reverses vectorise using the same channel-major layout.
     */
    FloatImage[] unvectorise(double[] vec) {
        FloatImage[] fimg = new FloatImage[3];
        for(int i=0;i<3;i++) {
            fimg[i] = new FloatImage(width,height);
            for(int k=0;k<width*height;k++)
                fimg[i].getData()[k] = (float)vec[k+i*width*height];
        }
        return fimg;
    }
    
    /**
     * @param leaveOut is the index of image to leave out when calculating the average (for use in cross validation). Set to -1 to include all images in the average.
     * @return the three channels of the average of the warped images
     */
    FloatImage[] calculateAverage(int leaveOut) {
        FloatImage[] avFimg = new FloatImage[3];
        for(int i=0;i<3;i++)
            avFimg[i] = new FloatImage(width,height);
        // j counts only the images that are included, so addToAverage receives the number already
        // averaged even when one image is skipped.
        int j=0;
        for(int i=0;i<images.size();i++) {
            if(i != leaveOut) {
                LinearWarp lw = partialWarps.get(i);
                FloatImage[] fimg = new FloatImage[3];
                for(int k=0;k<3;k++)
                    fimg[k] = new FloatImage(width,height);
                FloatImage.convertImage(images.get(i),fimg[0],fimg[1],fimg[2]);
                for(int k=0;k<3;k++) {
                    fimg[k] = lw.warpFloatImage(fimg[k]);
                    avFimg[k].addToAverage(fimg[k],j);
                }
                j++;
            }
        }
        return avFimg;
    }
    
    /**
     * Runs 64 passes; each pass refines every image once in random order with spsa, starting from
     * fresh random control points.
     */
    void optimise(int level) {
        newWarp = new LinearWarp(width,height,width,height,true);
        double div = 20;
        for(int i=0;i<64;i++) {
            System.out.println("Iteration "+i);
            average = calculateAverage(-1);
            BufferedImage bimg = FloatImage.reconvertImage(average[0],average[1],average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av"+i+".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            int[] order = getRandomOrder(images.size());
            for(int j=0;j<images.size();j++) {
                System.out.println("Face "+j);
                current = order[j];
                // Excluding the current image keeps it from pulling the target towards itself.
                average = calculateAverage(current);

                Point2D.Float[][] ptArr = initialisePoints();
                pts = ptArr[0];
                initialPts = ptArr[1];
                
                FloatImage.convertImage(images.get(current),subject[0],subject[1],subject[2]);

                double[] p = new double[pcount*2];
                for(int k=0;k<pcount;k++) {
                    p[2*k] = pts[k].x;
                    p[2*k+1] = pts[k].y;
                }
                
                // spsa starts from p and leaves its result in p, which is read back below.
                spsa(p, width/div, width/div,1D,0.602D,0.101D,1e-6,100);    
                
                LinearWarp lw = new LinearWarp(width,height,width,height,true);
                for(int k=0;k<pcount;k++) {
                    pts[k].x = (float)p[2*k];
                    pts[k].y = (float)p[2*k+1];
                }
                lw.interpolate(pcount,pts,initialPts,true);
                
                LinearWarp warp = partialWarps.get(current);
                // Concatenating into the existing warp builds up each image's correction across
                // passes.
                warp.concatenate (warp, lw);
            }
            // div grows by 2^(1/16) per pass, so it doubles every 16 passes, and the spsa steps
            // width/div shrink. At width 256 it reaches 20*2^(i/16) ≥ 256 once i ≥ 59 and is then
            // held at width.
            div *= Math.pow(2,1/16.f);
            if(div >= width)
                div = width;
        }
        average = calculateAverage(-1);
        BufferedImage bimg = FloatImage.reconvertImage(average[0],average[1],average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Recurses to level 3 first, so four resolutions are solved coarse to fine, and each finer
     * level starts from the upsampled coarser warps. Every level writes GIR_av_final.jpg; the
     * finest level finishes last, so its file remains.
     */
    void optimiseTaylor(int level) {
        if(level < 3) {
            lowres = getLowRes();
            lowres.optimiseTaylor(level+1);
            upsampleWarps();
        }
        newWarp = new LinearWarp(width,height,width,height,true);
        // Here div is the finite-difference step in pixels: it starts at 20 and is divided by 1.1
        // each pass, so the tenth pass uses about 20/1.1^9 ≈ 8.5.
        float div = 20;
        for(int i=0;i<10;i++) {
            System.out.println("Iteration "+i);
            average = calculateAverage(-1);
            BufferedImage bimg = FloatImage.reconvertImage(average[0],average[1],average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av_"+level+"_"+i+".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            int[] order = getRandomOrder(images.size());
            for(int j=0;j<images.size();j++) {
                System.out.println("Face "+j);
                current = order[j];
                average = calculateAverage(current);

                Point2D.Float[][] ptArr = initialisePoints();
                pts = ptArr[0];
                initialPts = ptArr[1];
                
                FloatImage.convertImage(images.get(current),subject[0],subject[1],subject[2]);

                double[] p = new double[pcount*2];
                for(int k=0;k<pcount;k++) {
                    p[2*k] = pts[k].x;
                    p[2*k+1] = pts[k].y;
                }
                
                LinearWarp lw = partialWarps.get(current);
                // Derivatives and the solver are taken around the subject as it is currently
                // warped, before any new control-point move.
                for(int k=0;k<3;k++) 
                    subwarped[k] = lw.warpFloatImage(subject[k]);
                BufferedImage bimg3 = FloatImage.reconvertImage(subwarped[0],subwarped[1],subwarped[2]);
                try {
                    ImageIO.write(bimg3, "jpeg", new File("GIR_subwarp"+level+"_"+i+"_"+j+".jpg"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                ArrayList<FloatImage[]> derivatives = calculateDerivatives(div);
                
                TaylorSolver ts = getTaylorSolver(derivatives);

                // Takes ten linearised steps. Each step warps the average by the current p,
                // compares it through the solver, and moves the points.
                for(int k=0;k<10;k++) {
                    LinearWarp warp = getWarp(p);
                    FloatImage[] warpedAv = new FloatImage[3];
                    for(int l=0;l<3;l++)
                        warpedAv[l] = warp.warpFloatImage(average[l]);   
                    BufferedImage bimg2 = FloatImage.reconvertImage(warpedAv[0],warpedAv[1],warpedAv[2]);
                    try {
                        ImageIO.write(bimg2, "jpeg", new File("GIR_warp"+level+"_"+i+"_"+j+"_"+k+".jpg"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    double[] g = vectorise(warpedAv);
                    
                    // The update holds one value per derivative row, so update[2*l] and
                    // update[2*l+1] are the x and y moves of point l.
                    double[] update = ts.getUpdate(g);
                    
                    for(int l=0;l<3;l++) {
                        warpedAv[l].subtract(subwarped[l]);
                        warpedAv[l] = warpedAv[l].shift(128,1);
                    }
                    bimg3 = FloatImage.reconvertImage(warpedAv[0],warpedAv[1],warpedAv[2]);
                    try {
                        ImageIO.write(bimg3, "jpeg", new File("GIR_error"+level+"_"+i+"_"+j+"_"+k+".jpg"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    double[] recon = ts.reconstruct(update);
                    FloatImage[] reconFimg = unvectorise(recon);
                    bimg3 = FloatImage.reconvertImage(reconFimg[0],reconFimg[1],reconFimg[2]);
                    try {
                        ImageIO.write(bimg3, "jpeg", new File("GIR_recon"+level+"_"+i+"_"+j+"_"+k+".jpg"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    Point2D.Float[] newPts = new Point2D.Float[pcount];
                    for(int l=0;l<pcount;l++) {
                        // Each point moves opposite to the update, then is mapped through the
                        // current warp, and the mapped position becomes the new entry in p.
                        newPts[l] = new Point2D.Float((float)(pts[l].x-update[2*l]),(float)(pts[l].y-update[2*l+1]));
                        float[] u = warp.sample(newPts[l].x,newPts[l].y);
                        newPts[l].x = u[0];
                        newPts[l].y = u[1];
                        p[2*l] = u[0];
                        p[2*l+1] = u[1];
                    }
                }
                
                lw = new LinearWarp(width,height,width,height,true);
                for(int k=0;k<pcount;k++) {
                    // Unlike the other drivers, this overwrites initialPts with the solved
                    // positions and pairs them with the unchanged pts.
                    initialPts[k].x = (float)p[2*k];
                    initialPts[k].y = (float)p[2*k+1];
                }
                lw.interpolate(pcount,pts,initialPts,true);
                
                LinearWarp warp = partialWarps.get(current); 
                warp.concatenate(warp, lw);
            }
            div /= 1.1;
        }
        // average is rebuilt from every image, with none left out, for the final output.
        average = calculateAverage(-1);
        BufferedImage bimg = FloatImage.reconvertImage(average[0],average[1],average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same refinement loop as optimise, but the control points are fitted with powell for ten
     * passes.
     */
    void optimisePowell() {
        newWarp = new LinearWarp(width,height,width,height,true);
        double div = 20;
        for(int i=0;i<10;i++) {
            System.out.println("Iteration "+i);
            average = calculateAverage(-1);
            BufferedImage bimg = FloatImage.reconvertImage(average[0],average[1],average[2]);
            try {
                ImageIO.write(bimg, "jpeg", new File("GIR_av"+i+".jpg"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            int[] order = getRandomOrder(images.size());
            for(int j=0;j<images.size();j++) {
                System.out.println("Face "+j);
                current = order[j];
                average = calculateAverage(current);

                Point2D.Float[][] ptArr = initialisePoints();
                pts = ptArr[0];
                initialPts = ptArr[1];
                
                FloatImage.convertImage(images.get(current),subject[0],subject[1],subject[2]);

                double[] p = new double[pcount*2];
                // xi starts as the identity matrix, giving one search direction per coordinate.
                double [][] xi = new double[pcount*2][pcount*2];
                for(int k=0;k<pcount;k++) {
                    p[2*k] = pts[k].x;
                    p[2*k+1] = pts[k].y;
                    // Unit direction for both coordinates of each point
                    xi[2*k][2*k] = 1;
                    xi[2*k+1][2*k+1] = 1;
                }
                // One-element arrays let powell hand back the iteration count and final value.
                int[] iter = {0};
                double[] fret = {0};
                try {
                    // If powell throws, the stack trace is printed and whatever p holds is still
                    // used to build the warp.
                    powell(p, xi,pcount*2,0.0001, iter, fret, 100);
                } catch (PowellException e) {
                    e.printStackTrace();
                }
                
                LinearWarp lw = new LinearWarp(width,height,width,height,true);
                for(int k=0;k<pcount;k++) {
                    pts[k].x = (float)p[2*k];
                    pts[k].y = (float)p[2*k+1];
                }
                lw.interpolate(pcount,pts,initialPts,true);
                
                LinearWarp warp = partialWarps.get(current);
                warp.concatenate (warp, lw);
            }
            if(div >= width)
                div = width;
        }
        average = calculateAverage(-1);
        BufferedImage bimg = FloatImage.reconvertImage(average[0],average[1],average[2]);
        try {
            ImageIO.write(bimg, "jpeg", new File("GIR_av_final.jpg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Swaps each position with a uniformly chosen one, so the result always holds each index
     * exactly once; size 0 gives an empty array.
     */
    static int[] getRandomOrder(int size) {
        int[] order = new int[size];
        for(int i=0;i<size;i++)
            order[i] = i;
        for(int i=0;i<size;i++) {
            int v = (int)(size*Math.random());
            int tmp = order[i];
            order[i] = order[v];
            order[v] = tmp;
        }
        return order;
    }
    
    public double func(double[] params) {
        return func(params,false);
    }
    /**
     * Combines the current image's partial warp with the warp from params into newWarp and applies
     * it to subject, so the result depends on current, subject, initialPts and newWarp.
     */
    FloatImage[] getWarped(double[] params) {
        LinearWarp lw = getWarp(params);
        LinearWarp warp = partialWarps.get(current);
        newWarp.concatenate(warp, lw);
        FloatImage[] diff = new FloatImage[3];
        for(int k=0;k<3;k++)
            diff[k] = newWarp.warpFloatImage(subject[k]);
        return diff;
    }
    /**
     * Pairs the points encoded in params with initialPts by index and interpolates a warp from
     * them.
     */
    LinearWarp getWarp(double[] params) {
        LinearWarp lw = new LinearWarp(width,height,width,height,true);
        Point2D.Float[] ps = new Point2D.Float[pcount];
        for(int k=0;k<pcount;k++) {
            ps[k] = new Point2D.Float((float)params[2*k],(float)params[2*k+1]);
        }
        lw.interpolate(pcount,ps,initialPts,true);
        return lw;
    }
    /**
     * Applies only the warp from params to the given channels, without the stored partial warp.
     */
    FloatImage[] getWarped(double[] params,FloatImage[] fimg) {
        LinearWarp lw = getWarp(params);
        FloatImage[] diff = new FloatImage[3];
        for(int k=0;k<3;k++)
            diff[k] = lw.warpFloatImage(fimg[k]);
        return diff;
    }
    /**
     * Returns the sum of squared differences between the warped subject and the average, taken
     * over three channels.
     */
    public double func(double[] params,boolean display) {
        FloatImage[] diff = getWarped(params);
        double error = 0;
        for(int k=0;k<3;k++) {
            diff[k].subtract(average[k]);
  
            error += (double)diff[k].dotProduct(diff[k]);
        }
        // Dividing by the pixel count times 3 times 256² gives the mean squared error relative to
        // an 8-bit range. For example, at 100x100 with every value off by 16, the error is
        // 30000*256/(30000*65536) = 1/256.
        error /= ((double)width*height*3*256*256);
        if(display)
            System.out.println("\nError = "+error);
        return error;
    }

    /**
     * Prints the error for the given parameters.
     */
    public void onIteration(double[] params) {
        func(params,true);
    }
    
    public static void main(String[] args) {
        ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
        for(int i=0;i<args.length;i++) {
            try {
                BufferedImage img = ImageIO.read(new File(args[i]));
                // ImageIO.read returns null for formats it cannot read, so those files are
                // reported and skipped.
                if(img != null)
                    images.add(img);
                else
                    System.err.println("Unrecognised image format: "+args[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Uses 10 control points and the spsa driver; if no file loads, the constructor fails on
        // the empty list.
        GroupwiseImageRegistrationLinear gir = new GroupwiseImageRegistrationLinear(images,10);
        gir.optimise(0);
    }
}

package DalvoZo.clm;

import Facemorph.BigMat;
import Facemorph.Complex;
import Facemorph.FloatImage;
import Facemorph.PCA;
import Facemorph.Template;
import Facemorph.haar.HaarReader;
import Facemorph.oesf.OESF;
import DalvoZo.ImageZoomPanel;

import DalvoZo.Template3D;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class ORASM3DMultiView {

    BigMat pca;
    Template prev2D = null;
    Template3D average; //contains the average face shape
    Template3D prev3D = null;
    ArrayList<FloatImage> responses;
    ArrayList<FilterSet> filters;
    ArrayList<Double> shapeVar;
    ArrayList<Boolean> []visible;//stores whether the points should be used in the PCA set - they should be visible from most angles
    int views = 3;
    int []viscount = new int[views];//size of the visible arrays
    Complex []previous = null;
    int []dim = {128,128};
    int currentSet = 1;
    double angle;
    BigMat pcaMat;//holds derivatives in the first seven columns then the actual PCA components
    double []avvec;//holds the mean vector
    double []pcaUpdate;//holds the rest of the parameters to be updated
    Point3f centre;
    BigMat R = new BigMat(3,3);
    double []scale = {0};
    double []T3D = {0,0,0};//the three translation parameters
    HaarReader haar;
    Rectangle rect;

    /**
     * Widens the box by percent about its horizontal centre while keeping the top edge fixed;
     * height grows downward. For percent 1.2 and width 100, x moves left by 10 and width becomes
     * 120.
     */
    private Rectangle enlarge(float percent, Rectangle rect)
    {
        Rectangle big = new Rectangle((int)(rect.x - (percent -1) * rect.width / 2), rect.y, (int)(rect.width * percent), (int)(rect.height * percent));
        return big;
    }
    
    /**
     * Inverse of enlarge for the same percent: width 120 at 1.2 gives back 100, and x moves right
     * by 10.
     */
    private Rectangle shrink(float percent, Rectangle rect)
    {
        Rectangle big = new Rectangle((int)(rect.x +(percent-1) * rect.width/(2*percent)), rect.y, (int)(rect.width / (percent)), (int)(rect.height / (percent)));
        return big;
    }

    /**
     * Reads the model description: point count, view count, start view, PCA file, average
     * template, per-view visibility flags, per-view filter files, then one variance per PCA
     * component, in that order.
     */
    public void read(String folder, String name, HaarReader haar) throws IOException
    {
        this.haar = haar;
        File dir = new File(folder);
        folder = dir.getPath() + File.separator;
        Scanner sc = new Scanner(new File(folder + name));
        try {
        // count must equal the number of points in the average template, since visibility flags
        // are indexed by point.
        int count = sc.nextInt();
        views = sc.nextInt();
        currentSet = sc.nextInt();
        pca = new BigMat();
        shapeVar = new ArrayList<Double>();
        pca.read(folder + sc.next());
        average = new Template3D();
        average.readTemplate(folder +sc.next());
        //read which points are visible
        visible = new ArrayList[views];
        viscount = new int[views];
        for(int i = 0; i < views; i++)
        {
            ArrayList<Boolean> vis = new ArrayList<Boolean>();
            for(int j = 0; j < count; j++)
                vis.add(sc.nextBoolean());
            for(int j = 0; j < count; j++)
            {
                if(vis.get(j))
                    viscount[i]++;
            }
            visible[i] = vis;
        }
        //now read filter sets
        filters = new ArrayList<FilterSet>();
        for(int i = 0; i < views; i++)
        {
            FilterSet fs = new FilterSet(folder+sc.next());
            filters.add(fs);
        }
        
        //Finally read the vector of variances
        for(int i = 0; i < pca.getWidth(); i++)
            shapeVar.add(sc.nextDouble());
        } finally {
            sc.close();
        }
        //Finally set-up the PCA matrix including extra columns for global parameters
        avvec = average.vectorise();
        pcaMat = getComponents3D(avvec,false);
        centre = new Point3f(average.getCentre());
        // The first seven columns of pcaMat are the rigid-body derivatives, so only the rest are
        // shape parameters.
        pcaUpdate = new double[pcaMat.getWidth() - 7];
        //get the initial R and T3D parameters from the first point distribution
        Template3D result = new Template3D();
        result.copy(average);
        Template tem = new Template();
        ArrayList<double[]> priors0 = filters.get(currentSet).getPriors();
        //scale the priors and put them into tem
        for(int i = 0; i < priors0.size(); i++)
        {
            double []p = priors0.get(i);
            tem.addPoint((float)p[0],(float)p[1]);
        }
        result.fitTo2DOrtho(tem,128,128,centre,R,T3D,scale);
        // fitTo2DOrtho places the model relative to centre; subtracting the rotated, scaled centre
        // makes T3D a translation of the uncentred model. Depth translation is zeroed because an
        // orthographic projection cannot observe it.
        double []centvec = {centre.x*scale[0],centre.y*scale[0],centre.z*scale[0]};
        centvec = R.multiply(centvec);
        T3D[0] -= centvec[0];
        T3D[1] -= centvec[1];
        T3D[2] = 0;
        result.transform(R,T3D,scale[0]);
        tem = to2D(result,result.getActiveFlags());
        prev3D = new Template3D();
        prev2D = new Template();
    }
    
    
    /** Delineates the image bimg using the loaded training results. The 2D template is loaded into template,
     * the izp control is updated to show the progress
     * 
     * @param combine: Whether to allow all views at all times or not.
     * @param weighted: Whether to do the weighted updates or not
     * @param iterations number of iterations
     */
    public Template3D delineate(BufferedImage bimg, Template template, ImageZoomPanel izp, boolean combine, boolean weighted, int iterations)
    {
        Template3D result = new Template3D();
        Template tem = new Template();
        //first detect the face rectangle and scale the template to fit into it
        if(previous == null) {
            result.copy(average);
            rect = OESF.detectFace(bimg, haar);
            if (rect == null) {
                System.out.println("Face not detected!");
                return null;
            }
            // Enlarges the detected face box by 20% so the whole face is inside the 128x128
            // working frame.
            rect = enlarge(1.2f,rect);
            //rect is then used for "denormalising" the template so it can be updated to the 2D space of
            //the tracked image
            ArrayList<double[]> priors = filters.get(1).getPriors();
            // currentSet is then used to index visible, so the view count must exceed this value.
            currentSet = 1;
            //scale the priors and put them into tem
            for (int i = 0; i < priors.size(); i++) {
                double[] p = priors.get(i);
                tem.addPoint((float) p[0], (float) p[1]);
            }
            result.fitTo2DOrtho(tem, 128, 128, centre, R, T3D, scale);
            double[] centvec = {centre.x * scale[0], centre.y * scale[0], centre.z * scale[0]};
            centvec = R.multiply(centvec);
            T3D[0] -= centvec[0];
            T3D[1] -= centvec[1];
            T3D[2] = 0;
            result.transform(R, T3D, scale[0]);
            tem = to2D(result, visible[currentSet]);

        }
        else  {
            result.copy(prev3D);
            ArrayList<double[]> priors = filters.get(1).getPriors();
            //scale the priors and put them into tem
            for (int i = 0; i < priors.size(); i++) {
                double[] p = priors.get(i);
                tem.addPoint((float) p[0], (float) p[1]);
            }
            double [][]R2d = new double[3][2];
            double []T2d = new double[2];
            double s2d;
            //then get a rigid-body fit to the previous 2D version of the tracked picture
            s2d = tem.rigidBodyFit(prev2D, R2d, T2d);
            //create the bounding box
            rect = new Rectangle((int)T2d[0],(int)T2d[1], (int)(128.0 * s2d), (int)(128.0 * s2d));
            //now adjust the template to be within this bounding box
            tem.copy(prev2D);
            for (int i = 0; i < tem.size(); i++) {
                Point2D.Float q = tem.getPoint(i);
                // Maps image coordinates into the 128x128 frame of the new box; T3D and scale are
                // shifted the same way so the 3D model stays aligned.
                q.x = (q.x - rect.x) * 128 / rect.width;
                q.y = (q.y - rect.y) * 128 / rect.height;
            }
            //update the translation and scaling factors
            T3D[0] = (T3D[0] - rect.x) * 128.0 / rect.width;
            T3D[1] = (T3D[1] - rect.y) * 128.0 / rect.width;
            scale[0] *= 128.0f/rect.width;
        }
        //dispTemp holds the de-normalised 2D template
        Template dispTemp = tem.clone();
        for(int i=0;i<dispTemp.size();i++)
        {
            Point2D.Float q = dispTemp.getPoint(i);
            q.x = rect.x + q.x * rect.width / 128;
            q.y = rect.y + q.y * rect.height / 128;
        }
        template.copy(dispTemp);
        dispTemp.write("ORASM3D-test-init.tem");
        double lambda = 10;
        // Only the points visible in the current view take part in the fit, so all per-point
        // matrices are sized by this count.
        int rw = viscount[currentSet];
        //start to apply the filters
        FloatImage fimg = new FloatImage();
        fimg.convertImage(bimg);
        // The crop is resampled to 128x128, the size every coordinate conversion in this method
        // assumes.
        fimg = fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
        fimg = fimg.resize(128, 128);
        OESF.preprocess(fimg);
        double dtheta = 0.1;
            //get the responses for the various subviews
            for(int i = 0; i < views; i++)
            {
                FilterSet fs = filters.get(i);
                fs.updateResponses(fimg);
            }
            BigMat covar = new BigMat(rw*2,rw*2);
            double []mean = new double[covar.getWidth()];
            double shrink = 1;
            int winSize = 25;
            double viewVote = 0, weight;
            double [] viewVotes = {0,0,0};
            double [] viewCounts = {0,0,0};
            int k = 0;
            // The search window shrinks by 2 each pass, so starting at 25 gives 12 passes,
            // independent of iterations.
            while(winSize > 1)
            {
                viewVote = 0;
            for(int i = 0; i < rw; i++)
            {
                //get the expectation of each point in the target shape
                Point2D.Float q = tem.getPoint(i);//holds the mean position
                //we are now ready to average the responses
                double []cqf = new double[6];//c, covar, and weight
                int start = 0;
                int end = views;
                // Without combine, only the filter set of the current view is sampled.
                if(!combine) {
                    start = currentSet;
                    end = start + 1;
                }
                mean[2*i] = mean[2*i+1] = 0;
                covar.put(2*i,2*i,0);
                covar.put(2*i+1,2*i+1,0);
                covar.put(2*i,2*i+1,0);
                covar.put(2*i+1,2*i,0);
                weight = 0;
                for(int j = start; j < end; j++)
                {
                    FilterSet fs = filters.get(j);
                    cqf[0] = q.x;//on input, contains the patch centre coordinates
                    cqf[1] = q.y;
                    fs.getResponse(i,shrink,cqf,winSize);
                    //get the weight and add it to the averages
                    double w = (weighted) ? cqf[5] : 1;
                    {
                        mean[2 * i] += cqf[0] * w;
                        mean[2 * i + 1] += cqf[1] * w;
                        covar.add(2 * i, 2 * i, cqf[2] * w);
                        covar.add(2 * i + 1, 2 * i + 1, cqf[3] * w);
                        covar.add(2 * i, 2 * i + 1, cqf[4] * w);
                        covar.add(2 * i + 1, 2 * i, cqf[4] * w);
                        weight += w;
                        viewVote += w;
                    }
                }
                // Unweighted runs always give weight equal to the number of views used; a weighted
                // run with zero total weight divides by zero here.
                mean[2*i] /= weight;
                mean[2*i+1] /= weight;
                covar.put(2*i,2*i,covar.get(2*i,2*i)/weight);
                covar.put(2*i+1,2*i+1,covar.get(2*i+1,2*i+1)/weight);
                covar.put(2*i,2*i+1, covar.get(2*i,2*i+1)/weight);
                covar.put(2*i+1,2*i, covar.get(2*i+1,2*i)/weight);
                // mean becomes the displacement from the current point to the response peak, the
                // residual the update is driven by.
                mean[2*i] -= q.x;
                mean[2*i + 1] -= q.y;
            } 
            winSize -= 2;
            // Maps each 2D residual back through the scaled rotation so that 3D parameter changes
            // can be compared with 2D offsets.
            BigMat rot = new BigMat(rw*3, rw*2);
            for(int i = 0; i < rw; i++)
            {
                for(int m = 0; m < 3; m++)
                    for(int l = 0; l < 2; l++)
                        rot.put(3*i+m,2*i + l, scale[0]*R.get(m,l));
            }
            // The per-point covariances become precision weights; the small SVD threshold avoids
            // blow-up on degenerate responses.
            covar = covar.invertSVD(1e-4);
            BigMat Rcovar = rot.multiplyTranspose(covar);
            BigMat visComps = getVisibleComps();
            BigMat CAt = visComps.multiplyTranspose(Rcovar);
            //now we can compute -C'A'...
            BigMat CtAC = CAt.multiply(rot);
            CtAC = CtAC.multiply(visComps);
            //now we can compute the total matrix at last!
            for(int i=7; i < CtAC.getWidth(); i++)
            {
                //we only need the diagonal since components are orthogonal
                if(shapeVar.get(i-7) > 1e-4)
                    CtAC.put(i, i, CtAC.get(i, i) + lambda / shapeVar.get(i-7));
            }
            //invert CtAC
            CtAC = CtAC.invertSVD(1e-4);
            double []tmp = CAt.multiply(mean);
            for(int i = 7; i < tmp.length; i++)
            {
                // Pulls the accumulated shape parameters back towards the mean model in proportion
                // to lambda over their variance.
                if(shapeVar.get(i-7) > 1e-4)
                    tmp[i] -= lambda * pcaUpdate[i-7] / shapeVar.get(i-7);
            }
            double []dpa = CtAC.multiply(tmp);//Delta p
            BigMat dR = new BigMat(3,3);
            //constrain the rotation calculation
            dpa[1] = (dpa[1] > dtheta) ? dtheta : ((dpa[1] < -dtheta) ? -dtheta : dpa[1]);     
            dpa[2] = (dpa[2] > dtheta) ? dtheta : ((dpa[2] < -dtheta) ? -dtheta : dpa[2]);     
            dpa[3] = (dpa[3] > dtheta) ? dtheta : ((dpa[3] < -dtheta) ? -dtheta : dpa[3]);     
            // Builds a first-order rotation I + skew(dpa[1..3]); toRotation then projects it onto
            // the nearest true rotation.
            dR.put(0, 0, 1);
            dR.put(1, 0, -dpa[1]);
            dR.put(2, 0, -dpa[3]);
            dR.put(0, 1, dpa[1]);
            dR.put(1, 1, 1);
            dR.put(2, 1, dpa[2]);
            dR.put(0, 2, dpa[3]);
            dR.put(1, 2, -dpa[2]);
            dR.put(2, 2, 1);
            dR = toRotation(dR);
            double []dt = {dpa[4] * scale[0],dpa[5] * scale[0],dpa[6] * scale[0]};
            //now compute the rigid adjustment
            dt = R.multiply(dt);
            // Only x and y translation are updated because depth has no effect on the orthographic
            // 2D projection.
            for(int z = 0; z < 2; z++)
                T3D[z] += dt[z];
            R = R.multiply(dR);
            
            scale[0] *= 1 + dpa[0];
            
            for(int i = 0; i < pcaUpdate.length; i++)
            {
                pcaUpdate[i] += (float) dpa[i+7];
            }
            double []recon = pca.multiply(pcaUpdate);
            for(int z = 0; z < recon.length; z++)
                recon[z] += avvec[z];
            result.unvectorise(recon);
            result.transform(R,T3D, scale[0]);
            tem = to2D(result,visible[currentSet]);
            dispTemp.copy(tem);
            for(int i=0;i<dispTemp.size();i++)
            {
                Point2D.Float q = dispTemp.getPoint(i);
                q.x = rect.x + q.x * rect.width / 128;
                q.y = rect.y + q.y * rect.height / 128;
            }
            if(izp != null) {
                izp.setTemplate(dispTemp);
                izp.paint(izp.getGraphics());
            }
            // The sideways component of the rotated forward axis gives the head yaw; beyond +/-10
            // degrees the side views are chosen. newSet is only used to build prev2D on pass five.
            double []front = {0,0,1};
            front = R.multiply(front);
            int newSet;
            if(Math.asin(front[0]) < Math.toRadians(-10))
                newSet = 0;
            else if(Math.asin(front[0]) < Math.toRadians(10))
                newSet = 1;
            else
                newSet = 2;            
            System.out.println("currentSet = " + currentSet + ", newSet = " + newSet + ", angle = " + Math.toDegrees(Math.asin(front[0])));
            if(k == 5)
            {
                prev2D = to2D(result, visible[newSet]);
                shrink = 1;
            }
            // lambda decays towards 1 (10, 5.5, 3.25, ...), relaxing the shape prior as the window
            // tightens.
            lambda = 0.5 * lambda + 0.5;
            k++;
        }
            //now reconstruct and put into result
            double []recon = pca.multiply(pcaUpdate);
            for(int z = 0; z < recon.length; z++)
                recon[z] += avvec[z];
            result.unvectorise(recon);
            previous = OESF.convert(fimg);
            Complex.fftNd(previous, dim,false);
            result.transform(R,T3D, scale[0]);
            prev3D.copy(result);
            template.copy(tem);
            for(int i=0;i<template.size();i++)
            {
                Point2D.Float q = template.getPoint(i);
                q.x = rect.x + q.x * rect.width / 128;
                q.y = rect.y + q.y * rect.height / 128;
            }
            prev2D.copy(template);
            // Restores T3D and scale from the 128 frame to image coordinates, undoing the
            // normalisation applied before the loop.
            T3D[0] = T3D[0] * rect.width / 128.0 + rect.x;
            T3D[1] = T3D[1] * rect.width / 128.0 + rect.y;
            scale[0] *= rect.width / 128.0;
            result.unvectorise(recon);
            result.transform(R,T3D, scale[0]);
            return result;
    }
    
    /**
     * Computes the change in rigid-body parametrs required to move from the "actual" to the "target" rigid-body
     * parametrs each being {t, s, x, y}
     * @param current the image parameters
     * @param target the target parameters
     */
    public static double[] getRBdeltas(double []current, double []target)
    {
        double theta = current[0];//retrieves orientation
        double scale = current[1];
        double C = Math.cos(theta) * scale;
        double S = Math.sin(theta) * scale;
        double u0 = current[1]/target[1] - 1.0;
        double u1 = target[0] - current[0];
        double dx = current[2] - target[2];
        double dy = current[3] - target[3];
        double u2 = C * dx + S * dy;
        double u3 = -S * dx + C * dy;
        double [] rb = {u0,u1,u2,u3};
        return rb;
    }
    
    
    /** Returns the input PCA components augmented with derivatives with respect to the rigid-body 3D parameters 
     * such as T3D and x,y,z rotation.
     *
     * @param normalise whether to re-normalise the PCA results or not
     * @return a matrix with scale, three rotations and three translations in the 1st 7 columns and the PCA components after them
     */
    public BigMat getComponents3D(double []average, boolean normalise) {
        BigMat mat = new BigMat(pca.getWidth() + 7, pca.getHeight());
        for(int i = 0; i < pca.getWidth(); i++)
            for(int j = 0; j < pca.getHeight(); j++)
                mat.put(i+7, j, pca.get(i,j));
        for(int j = 0; j < mat.getHeight(); j++) {
            //the 1st row is the original average vector
            mat.put(0,j, average[j]);
            //the next three are the rotations x, y and z:
            int l = j % 3;
            // Rows with l==0 read average[j+1] and j+2, so the vector length must be a multiple of
            // three or indexing runs past the end.
            mat.put(1,j, (l == 0) ? -average[j + 1] : (l == 1) ? average[j - 1] : 0);
            mat.put(2,j, (l == 0) ? 0 : (l == 1) ? average[j+1] : -average[j-1]);
            mat.put(3,j, (l == 0) ? -average[j + 2] : (l == 1) ? 0 : average[j-2]);
            //these three next are the translations along x, y and z
            mat.put(4,j, (l == 0) ? 1 : 0);
            mat.put(5,j, (l == 1) ? 1 : 0);
            mat.put(6,j,(l == 2) ? 1 : 0);
        }
        if (!normalise) {
            return mat;
        } else {
            BigMat Vm = mat.multiplySelfTranspose(true, false);
            BigMat U = new BigMat(Vm.getWidth(), Vm.getHeight());
            double[] w = new double[U.getWidth()];
            Vm.svdcmp(U, w);
            int[] order = new int[w.length];
            double totalVar = 0;
            for (int i = 0; i < w.length; i++) {
                order[i] = i;
                totalVar += w[i];
            }
            PCA.quickSort(w, order, 0, w.length);
            int num = 0;
            double pvar = 0;
            while (pvar < 0.99) {
                pvar += w[order[num]] / totalVar;
                num++;
            }
            // num is overwritten with the column count, so every sorted basis vector is kept
            // regardless of the 99% count.
            num = mat.getWidth();
            int size = mat.getHeight();
            Vm = new BigMat(num, size);
            for (int i = 0; i < num; i++) {
                for (int j = 0; j < size; j++) {
                    Vm.put(i, j, U.get(j, order[i]));
                }
            }
            return Vm;
        } 
    }
    
    /** Converts the given 3D template to a 2D template by using only the x and y coordinates of each point
     * in t3d
     * 
     * @param t3d input 3D template
     * @param active array containing boolean values indicating which points are in the 3D space
     * @return the 2D template
     */
    public static Template to2D(Template3D t3d, ArrayList<Boolean> active)
    {
       Template tem = new Template();
       for(int i = 0; i < t3d.getCount(); i++)
           if(active.get(i))
           {
               Point3d q = t3d.getPoint(i);
               tem.addPoint((float)q.x,(float)q.y);
           }
       return tem;
    }

    /**
     * Uses the SVD factors of M to form a proper orthogonal matrix close to M.
     */
    static public BigMat toRotation(BigMat M)
    {
        BigMat R = new BigMat(3,3);
        double []w = new double[3];
        M.svdcmp(R, w);
        R = R.multiplyTranspose(M);
        return R;
    }
    
    /**
     * Each line names an image then a template file; the result is saved beside the template with
     * append inserted before a .tem extension.
     */
    public void batchDelineate(String file, String append) throws FileNotFoundException, IOException
    {
        File f = new File(file);
        Scanner sc = new Scanner(f);
        String dir = f.getAbsoluteFile().getParent() + File.separator;
        while(sc.hasNext())
        {
            //first read the image name
            String iname;
            if(OESF.hasNextQuotedString(sc))
                iname = OESF.nextQuotedString(sc);
            else
                iname = sc.next();
            System.out.println("Delineating: " + iname);

            BufferedImage bimg = ImageIO.read(new File(dir + iname));
            
            String tname;
            if(OESF.hasNextQuotedString(sc))
                tname = OESF.nextQuotedString(sc);
            else
                tname = sc.next();
            Template tem = new Template();
            // tname must contain a dot, otherwise lastIndexOf returns -1 and substring throws.
            String tname2 = tname.substring(0,tname.lastIndexOf(".")) + append + ".tem";
            delineate(bimg,tem, null,false,false,10);
            tem.write(dir + tname2);
            // Resetting previous makes each image start from face detection rather than tracking
            // from the previous one.
            previous = null;
        }
        sc.close();
    }

    /**
     * Arguments: image or .txt list, Haar cascade file, model folder, model file, and for a batch
     * the name suffix.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException
    {
        boolean batch = false;
        if(args[0].endsWith(".txt"))
            batch = true;
        HaarReader haar = new HaarReader(args[1], false);
        ORASM3DMultiView orasm3d = new ORASM3DMultiView();
        orasm3d.read(args[2], args[3], haar);
        if(batch) {
            orasm3d.batchDelineate(args[0],args[4]);
        } else {
            BufferedImage bimg = ImageIO.read(new File(args[0]));
            Template tem = new Template();
            Template3D t3d = orasm3d.delineate(bimg,tem, null,false, false,10);
            tem.write("ORASM3Dtracker-test.tem");
            if(t3d != null)
                t3d.saveTemplate("ORASM3Dtracker-test.t3d", false);
        }
    }

    /** Returns the PCA components only for the visible landmarks
     */
    private BigMat getVisibleComps() {
            BigMat subMat;
            if (viscount[currentSet] == average.getCount()) {
                return pcaMat;
            } else {
                subMat = new BigMat(pcaMat.getWidth(), 3 * viscount[currentSet]);
                int k = 0;
                for (int j = 0; j < average.getCount(); j++) {
                    if (visible[currentSet].get(j)) {
                        for (int i = 0; i < pcaMat.getWidth(); i++) {
                            for (int l = 0; l < 3; l++) {
                                subMat.put(i, k * 3 + l, pcaMat.get(i, j * 3 + l));
                            }
                        }
                        k++;
                    }
                }
            }
            return subMat;
        }
}

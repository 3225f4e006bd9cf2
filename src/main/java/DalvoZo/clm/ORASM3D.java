/*
 * Fits a 3D landmark model to a face photo. A Haar detector finds the face, and the enlarged box
 * is cropped to 128×128 and filtered with one frequency-domain filter per landmark. The peak and
 * spread of each response become a 2D target with its uncertainty. delineateCQF then runs twenty
 * regularised least-squares steps over scale, small rotations, translation and PCA shape
 * coefficients, using the Jacobian directions built by getComponents3D, and maps the result back
 * to image coordinates. read must run first to load the basis, average shape, filters, priors and
 * shape variances.
 */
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/**
 * Fits a 3D shape model (PCA basis and average template) to a face
 * image using OESF filter responses for each model point.
 */
public class ORASM3D
{
    /**
     * Shape basis: its width is the number of components and its height the 3N interleaved x, y, z
     * coordinates.
     */
    BigMat pca;
    Template3D average;
    ArrayList<FloatImage> responses;
    ArrayList<Complex[]> filters; // Fourier transformed filters
    ArrayList<double[]> priors;
    /**
     * Variance of each PCA component, used to scale the shape regularisation.
     */
    ArrayList<Double> shapeVar;
    int[] dim={128,128};
    
    public ORASM3D()
    {
        
    }
    
    private Rectangle enlarge(float percent,
            Rectangle rect)
    {
        // Grows the box about its horizontal centre while keeping the top edge: x=100, width 200
        // and percent 1.2 give x=80 and width 240, and the extra height goes downward.
        Rectangle big=new Rectangle(
                (int)(rect.x-(percent-1)*rect.width/2.0f),
                rect.y,
                (int)(rect.width*percent),
                (int)(rect.height*percent));
        return big;
    }
    
    private Rectangle shrink(float percent,
            Rectangle rect)
    {
        // Undoes enlarge up to integer truncation: x=80, width 240 and percent 1.2 give
        // x=80+0.2*240/2.4=100 and width 200.
        Rectangle big=new Rectangle(
                (int)(rect.x+(percent-1)*rect.width/(2.0f*percent)),
                rect.y,
                (int)(rect.width/percent),
                (int)(rect.height/percent));
        return big;
    }
    
    public void write(String folder,String name)
            throws IOException
    {
        File dir=new File(folder);
        if(!dir.exists())
                dir.mkdirs();
        folder=dir.getPath()+File.separator;
        FileWriter fw=new FileWriter(folder+name+".c3d");
        PrintWriter pw=new PrintWriter(fw);
        // The index lists the filter count and the PCA and template file names, then one filter
        // image name and five prior numbers per filter, and finally one variance per PCA component.
        pw.println(""+filters.size());
        pw.println(name+".pca");
        pw.println(name+".tem");
        pca.writeBinary(folder+name+".pca");
        average.saveTemplate(folder+name+".tem",false);
        for(int i=0;i<filters.size();i++)
        {
            double[] pr=priors.get(i);
            pw.println(name+"_filter"+i+".fimg");
            for(int j=0;j<5;j++) pw.print(pr[j]+" ");
            pw.print("\n");

            // Filters are kept in the frequency domain, so each one goes back to a spatial image
            // for saving and then forward again, leaving the in-memory model as it was.
            Complex.fftNd(filters.get(i), dim, true);
            FloatImage fimg=OESF.convert(filters.get(i), 
                    dim[0], dim[1]);
            fimg.write(folder+name+"_filter"+i+".fimg");
            Complex.fftNd(filters.get(i), dim, false);
        }
        for(int i=0;i<shapeVar.size();i++)
            pw.println(""+shapeVar.get(i));
        pw.flush(); pw.close();
    }
    
    public void read(String folder,String name)
            throws IOException
    {
        File dir=new File(folder);
        folder=dir.getPath()+File.separator;
        // The .c3d index holds the count, the PCA and average file names, an image name and five
        // priors per filter, and finally one variance per PCA component.
        Scanner sc=new Scanner(new File(folder+name+".c3d"));
        try
        {
        int count=sc.nextInt();
        pca=new BigMat(); shapeVar=new ArrayList<Double>();
        pca.read(folder+sc.next());
        average=new Template3D();
        average.readTemplate(folder+sc.next());
        filters=new ArrayList<Complex[]>();
        priors=new ArrayList<double[]>();
        for(int i=0;i<count;i++)
        {
            FloatImage fimg=new FloatImage();
            fimg.read(folder+sc.next());
            double[] pr=new double[5];
            for(int j=0;j<5;j++) pr[j]=sc.nextDouble();
            priors.add(pr);
            Complex[] filter=OESF.convert(fimg);
            Complex.fftNd(filter,dim,false);
            filters.add(filter);
        }
        for(int i=0;i<pca.getWidth();i++)
            shapeVar.add(sc.nextDouble());
        }
        finally
        {
            sc.close();
        }
    }
    
    public Template3D delineateCQF(BufferedImage bimg,
            HaarReader haar, Template template, ImageZoomPanel izp)
    {
        Template3D result = new Template3D();
        result.copy(average);
        Rectangle rect=OESF.detectFace(bimg,haar);
        if(rect==null)
        {
            System.out.println("Face not detected!");
            // Without a face there is nothing to fit, so null is returned and template is left
            // untouched.
            return null;
        }
        rect=enlarge(1.2f,rect);
        // Weight of the shape prior; each coefficient is pulled toward zero by lambda divided by
        // its variance.
        double lambda=1000.0;
        // prepare the face region of the test image
        FloatImage fimg=new FloatImage();
        fimg.convertImage(bimg);
        fimg=fimg.getSubImage(rect.x, rect.y, rect.width, rect.height);
        fimg=fimg.resize(128,128);
        OESF.preprocess(fimg);
        // store this image's OESF responses
        responses=new ArrayList<FloatImage>();
        // One 2×2 block per landmark holds the spread of its response, which is later inverted to
        // weight that landmark's offset.
        BigMat covar=new BigMat(filters.size()*2,filters.size()*2);
        double[] mean=new double[covar.getWidth()];
        double[] avvec=average.vectorise();
        double shrink=1;
        // Columns 0-6 are pose directions and the rest are shape components, so update[7..] lines
        // up with pcaUpdate.
        BigMat pcaMat=getComponents3D(avvec, false);
        // Set up initial estimates
        Template tem=new Template();
        for(int i=0;i<filters.size();i++)
        {
            FloatImage resp=OESF.filter(fimg, filters.get(i), dim);
            responses.add(resp);          
            double[] p=priors.get(i);
            tem.addPoint((float)p[0],(float)p[1]);
        }
        Point3f centre=new Point3f(average.getCentre());
        BigMat R=new BigMat(3,3);
        double[] T={0,0};
        double[] scale={0};
        // Fills R, T and scale so the orthographically projected average shape, taken about
        // centre, matches the prior positions.
        result.fitTo2DOrtho(tem,128,128,centre,R,T,scale);
        
        // Allow for translation in 3D-space away from the origin
        double[] centvec={centre.x*scale[0],centre.y*scale[0],
            centre.z*scale[0]};
        centvec=R.multiply(centvec);
        double[] T3D={T[0]-centvec[0],T[1]-centvec[1],0};
        T[0]=T3D[0]; T[1]=T3D[1];
        result.transform(R, T3D, scale[0]);
        
        tem=to2D(result);
        Template dispTemp=tem.clone();
        for(int i=0;i<dispTemp.size();i++)
        {
            Point2D.Float q=dispTemp.getPoint(i);
            // Maps 128-pixel crop coordinates to the image: rect.x=80, width 240 and q.x=64 give
            // 200.
            q.x=rect.x+q.x*rect.width/128.0f;
            q.y=rect.y+q.y*rect.height/128.0f;
        }
        template.copy(dispTemp);
        dispTemp.write("ORASM3D-test-init.tem");
        
        double[] pcaUpdate=new double[pcaMat.getWidth()-7];
        // Iteratively update pose and shape parameters
        for(int k=0;k<20;k++)
        {
            for(int i=0;i<filters.size();i++)
            {
                double[] p=priors.get(i);
                Point2D.Float q=tem.getPoint(i);
                double px=p[0], py=p[1];
                double pxx=p[2]*shrink, pyy=p[3]*shrink, 
                        pxy=p[4]*shrink;
                double det=pxx*pyy-pxy*pxy; 
                det=det<1?1:det;
                double weight=1/(2*Math.PI*Math.sqrt(det));
                double PXX=pyy/det; double PYY=pxx/det;
                double PXY=-pxy/det;
                double max=-1e20,maxx=0,maxy=0;
                double mx=0,my=0,w=0;
                double mxx=0,myy=0,mxy=0;
                FloatImage resp=responses.get(i);
                for(int y=0;y<128;y++)
                {
                    for(int x=0;x<128;x++)
                    {
                        double dx=x-px,dy=y-py;
                        double dX=PXX*dx+PXY*dy;
                        double dY=PXY*dx+PYY*dy;
                        double d=-0.5*(dX*dX+dY*dY);
                        double v=resp.get_nocheck(x,y);
                        if(v<0) v=0;
                        mx+=v*x; my+=v*y;
                        w+=v;
                        mxx+=v*x*x; myy+=v*y*y; mxy+=v*x*y;
                        if(v>max)
                        {
                            max=v; maxx=x; maxy=y;
                        }
                    }
                }
                if(w==0) w=1;
                mx/=w; my/=w; mxx/=w; myy/=w; mxy/=w;
                mxx-=mx*mx; myy-=my*my; mxy-=mx*my;
                // The move from the current projected point to the response peak is the target
                // offset, and the response spread forms the matching covariance block.
                mean[2*i]=maxx-q.x; mean[2*i+1]=maxy-q.y;
                covar.put(2*i,2*i,mxx);
                covar.put(2*i+1,2*i+1,myy);
                covar.put(2*i,2*i+1,mxy);
                covar.put(2*i+1,2*i,mxy);
            }
            // Block-diagonal, with one 2×3 block per landmark filled with scale[0]*R(m,l); it
            // links a 3D coordinate change to a 2D shift, so rot·pcaMat is the Jacobian of the
            // projected points.
            BigMat rot=new BigMat(filters.size()*3,filters.size()*2);
            for(int i=0;i<filters.size();i++)
                for(int m=0;m<3;m++)
                    for(int l=0;l<2;l++)
                        rot.put(3*i+m,2*i+l,scale[0]*R.get(m,l));
            // The SVD cut-off keeps responses with near-zero spread from producing huge weights.
            covar=covar.invertSVD(1e-4);
            BigMat Rcovar=rot.multiplyTranspose(covar);
            BigMat CAt=pcaMat.multiplyTranspose(Rcovar); 
            BigMat CtAC=CAt.multiply(rot);
            CtAC=CtAC.multiply(pcaMat);

            // Shape columns start at 7, and components with variance at most 1e-4 get no diagonal
            // term.
            for(int i=7;i<CtAC.getWidth();i++) // add in regularisation
            {
                if(shapeVar.get(i-7)>1e-4)
                    CtAC.put(i,i,CtAC.get(i,i)+lambda/shapeVar.get(i-7)); 
            }
            CtAC=CtAC.invertSVD(1e-4);
            double[] tmp=CAt.multiply(mean);

            for(int i=7;i<tmp.length;i++) // add in regularisation
            {
                // Gradient of the prior at the current coefficients, so the step aims at the
                // minimum of data term and prior together.
                if(shapeVar.get(i-7)>1e-4)
                    tmp[i]-=lambda*pcaUpdate[i-7]/shapeVar.get(i-7);
            }

            double[] update=CtAC.multiply(tmp);
            System.out.print("update = "+update[0]); 
            for(int z=1;z<7;z++)
                    System.out.print(", "+update[z]);
            System.out.print("\n");
            BigMat dR=new BigMat(3,3);
            
            // update[1..3] are small angles: dR is the identity plus the skew matrix that matches
            // pose columns 1-3 of getComponents3D.
            dR.put(0,0,1); dR.put(1,0,-update[1]); dR.put(2,0,-update[3]);
            dR.put(0,1,update[1]);  dR.put(1,1,1);  dR.put(2,1,update[2]);
            dR.put(0,2,update[3]); dR.put(1,2,-update[2]); dR.put(2,2,1);
            // update[4..6] are in model axes, so they are scaled and rotated into image axes; only
            // x and y reach T.
            double[] dt={update[4]*scale[0],update[5]*scale[0],update[6]*scale[0]};
            dt=R.multiply(dt);
            for(int z=0;z<2;z++) T[z]+=dt[z];
            // R·dR is only nearly orthonormal, so it is projected back onto a rotation.
            R=R.multiply(dR); R=toRotation(R);
            scale[0]*=(1+update[0]);
            // get the updated points
            for(int i=0;i<pcaUpdate.length;i++) 
                pcaUpdate[i]+=(float)update[i+7];
            double[] recon=pca.multiply(pcaUpdate);
            for(int z=0;z<recon.length;z++) recon[z]+=avvec[z];
            T3D[0]=T[0]; T3D[1]=T[1];
            result.unvectorise(recon);
            result.transform(R,T3D,scale[0]);
            
            tem=to2D(result);
            double[] front={0,0,1};
            front=R.multiply(front);

            int newSet=0;
            // Bins head yaw from the rotated forward axis: front[0]=0.5 is 30 degrees and gives
            // set 1. The set is only printed.
            if(Math.asin(front[0])<Math.toRadians(-54))
                newSet=4;
            else
            if(Math.asin(front[0])<Math.toRadians(-18))
                newSet=3;
            else
            if(Math.asin(front[0])<Math.toRadians(18))
                newSet=2;
            else
            if(Math.asin(front[0])<Math.toRadians(54))
                newSet=1;
            else
                newSet=0;
            System.out.println("newSet = "+newSet);
            
            dispTemp.copy(tem);
            for(int i=0;i<dispTemp.size();i++)
            {
                Point2D.Float q=dispTemp.getPoint(i);
                q.x=rect.x+q.x*rect.width/128.0f;
                q.y=rect.y+q.y*rect.height/128.0f;
            }
            dispTemp.write("ORASM3D-test"+k+".tem");
            if(izp!=null)
            {
                // update the tracker panel
                izp.setTemplate(dispTemp);
                izp.paint(izp.getGraphics());
            }
        }
        double[] recon=pca.multiply(pcaUpdate);
        for(int z=0;z<recon.length;z++) recon[z]+=avvec[z];
        result.unvectorise(recon);
        // Rescales the translation and scale by width/128 and adds the crop offset so the 3D result
        // lands in full-image coordinates; y uses the width ratio as well.
        T3D[0]=T[0]*rect.width/128.0+rect.x; T3D[1]=T[1]*rect.width/128.0+rect.y; scale[0]*=rect.width/128.0;
        result.transform(R,T3D,scale[0]);
        // The 2D output uses separate width and height ratios.
        template.copy(tem);
        for(int i=0;i<template.size();i++)
        {
            Point2D.Float q=template.getPoint(i);
            q.x=rect.x+q.x*rect.width/128.0f;
            q.y=rect.y+q.y*rect.height/128.0f;
        }
        return result;
    }
    
    /**
     * Generate 3D OESF components from the model and its PCA matrix.
     * 
     * @param average
     * @param normalise
     * @return 
     */
    public BigMat getComponents3D(double[] average, boolean normalise)
    {
        // Columns come first in BigMat's indexing: 7 pose columns, then one column per PCA
        // component, each 3N tall.
        BigMat mat=new BigMat(pca.getWidth()+7,
                pca.getHeight());
        for(int i=0;i<pca.getWidth();i++)
            for(int j=0;j<pca.getHeight();j++)
                mat.put(i+7,j,pca.get(i, j));
        // store the transformation components
        for(int j=0;j<mat.getHeight();j++)
        {
            mat.put(0,j,average[j]);
            // For each coordinate j with axis l, column 0 is the average itself (a scale change),
            // columns 1-3 are the small-rotation derivatives about z, x and y, and columns 4-6 are
            // unit shifts along x, y and z. The average must be interleaved x, y, z so that j±1
            // and j±2 stay within one point.
            int l=j%3;
            mat.put(1,j,l==0?-average[j+1]:l==1?average[j-1]:0);
            mat.put(2,j,l==0?0:l==1?average[j+1]:-average[j-1]);
            mat.put(3,j,l==0?-average[j+2]:l==1?0:average[j-2]);
            mat.put(4,j,l==0?1:0);
            mat.put(5,j,l==1?1:0);
            mat.put(6,j,l==2?1:0);
        }
        if(!normalise)
            return mat;
        else
        {
            // With normalise set, the basis is replaced by singular vectors, reordered by the sort
            // of w and keeping as many columns as mat has.
            BigMat Vm=mat.multiplySelfTranspose(true,false);
            BigMat U=new BigMat(Vm.getWidth(),Vm.getHeight());
            double[] w=new double[U.getWidth()];
            Vm.svdcmp(U,w);

            int[] order=new int[w.length];
            double totalVar=0; 
            for(int i=0;i<w.length;i++)
            {
                order[i]=i; totalVar+=w[i];
            }
            PCA.quickSort(w,order,0,w.length);
            int num=0; double pvar=0; 
            while(pvar<0.99)
            {
                pvar+=w[order[num]]/totalVar; num++;
            }
            
            num=mat.getWidth();
            int size=mat.getHeight();
            Vm=new BigMat(num,size);
            for(int i=0;i<num;i++)
            {
                for(int j=0;j<size;j++)
                {
                    Vm.put(i,j,U.get(j,order[i]));
                }
            }
            return Vm;
        }
    }
    
    /**
     * Shortcut to create a Template from a Template3D, artificially
     * orthogonally projected to the x-y plane and using all points,
     * ignoring self-occlusions to make it easier to define.
     * 
     * @param t3d
     * @return 
     */
    public Template to2D(Template3D t3d)
    {
        Template tem=new Template();
        for(int i=0;i<t3d.getCount();i++)
        {
                Point3d q=t3d.getPoint(i);
                tem.addPoint((float)q.x,
                        (float)q.y);
        }
        return tem;
    }
    
    /**
     * Converts a 3x3 matrix to a pure rotation matrix.
     * 
     * @param M
     * @return 
     */
    public static BigMat toRotation(BigMat M)
    {
        BigMat R=new BigMat(3,3);
        double[] w=new double[3];
        // Built on the SVD of M, so that only the orthonormal part is kept for the next pose
        // update.
        M.svdcmp(R,w);
        R=R.multiplyTranspose(M);
        return R;
    }
    
    public static void main(String[] args) throws FileNotFoundException,
            IOException
    {
        // Arguments are the image, the Haar cascade file, the model folder and the model name;
        // outputs are written to the working directory.
        BufferedImage bimg=ImageIO.read(new File(args[0]));
        HaarReader haar=new HaarReader(args[1],false);
        ORASM3D orasm3d=new ORASM3D();
        orasm3d.read(args[2], args[3]);
        Template tem=new Template();
        Template3D t3d=orasm3d.delineateCQF(bimg, haar, tem, null);
        tem.write("ORASM3D-test.tem");
        if(t3d!=null)
            t3d.saveTemplate("ORASM3D-test.t3d", false);
    }
    
}

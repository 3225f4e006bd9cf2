/*
 * Fits one frequency-domain correlation filter per landmark and turns its response into a position
 * estimate, together with a five-number prior per landmark. Entries 0-1 of a prior are a position
 * and entries 2-4 are the xx, yy and xy covariance terms. Filters are loaded from a list file,
 * start at zero and adapt frame by frame through update (only when fixed is false), or are handed
 * in ready-made. updateResponses filters one 128×128 image with every filter, and getResponse then
 * searches a window of one response weighted by the prior Gaussian. initialisePriors re-centres
 * the priors on a posed 3D template.
 */
package DalvoZo.clm;

import Facemorph.BigMat;
import Facemorph.Complex;
import Facemorph.FloatImage;
import Facemorph.Template;
import Facemorph.oesf.OESF;

import DalvoZo.Template3D;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Holds the set of complex image filters for the OESF method, along with convenience
 * methods for optimisation.
 */
public class FilterSet 
{
    ArrayList<Complex[]> filters; // Fourier transformed filters
    ArrayList<double[]> priors;
    /**
     * Per filter, the running averages whose quotient update writes back into filters; each array
     * is 128*128 long, like the filters.
     */
    ArrayList<float[]> denoms;
    ArrayList<Complex[]> nums;
    ArrayList<FloatImage> responses;
    /**
     * While true, update returns at once, so the filters stay as loaded or given.
     */
    boolean fixed=true;
    /**
     * Size of every filter and response; several loops hard-code 128 and so rely on these values.
     */
    int[] dim={128,128};
    
    public FilterSet(String file) throws FileNotFoundException
    {
        filters=new ArrayList<Complex[]>();
        priors=new ArrayList<double[]>();
        denoms=new ArrayList<float[]>();
        nums=new ArrayList<Complex[]>();
        responses=new ArrayList<FloatImage>();
        read(file);
    }
    
    public FilterSet(int count)
    {
        filters=new ArrayList<Complex[]>();
        priors=new ArrayList<double[]>();
        denoms=new ArrayList<float[]>();
        nums=new ArrayList<Complex[]>();
        responses=new ArrayList<FloatImage>();
        for(int i=0;i<count;i++)
        {
            Complex[] filt=new Complex[dim[0]*dim[1]];
            for(int k=0;k<dim[0]*dim[1];k++) filt[k]=new Complex(0,0);
            filters.add(filt);
            double[] prior=new double[5];
            priors.add(prior);
            float[] denom=new float[dim[0]*dim[1]];
            denoms.add(denom);
            Complex[] num=new Complex[dim[0]*dim[1]];
            for(int k=0;k<dim[0]*dim[1];k++) num[k]=new Complex(0,0);
            nums.add(num);
            FloatImage resp=new FloatImage(dim[0],dim[1]);
            responses.add(resp);
        }
        // Filters start at zero and fixed is cleared, so update will train them.
        fixed=false;
    }
    
    public FilterSet(ArrayList<Complex[]> filters,
            ArrayList<double[]> priors)
    {
        this.filters=filters; this.priors=priors;
        // Only filters and priors are set here and fixed stays true, so update never reaches the
        // absent running sums.
        fixed=true;
    }
    
    public void read(String file) throws FileNotFoundException
    {
        File f=new File(file);
        Scanner sc=new Scanner(f);
        try {
        // The list holds the filter count first, then for each filter an image name relative to
        // the list's own folder and five prior numbers.
        int count=sc.nextInt();
        String folder=f.getAbsoluteFile().getParent()+File.separator;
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
            // Moves the filter to the frequency domain; ORASM3D.write passes true to the same call
            // to get a spatial image back before saving.
            Complex.fftNd(filter,dim,false);
            filters.add(filter);
            float[] denom=new float[dim[0]*dim[1]];
            denoms.add(denom);
            Complex[] num=new Complex[dim[0]*dim[1]];
            for(int k=0;k<dim[0]*dim[1];k++) num[k]=new Complex(0,0);
            nums.add(num);
            FloatImage resp=new FloatImage(dim[0],dim[1]);
            responses.add(resp);
        }
        fixed=true;
        } finally {
            sc.close();
        }
    }
    
    public void updateResponses(FloatImage fimg)
    {
        // The whole list is replaced, so responses always belong to the last image given, indexed
        // like filters.
        responses=new ArrayList<FloatImage>();
        for(int i=0;i<filters.size();i++)
        {
            FloatImage resp=OESF.filter(fimg,filters.get(i),dim);
            responses.add(resp);
        }
    }
    
   /**
    * cqf is both input and output: entries 0-1 give the window centre, and on return 0-1 hold the
    * peak pixel, 2-4 the xx, yy and xy spread of the weighted response and 5 the peak value, so it
    * needs at least six entries.
    */
   FloatImage getResponse(int i,double shrink,
            double[] cqf,int winSize)
   {
        double[] p=priors.get(i);
        double px=cqf[0]; double py=cqf[1];
        double pxx=p[2]*shrink; double pyy=p[3]*shrink;
        double pxy=p[4]*shrink;
        double det=pxx*pyy-pxy*pxy; 
        // The determinant is floored at 1 to keep the weight and the inverse finite; for example
        // pxx=4, pyy=9, pxy=0 gives det 36 and weight 1/(12π).
        det=det<1?1:det;
        double weight=1/(2*Math.PI*Math.sqrt(det));
        // Inverse of the covariance [[pxx,pxy],[pxy,pyy]]; dX and dY below are this inverse
        // applied to the pixel's offset.
        double PXX=pyy/det; double PYY=pxx/det;
        double PXY=-pxy/det;
        double max=-1e20,maxx=0,maxy=0;
        double mx=0,my=0,w=0;
        double mxx=0,myy=0,mxy=0;
        FloatImage resp=responses.get(i);
        // winSize/2 uses integer division and the cast truncates, so winSize 16 about px=64.7
        // scans x from 56 to 71.
        int ystart=(int)(py- winSize/2);
        int xstart=(int)(px- winSize/2);
        int yend=ystart+winSize,xend=xstart+winSize;
        for(int y=ystart;y<yend;y++)
        {
            for(int x=xstart;x<xend;x++)
            {
                double v;
                if(x<0 || y<0 || x>=128 || y>=128)
                    v=0;
                else
                {
                    double dx=x-px,dy=y-py;
                    double dX=PXX*dx+PXY*dy;
                    double dY=PXY*dx+PYY*dy;
                    double d=-0.5*(dx*dX+dy*dY);
                    v=resp.get_nocheck(x,y)*Math.exp(d)*weight;
                }
                // Negative values are clipped so they cannot act as negative weights; if every
                // value is zero, the first window pixel becomes the peak with max 0.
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
        // An all-zero window would divide by zero; with w set to 1 all the moments come out as
        // zero.
        if(w==0) w=1;
        mx/=w; my/=w; mxx/=w; myy/=w; mxy/=w;
        // Turns raw second moments into central ones, for example E[xx]-E[x]².
        mxx-=mx*mx; myy-=my*my; mxy-=mx*my;
        cqf[0]=maxx; cqf[1]=maxy;
        cqf[2]=mxx; cqf[3]=myy; 
        cqf[4]=mxy;
        cqf[5]=max;
        return resp;
    }
   
   /**
    * Running average with factor a: the old sums keep weight a and the new frame gets 1-a, so
    * a=0.9 gives the newest frame a tenth of the say. Filter k is trained at template point k, so
    * the template may not have more points than there are filters.
    */
   public void update(Complex[] data, Template tem,
           double a)
    {
        if(fixed) return;
        for(int k=0;k<tem.size();k++)
        {
            Point2D.Float p=tem.getPoint(k);
            Complex[] resp=OESF.getResponse(p.x,p.y,dim);

            float[] denom=denoms.get(k); 
            Complex[] num=nums.get(k);
            for(int i=0;i<128*128;i++)
            {
                denom[i]=(float)(a*denom[i]+(1-a)*data[i].magnitudeSquared());
                num[i]=num[i].multiply(new Complex(a,0));
                num[i]=num[i].add(resp[i].multiply(data[i].conjugate())
                        .multiply(new Complex(1-a,0)));
            }
            
            Complex[] filter=filters.get(k);
            for(int i=0;i<num.length;i++)
            {
                // Each entry is the averaged cross term divided by the averaged image power,
                // written into the existing Complex objects in place.
                filter[i].x=num[i].x/denom[i];
                filter[i].y=num[i].y/denom[i];
            }
        }
    }
   
   public Complex[] getFilter(int i)
   {
       return filters.get(i);
   }
   
   public void addFilter(Complex[] filt, double[] prior)
   {
       filters.add(filt); priors.add(prior);
   }
   
   public ArrayList<double[]> getPriors()
   {
       // The live list is returned, so the caller's changes show in this set.
       return priors;
   }
   
   public void initialisePriors(Template3D t3d,
           BigMat R,double[] T,double scale,
           ArrayList<double[]> priorsView0,
           ArrayList<Boolean> visible)
   {
       Template3D result = new Template3D();
       result.copy(t3d);
       result.transform(R, T, scale);
       Template tem=ORASM3DTracker.to2D(result,visible);
       priors=new ArrayList<double[]>();
       int l=0;
       for(int i=0;i<visible.size();i++)
       {
           if(visible.get(i))
           {
               double[] prior=new double[5];
               for(int k=2;k<5;k++)
                   prior[k]=priorsView0.get(i)[k];
               // l counts only visible points, so projected point l belongs to the i-th original
               // point; the position comes from the projection and the covariance from priorsView0
               // at index i.
               Point2D.Float p=tem.getPoint(l);
               prior[0]=p.x; prior[1]=p.y;
               priors.add(prior);
               l++;
           }
       }
   }
    
}

/*
 * Links a source triangle to a target triangle, keeping a texture coordinate and a 3D point for
 * each end plus a weight; compareTo orders links by ascending weight, so sorting puts the lightest
 * first.
 */
package DalvoZo.math;

import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;

public class Edge3D implements Comparable {
    private double weight;
    private int src_tri;
    private int dst_tri;
    private TexCoord2f src_tex;
    private TexCoord2f dst_tex;
    /**
     * src_pt and dst_pt have package access, unlike the other fields, so classes in this package
     * can read them without the accessors.
     */
    Point3d src_pt;
    Point3d dst_pt;

    public Edge3D(int src_tri,TexCoord2f src_tex, Point3d src_pt,int dst_tri,TexCoord2f dst_tex, Point3d dst_pt,double weight)
    {
        this.src_tri = src_tri;
        this.dst_tri = dst_tri;
        this.weight  = weight;
        this.src_tex = src_tex;
        this.dst_tex = dst_tex;
        this.src_pt = src_pt;
        this.dst_pt = dst_pt;
    }

    public int getSourceTriangleIndex() {
        return src_tri;
    }

    public int getTargetTriangleIndex() {
        return dst_tri;
    }

    public TexCoord2f sourceTexCoord() {
        return src_tex;
    }

    public TexCoord2f targetTexCoord() {
        return dst_tex;
    }

    public Point3d sourcePoint() {
        return src_pt;
    }

    public Point3d targetPoint() {
        return dst_pt;
    }

    public double getWeight()
    {
        return weight;
    }

    public int compareTo(Object o)
    {
        Edge3D e=(Edge3D)o;
        Double l1=new Double(e.getWeight());
        Double l2=new Double(weight);
        // Double.compareTo gives 0 for equal weights and sorts a NaN weight after every number.
        return l2.compareTo(l1);
    }
}

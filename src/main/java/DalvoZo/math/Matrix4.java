/*
 * Holds a 4x4 homogeneous transform in mat, indexed mat[row][column], and builds translation,
 * scaling, shear and rotation matrices in place. Each builder overwrites every entry rather than
 * composing, so transforms are combined through multiply, which returns a new product with this
 * matrix on the left; axis_rotate and rotate_all build their results that way. Points are treated
 * as column vectors, so in a product the rightmost factor acts first. The inverse is found by
 * cofactors: magnitude gives the determinant through sub_mag, star replaces the entries with
 * cofactors, and inverse transposes them and divides by the determinant.
 */
package DalvoZo.math;

//----------------------------------------------------------------------------
/**
 * implements a set of basic homogeneous coordinate matrix operations.  Method
 * included are: setting, identity, adding, multiplying, shifting, rotarting,
 * and scaling.
 */
//----------------------------------------------------------------------------

public class Matrix4 {
    /**
     * A new Matrix4 is all zeros, not the identity, until a setter or builder fills it; the first
     * index is the row, since transform reads mat[0][*] to produce the x result.
     */
    public double mat[][] = new double[4][4];

    
    /** Get a particular (x,y) matrix value */
    public double get(int x, int y) {
        return mat[x][y];
    }
    
    public void set(int x, int y, double i) {
        mat[x][y] = i;
    }

    /** Get matrix values */
    public double[][] get() {
        // Returns the backing array itself, so writes through it change this matrix.
        return mat;
    }
    
    public double[] getOpenGL() {
        double[] openglmat = new double[16];
        int k=0;
        // Walks columns outward and rows inward, giving column-major order: entry 4*i+j holds
        // mat[j][i], so the translation set by shift lands at indices 12, 13 and 14.
        for (int i=0;i<4;i++)
            for (int j=0;j<4;j++)
                openglmat[k++]=mat[j][i];
        
        return openglmat;
    }
    
    /** Set matrix values */
    public void set (double aa, double ab, double ac, double ad,
              double ba, double bb, double bc, double bd,
              double ca, double cb, double cc, double cd,
              double da, double db, double dc, double dd) {
        mat[0][0] = aa;
        mat[0][1] = ab;
        mat[0][2] = ac;
        mat[0][3] = ad;
        mat[1][0] = ba;
        mat[1][1] = bb;
        mat[1][2] = bc;
        mat[1][3] = bd;
        mat[2][0] = ca;
        mat[2][1] = cb;
        mat[2][2] = cc;
        mat[2][3] = cd;
        mat[3][0] = da;
        mat[3][1] = db;
        mat[3][2] = dc;
        mat[3][3] = dd;
    }
    
    /** create the identity matrix */
    public void setIdentity() {
        set(1.0D, 0.0D, 0.0D, 0D,
            0.0D, 1.0D, 0.0D, 0D,
            0.0D, 0.0D, 1.0D, 0D,
            0.0D, 0.0D, 0.0D, 1D);
    }
    
    /** add a matrix to this one  */
    public void add (Matrix4 m) {
        // Adds entry by entry; passing this matrix itself doubles every entry, since each entry is
        // read and then written once.
        for (int y=0;y<4;y++)
            for (int x=0;x<4;x++) 
                mat[x][y]+=m.get(x,y);
    }
    
    /** multiply a matrix by this one */
    public Matrix4 multiply (Matrix4 m1) {
        Matrix4 m2 = new Matrix4();
        double sum;
        
        // Entry (x,y) of the product is row x of this matrix dotted with column y of m1, so
        // a.multiply(b) is a·b, and on a column vector b acts first; neither operand is changed.
        for (int y=0;y<4;y++)
            for (int x=0;x<4;x++) {
                sum=0;
                for (int i=0;i<4;i++)
                    sum+=mat[x][i]*m1.mat[i][y];
                m2.set(x,y, sum);
            }
        
        return m2;
    }
    
    /** translate this matrix to new coordinates */
    public void shift(double Tx, double Ty, double Tz) {
        int i, j;
        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat[i][j] = 0.0D;

        for (i = 0; i < 4; i++)
            mat[i][i] = 1.0D;

        // The translation sits in the last column, which transform adds because a point's fourth
        // component is 1; for example shift(2,0,0) moves (1,1,1) to (3,1,1).
        mat[0][3] = Tx;
        mat[1][3] = Ty;
        mat[2][3] = Tz;
    }
    
    /** setup a scaling matrix to scale in all 3 dimensions simultaneously */
    public void scale(double Sx, double Sy, double Sz) {
        int i, j;
        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat[i][j] = 0.0D;
        // Only the diagonal is set, so scale(2,3,1) takes (1,1,1) to (2,3,1) and leaves the
        // translation column zero.
        mat[0][0] = Sx;
        mat[1][1] = Sy;
        mat[2][2] = Sz;
        mat[3][3] = 1.0D;
    }
    
    /** setup a rotation about the z-axis for angle theta (in degrees) */
    public void z_rotate(double deg_theta) {
        // Degrees become radians here, and the matrix is rebuilt from the identity, so any
        // transform it held before is discarded.
        double theta = deg_theta*Math.PI/180;
        int i, j;
        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat[i][j] = 0.0D;

        for (i = 0; i < 4; i++)
            mat[i][i] = 1.0D;

        // With 90 degrees, (1,0,0) maps to (0,1,0): x' = cos·x − sin·y = 0 and y' = sin·x + cos·y
        // = 1.
        mat[0][0] = Math.cos(theta);
        mat[0][1] = -Math.sin(theta);
        mat[1][0] = Math.sin(theta);
        mat[1][1] = Math.cos(theta);
    }
    
    /** setup a rotation about the y-axis for angle theta (in degrees) */
    public void y_rotate(double deg_theta) {
        double theta = deg_theta*Math.PI/180;
        int i, j;
        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat[i][j] = 0.0D;

        for (i = 0; i < 4; i++)
            mat[i][i] = 1.0D;

        // The sines put +sin in mat[2][0] and −sin in mat[0][2], so 90 degrees takes (1,0,0) to
        // (0,0,1).
        mat[0][0] = Math.cos(theta);
        mat[0][2] = -Math.sin(theta);
        mat[2][0] = Math.sin(theta);
        mat[2][2] = Math.cos(theta);
    }
    
    /** setup a rotation about the x-axis for angle theta (in degrees) */
    public void x_rotate(double deg_theta) {
        double theta = deg_theta*Math.PI/180;
        int i, j;
        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat[i][j] = 0.0D;

        for (i = 0; i < 4; i++)
            mat[i][i] = 1.0D;

        // At 90 degrees, (0,1,0) goes to (0,0,1): y' = cos·y − sin·z = 0 and z' = sin·y + cos·z =
        // 1.
        mat[1][1] = Math.cos(theta);
        mat[1][2] = -Math.sin(theta);
        mat[2][1] = Math.sin(theta);
        mat[2][2] = Math.cos(theta);
    }
    
    /** About an arbitrary axis  */
    public static Matrix4 axis_rotate(double theta, double x, double y, double z) {
        // theta is in degrees because x_rotate converts it; the axis need not have unit length,
        // but a zero axis makes hyp 0 and psi NaN.
        double hyp, psi, thi;
        hyp= Math.sqrt(x*x+y*y+z*z);
        // Applying Rx(-thi) and then Rz(-psi) carries the axis onto the positive x-axis: thi =
        // atan2(z,y) zeroes z, then psi, the axis's angle from x, zeroes y. For axis (0,1,0), thi
        // is 0 and psi is 90, and Rz(-90) sends (0,1,0) to (1,0,0).
        psi=Math.acos(x/hyp)*180/Math.PI;
        thi=Math.atan2(z,y)*180/Math.PI;
        Matrix4 Rz = new Matrix4();
        Matrix4 Rx = new Matrix4();
        Matrix4 Ry = new Matrix4();
        Rz.z_rotate(-psi);
        Ry.x_rotate(-thi);
        Rx.x_rotate(theta);
        // Ry now holds Rz(-psi)·Rx(-thi), the alignment, and the next line puts the rotation by
        // theta about x after it.
        Ry=Rz.multiply(Ry);
        Rx=Rx.multiply(Ry);
        // Reusing Rz and Ry for the inverse rotations is fine only because z_rotate and x_rotate
        // fully reset them.
        Rz.z_rotate(psi);
        Ry.x_rotate(thi);
        // Order matters: the result is Rx(thi)·Rz(psi)·Rx(theta)·Rz(-psi)·Rx(-thi), undoing the
        // alignment after rotating.
        Rx=Rz.multiply(Rx);
        Rx=Ry.multiply(Rx);
        return Rx;
   }
    
    /*  matrix that does all of the above  */
    public static Matrix4 rotate_all(double xrot, double yrot, double zrot)  {
        // The product Rx·Ry·Rz acts on a column vector with the z rotation first, then y, then x;
        // all three angles are in degrees.
        Matrix4 Rx=new Matrix4();
        Matrix4 Ry=new Matrix4();
        Matrix4 Rz=new Matrix4();
        Rx.x_rotate(xrot);
        Ry.y_rotate(yrot);
        Rz.z_rotate(zrot);
        Rx=Rx.multiply(Ry);
        Rx=Rx.multiply(Rz);
        return Rx;
    }
    
    /*  matrix to shear in all 3dimensions simultaneously  */
    public void shear(double Syx, double Szx, double Szy,
                      double Sxy, double Sxz, double Syz) {
        int i, j;
        for (i = 0; i < 4; i++)
            for (j = 0; j < 4; j++)
                mat[i][j] = 0.0D;
        for (i = 0; i < 4; i++)
            mat[i][i] = 1.0D;
        // Each output coordinate adds multiples of the other two: x' = x + Syx·y + Szx·z, y' =
        // Sxy·x + y + Szy·z, z' = Sxz·x + Syz·y + z.
        mat[0][1] = Syx;
        mat[0][2] = Szx;
        mat[1][2] = Szy;
        mat[1][0] = Sxy;
        mat[2][0] = Sxz;
        mat[2][1] = Syz;
    }
    
    /**************************************************************
       Finds and returns the magnitude of the minor determinant
       of the argument matrix
    *************************************************************/
    private double sub_mag (int col, int row) {
        // a collects the three first indices other than col and b the three second indices other
        // than row; the 3x3 determinant of mat at those indices is then expanded along a[0].
        int x=0, y=0;
        int i=0, j=0;
        int a[]=new int[3], b[]=new int[3];
        
        // The y++ jumps over the removed index; when row is 3 the jump reaches 4 after three
        // entries are stored, and the i<3 guard keeps it out of b. For col 1 and row 2, a is
        // {0,2,3} and b is {0,1,3}.
        for (y=0;y<4;y++) {
            if (y==row)
                y++;
            if (i<3)
                b[i]=y;
            i++;
        }
        for (x=0;x<4;x++) {
            if (x==col)
                x++;
            if (j<3)
                a[j]=x;
            j++;
        }
        
        double mag = mat[a[0]][b[0]] * (mat[a[1]][b[1]]*mat[a[2]][b[2]]
                    - mat[a[2]][b[1]] * mat[a[1]][b[2]])
                    - mat[a[0]][b[1]] * (mat[a[1]][b[0]]*mat[a[2]][b[2]]
                    - mat[a[1]][b[2]] * mat[a[2]][b[0]])
                    + mat[a[0]][b[2]] * (mat[a[1]][b[0]]*mat[a[2]][b[1]]
                    - mat[a[1]][b[1]] * mat[a[2]][b[0]]);
        return mag;
    }
    
    /****************************************************************
       Finds and returns the magnitude of the matrix by expansion
       along the first row
    ****************************************************************/
    public double magnitude () {
        // Cofactor expansion along row 0 with alternating signs, where sub_mag(0,j) drops row 0
        // and column j; for the identity only the first term survives, giving 1.
        double mag=mat[0][0]*sub_mag(0,0) - mat[0][1]*sub_mag(0,1)
                 + mat[0][2]*sub_mag(0,2) - mat[0][3]*sub_mag(0,3);
        return mag;
    }
    
    /****************************************************************
       Transposes the matrix about the diagonal
    ****************************************************************/
    public void transpose () {
        // A separate array is used because a full double loop swapping in place would swap each
        // off-diagonal pair twice and restore it.
        double tran[][]=new double[4][4];
        int i, j;
        for (i=0;i<4;i++)
            for (j=0;j<4;j++)
                tran[i][j]=mat[j][i];
        for (i=0;i<4;i++)
            for (j=0;j<4;j++)
                mat[i][j]=tran[i][j];
        return;
    }
    
    /****************************************************************
       Replaces the matrix with its matrix of signed minors (cofactors)
    ****************************************************************/
    public void star () {
        double tran[][]=new double[4][4];
        double sign=1, rowsign=1;
        int i, j;
        // sign starts each row at rowsign and flips along it, giving (-1)^(i+j), so rows start +,
        // -, +, -. All sixteen signed minors go into tran before mat is overwritten, since each
        // minor reads the original entries.
        for (j=0;j<4;j++) {
            for (i=0;i<4;i++) {
                tran[j][i]=sign*sub_mag(j,i);
                sign *= -1;
            }
            rowsign *= -1;
            sign=rowsign;
        }
        for (j=0;j<4;j++)
            for (i=0;i<4;i++)
                mat[i][j]=tran[i][j];
        return;
    }
    
    /****************************************************************
       Gets the inverse matrix
    ****************************************************************/
    public boolean inverse() {
        Matrix4 temp=new Matrix4();
        int i, j;
        // The determinant must be taken before star replaces the entries; only an exact zero is
        // refused, and then the matrix is left unchanged.
        double mag=magnitude();
        if (mag==0) {
            System.out.println("Attempt to find inverse of singular matrix!\n");
            return false;
        } else {
            star();
        }
        // The copy lets the cofactors be read transposed while mat is overwritten; dividing them
        // by the determinant gives the inverse, so scale(2,2,2), with determinant 8, becomes
        // scale(0.5,0.5,0.5).
        temp.set(mat[0][0],mat[0][1],mat[0][2],mat[0][3],
                 mat[1][0],mat[1][1],mat[1][2],mat[1][3],
                 mat[2][0],mat[2][1],mat[2][2],mat[2][3],
                 mat[3][0],mat[3][1],mat[3][2],mat[3][3]);
        for (j=0;j<4;j++)
            for (i=0;i<4;i++)
                mat[i][j]=temp.get(j,i)/mag;
        return true;
    }
    
    
    /****************************************************************
       Transforms an array of four values based on the current
       matrix
    ****************************************************************/
    public double[] transform (double vec[]) {
        // vec is read as a column vector (x,y,z,w); all four results are computed before any is
        // stored because each uses every input component, then each is rounded to float precision
        // and written back into vec, which is returned.
        double i = get(0,0)*vec[0] + get(0,1)*vec[1] + get(0,2)*vec[2] + get(0,3)*vec[3];
        double j = get(1,0)*vec[0] + get(1,1)*vec[1] + get(1,2)*vec[2] + get(1,3)*vec[3];
        double k = get(2,0)*vec[0] + get(2,1)*vec[1] + get(2,2)*vec[2] + get(2,3)*vec[3];
        double l = get(3,0)*vec[0] + get(3,1)*vec[1] + get(3,2)*vec[2] + get(3,3)*vec[3];
        
        vec[0] = (float)i;
        vec[1] = (float)j;
        vec[2] = (float)k;
        vec[3] = (float)l;
        
        return vec;
    }
    
    
    /**
     * The point is taken with w = 1, so the last column adds the translation, and the results are
     * divided by the fourth-row result l; for a last row of 0,0,0,1, l is 1, while an l of 0 gives
     * infinite or NaN coordinates.
     */
    public Vector3D transform (Vector3D vec) {
        Vector3D res = new Vector3D();
        
        double i = get(0,0)*vec.x + get(0,1)*vec.y + get(0,2)*vec.z + get(0,3);
        double j = get(1,0)*vec.x + get(1,1)*vec.y + get(1,2)*vec.z + get(1,3);
        double k = get(2,0)*vec.x + get(2,1)*vec.y + get(2,2)*vec.z + get(2,3);
        double l = get(3,0)*vec.x + get(3,1)*vec.y + get(3,2)*vec.z + get(3,3);
        
        res.x=(float)(i/l);
        res.y=(float)(j/l);
        res.z=(float)(k/l);
        
        return res;
    }
}

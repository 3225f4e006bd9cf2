/*
 * Holds a textured triangle mesh and reshapes its texture: 3D vertices, texture coordinates,
 * triangles that index into both, and the texture split into red, green and blue FloatImage
 * channels. The texture-editing methods share one pattern: rebuild a BufferedImage from the three
 * channels, rearrange its pixels with one of the static helpers, move every texture coordinate so
 * it still points at the same texel, then write the pixels back into the existing channels.
 * mapSingleTexture and getCylinderParameterisation both start from a least-squares affine fit of
 * texture coordinates to vertex positions. They then use it either to warp the texture or to place
 * each vertex on a grid. setTexture must run before any texture method, since all of them read the
 * channels.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.Vectorisable;
import DalvoZo.math.Triangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Vector;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

public class ObjectGeometry implements Vectorisable {
    Vector<Point3f> vertices;
    /**
     * Texture coordinates have their own index list, so one vertex can carry different coordinates
     * in different triangles.
     */
    Vector<TexCoord2f> texCoords;
    /**
     * Each Triangle holds three indices into vertices and three separate indices into texCoords,
     * one pair per corner.
     */
    Vector<Triangle> triangles;

    /**
     * The three channels must share one size; convertImage fills them in place, so every
     * rearranged image keeps the original dimensions.
     */
    FloatImage red,green,blue;


    /**
     * Builds a 2D frame in the triangle's plane with p1 at the origin and U along p1→p2. In that
     * frame the corners are (0,0), (l,0) and (x,y). It solves for the affine function a*x+b*y+c
     * that matches the three corner values and evaluates it at the point. Only in-plane components
     * of the point are used, so a point off the plane is projected onto it orthogonally. Collinear
     * corners give a zero normal and a singular matrix.
     */
    public TexCoord2f estimateTexCoord(Vector3f intersection, Triangle tri) {
        Point3f p1 = vertices.elementAt( tri.vertices[0] );
        Point3f p2 = vertices.elementAt( tri.vertices[1] );
        Point3f p3 = vertices.elementAt( tri.vertices[2] );

        TexCoord2f t1 = texCoords.elementAt( tri.texCoords[0] );
        TexCoord2f t2 = texCoords.elementAt( tri.texCoords[1] );
        TexCoord2f t3 = texCoords.elementAt( tri.texCoords[2] );

        Vector3f Uvec = new Vector3f( p2 );
        Uvec.sub( p1 );
        Vector3f Pvec = new Vector3f( p3 );
        Pvec.sub( p1 );

        Vector3f Nvec = new Vector3f(), Vvec = new Vector3f();
        Nvec.cross( Uvec, Pvec );
        // N×U lies in the plane, perpendicular to U and on p3's side, so p3 gets a positive y.
        Vvec.cross( Nvec, Uvec );

        float l = Uvec.length();
        Uvec.normalize();
        Vvec.normalize();

        float x = Pvec.dot(Uvec);
        float y = Pvec.dot(Vvec);

        // Each row is [x y 1] for one corner. After inversion, transforming the three corner
        // values yields (a,b,c). Example: corners (0,0),(2,0),(0,2) with u values 0,1,0 give
        // a=0.5, b=0, c=0, so the point (1,0) gets u=0.5.
        Matrix3f mat = new Matrix3f( 0f, 0f, 1f,
                                     l, 0f, 1f,
                                     x,  y, 1f );
        mat.invert();


        //get the intersection point vector and intersection vector in plane
        //co-ordinate system
        Pvec = new Vector3f( intersection );
        // Only the offset from p1 along U and V counts, matching the frame used to build the
        // matrix.
        Pvec.sub( p1 );
        x = Pvec.dot(Uvec);
        y = Pvec.dot(Vvec);

        TexCoord2f t = new TexCoord2f();

        // Nvec is reused as scratch: it holds the three corner u values in, and the coefficients
        // a, b, c out.
        Nvec.x = t1.x; Nvec.y = t2.x; Nvec.z = t3.x;
        mat.transform( Nvec );
        t.x = Nvec.x*x + Nvec.y*y + Nvec.z;

        Nvec.x = t1.y; Nvec.y = t2.y; Nvec.z = t3.y;
        mat.transform( Nvec );
        t.y = Nvec.x*x + Nvec.y*y + Nvec.z;

        return t;
    }

    /**
     * The pixel halves are exchanged, so every u moves by half the width with wrap-around: 0.2
     * becomes 0.7 and 0.5 becomes 0.0. v is unchanged.
     */
    public void swapTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = swapLeftAndRight( img );
        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            if( t.x < 0.5f )
                t.x += 0.5f;
            else
                t.x -= 0.5f;
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * midx is a fraction of the width. Texels left of it are turned 180° and moved to the right
     * end, and the rest shift left by midx. Example with midx 0.3: u 0.6 becomes 0.3, and (0.1,
     * 0.2) becomes (0.9, 0.8).
     */
    public void rotateLeftTexture( float midx ) throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = rotateLeft( img, midx );

        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            if( t.x < midx ) {
                t.x = 1f - t.x;
                t.y = 1f - t.y;
            } else
                t.x -= midx;
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * The right half is turned 180° within itself, so u above 0.5 maps to 1.5-u (0.9 becomes 0.6)
     * and v flips. u exactly 0.5 is left alone.
     */
    public void rotateRightTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = rotateRight( img );

        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            if( t.x > 0.5 ) {
                t.x = 1.5f - t.x;
                t.y = 1f - t.y;
            }
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * A full 180° turn of the image flips both coordinates: (0.2, 0.3) becomes (0.8, 0.7).
     */
    public void rotateTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        img = rotateAll( img );

        for(int i=0; i<texCoords.size(); i++) {
            TexCoord2f t = texCoords.elementAt(i);
            t.x = 1f - t.x;
            t.y = 1f - t.y;
        }

        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * Works in two passes over packed ARGB ints. The first turns the left strip 180° within itself
     * and copies the rest. The second rotates every row cyclically so the strip ends up at the
     * right. The input image is not modified.
     */
    public static BufferedImage rotateLeft(BufferedImage img, float midx) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        // The cast truncates: midx 0.3 on width 100 gives a 30-column strip.
        int halfx = (int)(midx * width);
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                int X = halfx-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[x + y*width];
            }
            for(int x = halfx; x<width; x++) {
                newpix[x + y*width] = pix[x + y*width];
            }
        }

        // Width 100 with strip 30 gives halfx 69. Columns 0..68 take newpix columns 30..98, and
        // columns 69..99 take newpix columns 0..30.
        halfx = width - halfx - 1;
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                pix[x + y*width] = newpix[x+width-halfx-1 + y*width];
            }
            for(int x = halfx; x<width; x++) {
                pix[x + y*width] = newpix[x-halfx + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, pix, 0,width );

        return newImg;
    }

    /**
     * Keeps the left half of each row and turns the right half 180° within its own half. With
     * width 100, source column 50+x on row y lands at column 99-x on row height-1-y.
     */
    public static BufferedImage rotateRight(BufferedImage img) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        int halfx = width/2;
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                newpix[x + y*width] = pix[x + y*width];
            }
            for(int x = 0; x<halfx; x++) {
                int X = width-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[halfx + x + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, newpix, 0,width );

        return newImg;
    }

    /**
     * Maps every pixel (x,y) to (width-1-x, height-1-y), a half turn about the image centre.
     */
    public static BufferedImage rotateAll(BufferedImage img) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        for(int y=0; y<height; y++) {
            for(int x = 0; x < width; x++) {
                int X = width-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[x + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, newpix, 0,width );

        return newImg;
    }

    /**
     * Returns a new ARGB image whose left and right column halves are exchanged, with rows kept in
     * place.
     */
    public static BufferedImage swapLeftAndRight(BufferedImage img) throws InterruptedException {
        int width = img.getWidth();
        int height = img.getHeight();
        int pix[] = new int[ width*height ];
        int newpix[] = new int[ width*height ];

        PixelGrabber pg = new PixelGrabber(img, 0,0,width,height,pix,0,width);
        pg.grabPixels();

        int halfx = width/2;
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                int X = halfx-1-x;
                int Y = height-1-y;
                newpix[X + Y*width] = pix[x + y*width];
            }
            for(int x = halfx; x<width; x++) {
                newpix[x + y*width] = pix[x + y*width];
            }
        }

        // This pass writes every entry of newpix, so it alone decides the output. With width 100,
        // column 70 lands at column 20 and column 20 at column 70.
        for(int y=0; y<height; y++) {
            for(int x = 0; x < halfx; x++) {
                newpix[x + y*width] = pix[x+halfx + y*width];
            }
            for(int x = halfx; x<width; x++) {
                newpix[x + y*width] = pix[x-halfx + y*width];
            }
        }

        BufferedImage newImg = new BufferedImage( width,height, BufferedImage.TYPE_INT_ARGB );
        newImg.setRGB( 0, 0, width, height, newpix, 0,width );

        return newImg;
    }

    /**
     * Allocates fresh channels sized to the image before filling them, so the texture may change
     * size here.
     */
    public void setTexture(BufferedImage img) {
        red = new FloatImage( img.getWidth(), img.getHeight() );
        green = new FloatImage( img.getWidth(), img.getHeight() );
        blue = new FloatImage( img.getWidth(), img.getHeight() );
        FloatImage.convertImage( img, red, green, blue );
    }

    /**
     * Takes the first three array entries as red, green and blue, storing the references without
     * copying.
     */
    public void setTexture(FloatImage[] fimg) {
        red = fimg[0];
        green = fimg[1];
        blue = fimg[2];
    }

    /**
     * Fits one affine map from 3D position to (u, 1-v) for the whole mesh and replaces every
     * referenced texture coordinate with the fitted value. Corners in two side bands become point
     * pairs for two MultiscaleWarps, which pull the texture from each original position to its
     * fitted one. The blended result becomes the new texture, and the two separate warped images
     * are returned.
     */
    public BufferedImage[] mapSingleTexture() throws InterruptedException {
        BufferedImage img = FloatImage.reconvertImage( red, green, blue );
        System.out.println("width = "+img.getWidth()+", height "+img.getHeight());

        MultiscaleWarp warpLeft = new MultiscaleWarp( img.getWidth(), img.getHeight() );
        MultiscaleWarp warpRight = new MultiscaleWarp( img.getWidth(), img.getHeight() );

        //least squares fit of a linear mapping from vertex positions to texture coordinates
        Matrix4d mat = new Matrix4d();
        Vector4d yvec = new Vector4d();
        Vector4d xvec = new Vector4d();
        // Accumulates the normal equations over triangle corners, not unique vertices, so a vertex
        // shared by n triangles weighs n times.
        for(int i=0; i<triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            for(int v=0; v<3; v++) {
                Point3f p = vertices.elementAt( tri.vertices[v] );
                TexCoord2f t = texCoords.elementAt( tri.texCoords[v] );

                // Outer product of [x y z 1] with itself; the sum of these is the left side of the
                // normal equations.
                Matrix4d m2 = new Matrix4d(
                        (double)p.x*p.x, (double)p.x*p.y, (double)p.x*p.z, p.x,
                        (double)p.y*p.x, (double)p.y*p.y, (double)p.y*p.z, p.y,
                        (double)p.z*p.x, (double)p.z*p.y, (double)p.z*p.z, p.z,
                        p.x, p.y, p.z, 1.0 );
                mat.add( m2 );
                // The target is 1-v rather than v, so fitted values increase downward like image
                // rows.
                yvec.x += p.x*(1.0-t.y);
                yvec.y += p.y*(1.0-t.y);
                yvec.z += p.z*(1.0-t.y);
                yvec.w += 1.0-t.y;

                xvec.x += p.x*t.x;
                xvec.y += p.y*t.x;
                xvec.z += p.z*t.x;
                xvec.w += t.x;
            }
        }
        // Solves both fits with one inverse. The matrix is singular when all corners lie in one
        // plane, so the fit needs a mesh with depth.
        mat.invert();
        mat.transform( yvec );
        mat.transform( xvec );
        System.out.println("xvec = "+xvec);
        System.out.println("yvec = "+yvec);

        //normalise a set of points to the new space
        double[] txcoords1 = new double[ triangles.size()*3 ],
                 tycoords1 = new double[ triangles.size()*3 ],
                 pxcoords1 = new double[ triangles.size()*3 ],
                 pycoords1 = new double[ triangles.size()*3 ],
                 txcoords2 = new double[ triangles.size()*3 ],
                 tycoords2 = new double[ triangles.size()*3 ],
                 pxcoords2 = new double[ triangles.size()*3 ],
                 pycoords2 = new double[ triangles.size()*3 ];
        // Indexed by texture-coordinate index. Indices no triangle uses stay null and keep their
        // old value below.
        TexCoord2f[] newTexCoords = new TexCoord2f[texCoords.size()];
        int k=0, j=0;
        for(int i=0; i<triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            for(int v=0; v<3; v++) {
                Point3f p = vertices.elementAt( tri.vertices[v] );
                TexCoord2f t = texCoords.elementAt( tri.texCoords[v] );

                //to the left
                if( t.x > 0.05 && t.y > 0.05 && t.y < 0.95 && t.x < 0.45 ) {
                    // Corners strictly inside the left band (5% margins, u below 0.45) become warp
                    // constraints. The source is the fitted position, and the stored difference
                    // makes source plus difference equal the original (u, 1-v). A shared corner
                    // may be recorded several times, which fits because j never exceeds three per
                    // triangle.
                    pxcoords1[j] = xvec.x*p.x + xvec.y*p.y + xvec.z*p.z + xvec.w;
                    pycoords1[j] = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
                    txcoords1[j] = -1.0*(pxcoords1[j] - t.x);
                    tycoords1[j] = -1.0*(pycoords1[j] - (1f-t.y));

                    newTexCoords[ tri.texCoords[v] ] = new TexCoord2f( (float)pxcoords1[j], 1f-(float)pycoords1[j] );
                    j++;
                }

                //to the right
                else if( t.x > 0.05 && t.y > 0.05 && t.y < 0.95 && t.x > 0.55 ) {
                    // The right band needs u above 0.55 and has no margin at the upper end of u.
                    pxcoords2[k] = xvec.x*p.x + xvec.y*p.y + xvec.z*p.z + xvec.w;
                    pycoords2[k] = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
                    txcoords2[k] = -1.0*(pxcoords2[k] - t.x);
                    tycoords2[k] = -1.0*(pycoords2[k] - (1f-t.y));

                    newTexCoords[ tri.texCoords[v] ] = new TexCoord2f( (float)pxcoords2[k], 1f-(float)pycoords2[k] );
                    k++;
                } else {
                    // Corners in the margins or in the middle strip from 0.45 to 0.55 are refitted
                    // but add no warp constraint.
                    double px = xvec.x*p.x + xvec.y*p.y + xvec.z*p.z + xvec.w;
                    double py = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
                    newTexCoords[ tri.texCoords[v] ] = new TexCoord2f( (float)px, 1f-(float)py );
                }
            }
        }

        //get the x coordinate of the vertical mid point
        double meanX = 0.0;
        // Averages the fitted u in pixels over referenced indices, committing each new coordinate
        // on the way. With no triangles, count is zero and meanX becomes NaN.
        int count = 0;
        for(int i=0; i<texCoords.size(); i++) {
            if( newTexCoords[i] != null ) {
                meanX += newTexCoords[i].x*img.getWidth();
                texCoords.setElementAt( newTexCoords[i], i );
                count++;
            }
        }
        meanX /= (double)count;
        System.out.println("meanX = "+meanX);

        //scale the points to pixel coordinates
        Point2D.Float[] source1 = new Point2D.Float[j],
                        dest1 = new Point2D.Float[j];
        // Fitted positions go to pixels. Since the fit targets 1-v, dest is the original texel
        // measured from the top row.
        for(int i=0; i<j; i++) {
            source1[i] = new Point2D.Float( (float)(pxcoords1[i] * img.getWidth()), (float)(pycoords1[i] * img.getHeight()) );
            dest1[i] = new Point2D.Float( (float)((pxcoords1[i]+txcoords1[i]) * img.getWidth()), (float)((pycoords1[i]+tycoords1[i]) * img.getHeight()) );
        }
        Point2D.Float[] source2 = new Point2D.Float[k],
                        dest2 = new Point2D.Float[k];
        for(int i=0; i<k; i++) {
            source2[i] = new Point2D.Float( (float)(pxcoords2[i] * img.getWidth()), (float)(pycoords2[i] * img.getHeight()) );
            dest2[i] = new Point2D.Float( (float)((pxcoords2[i]+txcoords2[i]) * img.getWidth()), (float)((pycoords2[i]+tycoords2[i]) * img.getHeight()) );
        }

        System.out.println("j = "+j+", k = "+k);

        BufferedImage[] leftRightImg = new BufferedImage[2];
        // Each warp is built only from its own band's pairs but is applied to the whole texture.
        warpLeft.interpolate( j, source1, dest1, false );
        warpRight.interpolate( k, source2, dest2, false );

        leftRightImg[0] = warpLeft.warpImage( img );
        leftRightImg[1] = warpRight.warpImage( img );

        // The channels are replaced with new ones sized to the blended image, which is used as the
        // split column after truncation of meanX.
        img = blendCylinderImages( leftRightImg[0], leftRightImg[1], (int)meanX );
        red = new FloatImage( img.getWidth(), img.getHeight() );
        green = new FloatImage( img.getWidth(), img.getHeight() );
        blue = new FloatImage( img.getWidth(), img.getHeight() );
        FloatImage.convertImage( img, red, green, blue );

        return leftRightImg;
    }

    /**
     * The interval is open at both ends, so a tolerance of zero never matches.
     */
    public static boolean approxEqual(float a, float b, float tol) {
        return a > b-tol && a < b+tol;
    }

    /**
     * Gives one pixel-space point per vertex, in vertices order, so index i matches vertex i. x
     * comes from the fitted vertical coordinate and y from the angle around the fitted axis. Both
     * are clamped into [0, 0.99] before scaling by the texture width and height.
     */
    public ArrayList<Point2D.Double> getCylinderParameterisation() {
        ArrayList<Point2D.Double> parameterisation = new ArrayList<Point2D.Double>();

        //least squares fit of a linear mapping from vertex positions to texture coordinates
        Matrix4d mat = new Matrix4d();
        Vector4d yvec = new Vector4d();
        Vector4d xvec = new Vector4d();
        Point3f centre = getCentre();
        float maxR = getMaxRadius( centre );
        // The reference centre is lowered along z by half the largest radius.
        centre.sub( new Vector3f( 0f,0f,maxR/2f ) );
        
        for(int i=0; i<triangles.size(); i++) {
            Triangle tri = triangles.elementAt(i);
            for(int v=0; v<3; v++) {
                Point3f p = vertices.elementAt( tri.vertices[v] );
                TexCoord2f t = texCoords.elementAt( tri.texCoords[v] );

                Matrix4d m2 = new Matrix4d(
                        (double)p.x*p.x, (double)p.x*p.y, (double)p.x*p.z, p.x,
                        (double)p.y*p.x, (double)p.y*p.y, (double)p.y*p.z, p.y,
                        (double)p.z*p.x, (double)p.z*p.y, (double)p.z*p.z, p.z,
                        p.x, p.y, p.z, 1.0 );
                mat.add( m2 );
                yvec.x += p.x*(1.0-t.y);
                yvec.y += p.y*(1.0-t.y);
                yvec.z += p.z*(1.0-t.y);
                yvec.w += 1.0-t.y;

                xvec.x += p.x*t.x;
                xvec.y += p.y*t.x;
                xvec.z += p.z*t.x;
                xvec.w += t.x;
            }
        }
        mat.invert();
        mat.transform( yvec );
        mat.transform( xvec );
        System.out.println("xvec = "+xvec);
        System.out.println("yvec = "+yvec);

        Vector3f up = new Vector3f( 0f,0f,1f ),
                 axis = new Vector3f( (float)yvec.x, (float)yvec.y, (float)yvec.z ),
                 V = new Vector3f(),
                 U = new Vector3f();

        // V is perpendicular to both z and the gradient of the fitted vertical coordinate, and U
        // lies in the plane of z and that gradient, perpendicular to it. Normalising after both
        // cross products keeps the frame orthonormal. If the gradient is parallel to z, V is a
        // zero vector.
        V.cross( up, axis );
        U.cross( axis, V );
        V.normalize();
        U.normalize();
        
        double startAng=Math.PI/4, maxAng=3.0/2.0*Math.PI;

        System.out.println("maxAng = "+maxAng);
        System.out.println("startAng = "+startAng);

        int w = red.getWidth();
        int h = red.getHeight();

        int k=0, j=0;
        for(int i=0; i<vertices.size(); i++) {
            Point3f p = vertices.elementAt( i );
            Vector3f pV = new Vector3f( p );
            pV.sub( centre );
            float X = pV.dot( U );
            float Y = pV.dot( V );
            // atan2 lies in (-π, π], so after adding π, angles from π/4 to 7π/4 map to 0..1.
            // Example: atan2 of 0 gives (π - π/4)/(3π/2) = 0.5.
            double theta = Math.atan2( Y, X );
            theta += Math.PI;
            theta = (theta - startAng)/maxAng;
            if( theta < 0.0 )
                theta = 0.0;
            else if( theta >= 1.0 )
                theta = 0.99f;

            // Uses the same fit as mapSingleTexture, so py is the predicted 1-v of this vertex.
            double py = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
            if( py < 0.0 )
                py = 0.0;
            else if( py >= 1.0 )
                py = 0.99f;

            // The fitted vertical coordinate scales by the width and the angle by the height, so
            // the two axes are swapped relative to the texture.
            Point2D.Double point = new Point2D.Double( py*w, theta*h );
            parameterisation.add( point );
        }

        return parameterisation;
    }
}

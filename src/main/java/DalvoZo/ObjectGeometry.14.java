/*
 * Holds a textured triangle mesh (positions, texture coordinates, normals, triangles, half-edges
 * and three float colour channels) that can also act as a running mean of many index-aligned
 * individuals. addToAverage folds in one matched mesh at a time, updating mean positions in place,
 * per-vertex sums of outer products and colour averages. compare_individual and T_squared turn
 * those sums into per-vertex covariances and colour a Shape3D by distance or probability.
 * mapSingleTexture2 re-projects texture coordinates onto a cylinder and warps and blends the
 * texture, while displayCurvature and calculateCurvature visualise curvature. The statistics need
 * N of at least 2, because they divide by N-1.
 */
package DalvoZo;
import Facemorph.FloatImage;
import Facemorph.MultiscaleWarp;
import Facemorph.Numerical;
import Facemorph.Vectorisable;

import DalvoZo.halfedge.HalfEdge;
import DalvoZo.halfedge.MeshBFSIterator;
import DalvoZo.halfedge.RingGroupIterator;
import DalvoZo.math.Triangle;
import DalvoZo.mdl.OpenGLMDLfitter;
import DalvoZo.util.ColourScale;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.util.Vector;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3b;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 This class contains all the geometric data representing a 3D surface with associated
 texture map. It can be rendered in Java3D and can be treated as a vector so that
 multivariate analysis can be performed on it.
 */
public class ObjectGeometry implements Vectorisable
{
  /**
   * Indexed by Triangle.vertices; while averaging, these points are the running mean and are
   * overwritten in place.
   */
  Vector<Point3f> vertices;
  /**
   * Indexed by Triangle.texCoords; after mapSingleTexture2 each triangle's texture index equals
   * its vertex index.
   */
  Vector<TexCoord2f> texCoords;
  Vector<Vector3f> normals;
  Vector<Triangle> triangles;
  /**
   * displayCurvature starts its traversal from element 0, so it needs this list to be non-empty.
   */
  Vector<HalfEdge> edges;
  /**
   * Expected to share dimensions, though addToAverage compares only red's size.
   */
  FloatImage red, green, blue;

  //General parameters for compare_individual and incrementally calculated T^2:
  Vector<Matrix3f> covariances;	//For each vertex, the running sum of the outer products of its positions.
  /**
   * Zero means empty, and the first addToAverage copies instead of averaging; covariance formulas
   * divide by N-1, so they need N >= 2.
   */
  int N; //Number of individuals in this average.


  /** Creates a single texture map for the cylinder */
  public BufferedImage[] mapSingleTexture2() throws InterruptedException
  {
    // The size of this image sets both warp grids and the pixel scale of every warp point below.
    BufferedImage img = FloatImage.reconvertImage(red, green, blue);
    System.out.println("width = "+img.getWidth()+", height "+img.getHeight());
    MultiscaleWarp warpLeft = new MultiscaleWarp(img.getWidth(), img.getHeight());
    MultiscaleWarp warpRight = new MultiscaleWarp(img.getWidth(), img.getHeight());
    //Least-squares fit of linear functions of position to the texture coordinates
    Matrix4d mat = new Matrix4d();
    Vector4d yvec = new Vector4d();
    Vector4d xvec = new Vector4d();

    //Shift the centre towards the front of the cylinder
    Point3f centre = getCentre();
    float maxR = getMaxRadius(centre);
    // Moves the centre by half the largest radius along -z.
    centre.sub(new Vector3f(0,0,maxR/2.0f));

    // Builds normal equations over every triangle corner, so shared vertices count once per
    // triangle: mat sums [x y z 1] outer products, yvec sums the corner times 1-t.y, and xvec sums
    // it times t.x.
    for (int i=0; i<triangles.size(); i++)
    {
      Triangle tri = (Triangle) triangles.elementAt(i);
      for (int v=0; v<3; v++)
      {
        Point3f p = (Point3f) vertices.elementAt(tri.vertices[v]);
        TexCoord2f t = (TexCoord2f) texCoords.elementAt(tri.texCoords[v]);

        //Add to the equations to be fitted.
        Matrix4d m2 = new Matrix4d((double)p.x*p.x, (double)p.x*p.y,
                (double)p.x*p.z,(double)p.x,
            (double)p.y*p.x, (double)p.y*p.y,
                    (double)p.y*p.z, (double)p.y,
            (double)p.z*p.x, (double)p.z*p.y,
                    (double)p.z*p.z, (double)p.z,
            p.x, p.y, p.z, 1.0);
        mat.add(m2);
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
    // After inversion yvec holds a, b, c, d of the best fit a*x+b*y+c*z+d ≈ 1-t.y; the inversion
    // needs corners that do not all lie in one plane.
    mat.invert();
    mat.transform(yvec);
    mat.transform(xvec);
    System.out.println("xvec = "+xvec);
    System.out.println("yvec = "+yvec);

    //Find 2 perpendicular vectors, U and V
    Vector3f up = new Vector3f(0,0,1);
    // The gradient of the fitted height serves as the cylinder axis; V = up × axis and U = axis ×
    // V span the plane across the axis, which needs an axis not parallel to z.
    Vector3f axis = new Vector3f((float)yvec.x,(float)yvec.y,(float)yvec.z);
    Vector3f V = new Vector3f();
    V.cross(up, axis);

    Vector3f U = new Vector3f();
    U.cross(axis, V);
    V.normalize();
    U.normalize();

    // atan2 plus π lies in (0, 2π]; subtracting π/4 and dividing by 3π/2 maps [π/4, 7π/4] onto [0,
    // 1]. For example, atan2 = 0 gives (π-π/4)/(3π/2) = 0.5.
    double startAng = Math.PI/4.0;
    double maxAng = Math.PI*2 - Math.PI/2;
    System.out.println("maxAng = "+maxAng);
    System.out.println("startAng = "+startAng);
    // Sized for every corner; j and k count the corners that fall in the left and right frontal
    // regions.
    double[] txcoords1 = new double[triangles.size()*3];
    double[] tycoords1 = new double[triangles.size()*3];
    double[] pxcoords1 = new double[triangles.size()*3];
    double[] pycoords1 = new double[triangles.size()*3];
    double[] txcoords2 = new double[triangles.size()*3];
    double[] tycoords2 = new double[triangles.size()*3];
    double[] pxcoords2 = new double[triangles.size()*3];
    double[] pycoords2 = new double[triangles.size()*3];
    TexCoord2f[] newTexCoords = new TexCoord2f[vertices.size()];
    boolean[] testvec = new boolean[vertices.size()];
    for (int i=0; i<vertices.size(); i++) testvec[i] = false;
    int k=0, j=0;
    for (int i=0; i<triangles.size(); i++)
    {
      Triangle tri = (Triangle) triangles.elementAt(i);
      for (int v=0; v<3; v++)
      {
        testvec[tri.vertices[v]] = true;
        Point3f p = (Point3f) vertices.elementAt(tri.vertices[v]);
        TexCoord2f t = (TexCoord2f) texCoords.elementAt(tri.texCoords[v]);

        //U and V are vectors around which the angle theta can be measured, until the texture threshold below is passed.
        Vector3f pV = new Vector3f(p);
        pV.sub(centre);
        float X = pV.dot(U);
        float Y = pV.dot(V);
        double theta = Math.atan2(Y, X);
        theta += Math.PI;
        theta = (theta - startAng)/maxAng;
        // Values outside the range are clamped to 0 or 0.99 so they stay inside the image.
        theta = theta < 0 ? 0 : theta >= 1 ? 0.99f : theta;

        // The height comes from the fitted plane and is clamped the same way.
        double py = yvec.x*p.x + yvec.y*p.y + yvec.z*p.z + yvec.w;
        py = py<0 ? 0 : py>=1 ? 0.99f : py;

        {
          // Regions come from the old texture coordinate: y in (0.05, 0.95), with x in (0.05,
          // 0.45) for left and (0.55, 0.95) for right. The offset stored makes position plus
          // offset equal the old coordinate: theta 0.3 and t.x 0.2 give -0.1, so the destination x
          // is 0.2.
          if (t.x > 0.05 && t.y > 0.05 && t.y < 0.95 && t.x < 0.45) //Frontal left flipped
          {
            pxcoords1[j] = theta;
            pycoords1[j] = py;
            txcoords1[j] = -1*(pxcoords1[j] - t.x);
            tycoords1[j] = -1*(pycoords1[j] - (1 - t.y));
            // Indexed by vertex, so a vertex shared by several triangles keeps the value from its
            // last corner, while each corner still adds its own warp point.
            newTexCoords[tri.vertices[v]] = new TexCoord2f((float)pxcoords1[j], 1.0f-(float)pycoords1[j]);
            j++;
          }
          else if (t.x < 0.95 && t.y > 0.05 && t.y < 0.95 && t.x > 0.55) //Frontal right flipped
          {
            pxcoords2[k] = theta;
            pycoords2[k] = py;
            txcoords2[k] = -1*(pxcoords2[k] - t.x);
            tycoords2[k] = -1*(pycoords2[k] - (1 - t.y));
            newTexCoords[tri.vertices[v]] = new TexCoord2f((float)pxcoords2[k], 1.0f-(float)pycoords2[k]);
            k++;
          }
          else //Back views
          {
            double px = theta;
            newTexCoords[tri.vertices[v]] = new TexCoord2f((float)px, 1.0f-(float)py);
          }
        }
        // Rewiring to the vertex index means texCoords must have at least as many entries as there
        // are vertices, or setElementAt below fails.
        tri.texCoords[v] = tri.vertices[v];
      }
    }

    //Correct the texture coordinates
    double meanX = 0;
    int count = 0;
    for (int i=0; i<vertices.size(); i++)
    {
      // Vertices used by no triangle stay null, keep their old entry and are left out of the mean;
      // if every entry is null, count is 0 and meanX becomes NaN.
      if (newTexCoords[i] != null)
      {
        meanX += newTexCoords[i].x * img.getWidth();
        texCoords.setElementAt(newTexCoords[i], i);
        count++;
      }
      else System.out.println("Warning! Null texCoord! "+i+", value = "+vertices.elementAt(i));
    }
    // The mean horizontal pixel position of the new coordinates becomes the seam where the two
    // warped halves are blended.
    meanX /= count;
    System.out.println("meanX = "+meanX);

    //Construct the warp data for the left and right halves
    Point2D.Float[] source1 = new Point2D.Float[j];
    Point2D.Float[] dest1 = new Point2D.Float[j];
    for (int i=0; i<j; i++)
    {
      source1[i] = new Point2D.Float((float)(pxcoords1[i] * img.getWidth()),
                                      (float)(pycoords1[i] * img.getHeight()));
      dest1[i] = new Point2D.Float((float)((pxcoords1[i] + txcoords1[i]) * img.getWidth()),
                                      (float)((pycoords1[i] + tycoords1[i]) * img.getHeight()));
    }
    Point2D.Float[] source2 = new Point2D.Float[k];
    Point2D.Float[] dest2 = new Point2D.Float[k];
    for (int i=0; i<k; i++)
    {
      source2[i] = new Point2D.Float((float)(pxcoords2[i] * img.getWidth()),
                                      (float)(pycoords2[i] * img.getHeight()));
      dest2[i] = new Point2D.Float((float)((pxcoords2[i] + txcoords2[i]) * img.getWidth()),
                                      (float)((pycoords2[i] + tycoords2[i]) * img.getHeight()));
    }
    System.out.println("j = "+j+", k = "+k);
    BufferedImage[] leftRightImg = new BufferedImage[2];
    warpLeft.interpolate(j, source1, dest1, false);
    warpRight.interpolate(k, source2, dest2, false);

    leftRightImg[0] = warpLeft.warpImage(img);
    leftRightImg[1] = warpRight.warpImage(img);

    // The blended image replaces all three channels, while the returned array still holds the two
    // unblended warps.
    img = blendCylinderImages(leftRightImg[0], leftRightImg[1], (int)meanX);
    red = new FloatImage(img.getWidth(), img.getHeight());
    green = new FloatImage(img.getWidth(), img.getHeight());
    blue = new FloatImage(img.getWidth(), img.getHeight());
    FloatImage.convertImage(img, red, green, blue);
    return leftRightImg;
  }

  /** Blends the centre of the image so that the contrast is not too bad. */
  public BufferedImage blendCylinderImages(BufferedImage img1, BufferedImage img2, int midX) throws InterruptedException
  {
    // Sizes come from img1 alone, so img2 must be at least as large.
    int width = img1.getWidth(), height = img1.getHeight();
    int[] pix1 = new int[width*height];
    int[] pix2 = new int[width*height];
    int[] newpix = new int[width*height];
    PixelGrabber pg = new PixelGrabber(img1, 0, 0, width, height, pix1, 0, width);
    pg.grabPixels();
    pg = new PixelGrabber(img2, 0, 0, width, height, pix2, 0, width);
    pg.grabPixels();

    // The blend band is 5% of the width, centred on midX. With width 400 and midX 200, overlap is
    // 20: columns 0-189 come from img1, 190-209 are ramped, and 210 onward come from img2.
    int overlap = width/20;
    for (int y=0; y<height; y++)
    {
      for (int x=0; x<midX-overlap/2; x++)
        newpix[x+y*width] = pix1[x+y*width];
      int start = midX-overlap/2;
      if (start<0) start=0;
      for (int x=start; x<midX+overlap/2 && x<width; x++)
      {
        // s rises linearly from 0 at the band start, so at x = 200 in the example above it is 0.5
        // and both images weigh equally.
        float s = (float)(x-(midX-overlap/2))/(float)overlap;
        float t = 1-s;
        Color c1 = new Color(pix1[x+y*width]);
        Color c2 = new Color(pix2[x+y*width]);
        int r = (int) (t*c1.getRed() + s*c2.getRed());
        r = r>255 ? 255 : r;
        int g = (int) (t*c1.getGreen() + s*c2.getGreen());
        g = g>255 ? 255 : g;
        int b = (int) (t*c1.getBlue() + s*c2.getBlue());
        b = b>255 ? 255 : b;
        // Colour(r, g, b) is opaque, so the ARGB result carries alpha 255 in the blended band and
        // drops any alpha that Color(int) ignored on input.
        Color c3 = new Color(r, g, b);
        newpix[x+y*width] = c3.getRGB();
      }
      for (int x=midX+overlap/2; x<width; x++)
        newpix[x+y*width] = pix2[x+y*width];
    }
    BufferedImage newImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    newImg.setRGB(0,0, width, height, newpix, 0, width);
    return newImg;
  }

  /* Helper method */
  /** Find the angle at vertex v1 between the directions to v2 and v3 */
  public double getAngle(int v1, int v2, int v3)
  {
    Point3f p1 = (Point3f)vertices.get(v1);
    Point3f p2 = (Point3f)vertices.get(v2);
    Point3f p3 = (Point3f)vertices.get(v3);
    Vector3f d1 = new Vector3f();
    Vector3f d2 = new Vector3f();
    d1.sub(p2,p1);
    d2.sub(p3,p1);
    // Vector3f.angle returns radians in [0, π].
    return d1.angle(d2);
  }

  //Shape3D display methods
  /** Colours each vertex by its two principal curvatures, one in red and one in green. */
  public Shape3D displayCurvature()
  {
    // Vertices that the traversal never reaches stay at the default Color3b.
    Color3b colors[] = new Color3b[vertices.size()];
    for (int i=0; i<colors.length; i++) colors[i] = new Color3b();
    Vector3f z = new Vector3f(0,0,1);
    boolean done[] = new boolean[vertices.size()];
    for (int i=0; i<edges.size(); i++)
    {
      HalfEdge e = edges.get(i);
      e.setUserData(new Boolean(false));
    }

    //Breadth-first search through the triangles
    MeshBFSIterator mbsIter = new MeshBFSIterator(edges.get(0));
    while (mbsIter.hasNext())
    {
      //Get the current vertex using this edge
      HalfEdge e = mbsIter.next();
      int vert = e.getVertex();
      if (vert>vertices.size()) System.out.println("Error");
      // The breadth-first search yields a vertex through many edges; done ensures each vertex is
      // processed once.
      if (done[vert]) continue;
      done[vert] = true;

      //Traverse every triangle for this vertex.
      RingGroupIterator rgIter = new RingGroupIterator(e);
      double K=0.0, H=0.0, A=0.0;
      Vector3f Hvec = new Vector3f();
      Vector3f dir = new Vector3f();
      Point3f currP = (Point3f) vertices.get(vert);

      // For each incident triangle, K sums the angle at vert. alpha and beta are the angles
      // opposite edge vert-curr in the two triangles sharing it. A sums (cot α + cot β)·|edge|²,
      // and Hvec sums the same weights times the edge vectors.
      while (rgIter.hasNext())
      {
        //Get the current edge
        HalfEdge curr = rgIter.next().getOpposite();
        HalfEdge next = curr.getOpposite().getNext();
        HalfEdge prev = curr.getNext();
        if (curr.getVertex()>vertices.size() || prev.getVertex()>vertices.size()) System.out.println("Error");
        K += getAngle(vert,curr.getVertex(), prev.getVertex());
        double alpha = getAngle(prev.getVertex(),vert,curr.getVertex());
        double beta = getAngle(next.getVertex(),vert,curr.getVertex());
        // A zero angle gets weight 0 instead of an infinite cotangent.
        if (alpha!=0) alpha = 1/Math.tan(alpha); else alpha=0;
        if (beta!=0) beta = 1/Math.tan(beta); else beta=0;
        dir.sub(currP, (Point3f)vertices.get(curr.getVertex()));
        A += (alpha+beta)*dir.lengthSquared();
        dir.scale((float)(alpha+beta));
        Hvec.add(dir);
      }
      Vector3f normal = (Vector3f)normals.get(vert);
      // An isolated or degenerate ring (A = 0) gives zero curvature rather than dividing by zero.
      if (A==0.0)
      {
        K=0.0;
        H=0.0;
      }
      else  //Sign of mean should be negated, but this is compensated for by normal pointing the wrong way anyway
      {   //Unless the object is not consistently oriented!!!
        // A/8 acts as the vertex's area, so K is the angle deficit over that area: a flat vertex,
        // whose angles sum to 2π, gets K = 0.
        K = 8.0*(2*Math.PI - K)/A;
        Hvec.scale((float)(8.0/(2*A)));
        H = 0.5*Hvec.dot(normal);
      }
      // The principal curvatures are H ± sqrt(H²-K); a negative discriminant, for example from
      // rounding, sets both to H.
      double B = H*H-K;
      double k1, k2;
      if (B<0) //(1) Imaginary numbers. (2) Positive curvature. (3) The normal is towards the viewer, not away from them
      {
        k1 = k2 = H;    //Set both coordinates to the mean
      }
      else
      {
        B = Math.sqrt(B);
        k1 = H + B;
        k2 = H - B;
      }
      // k2 is negated so that negative curvature shows in green. A factor of 1275 maps 0.2 to 255,
      // and 0.1 becomes 127; values beyond the range are clamped to [0, 255].
      k2 = -k2;
      k1 = k1*1275.0;
      k1 = k1>255 ? 255 : k1<0 ? 0 : k1;
      k2 = k2*1275.0;
      k2 = k2>255 ? 255 : k2<0 ? 0 : k2;
      colors[vert] = new Color3b((byte)k1, (byte) k2, (byte)0);
    } //While loop
    return getShape3D(colors);
  }

  /** Computes curvature maps at the given scale and shows two of them,
   * scaled, in the red and green channels of the texture. */
  public FloatImage[] calculateCurvature(int scale)
  {
    // The position map is produced by OpenGLMDLfitter, and the curvature maps are computed from it
    // at the requested scale.
    FloatImage[] pmap = OpenGLMDLfitter.createPMap(this);
    FloatImage[] curvData = FloatImage.calculateCurvature(pmap, scale);
    // Channels 0 and 4 are copied before scaling by 2000, so the returned curvData keeps its
    // unscaled values.
    red = (FloatImage) curvData[0].copy();
    red.scale(2000);
    green = (FloatImage) curvData[4].copy();
    green.scale(2000);
    blue = new FloatImage(red.getWidth(), red.getHeight());
    return curvData;
  }

  /**
  * Right-add this objGeom to the average of the previously added individuals.
  * @param objGeom The new individual to add.
  * @param normalise Whether to do rigid body normalisation to this average before adding it.
   */
  public boolean addToAverage(ObjectGeometry objGeom, boolean normalise)
  {
    // Normalising aligns the newcomer to this average itself; otherwise a null target skips
    // alignment.
    if (normalise) return addToAverage(objGeom, this);
    else return addToAverage(objGeom, (ObjectGeometry)null);
  }

  /**
   * rigidBodyNormalise is called on objGeom itself, so the caller's object is what gets aligned
   * before copying or averaging.
   */
  public boolean addToAverage(ObjectGeometry objGeom, ObjectGeometry target)
  {
    //If this is the first object, just set the thing to it.
    if (N==0)
    {
      if (target!=null)
        objGeom.rigidBodyNormalise(target);
      copy(objGeom);
      N = 1;
      return true;
    }
    else
    { //Simple check to see if both objects are matched at the moment:
      // A mismatch returns false and leaves the average untouched; covariances must already have
      // one entry per vertex.
      if (triangles.size()!=objGeom.triangles.size()
        || vertices.size() != objGeom.vertices.size()
        || texCoords.size() != objGeom.texCoords.size()
        || red.getWidth() != objGeom.red.getWidth() || red.getHeight() != objGeom.red.getHeight()
        || covariances.size() != vertices.size())
        return false;
      else
      {
        if (N>=0)
        {
          // The new mean is l·old + k·new; for N = 3, l = 0.75 and k = 0.25.
          float k = 1.0f/(N+1), l = (float) N/(float)(N+1);
          if (target!=null)
            objGeom.rigidBodyNormalise(target);
          for (int i=0; i<vertices.size(); i++)
          {
            Point3f p1 = (Point3f) vertices.elementAt(i);
            Point3f p2 = (Point3f) objGeom.vertices.elementAt(i);
            // Each new, aligned position adds its outer product, so each entry is a running Σ p
            // pᵀ, matching what the covariance code subtracts N·μμᵀ from.
            Matrix3f mat = covariances.elementAt(i);
            p1.x = (l*p1.x + k*p2.x);
            p1.y = (l*p1.y + k*p2.y);
            p1.z = (l*p1.z + k*p2.z);
            Matrix3f m = new Matrix3f(p2.x*p2.x, p2.x*p2.y,
                    p2.x*p2.z, p2.y*p2.x,
                p2.y*p2.y, p2.y*p2.z,
                    p2.z*p2.x, p2.z*p2.y, p2.z*p2.z);
            mat.add(m);
          }
          // Normals are recomputed because the mean positions have just moved.
          calculateNormals();

          //Incorporate vertex and colour textures
          red.addToAverage(objGeom.red, N);
          green.addToAverage(objGeom.green, N);
          blue.addToAverage(objGeom.blue, N);
          //Increment the number of items
          N++;
          return true;
        }
        else return false;
      }
    }
  }

  /** Calculates the Mahalanobis distance of every point of the surface from this
    average and creates a Shape3D of the surface coloured by that distance */
  public Shape3D compare_individual(ObjectGeometry surf, boolean normalise, ColourScale key) throws Exception
  {
    // Vertices are matched by index, so the counts must agree.
    if (vertices.size()!=surf.vertices.size())
    {
      throw new Exception("Different number of vertices in compare_individual "+vertices.size()+" and "+surf.vertices.size());
    }
    Color3b colors[] = new Color3b[vertices.size()];
    Vector3f z = new Vector3f(0,0,1);
    // When normalise is set, surf is aligned to this average in place before any distances are
    // measured.
    if (normalise)
      surf.rigidBodyNormalise(this);
    {
      for (int i=0; i<vertices.size(); i++)
      {
        Point3f p = (Point3f) vertices.elementAt(i);
        Vector3f normal = (Vector3f) surf.normals.elementAt(i);
        Matrix3f mat = (Matrix3f) covariances.elementAt(i);
        // Rebuilds the sample covariance from the running sums, (Σ p pᵀ - N·μμᵀ)/(N-1), which
        // needs N >= 2.
        Matrix3f covarmat = new Matrix3f(p.x*p.x, p.x*p.y,
                p.x*p.z, p.y*p.x,
          p.y*p.y, p.y*p.z,
          p.z*p.x, p.z*p.y, p.z*p.z);
        covarmat.mul(-1 * N);
        covarmat.add(mat);
        covarmat.mul(1.0f / (N-1));
        Color c;
        // An exactly singular covariance gives black instead of a distance.
        if (covarmat.determinant() == 0)
          c = new Color(0, 0, 0);
        else
        {
          // D² = vᵀ S⁻¹ v, with v running from the mean to surf's vertex; its square root is
          // mapped through key.
          covarmat.invert();
          Vector3f v = new Vector3f();
          Point3f q = (Point3f) surf.vertices.elementAt(i);
          v.sub(q, p);
          Vector3f u = new Vector3f(v);
          covarmat.transform(u);
          float D2 = v.dot(u);
          c = radius_to_colour((float)Math.sqrt(D2), key);
        }
        colors[i] = new Color3b(c);
      }
    }

    // The colours come from this average's statistics but are drawn on surf's mesh.
    return surf.getShape3D(colors);
  }

  /** Displays the uncertainty of the shape based on the T^2 statistic for the differences to the average. */
  public Shape3D T_squared(ObjectGeometry avrg, boolean normalise, ColourScale key) throws Exception
  {
    if (vertices.size()!=avrg.vertices.size())
    {
      throw new Exception("Different number of vertices in T_squared "+vertices.size()+" and "+avrg.vertices.size());
    }
    Color3b colors[] = new Color3b[vertices.size()];
    // When normalise is set, avrg is aligned to this mesh in place before comparing.
    if (normalise) avrg.rigidBodyNormalise(this);

    Vector3f z = new Vector3f(0,0,1);
    // With n1 = N, n2 = avrg.N and 3 dimensions: SN is 1/(n1+n2-2), SN2 is n1·n2/(n1+n2), DF is
    // n1+n2-4 and SN3 turns T² into F. For n1 = 10 and n2 = 12, SN = 1/20, SN2 ≈ 5.45, DF = 18 and
    // SN3 = 0.3.
    float SN = 1.0f/(N+avrg.N-2);
    float SN2 = (float)(N*avrg.N)/(N+avrg.N);
    float DF = N+avrg.N-4;
    float SN3 = DF/(float)((N+avrg.N-2)*3.0);
    float N1 = N-1.0f, N2 = avrg.N-1.0f;

    for (int i=0; i<vertices.size(); i++)
    {
      Point3f p1 = (Point3f) vertices.elementAt(i);
      Matrix3f mat1 = (Matrix3f) covariances.elementAt(i);
      Matrix3f C = new Matrix3f(p1.x*p1.x, p1.x*p1.y,
              p1.x*p1.z, p1.y*p1.x,
        p1.y*p1.y, p1.y*p1.z,
        p1.z*p1.x, p1.z*p1.y, p1.z*p1.z);
      C.mul(-1 * N);
      C.add(mat1);
      C.mul(1.0f / (N-1));

      Vector3f normal = (Vector3f) normals.elementAt(i);
      Point3f p2 = (Point3f) avrg.vertices.elementAt(i);
      Matrix3f mat2 = (Matrix3f) avrg.covariances.elementAt(i);
      Matrix3f D = new Matrix3f(p2.x*p2.x, p2.x*p2.y,
              p2.x*p2.z, p2.y*p2.x,
        p2.y*p2.y, p2.y*p2.z,
        p2.z*p2.x, p2.z*p2.y, p2.z*p2.z);
      D.mul(-1 * avrg.N);
      D.add(mat2);
      D.mul(1.0f / (avrg.N-1));

      // Multiplying each covariance back by its N-1 and scaling by SN gives the pooled covariance
      // of both groups.
      C.mul(N1);
      D.mul(N2);
      C.add(D);
      C.mul(SN);

      Color c;
      if (C.determinant() == 0)
        c = new Color(0, 0, 0);
      else
      {
        C.invert();
        Vector3f v = new Vector3f();
        v.sub(p1, p2);
        Vector3f u = new Vector3f(v);
        C.transform(u);
        // T² = SN2·vᵀ C⁻¹ v for the difference of means, and F = SN3·T².
        float T2 = u.dot(v)*SN2;
        float F = SN3*T2;
        // Numerical.betai receives a = DF/2, b = 1.5 and x = DF/(DF+3F); its result is mapped to a
        // colour through key.
        float p = Numerical.betai(0.5f*DF,1.5f,DF/(DF+3.0f*F));
        c = prob_to_colour((float)Math.abs(p), key);
      }
      colors[i] = new Color3b(c);
    }

    // The colours are drawn on avrg's mesh.
    return avrg.getShape3D(colors);
  }

}//ObjectGeometry

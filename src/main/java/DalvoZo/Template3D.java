/*
 * Keeps an indexed set of 3D landmark points with parallel per-point lists of names, colour names,
 * active flags and paired flags, plus edges, point triples and Measure objects that refer to
 * points by index. readTemplate and saveTemplate move this state to and from a versioned text
 * file, and makeTemplate, makeLabels and makeAngles turn it into Java 3D scene branches whose
 * sphere nodes are kept in trans in point order. writeAllMeasures and the header writers emit
 * comma-separated rows of lengths, angles, distances and coordinates. rigidBodyNormalise aligns
 * one template onto another by centring, scaling and a rotation taken from an SVD, and average and
 * calculatePCA use that alignment to combine a list of template files against this one. The
 * fitTo2D family fits the 3D points to a 2D Template by least squares. Most methods read the
 * per-point lists by the same index, so they assume those lists line up.
 */
package DalvoZo;

import Facemorph.BigMat;
import Facemorph.PCA;
import Facemorph.Template;
import Facemorph.Vectorisable;

import DalvoZo.math.Edge;
import DalvoZo.math.Triangle3D;
import DalvoZo.math.Vector3D;
import DalvoZo.util.Pair;

import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Text2D;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.RestrictedAccessException;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * This class represents a number of points or anchor points in 3D.
 * It can read and write those points to file, as well as create them in the
 * object scene.
 */

public class Template3D implements Vectorisable
{
    /**
     * One scene branch per sphere, appended by createPoint; getIndex, setCaptured and
     * updateTemplateCoords read it by point index, so its order must follow coords.
     */
    private Vector<BranchGroup> trans;
    /**
     * Point positions; the index into this list is the point id used by edges, angles, measures,
     * pairs and every other per-point list.
     */
    private ArrayList<Point3d> coords;
    /**
     * Per-point flag; centring, averaging, subtracting, transforming, fitting and copyLocation
     * skip points whose flag is false.
     */
    private ArrayList<Boolean> active;
    private ArrayList<Edge> edges;
    /**
     * Triples of point indices, used as the angle at the middle point by writeAllMeasures and as
     * the plane through three points by measures 1, 2 and 5.
     */
    private ArrayList<int []> angles;
    private ArrayList<String> pointNames;
    /**
     * Colour names as text; makeTemplate maps them to the appearances below, and copyLocation
     * writes "Cyan" into this list for points it cannot place.
     */
    private ArrayList<String> pointColours;
    private ArrayList<Measure> measures;
    /**
     * Pairs of point indices used by getSymmetryPlane, the swap methods and the pair file readers
     * and writers.
     */
    private ArrayList<Pair<Integer,Integer>> pairs;
    /**
     * Per-point flag, true when the point is an end of some pair; nextPointToPair returns the
     * first false entry.
     */
    private ArrayList<Boolean> paired;

    /**
     * Each appearance is shared by every sphere of that colour; setCaptured switches one sphere
     * between redlook and greenlook.
     */
    private Appearance redlook;
    private Appearance greenlook;
    private Appearance cyanlook;
    private Appearance whitelook;
    /**
     * Read as the last token of a version 6 file and written back under "Texture midline";
     * readTemplate resets it to 0.5 before parsing.
     */
    float midx = 0.5f;

    /**
     * Sphere radius in createPoint, where a negative value falls back to 1, and the scale applied
     * to labels in createLabel.
     */
    private float size = 1.0f;

    private int fontSize = 10;

    /**
     * For each active point, finds the source triangle containing it, takes the point's texture
     * coordinate in that triangle and evaluates the same coordinate on the target triangle with
     * the same index, so source and target must list corresponding triangles in the same order.
     */
    public void copyLocation ( ObjectGeometry source, ObjectGeometry target )
    {
	Vector<Triangle3D> srcTri3D = source.getTriangles3D();
	Vector<Triangle3D> tgtTri3D = target.getTriangles3D();

	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) )
	    {
		int index = ObjectGeometry.getTriangleContaining( srcTri3D, coords.get(i) );
		// No source triangle contains the point: its position is left unchanged and its colour
		// becomes "Cyan" so makeTemplate draws it with cyanlook.
		if ( index == -1 )
		{
		    pointColours.set ( i, "Cyan" );
		}
		else
		{
		    Triangle3D t3 = srcTri3D.get(index);
		    TexCoord2f tc = t3.getTexCoord(coords.get(i));

		    Triangle3D t4 =  tgtTri3D.get(index);
		    Point3d p = t4.getPoint(tc);
		    coords.set(i,p);
		}
	    }
	}
    }

    /**
     * Replaces all template state with the contents of a file. Only opening the file can throw;
     * every error during parsing is caught, printed and swallowed, so a malformed file leaves
     * whatever lists were filled before the failure.
     */
    public void readTemplate ( String filename ) 
	throws FileNotFoundException, IOException
    {
	FileReader fr;

	fr = new FileReader(filename);
	StreamTokenizer st = new StreamTokenizer(fr);
	
	st.slashStarComments(true);
	st.slashSlashComments(true);
        st.parseNumbers();
	// Parentheses and commas become whitespace, so the "(x, y, z)" text that saveTemplate writes
	// for a Point3d reads as three plain numbers.
	st.whitespaceChars('(',')');
	st.whitespaceChars(',',',');
	// Underscores join word tokens, and the quote character lets a name with spaces come through
	// as one token.
	st.wordChars('_','_');
	st.quoteChar('"');

	// Every list is rebuilt, so nothing from an earlier load or edit survives a call.
	trans = new Vector<BranchGroup>();
	coords = new ArrayList<Point3d>();
	edges = new ArrayList<Edge>();
	pointNames = new ArrayList<String>();
	pointColours = new ArrayList<String>();
	angles = new ArrayList<int []>();
	measures = new ArrayList<Measure>();
	active = new ArrayList<Boolean>();
	pairs = new ArrayList<Pair<Integer,Integer>>();
	paired = new ArrayList<Boolean>();

	midx = 0.5f;
    
	try
	{
	    // IO operations
	    st.nextToken();
	    // Version numbers outside 1 to 6 match no branch below, so the file is read no further and
	    // the lists stay empty.
	    int version = (int) st.nval;

	    // Versions 1 and 2 store only coordinates; each point gets the name "Point i", the colour
	    // "Green" and an active flag of true.
	    if ( version == 1 || version == 2 )
	    {
		st.nextToken();
		int count = (int)st.nval;
		System.out.println ( "version = " + version + ", count = " + count );
		for(int i=0;i<count;i++) 
		{

		    Point3d coord = new Point3d();
		    coord.x = PCA.readDouble(st);
		    coord.y = PCA.readDouble(st);
		    coord.z = PCA.readDouble(st);
	    
		    coords.add(coord);
		    pointNames.add ( "Point " + i );
		    pointColours.add ( "Green" );
		    active.add(new Boolean(true));
		}
	    }

	    // Version 2 follows the points with an edge count and then pairs of point indices, each
	    // stored with weight 0.
	    if ( version == 2 )
	    {
		st.nextToken();
		int edgeCount = (int) st.nval;
		System.out.println ( "edges = " + edgeCount );
		for(int i=0;i<edgeCount;i++) 
		{
		    st.nextToken();
		    int x = (int) st.nval;
		    st.nextToken();
		    int y = (int) st.nval;
		    Edge e = new Edge ( x, y, 0.0 );
		    edges.add( e );
		}
	    }

	    // Versions 3 to 6 store, for each point, three coordinates, a colour word and a quoted
	    // name, then edges and angles; version 4 adds measures, 5 adds a per-point active flag and
	    // 6 adds the midline.
	    if ( version == 3 || version == 4 || version == 5 || version == 6)
	    {
		st.nextToken();
		int count = (int)st.nval;
		System.out.println ( "version = " + version + ", count = " + count );
		for(int i=0;i<count;i++) 
		{

		    Point3d coord = new Point3d();
		    coord.x = PCA.readDouble(st);
		    coord.y = PCA.readDouble(st);
		    coord.z = PCA.readDouble(st);
	    
		    coords.add(coord);

		    st.nextToken();
		    String col = new String(st.sval);
		    pointColours.add ( col );

		    st.nextToken();
		    String name = new String(st.sval);
		    pointNames.add ( name );

		    if ( version == 5 || version == 6)
		    {
			st.nextToken();
			// The closing quote of the name ends that token, so a flag written straight after it,
			// as saveTemplate does, arrives as its own word; parseBoolean turns any word other
			// than "true" in any case into false.
			Boolean b = new Boolean( Boolean.parseBoolean(st.sval) );
			active.add(b);
		    }
		    else
		    {
			active.add(new Boolean(true));
		    }
		    // Points loaded in this branch start unpaired; readPointPairs or addPair set the flags
		    // later.
		    paired.add(new Boolean(false));
		}

		st.nextToken();
		int edgeCount = (int) st.nval;
		System.out.println ( "edges = " + edgeCount );
		for(int i=0;i<edgeCount;i++) 
		{
		    st.nextToken();
		    int x = (int) st.nval;
		    st.nextToken();
		    int y = (int) st.nval;
		    Edge e = new Edge ( x, y, 0.0 );
		    edges.add( e );
		}

		st.nextToken();
		int angleCount = (int) st.nval;
		System.out.println ( "angles = " + angleCount );
		for(int i=0;i<angleCount;i++) 
		{
		    st.nextToken();
		    // Each angle is three point indices, with the middle one as the vertex in
		    // writeAllMeasures and makeAngles.
		    int [] x = new int [3];
		    x[0] = (int) st.nval;
		    st.nextToken();
		    x[1] = (int) st.nval;
		    st.nextToken();
		    x[2] = (int) st.nval;
		    angles.add( x );
		}
		
		if ( version == 4 || version == 5 || version == 6)
		{
		    st.nextToken();
		    int measureCount = (int) st.nval;
		    System.out.println ( "measures = " + measureCount );
		    for(int i=0;i<measureCount;i++) 
		    {
			Measure m = new Measure();
			// Measure.read consumes its own tokens from the shared tokenizer, so each measure
			// leaves the stream at the start of the next one.
			m.read( st );
			measures.add( m );
		    }
		}

		if ( version == 6 )
		{
		    st.nextToken();
		    midx = (float)st.nval;
		}
	    }

	    fr.close();
	}
	catch (Exception e) { System.out.println ( e ); }

    }

    public void setMidX ( float x )
    {
	midx = x;
    }
    public float getMidX()
    {
	return midx;
    }

    /**
     * Maps a picked sphere branch back to its point index, or -1 when the branch was not made by
     * createPoint since trans was last rebuilt.
     */
    public int getIndex ( BranchGroup bg )
    {
	int j = trans.indexOf( bg );
	return j;
    }

    public float getSphereSize()
    {
	return size;
    }

    public int getCount()
    {
	return coords.size();
    }

    /**
     * Counts the true entries in active, whatever their index.
     */
    public int getActiveCount()
    {
	int activeCount = 0;
	for ( Boolean b : active )
	{
	    if ( b )
		activeCount++;
	}
	return activeCount;
    }

    /**
     * Returns the internal list itself, so edits through it change this template.
     */
    public ArrayList<Point3d> getCoords()
    {
	return coords;
    }

    public ArrayList<Boolean> getActiveFlags()
    {
	return active;
    }

    public boolean getActive ( int i )
    {
	return active.get( i ).booleanValue();
    }

    public ArrayList<String> getColours()
    {
	return pointColours;
    }

    public ArrayList getNames()
    {
	return pointNames;
    }

    public String getName ( int index )
    {
	return pointNames.get(index);
    }

    public ArrayList<Pair<Integer,Integer>> getPairs()
    {
	return pairs;
    }

    public ArrayList<Boolean> getPaired()
    {
	return paired;
    }

    /**
     * Indices at or past the end give null instead of throwing; a negative index still throws from
     * ArrayList.get.
     */
    public Point3d getPoint ( int i )
    {
	if ( i < coords.size() )
	{
	    return coords.get(i);
	}
	return null;
    }

    /**
     * Copies the values into the stored Point3d, so code holding that object sees the change; the
     * sphere in the scene does not move.
     */
    public void setPoint ( int i, Point3d p )
    {
	Point3d op = coords.get(i);
	op.x = p.x;
	op.y = p.y;
	op.z = p.z;
    }

    /**
     * An index past the end of active is ignored without an error.
     */
    public void setActive ( int i, boolean b )
    {
	if ( i < active.size() )
	    active.set ( i, new Boolean(b) );
    }

    public ArrayList<Edge> getEdges()
    {
        return edges;
    }

    public ArrayList<Measure> getMeasures()
    {
	return measures;

    }

    public ArrayList<int []> getAngles()
    {
	return angles;
    }

    public void setSphereSize ( float s )
    {
	size = s;
    }

    /**
     * Relies on the node layout built by createPoint, branch then transform group then sphere,
     * with index counted in trans order.
     */
    public void setCaptured ( int index, boolean captured )
    {
	BranchGroup bg = trans.elementAt(index);
	TransformGroup tg = (TransformGroup) bg.getChild(0);
	Sphere s = (Sphere) tg.getChild(0);
	
	if ( captured )
	{
	    s.setAppearance( redlook );
	}
	else
	{
	    s.setAppearance( greenlook );
	}
    }

    /**
     * Detaches the point's branch from bg and removes the entry at index from trans, coords,
     * pointNames and pointColours, so later indices shift down by one.
     */
    public void deletePoint ( int index, BranchGroup bg )
    {
	BranchGroup bg2 = trans.elementAt(index);
	bg.removeChild(bg2);
	trans.removeElementAt(index);
	coords.remove(index);	
	pointNames.remove(index);
	pointColours.remove(index);
    }

    /**
     * Rebuilds coords from the translation of each point's transform group, so positions changed
     * in the scene are picked up; the values pass through a Vector3f and so keep only float
     * precision, and the old Point3d objects are no longer part of the template.
     */
    public void updateTemplateCoords ( )
    {
	Transform3D t1 = new Transform3D();
	Vector3f v = new Vector3f();

	coords = new ArrayList<Point3d>();
	for ( int k=0; k < trans.size(); k++ )
	{
	    BranchGroup bg = trans.elementAt(k);
	    TransformGroup tg = (TransformGroup) bg.getChild(0);
            tg.getTransform(t1);
	    v = new Vector3f();
	    t1.get(v);
	    coords.add(new Point3d(v));
	}
    }

    /**
     * Always refreshes coords from the scene before writing.
     */
    public void saveTemplate ( String objfilename )
	throws IOException
    {
	saveTemplate ( objfilename, true );
    }

    /**
     * Writes a version 6 file whose name replaces the last three characters of objfilename with
     * "t3d", so "head.obj" becomes "head.t3d"; a name shorter than three characters makes
     * substring throw.
     */
    public void saveTemplate ( String objfilename, boolean updateCoords )
	throws IOException
    {
	// Bring the template file under the SAME file name as the object.
	System.out.println ( "Saving template for " + objfilename );
	if ( updateCoords )
	    updateTemplateCoords();

	objfilename.trim();
	int length = objfilename.length();
	String tempfn = objfilename.substring(0,length-3);
	tempfn = tempfn + "t3d";

	// write out the text to a template file
	System.out.println(tempfn);
	String filename = tempfn;
	try
	{
	    FileWriter writer = new FileWriter( filename );

	    // The layout matches what readTemplate expects for version 6: points, then edges, angles,
	    // measures and the midline, each section led by its count.
	    writer.write ( "// Version\n6\n// Number of points\n" + coords.size() + "\n// Point coordinates\n" );

	    for ( int i = 0; i < coords.size(); i++)
	    {
		Point3d v = coords.get(i);
		String col = pointColours.get(i);
		String name = pointNames.get(i);
		Boolean b = active.get(i);

		// Point3d prints as "(x, y, z)", the colour as a bare word and the name in quotes, with
		// the active flag right after the closing quote.
		writer.write ( v + " " + col + " \"" + name + "\"" + b + "\n" );
	    }

	    writer.write ( "//Number of edges\n" + edges.size() + "\n" );

	    for ( int i = 0; i < edges.size(); i++ )
	    {
		Edge e = edges.get(i);
		writer.write ( e.getSource() + " " + e.getTarget() + "\n" );
	    }

	    writer.write ( "//Number of angles\n" + angles.size() + "\n" );

	    for ( int i = 0; i < angles.size(); i++ )
	    {
		int [] x = angles.get(i);
		writer.write ( x[0] + " " + x[1] + " " + x[2] + "\n" );
	    }

	    writer.write ( "//Number of measures\n" + measures.size() + "\n" );

	    for ( int i = 0; i < measures.size(); i++ )
	    {
		Measure m = measures.get(i);
		m.write( writer );
	    }

	    writer.write ("//Texture midline\n" + midx + "\n");

	    writer.flush();
	    writer.close();
	}
	catch ( IOException ex )
	{
	    System.out.println( ex );
	    // The failure is printed and then rethrown so the caller still sees it.
	    throw ex;
	}
    }

    
    /**
     * Turns readPointPairs into status codes: the pair count on success, -1 when the file is
     * missing, -2 for other read errors and -3 when a pair names a point with no paired entry.
     */
    public int loadPointPairs ( String filename )
    {
	try
	{
	    return readPointPairs( filename );
	}
	catch ( FileNotFoundException fe )
	{
	    return -1;
	}
	catch ( IOException ioe )
	{
	    return -2;
	}
	catch ( IndexOutOfBoundsException ibe )
	{
	    // readPointPairs appends each pair before setting its paired flags, so the pair whose flag
	    // failed is the last one in the list and is taken out here.
	    pairs.remove ( pairs.size()-1 );
	    return -3;
	}
    }

    /**
     * Reads a count and then that many integer pairs, ignoring parentheses and commas, and
     * replaces pairs and paired; paired is sized to the current point count with every flag false
     * before the pairs are applied.
     */
    public int readPointPairs ( String filename )
	throws FileNotFoundException, IOException, IndexOutOfBoundsException
    {
	FileReader fr;

        fr = new FileReader(filename);
        StreamTokenizer st = new StreamTokenizer(fr);

        st.slashStarComments(true);
        st.slashSlashComments(true);
        st.parseNumbers();
        st.whitespaceChars('(',')');
        st.whitespaceChars(',',',');
        st.wordChars('_','_');
        st.quoteChar('"');

	st.nextToken();

	int count = (int) st.nval;
	System.out.println ( "Pairs Count = " + count );

	pairs = new ArrayList<Pair<Integer,Integer>>(count);
	paired = new ArrayList<Boolean>();

	for ( int i = 0; i < getCount(); i++)
	{
	    paired.add( new Boolean(false) );
	}
        for (int i=0; i < count; i++)
        {
            st.nextToken();
            int first = (int) st.nval;
            st.nextToken();
	    int second = (int) st.nval;

	    Pair<Integer,Integer> loaded = new Pair<Integer,Integer>(first,second);
	    pairs.add( loaded );
	    System.out.println ( "Pairs = " + loaded );

	    // An index at or past getCount() makes this set throw IndexOutOfBoundsException after the
	    // pair has already been added.
	    paired.set(first,new Boolean(true));
	    paired.set(second,new Boolean(true));
        }

	fr.close();
	return count;
    }

    /**
     * Returns false on any IOException while opening, writing or closing the file.
     */
    public boolean savePointPairs( String filename ) 
    {
	try
	{
	    Writer writer = new FileWriter( filename );
	    writePointPairs( writer );

	    writer.flush();
	    writer.close();
	}
	catch ( IOException ioe )
	{
	    return false;
	}

	return true;
    }

    /**
     * Negates the x coordinate of every point in place, active or not, which reflects the template
     * through the plane x = 0.
     */
    public void mirrorPointXZero ( )
    {
	for ( Point3d point : coords )
	{
	    point.x *= -1.0f;
	}
    }

    /**
     * Exchanges the positions of the two points in each pair, copying both first so the second set
     * does not read the value just written; a point in two pairs is swapped twice, in list order.
     */
    public void swapPairCoords()
    {
	for ( Pair<Integer,Integer> pair : pairs )
	{
	    Point3d first = new Point3d( coords.get( pair.getFirst()) );
	    Point3d second = new Point3d( coords.get( pair.getSecond()) );

	    coords.set( pair.getSecond(), first );
	    coords.set( pair.getFirst(), second );
	}
    }

    /**
     * Exchanges the names of each pair's points in the same way as swapPairCoords.
     */
    public void swapPairNames()
    {
	for ( Pair<Integer,Integer> pair : pairs )
	{
	    String first = new String( pointNames.get( pair.getFirst()) );
	    String second = new String( pointNames.get( pair.getSecond()) );

	    pointNames.set( pair.getSecond(), first );
	    pointNames.set( pair.getFirst(), second );
	}
    }

    /**
     * Writes one header row and then one row of differences between this template and t2, point by
     * point: one Euclidean distance per point when absolute is true, otherwise three signed
     * columns of this minus t2; t2 needs at least as many points.
     */
    public void writePointDistances ( Template3D t2, Writer writer, boolean absolute, boolean customNames ) 
	throws IOException
    {
	if ( absolute )
	{
	    writePointHeaders ( writer, customNames );
	    writer.write("\n");
	    writeAbsoluteDistances(t2, writer);
	}
	else
	{
	    writePointXYZHeaders ( writer, customNames );
	    writer.write("\n");
	    writeXYZDistances(t2, writer);
	}
    }

    /**
     * Returns {Nx, Ny, Nz, d} for the plane N·x + d = 0: N is the normalised sum of p(first) -
     * p(second) over pairs with two different indices, skipping any pair whose first index an
     * earlier pair already used, and d is minus the mean of N·p over all points. Example: (1,0,0)
     * paired with (-1,0,0) gives N = (1,0,0) and d = -(1 - 1)/2 = 0, the plane x = 0.
     */
    public float [] getSymmetryPlane ( )
    {
	float [] plane = new float[4];

	Vector3d N = new Vector3d();
	boolean [] done = new boolean[this.getCount()];
	for ( int i =0; i  <  done.length; i++ )
	    done[i] = false;

	for ( int i = 0; i < pairs.size(); i++ )
	{
	    Pair<Integer,Integer> pair = pairs.get(i);
	    if ( pair.getFirst().compareTo(pair.getSecond() ) != 0 && !done[ pair.getFirst() ] )
	    {
		Vector3d n = new Vector3d();
		Point3d p1 = this.getPoint( pair.getFirst() );
		Point3d p2 = this.getPoint( pair.getSecond() );
		n.sub(p1,p2);

		N.add(n);
		done[  pair.getFirst() ] = true;
		done[ pair.getSecond() ] = true;
	    }
	}

	N.normalize();

	double d = 0.0;
	for ( int i =0; i < this.getCount(); i++ )
	{
	    Vector3d v = new Vector3d( this.getPoint(i) );
	    d -= N.dot( v );
	}
	d/= this.getCount();

	plane[0] = (float) N.x;
	plane[1] = (float) N.y;
	plane[2] = (float) N.z;
	plane[3] = (float) d;

	return plane;
    }

    /**
     * Same as the four-argument form with generic "point i" headers.
     */
    public void writePointDistances ( Template3D t2, Writer writer, boolean absolute ) 
	throws IOException
    {
	writePointDistances ( t2, writer, absolute, false ); 
    }

    /**
     * Absolute distances with generic headers.
     */
    public void writePointDistances ( Template3D t2, Writer writer ) 
	throws IOException
    {
	writePointDistances ( t2, writer, true, false ); 
    }

    /**
     * Reads t2.coords directly by index, one column per point of this template, each followed by
     * ", ".
     */
    private void writeAbsoluteDistances ( Template3D t2, Writer writer ) 
	throws IOException
    {
	for ( int i  = 0; i < coords.size(); i++ )
	{
	    double distance = coords.get(i).distance(t2.coords.get(i));
	    writer.write( "" + distance + ", " );  
	}
    }

    /**
     * Three columns per point, the x, y and z differences of this minus t2.
     */
    private void writeXYZDistances ( Template3D t2, Writer writer ) 
	throws IOException
    {
	for ( int i  = 0; i < coords.size(); i++ )
	{
	    double distance = coords.get(i).x - t2.coords.get(i).x;
	    writer.write( "" + distance + ", " );  
	    distance = coords.get(i).y - t2.coords.get(i).y;
	    writer.write( "" + distance + ", " );  
	    distance = coords.get(i).z - t2.coords.get(i).z;
	    writer.write( "" + distance + ", " );  
	}
    }

    /**
     * One header cell per point, the stored name or "point i", matching the columns of
     * writeAbsoluteDistances.
     */
    private void writePointHeaders ( Writer writer, boolean customNames ) 
	throws IOException
    {
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( customNames )
	    {
		writer.write ( pointNames.get(i) + ", " );
	    }
	    else
	    {
		writer.write ( "point " + i + ", " );
	    }
	}
    }

    /**
     * Three header cells per point, matching the x, y and z columns of writeXYZDistances and of
     * the coordinates in writeAllMeasures.
     */
    private void writePointXYZHeaders ( Writer writer, boolean customNames ) 
	throws IOException
    {
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( customNames )
	    {
		writer.write ( pointNames.get(i) + " x, " );
		writer.write ( pointNames.get(i) + " y, " );
		writer.write ( pointNames.get(i) + " z, " );
	    }
	    else
	    {
		writer.write ( "point " + i + " x, " );
		writer.write ( "point " + i + " y, " );
		writer.write ( "point " + i + " z, " );
	    }
	}
    }

    public void writeNameColumnHeader ( Writer writer )
	 throws IOException
    {
	writer.write ( "Name, " );
    }

    /**
     * Writes each name in quotes on its own line.
     */
    public void writePointNames ( Writer writer )
	 throws IOException
    {
	for ( String nm : pointNames )
	{
	    writer.write ( "\"" + nm + "\"\n" );
	}

    }

    /**
     * Writes a header row in the same column order as writeAllMeasures: one column per edge and
     * angle, then measures, then x, y and z for every point.
     */
    public void writeMeasureNumberedHeaders ( Writer writer )
	 throws IOException
    {
	int i;
	for ( i = 0; i < edges.size(); i++ )
	{
	    writer.write ( "Edge_" + i + ", " );
	}
	for ( i = 0; i < angles.size(); i++ )
	{
	    writer.write ( "Angle_" + i + ", " );
	}
	for ( i = 0; i < measures.size(); i++ )
	{
	    Measure m = measures.get(i);
	    writer.write ( m.getName() + ", " );

	    // Operations 4 and 5 write a closest point after their value and operation 6 writes two,
	    // so they get three or six extra header cells to keep the columns aligned.
	    switch ( m.getOperation() )
	    {
	    case 4:
		writer.write ( m.getName() + " x," + m.getName() + " y," + m.getName() + " z," );
		break;
	    case 5:
		writer.write ( m.getName() + " x," + m.getName() + " y," + m.getName() + " z," );
		break;
	    case 6:
		writer.write ( m.getName() + " 1 x," + m.getName() + " 1 y," + m.getName() + " 1 z," );
		writer.write ( m.getName() + " 2 x," + m.getName() + " 2 y," + m.getName() + " 2 z," );
		break;
	    default:
		break;
	    }
	}
	for ( i = 0; i < coords.size(); i++ )
	{
	    writer.write ( "point " + i + " x," );
	    writer.write ( "point " + i + " y," );
	    writer.write ( "point " + i + " z," );
	}

	writer.write("\n");
    }

    /**
     * Same columns as writeMeasureNumberedHeaders, but edges and angles are named by their points'
     * names joined with "-", and point columns use pointNames.
     */
    public void writeMeasureNameHeaders ( Writer writer )
	 throws IOException
    {
	int i;
	for ( i = 0; i < edges.size(); i++ )
	{
	    Edge e = edges.get(i);
	    writer.write ( pointNames.get( e.getSource() ) + "-" + pointNames.get( e.getTarget() ) +  ", " );
	}
	for ( i = 0; i < angles.size(); i++ )
	{
	    int [] ang = angles.get(i);
	    writer.write ( pointNames.get( ang[0]) + "-" + pointNames.get( ang[1] ) + "-" + pointNames.get( ang[2] ) + ", " );
	}
	for ( i = 0; i < measures.size(); i++ )
	{
	    Measure m = measures.get(i);
	    writer.write ( m.getName() + ", " );

	    switch ( m.getOperation() )
	    {
	    case 4:
		writer.write ( m.getName() + " x," + m.getName() + " y," + m.getName() + " z," );
		break;
	    case 5:
		writer.write ( m.getName() + " x," + m.getName() + " y," + m.getName() + " z," );
		break;
	    case 6:
		writer.write ( m.getName() + " 1 x," + m.getName() + " 1 y," + m.getName() + " 1 z," );
		writer.write ( m.getName() + " 2 x," + m.getName() + " 2 y," + m.getName() + " 2 z," );
		break;
	    default:
		break;
	    }
	}

	writePointXYZHeaders ( writer, true );
	writer.write("\n");
    }

    /**
     * Puts a "Name, " cell before the numbered headers.
     */
    public void writeMeasureHeaders ( Writer writer )
	 throws IOException
    {
	writeNameColumnHeader( writer );
	writeMeasureNumberedHeaders ( writer );
    }

    /**
     * Writes the pair count and then each pair's text form, separated by spaces and without a
     * newline.
     */
    public void writePointPairs ( Writer writer )
	 throws IOException
    {
	writer.write ( pairs.size() + " " );
	for ( Pair<Integer,Integer> p : pairs )
	{
	    writer.write ( p + " " );
	}
    }

    /**
     * Writes one comma-separated data row for the current coordinates: edge lengths, angles in
     * degrees at each triple's middle point, one or more values per measure, then every point's
     * coordinates, ending with a newline.
     */
    public void writeAllMeasures ( Writer writer ) 
	throws IOException
    {
	int i;
	for ( i = 0; i < edges.size(); i++ )
	{
	    Edge e = edges.get(i);
	    Point3d p1 = coords.get(e.getSource());
	    Point3d p2 = coords.get(e.getTarget());
	    double len = p1.distance(p2);
	    writer.write( "" + len + ", " );    
	}

	for (i = 0; i < angles.size(); i++ )
	{
	    int [] x = angles.get(i);

	    Point3d p1 = coords.get(x[0]);
	    Point3d p2 = coords.get(x[1]);
	    Point3d p3 = coords.get(x[2]);

	    Vector3d v1 = new Vector3d();
	    v1.sub(p1,p2);

	    Vector3d v2 = new Vector3d();
	    v2.sub(p3,p2);

	    // A zero-length vector is left as it is, so the dot product is 0 and the angle comes out
	    // as 90 degrees.
	    if ( v1.lengthSquared() != 0.0 )
		v1.normalize();

	    if ( v2.lengthSquared() != 0.0 )
		v2.normalize();

	    // The angle is taken at the middle point; for p1 = (1,0,0), p2 = (0,0,0) and p3 = (0,1,0)
	    // the dot product is 0 and the value is 90.
	    double ang = Math.acos( v1.dot(v2) )*180.0/Math.PI;

	    writer.write( "" + ang + ", " );    
	}

	for ( i = 0; i < measures.size(); i++ )
	{
	    Measure m = measures.get(i);
	    Point3d p1,p2,p3,p4,p5;
	    Edge e1, e2;
	    Vector3d v1, v2, v3, v4;
	    double ang, len;

	    switch ( m.getOperation() )
	    {
	    // angle between two edges
	    case 0:
		e1 = edges.get(m.getArg1());
		p1 = coords.get(e1.getSource());
		p2 = coords.get(e1.getTarget());

		e2 = edges.get(m.getArg2());
		p3 = coords.get(e2.getSource());
		p4 = coords.get(e2.getTarget());

		v1 = new Vector3d();
		// Both edges point from source to target, so reversing one edge turns an angle θ into 180
		// - θ.
		v1.sub(p1,p2);

		v2 = new Vector3d();
		v2.sub(p3,p4);

		if ( v1.lengthSquared() != 0.0 )
		    v1.normalize();

		if ( v2.lengthSquared() != 0.0 )
		    v2.normalize();

		ang = Math.acos( v1.dot(v2) )*180.0/Math.PI;

		writer.write( "" + ang + ", " );    		
		break;

	    // angle between an edge and the normal of a plane
	    case 1:
		e1 = edges.get(m.getArg1());
		p1 = coords.get(e1.getSource());
		p2 = coords.get(e1.getTarget());

		int [] plane = angles.get(m.getArg2());
		p3 = coords.get(plane[0]);
		p4 = coords.get(plane[1]);
		p5 = coords.get(plane[2]);

		v1 = new Vector3d();
		v1.sub(p1,p2);

		v2 = new Vector3d();
		// The plane's normal is the cross product of its two unit edges from the middle point; an
		// edge lying in the plane measures 90 degrees.
		v2.sub(p3,p4);

		v3 = new Vector3d();
		v3.sub(p5,p4);

		if ( v1.lengthSquared() != 0.0 )
		    v1.normalize();

		if ( v2.lengthSquared() != 0.0 )
		    v2.normalize();

		if ( v3.lengthSquared() != 0.0 )
		    v3.normalize();

		v4 = new Vector3d();
		v4.cross(v2,v3);

		if ( v4.lengthSquared() != 0.0 )
		    v4.normalize();

		ang = Math.acos( v1.dot(v4) )*180.0/Math.PI;

		writer.write( "" + ang + ", " );    		
		break;

	    // angle between two planes
	    case 2:
		{

		    int [] plane1 = angles.get(m.getArg1());
		    p1 = coords.get(plane1[0]);
		    p2 = coords.get(plane1[1]);
		    p3 = coords.get(plane1[2]);

		    int [] plane2 = angles.get(m.getArg2());
		    p4 = coords.get(plane2[0]);
		    p5 = coords.get(plane2[1]);
		    Point3d p6 = coords.get(plane2[2]);

		    v1 = new Vector3d();
		    v1.sub(p1,p2);

		    v2 = new Vector3d();
		    v2.sub(p3,p2);

		    v3 = new Vector3d();
		    // The normal comes from the triple's own order, so listing a plane's points the other
		    // way round turns the angle θ into 180 - θ.
		    v3.cross(v1,v2);

		    if ( v3.lengthSquared() != 0.0 )
			v3.normalize();

		    // v1 and v2 are reused for the second plane after the first normal has been stored in
		    // v3.
		    v1.sub(p4,p5);

		    v2.sub(p6,p5);

		    v4 = new Vector3d();
		    v4.cross(v1,v2);

		    if ( v4.lengthSquared() != 0.0 )
			v4.normalize();

		    ang = Math.acos( v3.dot(v4) )*180.0/Math.PI;

		    writer.write( "" + ang + ", " );    		
		}
		break;

	    // distance between two points
	    case 3:
		p1 = coords.get(m.getArg1());
		p2 = coords.get(m.getArg2());
		len = p1.distance(p2);
		writer.write( "" + len + ", " );    
		break;

	    // distance from a point to an edge line, with the closest point
	    case 4:
		{
		    p1 = coords.get(m.getArg1());
		    Edge e = edges.get(m.getArg2());
		    p2 = coords.get(e.getSource());
		    p3 = coords.get(e.getTarget());

		    v1 = new Vector3d();
		    v1.sub(p3,p2);
		    v1.normalize();

		    Vector3d v0 = new Vector3d();
		    v0.sub(p1,p2);
		    // lambda is the projection of p1 onto the line through the edge, which is not clamped
		    // to the segment. Example: edge (0,0,0) to (2,0,0) and p1 = (5,1,0) give lambda 5,
		    // closest point (5,0,0) and distance 1.
		    double lambda = v1.dot(v0);
		    v1.scale(lambda);
		    
		    Point3d closest = new Point3d(p2);
		    closest.add(v1);

		    len = p1.distance(closest);
		    writer.write( "" + len + ", " + closest.x + ", " + closest.y + ", " + closest.z + ", " );
		}
		break;

	    // signed distance from a point to a plane, with the projected point
	    case 5:
		{
		    p1 = coords.get(m.getArg1());

		    plane = angles.get(m.getArg2());
		    p2 = coords.get(plane[0]);
		    p3 = coords.get(plane[1]);
		    p4 = coords.get(plane[2]);

		    v1 = new Vector3d();
		    v1.sub(p1,p2);

		    v2 = new Vector3d();
		    v2.sub(p3,p2);

		    v3 = new Vector3d();
		    v3.sub(p4,p2);

		    v4 = new Vector3d();
		    v4.cross(v2,v3);

		    if ( v4.lengthSquared() != 0.0 )
			v4.normalize();

		    // len is signed by the side of the plane the point lies on. Example: plane points
		    // (0,0,0), (1,0,0), (0,1,0) give normal (0,0,1); p1 = (0,0,3) gives 3 and projected
		    // point (0,0,0).
		    len = v1.dot(v4);

		    Point3d closest = new Point3d(v4);
		    closest.scaleAdd(-len,p1);

		    writer.write( "" + len + ", " + closest.x + ", " + closest.y + ", " + closest.z + ", " );
		}
		break;

	    // shortest distance between two edge lines, with both closest points
	    case 6:
		{
		    e1 = edges.get(m.getArg1());
		    p1 = coords.get(e1.getSource());
		    p2 = coords.get(e1.getTarget());

		    e2 = edges.get(m.getArg2());
		    p3 = coords.get(e2.getSource());
		    p4 = coords.get(e2.getTarget());

		    v1 = new Vector3d();
		    v1.sub(p2,p1);

		    if ( v1.lengthSquared() != 0.0 )
			v1.normalize();

		    v2 = new Vector3d();
		    v2.sub(p4,p3);

		    if ( v2.lengthSquared() != 0.0 )
			v2.normalize();

		    v3 = new Vector3d();
		    v3.sub(p3,p1);

		    // Solves the 2×2 normal equations for the closest points p1 + λ1·v1 and p3 + λ2·v2 on
		    // the two infinite lines; with unit directions the matrix is [[1, -c], [-c, 1]] with c
		    // = v1·v2.
		    double [][] mat = new double[2][2];
		    mat[0][0] = v1.dot(v1);
		    mat[1][0] = mat[0][1] = -v1.dot(v2);
		    mat[1][1] = v2.dot(v2);

		    // mag is 1 - c², which is zero for parallel lines; the divisions below then give
		    // infinite or NaN values.
		    double mag  = mat[0][0]*mat[1][1] - mat[0][1]*mat[1][0];

		    double [][] invMat = new double[2][2];
		    invMat[0][0] =  mat[1][1]/mag;
		    invMat[0][1] = invMat[1][0] = -mat[1][0]/mag;
		    invMat[1][1] =  mat[0][0]/mag;

		    double [] vec = new double[2];
		    vec[0] =  v1.dot(v3);
		    vec[1] = -v2.dot(v3);

		    // Example: v1 = (1,0,0) from the origin and v2 = (0,1,0) from (0,0,1) give c = 0 and
		    // vec = (0, 0), so both lambdas are 0, the closest points are (0,0,0) and (0,0,1), and
		    // the distance is 1.
		    double lambda1 = invMat[0][0]*vec[0] + invMat[0][1]*vec[1];
		    double lambda2 = invMat[1][0]*vec[0] + invMat[1][1]*vec[1];

		    Point3d closest1 = new Point3d(v1);
		    closest1.scaleAdd(lambda1,p1);

		    Point3d closest2 = new Point3d(v2);
		    closest2.scaleAdd(lambda2,p3);

		    len = closest1.distance(closest2);
		    writer.write( "" + len + ", " + closest1.x + ", " + closest1.y + ", " + closest1.z + ", " + closest2.x + ", " + closest2.y + ", " + closest2.z + ", " );
		}
		break;

	    // angle between two points' direction and the x axis
	    case 7:
		p1 = coords.get(m.getArg1());
		p2 = coords.get(m.getArg2());
		p3 = new Point3d();
		p4 = new Point3d( 1.0, 0.0, 0.0 );

		v1 = new Vector3d();
		// The direction runs from the first point to the second; for p1 at the origin and p2 =
		// (1,1,0) the angle with the x axis is 45 degrees.
		v1.sub(p2,p1);

		v2 = new Vector3d();
		v2.sub(p4,p3);

		if ( v1.lengthSquared() != 0.0 )
		    v1.normalize();

		if ( v2.lengthSquared() != 0.0 )
		    v2.normalize();

		ang = Math.acos( v1.dot(v2) )*180.0/Math.PI;

		writer.write( "" + ang + ", " );    
		break;

	    // angle between two points' direction and the y axis
	    case 8:
		p1 = coords.get(m.getArg1());
		p2 = coords.get(m.getArg2());
		p3 = new Point3d();
		p4 = new Point3d( 0.0, 1.0, 0.0 );

		v1 = new Vector3d();
		v1.sub(p2,p1);

		v2 = new Vector3d();
		v2.sub(p4,p3);

		if ( v1.lengthSquared() != 0.0 )
		    v1.normalize();

		if ( v2.lengthSquared() != 0.0 )
		    v2.normalize();

		ang = Math.acos( v1.dot(v2) )*180.0/Math.PI;

		writer.write( "" + ang + ", " );    
		break;

	    // angle between two points' direction and the z axis
	    case 9:
		p1 = coords.get(m.getArg1());
		p2 = coords.get(m.getArg2());
		p3 = new Point3d();
		p4 = new Point3d( 0.0, 0.0, 1.0 );

		v1 = new Vector3d();
		v1.sub(p2,p1);

		v2 = new Vector3d();
		v2.sub(p4,p3);

		if ( v1.lengthSquared() != 0.0 )
		    v1.normalize();

		if ( v2.lengthSquared() != 0.0 )
		    v2.normalize();

		ang = Math.acos( v1.dot(v2) )*180.0/Math.PI;

		writer.write( "" + ang + ", " );    
		break;
	    default:
		break;
	    }
	}

	// All points are written, active or not, so the row lines up with the point headers.
	for ( i =0; i < coords.size(); i++ )
	{
	    Point3d p = coords.get(i);
	    writer.write("" + p.x + " ," + p.y + ", " + p.z + ", ");
	}
	writer.write("\n");
    }

    /**
     * Builds the four sphere appearances and empty lists; the template has no points until a read,
     * copy or addPoint.
     */
    public Template3D ()
    {
	redlook = new Appearance();
	Color3f objColor = new Color3f(0.8f, 0.0f, 0.0f);        
	Color3f black = new Color3f(0.0f, 0.0f, 0.0f);        
	Color3f white = new Color3f(1.0f, 1.0f, 1.0f);        
	redlook.setMaterial(new Material(objColor, black, 
				   objColor, white, 50.0f));  
	redlook.setCapability( 1 );

	whitelook = new Appearance();
	whitelook.setMaterial(new Material(white, black, 
				   white, white, 50.0f));  
	whitelook.setCapability( 1 );
	
	greenlook = new Appearance();
	objColor = new Color3f(0.0f, 0.8f, 0.0f);        
	greenlook.setMaterial(new Material(objColor, black, 
				   objColor, white, 50.0f));  

	cyanlook = new Appearance();
	objColor = new Color3f(0.0f, 0.8f, 0.8f);        
	cyanlook.setMaterial(new Material(objColor, black, 
				   objColor, white, 50.0f));  

	trans = new Vector<BranchGroup>();
	coords = new ArrayList<Point3d>();
	edges = new ArrayList<Edge>();
	angles = new ArrayList<int []>();
	pointNames = new ArrayList<String>();
	pointColours = new ArrayList<String>();
	active = new ArrayList<Boolean>();
	measures = new ArrayList<Measure>();
	pairs = new ArrayList<Pair<Integer,Integer>>();
	paired = new ArrayList<Boolean>();
    }

    /**
     * Clears every pair and gives each current point a paired flag of false.
     */
    public void clearPairs ( )
    {
	pairs = new ArrayList<Pair<Integer,Integer>>();
	paired = new ArrayList<Boolean>();
	for ( int i = 0; i < coords.size(); i++)
	{
	    paired.add(false);
	}
    }

    /**
     * Lifts a 2D template onto the surface through texture coordinates. u = x/w and v = (h - y)/h
     * flip the image rows, so with w = h = 100, pixel (50, 0) maps to (0.5, 1).
     */
    public Template3D ( Template t2d, ObjectGeometry obj )
    {
	// Sets up the same appearances and empty lists as the no-argument constructor, except that red
	// is darker here.
	redlook = new Appearance();
	Color3f objColor = new Color3f(0.5f, 0.0f, 0.0f);        
	Color3f black = new Color3f(0.0f, 0.0f, 0.0f);        
	Color3f white = new Color3f(1.0f, 1.0f, 1.0f);        
	redlook.setMaterial(new Material(objColor, black, 
				   objColor, white, 50.0f));  
	redlook.setCapability( 1 );

	whitelook = new Appearance();
	whitelook.setMaterial(new Material(white, black, 
				   white, white, 50.0f));  
	whitelook.setCapability( 1 );
	
	greenlook = new Appearance();
	objColor = new Color3f(0.0f, 0.8f, 0.0f);        
	greenlook.setMaterial(new Material(objColor, black, 
				   objColor, white, 50.0f));  

	cyanlook = new Appearance();
	objColor = new Color3f(0.0f, 0.8f, 0.8f);        
	cyanlook.setMaterial(new Material(objColor, black, 
				   objColor, white, 50.0f));  

	trans = new Vector<BranchGroup>();
	coords = new ArrayList<Point3d>();
	edges = new ArrayList<Edge>();
	angles = new ArrayList<int []>();
	pointNames = new ArrayList<String>();
	pointColours = new ArrayList<String>();
	active = new ArrayList<Boolean>();
	measures = new ArrayList<Measure>();
	pairs = new ArrayList<Pair<Integer,Integer>>();
	paired = new ArrayList<Boolean>();

	Vector<Point2D.Float> coords2d = t2d.getPoints( false );
	Vector tri3d = obj.getTriangles3D();

	int w = obj.red.getWidth();
	int h = obj.red.getHeight();

	int i = 0;
	for ( Iterator<Point2D.Float> iter = coords2d.iterator(); iter.hasNext(); )
	{
	    Point2D.Float p2d = iter.next();

	    // getPointFromTexCoord gives null when no triangle covers that texture coordinate; such
	    // points are kept at the origin, marked inactive and coloured "White" so the index still
	    // matches the 2D template.
	    Point3d p3d = ObjectGeometry.getPointFromTexCoord( tri3d, new TexCoord2f( p2d.x/w, ((h-p2d.y))/h ) );

	    if ( p3d == null )
	    {
		coords.add( new Point3d() );
		active.add( new Boolean(false) );
		pointColours.add ( "White" );
	    }
	    else
	    {
		coords.add( p3d );
		active.add( new Boolean(true) );
		pointColours.add ( "Green" );
	    }
	    // Names follow the 2D template's point order, so point i here is point i there.
	    pointNames.add ( "Point " + i );
	    paired.add(new Boolean(false));
	    i++;
	}
    }

    /**
     * Snaps each point onto the nearest surface point found within a search radius and adds its
     * texture coordinate, scaled to the given size, as a 2D point, so the 2D template has the same
     * point order as this one.
     */
    public Template create2DTemplate(  ObjectGeometry obj, Dimension size )
    {
	Template tem = new Template(  );

	Point3d tlower = new Point3d( obj.getBoxMin() );
	Point3d tupper = new Point3d( obj.getBoxMax() );

	System.out.println ( "tLower = " + tlower );
	System.out.println ( "tUpper = " + tupper );

	// The box is widened to 1.1 times each extent and then moved out by 5 percent of that on each
	// side; an extent of 10 gives 11 and a margin of 0.55.
	double txmax = (tupper.x-tlower.x)*1.1;
	double tymax = (tupper.y-tlower.y)*1.1;
	double tzmax = (tupper.z-tlower.z)*1.1;
	tlower.x -= 0.05 * txmax;
	tlower.y -= 0.05 * tymax;
	tlower.z -= 0.05 * tzmax;

	System.out.println ( "tMax = " + txmax + ", " + tymax + ", " + tzmax );
	tupper.x += 0.05 * txmax;
	tupper.y += 0.05 * tymax;
	tupper.z += 0.05 * tzmax;

	BoundingSphereOctTree targetOT = new BoundingSphereOctTree( obj.vertices, obj.triangles, obj.texCoords, new Point3f(tlower), new Point3f(tupper), 8 );
	// The search radius is the sum of the three widened extents over 60, so extents of 10, 10 and
	// 10 give 33/60 = 0.55.
	float maxR = (float) (txmax+tymax+tzmax)/60.0f;
	Vector3f v = new Vector3f();

	for ( int i = 0; i < coords.size(); i++ )
	{
	    Point3d P = coords.get(i);
	    Point3f p = new Point3f( P );
	    Set tris = targetOT.closestTriangles( p, maxR );

	    float minLength = 0.0f;
	    BoundedTriangle closest = null;
	    Point3f c = null;
	    for ( Iterator iter = tris.iterator(); iter.hasNext(); )
	    {
		BoundedTriangle bt = (BoundedTriangle) iter.next();
		Point3f r = ObjectGeometry.getClosestPoint( p, bt.vertices );

		v.sub( p, r );
		if ( closest == null || v.length() < minLength )
		{
		    closest = bt;
		    c = r;
		    minLength = v.length();
		}
	    }

	    TexCoord2f newT = new TexCoord2f();
	    // A point with no triangle within reach keeps its position and gets texture coordinate
	    // (0,0), which becomes (0, height) in the 2D template.
	    if ( closest != null )
	    {
		P.x = c.x;
		P.y = c.y;
		P.z = c.z;

		// The texture coordinate is taken at the point's original position p, not at the snapped
		// one.
		newT = closest.getTexCoord( p );
	    }
	    // The vertical axis is flipped with 1 - v, the reverse of the (h - y)/h mapping used when
	    // a 2D template is lifted onto the surface.
	    tem.addPoint( newT.x * size.width, (float)(1.0-newT.y)*size.height );
	}

	return tem;
    }

    /**
     * readTemplate catches its own parse errors, so false here means the file could not be opened.
     */
    public boolean getTemplate( String filename )
    {
	System.out.println ( "Reading template " + filename );

	try
	{
	    readTemplate( filename );
	}
	catch ( Exception ex )
	{
	    System.out.println( "I couldn't find the template: " + filename );
	    return false;
	}

	return true;
    }

    /**
     * Loads the template whose name replaces the last three characters of fn with "t3d" and builds
     * its spheres, or returns null when that file cannot be opened.
     */
    public BranchGroup makeTemplate( String fn )
    {
	System.out.println ( "Reading " + fn );

	fn.trim();
	int length = fn.length();
	String tempfn = fn.substring(0,length-3);
	tempfn = tempfn + "t3d";

	coords = new ArrayList<Point3d>();
	trans = new Vector<BranchGroup>();
	
	if ( !getTemplate( tempfn ) )
	    return null;

	return makeTemplate();
    }

    /**
     * Clears trans and builds one sphere branch per point in coords order, so trans indices match
     * point indices for getIndex and setCaptured.
     */
    public BranchGroup makeTemplate()
    {
	trans = new Vector<BranchGroup>();

	BranchGroup temp = new BranchGroup();
	temp.setCapability( 14 );
	temp.setCapability( 17 );
	temp.setCapability( 1 );
	temp.setCapability( 13 );

	for ( int i = 0; i < coords.size(); i++)
	{
	    Point3d v = coords.get(i);
	    String colName = pointColours.get(i);
	    Appearance app;

	    // Green, Red and Cyan must match exactly, white matches in any case, and any other name is
	    // drawn green.
	    if ( colName.compareTo("Green") == 0 )
	    {
		app = greenlook;
	    }
	    else if ( colName.compareTo("Red") == 0 )
	    {
		app = redlook;
	    }
	    else if ( colName.compareTo("Cyan") == 0 )
	    {
		app = cyanlook;
	    }
	    else if ( colName.compareToIgnoreCase("white") == 0 )
	    {
		app = whitelook;
	    }
	    else
	    {
		app = greenlook;
	    }
	    BranchGroup tg = createPoint( v, app );
	    temp.addChild( tg );
	}

	return temp;
    }

    /**
     * Builds one label branch per point at its position; these branches are not recorded in trans.
     */
    public BranchGroup makeLabels( )
    {
	BranchGroup temp = new BranchGroup();
	temp.setCapability( 14 );
	temp.setCapability( 12 );
	temp.setCapability( 13 );
	temp.setCapability( 17 );
	temp.setCapability( 1 );

	for ( int i = 0; i < coords.size(); i++)
	{
	    Point3d v = coords.get(i);
	    String name = pointNames.get(i);

	    BranchGroup tg = createLabel( v, name );
	    temp.addChild( tg );
	}

	return temp;
    }

    /**
     * Each triple becomes two line segments meeting at its middle point.
     */
    public BranchGroup makeAngles( )
    {
	BranchGroup temp = new BranchGroup();
	temp.setCapability( 14 );
	temp.setCapability( 12 );
	temp.setCapability( 13 );
	temp.setCapability( 17 );
	temp.setCapability( 1 );

	for ( int i = 0; i < angles.size(); i++)
	{
	    int [] x = angles.get(i);

	    Point3d v1 = coords.get(x[0]);
	    Point3d v2 = coords.get(x[1]);
	    Point3d v3 = coords.get(x[2]);

	    Shape3D s3d = createAngle( v1, v2, v3 );
	    temp.addChild( s3d );
	}

	return temp;
    }

    /**
     * Adds a green sphere under temp and appends v itself, not a copy, so later edits to v move
     * the stored point.
     */
    public BranchGroup addPoint( Point3d v, BranchGroup temp )
    {
	BranchGroup tg = createPoint( v, greenlook );
	temp.addChild( tg );
	coords.add(v);

	int index = coords.size() - 1;

	// A name is added only when the names list is shorter, so names set earlier through
	// setPointNames for indices not yet used are kept.
	if ( pointNames.size() < coords.size() )
	{
	    pointNames.add ( "Point " + index );
	}
	pointColours.add( "Green" );
	active.add( new Boolean(true) );
	paired.add( new Boolean(false) );
	return tg;
    }

    /**
     * Overwrites existing names by position and appends any extra names; when names is shorter,
     * the remaining old names stay.
     */
    public void setPointNames( ArrayList names )
    {
	int i;
	for ( i = 0; i < names.size() && i < pointNames.size(); i++)
	{
	    pointNames.set(i,(String) names.get(i));
	}

	for ( ; i < names.size(); i++ )
	{
	    pointNames.add( (String) names.get(i ) );
	}
    }

    public void setPointName( int index, String name )
    {
	pointNames.set( index, name );
    }

    public void addEdge( int source, int target )
    {
	Edge e = new Edge( source, target, 0.0 );
	edges.add( e );
    }

    public void addAngle( int p1, int p2, int p3 )
    {
	int [] x = new int [3];
	x[0] = p1;
	x[1] = p2;
	x[2] = p3;
	angles.add( x );
    }

    /**
     * Removes every pair that findIntersectingPair reports for newP, collecting their names, then
     * appends newP, marks both of its points paired and returns a message such as "Added [A-B]
     * (Removed [A-C] )". An equal pair already present is removed and added again, so the message
     * then starts with "Pair Already Added." followed by the Added and Removed parts.
     */
    public String addPair( Pair<Integer,Integer> newP )
    {
	String ret = "";
	
	// is the new pair already present?
	Pair<Integer,Integer> old = findIntersectingPair( newP );
	if ( old != null && newP.compareTo( old ) == 0)
	{
	    ret = "Pair Already Added.";
	}

	// Remove pairs intersecting the new one.
	String added = null;
	String removed = "";
	while ( old != null )
	{
	    removed += "[" + pointNames.get(old.getFirst()) + "-" + pointNames.get(old.getSecond()) + "] ";
	    removePair( old );
	    old = findIntersectingPair( newP );
	}

	if ( pairs.add( newP ) )
	    added = "[" + pointNames.get(newP.getFirst()) + "-" + pointNames.get(newP.getSecond()) + "] ";
	// Set after the removals, because removePair clears the flags of both ends of each removed
	// pair.
	paired.set( newP.getFirst(), new Boolean(true) );
	paired.set( newP.getSecond(), new Boolean(true) );

	if ( added != null )
	    ret += "Added " + added;
	if ( removed.length() > 0 )
	    ret += "(Removed " + removed + ")";

	return ret;
    }

    public String addPair( int p1, int p2 )
    {
	return addPair( new Pair<Integer,Integer>(p1,p2) );
    }

    /**
     * The paired flags are cleared before the removal, so they are cleared even when rem is not in
     * the list; the return value is that of ArrayList.remove.
     */
    public boolean removePair ( Pair<Integer,Integer> rem )
    {
	paired.set( rem.getFirst(), new Boolean(false) );
	paired.set( rem.getSecond(), new Boolean(false) );

	return pairs.remove( rem );
    }

    /**
     * Deletes the points from index 157 down to 145; going downwards keeps the lower indices in
     * place while the higher ones are removed, and the template needs at least 158 points.
     */
    public void removeOuterHairLine( BranchGroup bg )
    {
	for ( int i = 157; i >= 145; i--)
	    deletePoint( i, bg );
    }

    /**
     * Returns the first pair in list order whose compareTo with testP is zero or more, or null
     * when none is.
     */
    public Pair<Integer,Integer> findIntersectingPair( Pair testP )
    {
	for ( Pair<Integer,Integer> current : pairs )
	{
	    if ( current.compareTo( testP ) >= 0 )
	    {
		return current;
	    }
	}

	return null;
    }

    /**
     * indexOf compares Boolean values, so this is the first point without a pair, or -1 when every
     * point has one.
     */
    public int nextPointToPair()
    {
	return paired.indexOf( new Boolean(false) );
    }

    // ************************************************************
    // Private Routines
    // ************************************************************

    private BranchGroup createPoint( Point3d v, Appearance a )
    {
	// Radius 1 stands in for a negative size; other values are used as they are.
	float displaysize = size;
	if ( size < 0.0 )
	    displaysize = 1.f;

        Sphere s = new Sphere( displaysize, a );
        Shape3D s3d = s.getShape();
        s3d.setCapability( 12 ); 
	s3d.setCapability( 14 );
	s3d.setCapability( 15 );
	s3d.setCapability( 1 );
	
	try
	{
	    // Lets the sphere be picked; a RestrictedAccessException is ignored and the point is still
	    // created.
	    PickTool.setCapabilities(s3d,PickTool.INTERSECT_FULL);
	}
	catch ( RestrictedAccessException rae )
	{
	}

	// The branch, transform group and sphere nesting built here is what setCaptured and
	// updateTemplateCoords walk down through.
	BranchGroup bg = new BranchGroup();
	TransformGroup tg = new TransformGroup();
	Transform3D t3d = new Transform3D();

	t3d.setTranslation( new Vector3f ( v ) );
	tg.setTransform( t3d );
	tg.setCapability( 17 );
	tg.setCapability( 18 );

	bg.setCapability( 1 );
	tg.setCapability( 12 );

	bg.setCapability( 12 );
	bg.setCapability( 17 );
	tg.setCapability( 17 );

	bg.addChild ( tg );
	tg.addChild ( s );

	// Every call appends to trans, so a call from addPoint keeps trans in step with the point just
	// appended to coords.
	trans.add( bg );

	return bg;

    }

    /**
     * Builds a branch that translates to v, scales by size and holds a white text label in the
     * font size set on this template, with a Billboard turning the scaled group to face the
     * viewer.
     */
    public BranchGroup createLabel(  Point3d v, String name )
    {
	BranchGroup bg = new BranchGroup();

	TransformGroup tg = new TransformGroup();
	Transform3D t3d = new Transform3D();
	t3d.setTranslation( new Vector3f ( v ) );
	tg.setTransform( t3d );
	tg.setCapability( 17 );
	tg.setCapability( 18 );
	tg.setCapability( 12 );
	tg.setCapability( 13 );

	TransformGroup tg2 = new TransformGroup();
	Transform3D t3d2 = new Transform3D();
	t3d2.setScale( size );
	tg2.setTransform(  t3d2 );
	tg2.setCapability( 17 );
	tg2.setCapability( 18 );
	tg2.setCapability( 12 );
	tg2.setCapability( 13 );

	bg.setCapability( 1 );
        bg.setCapability( 12 );
        bg.setCapability( 13 );
        bg.setCapability( 17 );

	bg.addChild ( tg );

	Text2D t2d = new Text2D ( name, new Color3f(1.0f,1.0f,1.0f), "Arial", getFontSize(), Font.BOLD );
	t2d.setRectangleScaleFactor(size);
	t2d.setCapability( 12 );
	t2d.setCapability( 14 );
	t2d.setCapability( 0 );
	t2d.setCapability( 8 );
	t2d.setCapability( 15 );
	t2d.setCapability( 1 );
	
	Appearance t2dapp = t2d.getAppearance();
	t2dapp.setCapability( 12 );
	t2dapp.setCapability( 13 );

	// Uses the label's rendering attributes or makes new ones, and turns the depth buffer off so
	// the label is drawn without being hidden by the surface.
	RenderingAttributes ra = t2dapp.getRenderingAttributes();
	if ( ra == null )
	{
	    ra = new RenderingAttributes();
	    ra.setCapability( 4 );
	    ra.setCapability( 11 );
	    ra.setCapability( 12 );
	    ra.setCapability( 13 );

	    ra.setDepthTestFunction( 0 );
	    ra.setDepthBufferEnable( false );
	    t2dapp.setRenderingAttributes(ra);
	}

	ra.setCapability( 4 );
	ra.setCapability( 11 );
	ra.setCapability( 12 );
	ra.setCapability( 13 );

	ra.setDepthTestFunction( 0 );
	ra.setDepthBufferEnable( false );

	tg2.addChild ( t2d );	
	tg.addChild ( tg2 );

        Billboard bb = new Billboard( tg2 , 1, new Point3f() );
	tg.addChild( bb );

        // The billboard only acts while the view lies within 1000 units of the label.
        BoundingSphere bounds = new BoundingSphere( v, 1000.0);

        bb.setSchedulingBounds(bounds);

	return bg;
    }

    private Shape3D createAngle( Point3d v1, Point3d v2, Point3d v3 )
    {
	// Four vertices with v2 repeated make two segments, v1 to v2 and v2 to v3.
	LineArray la = new LineArray(4,GeometryArray.COORDINATES);
	la.setCoordinate(0,v1);
	la.setCoordinate(1,v2);
	la.setCoordinate(2,v2);
	la.setCoordinate(3,v3);

	Appearance app = new Appearance();
	Color3f red = new Color3f(1.0f, 0.0f, 0.0f);
	Color3f white = new Color3f(1.0f, 0.0f, 0.0f);

	app.setMaterial(new Material( red, red, 
				   red, white, 1.0f));  
	Shape3D sh = new Shape3D(la,app);
	return sh;
    }

    /**
     * Makes new objects for every point, edge, angle, measure, name, colour, flag and pair of t3d,
     * so later edits to either template do not reach the other; trans, the appearances, size and
     * midx are not copied.
     */
    public void copy ( Template3D t3d )
    {
	coords = new ArrayList<Point3d>();
	ArrayList newcoords = t3d.getCoords();
	for ( int i = 0; i < newcoords.size(); i++ )
	{
	    Point3d p = new Point3d( (Point3d) newcoords.get(i) );
	    coords.add( p );
	}

	edges = new ArrayList<Edge>();
	ArrayList newedges = t3d.getEdges();
	for ( int i = 0; i < newedges.size(); i++ )
	{
	    Edge e = (Edge) newedges.get(i);
	    edges.add( new Edge(e.getSource(),e.getTarget(),0.0) );
	}

	angles = new ArrayList<int []>();
	ArrayList<int []> newAngles = t3d.getAngles();
	for ( int i = 0; i < newAngles.size(); i++ )
	{
	    int [] a = new int [3];
	    a[0] = newAngles.get(i)[0];
	    a[1] = newAngles.get(i)[1];
	    a[2] = newAngles.get(i)[2];
	    angles.add( a );
	}

	measures = new ArrayList<Measure>();
	ArrayList<Measure> newmeasures = t3d.getMeasures();
	for ( int i = 0; i < newmeasures.size(); i++ )
	{
	    Measure m = newmeasures.get(i);
	    measures.add( new Measure( m.getOperation(), m.getArg1(), m.getArg2(), m.getName() ) );
	}

	pointNames = new ArrayList<String>();
	ArrayList newNames = t3d.getNames();
	for ( int i = 0; i < newNames.size(); i++ )
	{
	    String n = (String) newNames.get(i);
	    pointNames.add( new String( n ) );
	}

	pointColours = new ArrayList<String>();
	ArrayList newColours = t3d.getColours();
	for ( int i = 0; i < newColours.size(); i++ )
	{
	    String n = (String) newColours.get(i);
	    pointColours.add( new String( n ) );
	}

	active = new ArrayList<Boolean>();
	ArrayList<Boolean> newActives = t3d.getActiveFlags();
	for ( Boolean b : newActives )
	{
	    active.add( new Boolean( b ) );
	}

	pairs = new ArrayList<Pair<Integer,Integer>>();
	ArrayList<Pair<Integer,Integer>> newPairs = t3d.getPairs();
	for ( Pair<Integer,Integer> p : newPairs )
	{
	    pairs.add( new Pair(p.getFirst(),p.getSecond()) );
	}

	paired = new ArrayList<Boolean>();
	ArrayList<Boolean> newPaired = t3d.getPaired();
	for ( Boolean b : newPaired )
	{
	    paired.add( new Boolean( b ) );
	}
    }

    /**
     * Uses the same widened box and search radius as create2DTemplate and moves every point,
     * active or not, to the nearest surface point found; points with no triangle within reach stay
     * where they are.
     */
    public void moveToSurface( ObjectGeometry obj )
    {
	Point3d tlower = new Point3d( obj.getBoxMin() );
	Point3d tupper = new Point3d( obj.getBoxMax() );

	System.out.println ( "tLower = " + tlower );
	System.out.println ( "tUpper = " + tupper );

	double txmax = (tupper.x-tlower.x)*1.1;
	double tymax = (tupper.y-tlower.y)*1.1;
	double tzmax = (tupper.z-tlower.z)*1.1;
	tlower.x -= 0.05 * txmax;
	tlower.y -= 0.05 * tymax;
	tlower.z -= 0.05 * tzmax;

	System.out.println ( "tMax = " + txmax + ", " + tymax + ", " + tzmax );
	tupper.x += 0.05 * txmax;
	tupper.y += 0.05 * tymax;
	tupper.z += 0.05 * tzmax;

	BoundingSphereOctTree targetOT = new BoundingSphereOctTree( obj.vertices, obj.triangles, obj.texCoords, new Point3f(tlower), new Point3f(tupper), 8 );
	float maxR = (float) (txmax+tymax+tzmax)/60.0f;
	Vector3f v = new Vector3f();

	for ( int i = 0; i < coords.size(); i++ )
	{
	    Point3d P = coords.get(i);
	    Point3f p = new Point3f( P );
	    Set tris = targetOT.closestTriangles( p, maxR );

	    float minLength = 0.0f;
	    Point3f closest = null;
	    for ( Iterator iter = tris.iterator(); iter.hasNext(); )
	    {
		BoundedTriangle bt = (BoundedTriangle) iter.next();
		Point3f r = ObjectGeometry.getClosestPoint( p, bt.vertices );

		v.sub( p, r );
		if ( closest == null || v.length() < minLength )
		{
		    closest = r;
		    minLength = v.length();
		}
	    }

	    if ( closest != null )
	    {
		P.x = closest.x;
		P.y = closest.y;
		P.z = closest.z;
	    }

	}
    }

    /**
     * Builds a matrix with three rows for each point active in this template and one column per
     * file, aligns each file's template onto this one before reading its points, then hands the
     * matrix to PCA.build.
     */
    public PCA calculatePCA( Vector<String> t3dfiles )
    {
	PCA pca = new PCA();

	ArrayList<Boolean> active1 = getActiveFlags();
	int count = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active1.get(i) )
		count++;
	}

	Template3D current = new Template3D();
	Template3D pos = new Template3D();

	BigMat values = new BigMat(count*3,t3dfiles.size());

	for ( int i = 0; i < t3dfiles.size(); i++ )
	{
	    	try
		{
		    // current is reused, and readTemplate replaces all of its lists each time; a file that
		    // cannot be opened is skipped and its column is not written.
		    current.readTemplate( t3dfiles.get(i) );
		}
		catch (Exception e )
		{
		    System.out.println( e );
		    continue;
		}


		// Normalise.
		current.rigidBodyNormalise( this );

		// J counts only the points active here, so the rows hold x, y and z of the active points
		// one after another.
		int J = 0;
		for ( int j = 0; j < coords.size(); j++ )
		{
		    Point3d p = current.getPoint(j);

		    if ( active1.get(j) )
		    {
			values.put( J*3, i, p.x );
			values.put( J*3 + 1, i, p.y );
			values.put( J*3 + 2, i, p.z );
			J++;
		    }
		}

	}

	pca.build( values );

	return pca;
    }

    public int average( Vector<String> t3dfiles )
    {
	return average( t3dfiles, true );
    }

    /**
     * Replaces this template with the mean of the files: each pass reads every file, aligns it
     * onto pos and folds it into the running mean, then copies that mean into pos so the next pass
     * aligns to it. It makes 10 passes when iterate is true and one otherwise, and returns the
     * number of files read in the last pass.
     */
    public int average( Vector<String> t3dfiles, boolean iterate )
    {
	Template3D current = new Template3D();
	Template3D pos = new Template3D();
	pos.copy( this );

	int j=0;
	int its = 1;
	if ( iterate )
	    its = 10;

	for ( int k=0; k<its; k++ )
	{
	    j = 0;
	    ArrayList<Integer> counts = new ArrayList<Integer>();
	    for ( int i = 0; i < t3dfiles.size(); i++ )
	    {
		try
		{
		    current.readTemplate( t3dfiles.get(i) );
		}
		catch (Exception e )
		{
		    System.out.println( e );
		    continue;
		}
		

		// Normalise.
		current.rigidBodyNormalise(pos);

		// With j = 0 the first file is copied outright, so the earlier contents of this template
		// only serve as the alignment target for the first pass.
		addToAverage(current,counts,j);
		j++;
	    }
	    pos.copy( this );
	}

	return j;
    }

    /**
     * Folds t3d into a running mean of n earlier templates with weights n/(n+1) and 1/(n+1); a
     * mean of 1.0 over two and a new value of 4.0 give 1.0·2/3 + 4.0·1/3 = 2.0. A point inactive
     * in either template becomes inactive and is set to the origin.
     */
    public boolean addToAverage( Template3D t3d, int n )
    {
	if ( n == 0 )
	{
	    copy(t3d);
	    return true;
	}

	// Templates with different point counts are not folded in.
	if ( coords.size() != t3d.coords.size() )
	    return false;

	double s = 1.0 / (n+1);
	double t = n;
	t /= n+1;

	ArrayList<Boolean> active1 = getActiveFlags();
	ArrayList<Boolean> active2 = t3d.getActiveFlags();

	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean b1 = active1.get(i);
	    Boolean b2 = active2.get(i);

	    if ( b1 && b2 )
	    {
		active1.set( i, new Boolean(true) );

		Point3d p1 = coords.get(i);
		Point3d p2 = t3d.coords.get(i);

		p1.x = p1.x * t + p2.x * s;
		p1.y = p1.y * t + p2.y * s;
		p1.z = p1.z * t + p2.z * s;
	    }
	    else
	    {
		active1.set( i, new Boolean(false) );

		Point3d p1 = coords.get(i);

		p1.x = 0.0;
		p1.y = 0.0;
		p1.z = 0.0;
	    }
	}

	return true;
    }

    /**
     * Keeps a separate count per point so each point is averaged only over the templates in which
     * it is active.
     */
    public boolean addToAverage( Template3D t3d, ArrayList<Integer> counts, int n )
    {
	if ( n == 0 )
	{
	    copy(t3d);
	    // The first template sets counts of 1 for active points and 0 for the rest, whose
	    // coordinates are zeroed.
	    for ( int i = 0; i < coords.size(); i++ )
	    {
		if ( active.get(i) )
		    counts.add(1);
		else
		{
		    counts.add(0);
		    Point3d p = coords.get(i);
		    p.z = 0.0;
		    p.y = 0.0;
		    p.x = 0.0;
		}
	    }
	    return true;
	}

	if ( coords.size() != t3d.coords.size() )
	    return false;


	ArrayList<Boolean> active1 = getActiveFlags();
	ArrayList<Boolean> active2 = t3d.getActiveFlags();

	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean b2 = active2.get(i);


	    if ( b2 )
	    {
		Integer count = counts.get(i);
		int m = count.intValue();
		// With m earlier values the weights are m/(m+1) and 1/(m+1); a count of 0 gives weight 0
		// to the zeroed value, so a point first seen now takes the new position exactly.
		double s = 1.0 / (m+1);
		double t = m;
		t /= m+1;

		active1.set( i, new Boolean(true) );

		Point3d p1 = coords.get(i);
		Point3d p2 = t3d.coords.get(i);

		p1.x = p1.x * t + p2.x * s;
		p1.y = p1.y * t + p2.y * s;
		p1.z = p1.z * t + p2.z * s;

		counts.set( i, new Integer(count.intValue()+1) );
	    }
	}

	return true;
    }

    /**
     * Mean of the active points; with none active the scale is 1/0, which is infinite, and the
     * result is NaN.
     */
    public Point3d getCentre(  )
    {
	Point3d centre = new Point3d();

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) )
	    {
		Point3d p = coords.get(i);
		centre.add( p );
		I++;
	    }
	}
	centre.scale( 1.0f/I );

	return centre;
    }

    /**
     * Mean over points active both here and in active2, the set rigidBodyNormalise uses to centre
     * both templates.
     */
    public Point3d getCentre( ArrayList<Boolean> active2 )
    {
	Point3d centre = new Point3d();

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) && active2.get(i) )
	    {
		Point3d p = coords.get(i);
		centre.add( p );
		I++;
	    }
	}
	centre.scale( 1.0f/I );

	return centre;
    }

    /**
     * Mean squared distance from centre over active points, summed in a float.
     */
    public double getMeanRadiusSquared( Point3d centre )
    {
	float R = 0.0f;

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) )
	    {
		Point3d p = coords.get(i);
		double r = centre.distanceSquared(p);
		R  += r;
		I++;
	    }
	}

	return (double) R/I;
    }

    /**
     * Mean distance from centre over active points.
     */
    public double getMeanRadius( Point3d centre )
    {
	float R = 0.0f;

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) )
	    {
		Point3d p = coords.get(i);
		double r = centre.distance(p);
		R  += r;
		I++;
	    }
	}

	return (double) R/I;
    }

    public double getMeanRadius( Point3d centre, ArrayList<Boolean> active2 )
    {
	float R = 0.0f;

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) && active2.get(i) )
	    {
		Point3d p = coords.get(i);
		double r = centre.distance(p);
		R  += r;
		I++;
	    }
	}

	return (double) R/I;
    }

    public double getMeanRadiusSquared( Point3d centre, ArrayList<Boolean> active2 )
    {
	float R = 0.0f;

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) && active2.get(i) )
	    {
		Point3d p = coords.get(i);
		double r = centre.distanceSquared(p);
		R  += r;
		I++;
	    }
	}

	return (double) R/I;
    }

    public boolean rigidBodyNormalise( Template3D target )
    {
	return rigidBodyNormalise( target, null, null );
    }

    /**
     * Maps this template onto target by a similarity transform: both are centred on the points
     * active in both, scaled by the ratio of their root-mean-square radii, and rotated by a matrix
     * built from an SVD. Returns false with nothing moved when the point counts differ.
     */
    public boolean rigidBodyNormalise( Template3D target, Matrix4d Rt, double [] scale )
    {
	if ( getCount() != target.getCount() )
	    return false;

	BigMat U = new BigMat(3,3);
	Matrix3d mat = new Matrix3d();

	Point3d centre = getCentre( target.getActiveFlags() );
	Point3d targetCentre = target.getCentre( getActiveFlags() );

	Vector3d shift = new Vector3d();
	shift.sub(targetCentre,centre);

	// Root-mean-square radii over the shared active points, passed through float.
	double meanR = (float) Math.sqrt(getMeanRadiusSquared(centre, target.getActiveFlags() ) );
	double targetMeanR = (float) Math.sqrt(target.getMeanRadiusSquared(targetCentre, getActiveFlags() ));

	ArrayList coords1 = getCoords();
	ArrayList coords2 = target.getCoords();
	ArrayList<Boolean> active1 = getActiveFlags();
	ArrayList<Boolean> active2 = target.getActiveFlags();

	for ( int i = 0; i < coords1.size(); i++ )
	{
	    Boolean b1 = active1.get(i);
	    Boolean b2 = active2.get(i);

	    if ( b1 && b2 )
	    {
		Point3d p1 = new Point3d((Point3d)coords1.get(i));
		Point3d p2 = new Point3d((Point3d)coords2.get(i));

		p1.sub(centre);
		p2.sub(targetCentre);

		// The source point is scaled to the target's size before the cross terms are summed.
		p1.scale(targetMeanR/meanR);
	    
		// Outer product of the source and target points, rows indexed by the source component; the
		// sum over shared active points is the matrix decomposed below.
		Matrix3d m = new Matrix3d( p1.x*p2.x, p1.x*p2.y, p1.x*p2.z, p1.y*p2.x, p1.y*p2.y, p1.y*p2.z, p1.z*p2.x, p1.z*p2.y, p1.z*p2.z);

		mat.add(m);
	    }
	}

	for ( int i = 0; i < 3; i++ )
	{
	    for ( int j = 0; j < 3; j++ )
	    {
		U.put(i,j,mat.getElement(i,j));
	    }
	}
	
	BigMat V = new BigMat(3,3);
	double [] w = new double[3];

	U.svdcmp(V,w);

	Matrix3d matU = new Matrix3d();
	Matrix3d matV = new Matrix3d();

	for ( int i = 0; i < 3; i++ )
	{
	    for ( int j = 0; j < 3; j++ )
	    {
		matU.setElement( j,i,(float) U.get(i,j) );
		matV.setElement( i,j,(float) V.get(i,j) );
	    }
	}

	// The rotation is V times the transpose of U, since matU was filled transposed.
	matV.mul(matU);

	matV.determinant();

	// Every point moves, including inactive ones: p becomes R·s·(p - c) + c_t, with s =
	// targetMeanR/meanR.
	for ( int i = 0; i < coords.size(); i++ )
	{
	    Point3d p1 = coords.get(i);

	    p1.sub(centre);
	    p1.scale(targetMeanR/meanR);

	    matV.transform(p1);
	    p1.add(targetCentre);
	}

	// When Rt is given, scale must also be given; they receive the scale, the rotation and a
	// translation computed from the centres.
	if ( Rt != null )
	{
	    scale[0] = targetMeanR/meanR;
	    Rt.setRotationScale(matV);
	    
	    Vector3d T = new Vector3d();
	    T.scale( -1.0, centre );
	    matV.transform(T);
	    T.scaleAdd( meanR/targetMeanR, targetCentre );
	    Rt.setTranslation( T );

	    Rt.setElement( 3, 3, 1.0 );
	}

	return true;
    }

    /**
     * Fits this template to the 2D template through fitTo2D, builds a transform from the result
     * and the supplied matrix, applies it to a copy, aligns the copy back onto this template, and
     * returns least-squares weights of the remaining displacement on the modes in shifts. R, Tvec
     * and scale are filled as outputs, and Kmat is inverted in place.
     */
    public double [] fitTo2DPCA( Template template, 
    				 Matrix4d Kmat, Matrix3d R, Vector3d Tvec, double [] scale, 
				 int width, int height, Point3f centre, ArrayList [ ] shifts )
    {

	BigMat C = new BigMat(3,3);
	double [] T = new double[3];

	// Fit the template to the 2d template.
	BigMat Q = fitTo2D( template, width, height, C, T, centre );

	// Invert the supplied matrix.
	Kmat.invert();

	// Rotation Matrix.
	Matrix4d Smat = new Matrix4d();
	// C fills the upper-left 3×3 block and the last diagonal element is 1, so Cmat acts as a pure
	// linear map.
	Matrix4d Cmat = new Matrix4d();
	for ( int i=0; i<3; i++ )
	    for ( int j=0; j<3; j++)
		Cmat.setElement( i, j, C.get(i,j) );
	Cmat.setElement(3,3,1.0 );

	Smat.mul(Kmat,Cmat);

	Matrix4d Mmat = new Matrix4d();
	Matrix4d invMmat = new Matrix4d();
	// Q fills the 3×3 block and T goes into row 3, in both Mmat and the copy that is then
	// inverted.
	for ( int i=0; i<3; i++ )
	{
	    Mmat.setElement( 3, i, T[i] );
	    invMmat.setElement( 3, i, T[i] );
	    for ( int j=0; j<3; j++)
	    {
		Mmat.setElement( i, j, Q.get(i,j) );
		invMmat.setElement( i, j, Q.get(i,j) );
	    }
	}
	Mmat.setElement( 3,3, 1.0 );
	invMmat.setElement( 3, 3, 1.0 );
	invMmat.invert();

	Matrix4d Tmat = new Matrix4d();
	// Tmat is Mmat⁻¹ · Smat · Mmat, the transform applied to the copy of this template.
	Tmat.mul(invMmat,Smat);
	Tmat.mul(Tmat,Mmat);

	Template3D t3d = new Template3D();

	t3d.copy(this);
	t3d.transform(Tmat);

	// Now scale to size of this template.
	Matrix4d Rt = new Matrix4d();
	// Aligning the transformed copy back onto this template gives Rt and the scale; Rt is
	// inverted, its translation is rescaled and scale[0] becomes the reciprocal.
	t3d.rigidBodyNormalise( this, Rt, scale );
	Rt.invert();

	Rt.get(Tvec);
	Tvec.scale( scale[0] );
	Rt.setTranslation( Tvec );
	scale[0] = 1.0 / scale[0];	


	// Subtract this template.
	t3d.subtract( this );

	// Project onto modes.
	BigMat M = new BigMat( shifts.length-1, shifts.length-1 );
	double [] dp = new double[shifts.length-1];
	double [] weights = new double[shifts.length-1];
	// shifts[0] holds the active flags for the modes, and each later entry holds one mode's
	// displacement for every point.
	ArrayList<Boolean> active2 = (ArrayList<Boolean>) shifts[0];
	for ( int j = 0; j < shifts.length - 1; j++ )
	{
	    // dp[j] projects the residual onto mode j and M holds the dot products between modes, so
	    // M·weights = dp are the normal equations; with orthonormal modes M is the identity and
	    // the weights equal dp.
	    dp[j] = dotProduct( (ArrayList<Point3d>) shifts[j+1], active2, t3d.coords, t3d.active );
	    for ( int i = 0; i < shifts.length - 1; i++ )
	    {
		M.put( i,j, dotProduct( (ArrayList<Point3d>) shifts[j+1], active2, (ArrayList<Point3d>) shifts[i+1], active2) );
    	    }
	}

	// Best fit weights
	BigMat N = new BigMat( shifts.length-1, shifts.length-1 );
	double [] w = new double[shifts.length-1];
	M.svdcmp(N,w);
	// The SVD back-substitution uses 0.0001 as its threshold for small singular values.
	M.svbksb(w,N,dp,weights,0.0001);

	Vector3d T2 = new Vector3d(T[0],T[1],T[2]);
	// T is rescaled with the scale that was just inverted before it becomes the translation.
	T2.scale(1.0/scale[0]);
	Mmat.setTranslation(T2);
	Mmat.mul(Rt);
	Mmat.getRotationScale( R );
	Mmat.get( Tvec );

	return weights;
    }

    /**
     * Sums the 3D dot products of points active in both lists; the second list and both flag lists
     * need at least as many entries as coords1.
     */
    public static double dotProduct ( ArrayList<Point3d> coords1, ArrayList<Boolean> active1, ArrayList<Point3d> coords2, ArrayList<Boolean> active2 )
    {
	double p=0.0;

	for ( int i = 0; i < coords1.size(); i++ )
	{
	    if ( active1.get(i) && active2.get(i) )
	    {
		Point3d p1 = coords1.get(i);
		Point3d p2 = coords2.get(i);
		p += p1.x*p2.x + p1.y*p2.y + p1.z*p2.z;
	    }
	}

	return p;
    }
    /**
     * Transforms active points in place as points, so the matrix's translation applies; inactive
     * points are untouched.
     */
    public void transform ( Matrix4d m )
    {
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) )
	    {
		Point3d p = coords.get(i);
		m.transform(p);
	    }
	}
    }

    public void transform ( BigMat R, double [] T, double scale )
    {
	// Row 3 stays zero. Matrix4d.transform on a Point3d uses only the top three rows, so each
	// point becomes scale·R·p + T, with R read as R.multiply reads it (get(column,row)).
	Matrix4d mat = new Matrix4d();
	mat.setTranslation( new Vector3d(T) );
	for ( int i = 0; i < 3; i++ )
	    for ( int j = 0; j < 3; j++ )
		mat.setElement(i,j,R.get(j,i)*scale);
	transform( mat );
    }

    /**
     * Subtracts in place only where both templates are active, leaving displacement vectors there
     * and the original positions elsewhere.
     */
    public void subtract ( Template3D t3d )
    {
	for ( int i = 0; i < coords.size(); i++ )
	{
	    if ( active.get(i) && t3d.active.get(i) )
	    {
		Point3d p = coords.get(i);
		Point3d q = t3d.coords.get(i);
		p.sub(q);
	    }
	}
    }

    /**
     * Solves for mode weights that move the points toward the 2D template under a fixed projection
     * K. Image points are mapped to [-1, 1] with y flipped, and each active point contributes
     * coefficient sums a and b and residual sums v and u. The weights solve (a·aᵀ + b·bᵀ)·w = a·v
     * + b·u by SVD.
     */
    public double [] fitTo2DPCA( Template template, 
				 BigMat K, 
				 int width, int height, 
				 Point3f centre, ArrayList[ ] shifts )
    {
	double [] result = new double[shifts.length-1];
	BigMat M = new BigMat(shifts.length-1,shifts.length-1);

	double [] a = new double[shifts.length-1];
	double v = 0.0;
	double [] b = new double [shifts.length-1];
	double u = 0.0;

	double [] rhs = new double[shifts.length-1];

	int I = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean bool = (Boolean) shifts[0].get(i);
	    if ( bool )
	    {
		Point2D.Float q = template.getPoint( i );
		// With width 100, x = 50 maps to 0; with height 100, y = 0 maps to 2·99/100 - 1 = 0.98.
		Point2D.Float p = new Point2D.Float( q.x*2.0f/width - 1.0f, (height-q.y-1.0f)*2.0f/height - 1.0f );
    
		Point3d coordpc = coords.get(i);
		Point3d av = new Point3d( coordpc.x - centre.x, coordpc.y - centre.y, coordpc.z - centre.z );

		for ( int j = 0; j < shifts.length - 1; j++ )
		{
		    // The mode displacement is read at I, which counts active points, so each mode is
		    // stored only for the points active in shifts[0], in order.
		    Point3d shift = (Point3d) shifts[j+1].get(I);

		    a[j] += K.get(0,0)*shift.x + K.get(0,1)*shift.y + K.get(0,2)*shift.z 
			+ -p.x * ( K.get(2,0)*shift.x + K.get(2,1)*shift.y + K.get(2,2)*shift.z );
		    b[j] += K.get(1,0)*shift.x + K.get(1,1)*shift.y + K.get(1,2)*shift.z
			+ -p.y * ( K.get(2,0)*shift.x + K.get(2,1)*shift.y + K.get(2,2)*shift.z );
		    v += p.x * ( K.get(2,0)*av.x + K.get(2,1)*av.y + K.get(2,2)*av.z + K.get(2,3) )
			- ( K.get(0,0)*av.x + K.get(0,1)*av.y + K.get(0,2)*av.z + K.get(0,3) );
		    u += p.y * ( K.get(2,0)*av.x + K.get(2,1)*av.y + K.get(2,2)*av.z + K.get(2,3) )
			- ( K.get(1,0)*av.x + K.get(1,1)*av.y + K.get(1,2)*av.z + K.get(1,3) );
		}
		I++;
	    }
	}

	for ( int i = 0; i < shifts.length - 1; i++ )
	{
	    rhs[i] = a[i]*v + b[i]*u;
	    for ( int j = 0; j < shifts.length -1; j++ )
		M.put(i,j,a[i]*a[j] + b[i]*b[j]);
	}

	BigMat V = new BigMat(shifts.length-1,shifts.length-1);
	double [] w = new double[shifts.length-1];
	M.svdcmp(V,w);
	M.svbksb(w,V,rhs,result,0.0001);

	return result;
    }
    
    /**
     * Splits the 11 fitted parameters into K and an orthonormal Q by Gram-Schmidt on the rows
     * (mat[8..10]), (mat[4..6]) and (mat[0..2]): the last row gives K(2,2) and r3, the middle row
     * is made orthogonal to r3 to give K(2,1), K(1,1) and r2, r1 is r2 × r3, and the first row's
     * projections give K(2,0), K(1,0) and K(0,0).
     */
    public BigMat fitTo2D( Template template, 
			   int width, int height, 
			   BigMat K, double [] T, Point3f centre )
    {

	// With debug set, the matrices and checks below are printed on every call.
	boolean debug=true;

	double [] mat = fitTo2D( template, width, height, centre );
	BigMat Q = new BigMat(3,3);
	BigMat M = new BigMat(3,3);
	double [] X = new double[3];


	Vector3D r3 = new Vector3D ( mat[8],mat[9],mat[10] );
	K.put( 2, 2, r3.magnitude() );
	r3 = r3.scale( 1.0/K.get( 2, 2 ) );
	Vector3D r2 = new Vector3D ( mat[4],mat[5],mat[6] );
	K.put( 2, 1, r3.scalarProduct( r2 ) );
	r2 = r2.subtract( r3.scale(K.get( 2, 1 )) );
	K.put( 1, 1, r2.magnitude() );
	r2 = r2.scale( 1.0/K.get( 1, 1 ) );
	Vector3D r1 = r2.crossProduct(r3);
	Vector3D m1 = new Vector3D ( mat[0],mat[1],mat[2] );
	K.put( 2, 0, m1.scalarProduct( r3 ) );
	K.put( 1, 0, m1.scalarProduct( r2 ) );
	K.put( 0, 0, m1.scalarProduct( r1 ) );

	Q.put( 0, 0, r1.x );
	Q.put( 1, 0, r1.y );
	Q.put( 2, 0, r1.z );
	Q.put( 0, 1, r2.x );
	Q.put( 1, 1, r2.y );
	Q.put( 2, 1, r2.z );
	Q.put( 0, 2, r3.x );
	Q.put( 1, 2, r3.y );
	Q.put( 2, 2, r3.z );

	M.put(0,0,mat[0]);
	M.put(1,0,mat[1]);
	M.put(2,0,mat[2]);
	X[0] = mat[3];

	M.put(0,1,mat[4]);
	M.put(1,1,mat[5]);
	M.put(2,1,mat[6]);
	X[1] = mat[7];

	M.put(0,2,mat[8]);
	M.put(1,2,mat[9]);
	M.put(2,2,mat[10]);
	X[2] = 1.0;

	// T is solved against X = (mat[3], mat[7], 1), the translation parts of the fit.
	K.upperTriangularBacksub(X,T);

	if ( debug )
	{
	    M.display("M");
	    Q.display("Q");
	    K.display("K");
	
	    BigMat Mnew = K.multiply(Q);

	    Mnew.display("Mnew");

	    BigMat Qt = Q.transposeCopy();
	    BigMat I = Qt.multiply(Q);
	    I.display("QtQ");

	    double [] Xnew = K.multiply(T);
	    System.out.println ( "Xnew = (" + Xnew[0] + ", " + Xnew[1] + ", " + Xnew[2] + ")" );

	    BigMat RT = new BigMat(4,3);
	    for ( int i = 0; i < 3; i++ )
	    {
		for ( int j = 0; j < 3; j++ )
		{
		    RT.put(i,j,Q.get(i,j) );
		}
		RT.put(3,i,T[i]);
	    }

	    RT.display("RT");

	    BigMat QRT = K.multiply(RT);
	    QRT.display("QT");
	}

	return Q;
    }


    /**
     * Reaches a K and Q decomposition of the fitted 3×3 block through two QR decompositions and
     * triangular inverses instead of Gram-Schmidt, then solves for T as fitTo2D does.
     */
    public BigMat fitTo2DQR( Template template, 
			     int width, int height, 
			     BigMat K, double [] T, Point3f centre )
    {
	double [] mat = fitTo2D( template, width, height, centre );
	BigMat M = new BigMat(3,3);
	double [] X = new double[3];

	M.put(0,0,mat[0]);
	M.put(1,0,mat[1]);
	M.put(2,0,mat[2]);
	X[0] = mat[3];

	M.put(0,1,mat[4]);
	M.put(1,1,mat[5]);
	M.put(2,1,mat[6]);
	X[1] = mat[7];

	M.put(0,2,mat[8]);
	M.put(1,2,mat[9]);
	M.put(2,2,mat[10]);
	X[2] = 1.0;

	BigMat Q = new BigMat(3,3);
	M.qrdcmp(Q,K);

	BigMat Qt = Q.transposeCopy();
	BigMat invM = K.upperTriangularInverseMultiply(Qt);

	invM.qrdcmp(Q,K);
	
	BigMat I = new BigMat(3,3);
	for ( int i=0; i<3; i++ )
	    I.put(i,i,1.0);
	BigMat K2 = K.upperTriangularInverseMultiply(I);
	K.copy(K2);

        Q = Q.transposeCopy();

	boolean debug=true;

	BigMat S = new BigMat(3,3);
	// S is plus or minus the identity by the sign of Q.magnitude(); since S is a scalar multiple
	// of the identity and S·S = I, flipping both K and Q by S leaves their product unchanged.
	if ( Q.magnitude() < 0.0 )
	{
	    S.put(0,0,-1.0);
	    S.put(1,1,-1.0);
	    S.put(2,2,-1.0);
	}
	else
	{
	    S.put(0,0,1.0);
	    S.put(1,1,1.0);
	    S.put(2,2,1.0);
	}

	BigMat L = S.multiply(K);
	K.copy(L);
	Q = Q.multiply(S);
	K.upperTriangularBacksub(X,T);

	if ( debug )
	{
	    M.display("M");
	    Q.display("Q");
	    K.display("K");
	
	    BigMat Mnew = K.multiply(Q);

	    Mnew.display("Mnew");

	    Qt = Q.transposeCopy();
	    I = Qt.multiply(Q);
	    I.display("QtQ");

	    double [] Xnew = K.multiply(T);
	    System.out.println ( "Xnew = (" + Xnew[0] + ", " + Xnew[1] + ", " + Xnew[2] + ")" );

	    BigMat RT = new BigMat(4,3);
	    for ( int i = 0; i < 3; i++ )
	    {
		for ( int j = 0; j < 3; j++ )
		{
		    RT.put(i,j,Q.get(i,j) );
		}
		RT.put(3,i,T[i]);
	    }

	    RT.display("RT");

	    BigMat QRT = K.multiply(RT);
	    QRT.display("QT");
	}

	return Q;
    }

    /**
     * Fits the 11 parameters of a projection in which each active point, taken relative to centre,
     * maps to X = r0x + r1y + r2z + r3, Y = r4x + r5y + r6z + r7 and W = r8x + r9y + r10z + 1,
     * with X/W and Y/W matching the image point in [-1, 1]. Returns null when the point counts
     * differ.
     */
    public double [] fitTo2D( Template template, int width, int height, Point3f centre )
    {
	if ( coords.size() != template.getPoints().size() )
	    return null;

	boolean debug=true;

	BigMat U = new BigMat(11,11);
	double [] x = new double[11];

	double [] test = { 1.0, 0.0, 0.0, 0.0
			   ,0.0, 1.0, 0.0, 0.0
			   ,0.0, 0.0, 1.0 };


	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean bool = active.get(i);
	    if ( bool )
	    {
		Point3d coordpc = coords.get(i);

		Point3d coord = new Point3d( coordpc.x - centre.x, coordpc.y - centre.y, coordpc.z - centre.z );
		Point2D.Float q = template.getPoint( i );
		Point2D.Float p = new Point2D.Float( q.x*2.0f/width - 1.0f, (height-q.y-1.0f)*2.0f/height - 1.0f );

		// Accumulate the normal equations of the projective fit.
		U.put( 0, 0, U.get(0,0) + coord.x * coord.x );
		U.put( 0, 1, U.get(0,1) + coord.y * coord.x );
		U.put( 0, 2, U.get(0,2) + coord.z * coord.x );
		U.put( 0, 3, U.get(0,3) + coord.x );

		U.put( 0, 8, U.get(0,8) - coord.x * coord.x * p.x );
		U.put( 0, 9, U.get(0,9) - coord.y * coord.x * p.x );
		U.put( 0, 10, U.get(0,10) - coord.z * coord.x * p.x );
		x[0] += p.x * coord.x;

		U.put( 1, 0, U.get(1,0) + coord.x * coord.y );
		U.put( 1, 1, U.get(1,1) + coord.y * coord.y );
		U.put( 1, 2, U.get(1,2) + coord.z * coord.y );
		U.put( 1, 3, U.get(1,3) + coord.y );

		U.put( 1, 8, U.get(1,8) - coord.x * coord.y * p.x );
		U.put( 1, 9, U.get(1,9) - coord.y * coord.y * p.x );
		U.put( 1, 10, U.get(1,10) - coord.z * coord.y * p.x );
		x[1] += p.x * coord.y;

		U.put( 2, 0, U.get(2,0) + coord.x * coord.z );
		U.put( 2, 1, U.get(2,1) + coord.y * coord.z );
		U.put( 2, 2, U.get(2,2) + coord.z * coord.z );
		U.put( 2, 3, U.get(2,3) + coord.z );

		U.put( 2, 8, U.get(2,8) - coord.x * coord.z * p.x );
		U.put( 2, 9, U.get(2,9) - coord.y * coord.z * p.x );
		U.put( 2, 10, U.get(2,10) - coord.z * coord.z * p.x );
		x[2] += p.x * coord.z;
    
		U.put( 3, 0, U.get(3,0) + coord.x );
		U.put( 3, 1, U.get(3,1) + coord.y );
		U.put( 3, 2, U.get(3,2) + coord.z );
		U.put( 3, 3, U.get(3,3) + 1.0 );
		
		U.put( 3, 8, U.get(3,8) - coord.x * p.x );
		U.put( 3, 9, U.get(3,9) - coord.y * p.x );
		U.put( 3, 10, U.get(3,10) - coord.z * p.x );
		x[3] += p.x;

		U.put( 4, 4, U.get(4,4) + coord.x * coord.x );
		U.put( 4, 5, U.get(4,5) + coord.y * coord.x );
		U.put( 4, 6, U.get(4,6) + coord.z * coord.x );
		U.put( 4, 7, U.get(4,7) + coord.x );
    
		U.put( 4, 8, U.get(4,8) - coord.x * coord.x * p.y );
		U.put( 4, 9, U.get(4,9) - coord.y * coord.x * p.y );
		U.put( 4, 10, U.get(4,10) - coord.z * coord.x * p.y );
		x[4] += p.y * coord.x;

		U.put( 5, 4, U.get(5,4) + coord.x * coord.y );
		U.put( 5, 5, U.get(5,5) + coord.y * coord.y );
		U.put( 5, 6, U.get(5,6) + coord.z * coord.y );
		U.put( 5, 7, U.get(5,7) + coord.y );
    	
		U.put( 5, 8, U.get(5,8) - coord.x * coord.y * p.y );
		U.put( 5, 9, U.get(5,9) - coord.y * coord.y * p.y );
		U.put( 5, 10, U.get(5,10) - coord.z * coord.y * p.y );
		x[5] += p.y * coord.y;

		U.put( 6, 4, U.get(6,4) + coord.x * coord.z );
		U.put( 6, 5, U.get(6,5) + coord.y * coord.z );
		U.put( 6, 6, U.get(6,6) + coord.z * coord.z );
		U.put( 6, 7, U.get(6,7) + coord.z );
    
		U.put( 6, 8, U.get(6,8) - coord.x * coord.z * p.y );
		U.put( 6, 9, U.get(6,9) - coord.y * coord.z * p.y );
		U.put( 6, 10, U.get(6,10) - coord.z * coord.z * p.y );
		x[6] += p.y * coord.z;

		U.put( 7, 4, U.get(7,4) + coord.x );
		U.put( 7, 5, U.get(7,5) + coord.y );
		U.put( 7, 6, U.get(7,6) + coord.z );
		U.put( 7, 7, U.get(7,7) + 1.0 );
		
		U.put( 7, 8, U.get(7,8) - coord.x * p.y );
		U.put( 7, 9, U.get(7,9) - coord.y * p.y );
		U.put( 7, 10, U.get(7,10) - coord.z * p.y );
		x[7] += p.y;

		U.put( 8, 0, U.get(8,0) + coord.x * coord.x * p.x );
		U.put( 8, 1, U.get(8,1) + coord.y * coord.x * p.x );
		U.put( 8, 2, U.get(8,2) + coord.z * coord.x * p.x );
		U.put( 8, 3, U.get(8,3) + coord.x * p.x );
		U.put( 8, 4, U.get(8,4) + coord.x * coord.x * p.y );
		U.put( 8, 5, U.get(8,5) + coord.y * coord.x * p.y );
		U.put( 8, 6, U.get(8,6) + coord.z * coord.x * p.y );
		U.put( 8, 7, U.get(8,7) + coord.x * p.y );

		U.put( 8, 8, U.get(8,8) - coord.x * coord.x * p.x * p.x - coord.x * coord.x * p.y * p.y );
		U.put( 8, 9, U.get(8,9) - coord.y * coord.x * p.x * p.x - coord.y * coord.x * p.y * p.y );
		U.put( 8, 10, U.get(8,10) - coord.z * coord.x * p.x * p.x - coord.z * coord.x * p.y * p.y );
		x[8] += p.x * p.x * coord.x + p.y * p.y * coord.x;
    

		U.put( 9, 0, U.get(9,0) + coord.x * coord.y * p.x );
		U.put( 9, 1, U.get(9,1) + coord.y * coord.y * p.x );
		U.put( 9, 2, U.get(9,2) + coord.z * coord.y * p.x );
		U.put( 9, 3, U.get(9,3) + coord.y * p.x );
		U.put( 9, 4, U.get(9,4) + coord.x * coord.y * p.y );
		U.put( 9, 5, U.get(9,5) + coord.y * coord.y * p.y );
		U.put( 9, 6, U.get(9,6) + coord.z * coord.y * p.y );
		U.put( 9, 7, U.get(9,7) + coord.y * p.y );

		U.put( 9, 8, U.get(9,8) - coord.x * coord.y * p.x * p.x - coord.x * coord.y * p.y * p.y );
		U.put( 9, 9, U.get(9,9) - coord.y * coord.y * p.x * p.x - coord.y * coord.y * p.y * p.y );
		U.put( 9, 10, U.get(9,10) - coord.z * coord.y * p.x * p.x - coord.z * coord.y * p.y * p.y );
		x[9] += p.x * p.x * coord.y + p.y * p.y * coord.y;
    

		U.put( 10, 0, U.get(10,0) + coord.x * coord.z * p.x );
		U.put( 10, 1, U.get(10,1) + coord.y * coord.z * p.x );
		U.put( 10, 2, U.get(10,2) + coord.z * coord.z * p.x );
		U.put( 10, 3, U.get(10,3) + coord.z * p.x );
		U.put( 10, 4, U.get(10,4) + coord.x * coord.z * p.y );
		U.put( 10, 5, U.get(10,5) + coord.y * coord.z * p.y );
		U.put( 10, 6, U.get(10,6) + coord.z * coord.z * p.y );
		U.put( 10, 7, U.get(10,7) + coord.z * p.y );

		U.put( 10, 8, U.get(10,8) - coord.x * coord.z * p.x * p.x - coord.x * coord.z * p.y * p.y );
		U.put( 10, 9, U.get(10,9) - coord.y * coord.z * p.x * p.x - coord.y * coord.z * p.y * p.y );
		U.put( 10, 10, U.get(10,10) - coord.z * coord.z * p.x * p.x - coord.z * coord.z * p.y * p.y );
		x[10] += p.x * p.x * coord.z + p.y * p.y * coord.z;
	    }
	}

	if ( debug )
	{
	    U.display("U");
	}


	double [] w = new double[11];
	BigMat V = new BigMat(11,11);
	double [] res = new double[11];

	U.svdcmp(V,w);
	// The solution is found by SVD back-substitution, with 0.0001 as the threshold for small
	// singular values.
	U.svbksb(w,V,x,res,0.0001);

	if ( debug ) 
	{
	    System.out.print("res = (");
	    for ( int i= 0; i < 10; i++ )
	    {
		System.out.print( res[i] + ", " );
	    }
	    System.out.print( res[10] + ")\n" );
	
	    // Prints the measured and projected image positions of 10 randomly chosen active points,
	    // drawing again whenever an inactive point comes up.
	    for ( int i= 0; i < 10; i++ )
	    {
		int j = (int) ( Math.random() * coords.size() );
		Boolean bool = active.get(j);
		if ( !bool )
		    i--;
		else
		{
		    Point3d coord = coords.get(j);
		    Point2D.Float q = template.getPoint( j );
		    Point2D.Float p = new Point2D.Float( q.x*2.0f/width - 1.0f, (height-q.y-1.0f)*2.0f/height - 1.0f );

		    double W = res[8]*coord.x + res[9]*coord.y + res[10]*coord.z + 1.0;
		    double X = res[0]*coord.x + res[1]*coord.y + res[2]*coord.z + res[3];
		    double Y = res[4]*coord.x + res[5]*coord.y + res[6]*coord.z + res[7];

		    Point2D.Double Q = new Point2D.Double( X/W, Y/W );
		    System.out.println ( "Original = (" + p.x + ", " + p.y + "), Projected = (" + Q.x + ", " + Q.y + ")" );
		    System.out.println ( "(x,y,z)= (" + coord.x + ", " + coord.y + ", " + coord.z + "), (X,Y,W) = (" + X + ", " + Y + ", " + W + ")" );
		}
	    }
	}

	return res;
    }


    /**
     * Fits an orthographic view: 2D points are centred on their mean in pixel units, 3D points on
     * centre, and their 3×2 cross-covariance is decomposed to give two columns of R. The third
     * column completes R, scale[0] compares the spreads, and T gets the 2D mean. Returns false
     * only when the point counts differ.
     */
    public boolean fitTo2DOrtho( Template template, int width, int height, Point3f centre, BigMat R, double [] T, double [] scale )
    {
	if ( coords.size() != template.getPoints().size() )
	    return false;

	boolean debug=false;

	BigMat U = new BigMat(3,2);
	double [] x = new double[11];

	Point2D.Float centre2D = new Point2D.Float();
	int count = 0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean bool = active.get(i);
	    if ( bool )
	    {
		Point2D.Float p = template.getPoint( i );
		centre2D.x += p.x;
		centre2D.y += p.y;
		count++;
	    }
	}
	// The 2D mean is taken over points active in this template; with none active the divisions
	// give NaN.
	centre2D.x /= (float) count;
	centre2D.y /= (float) count;

	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean bool = active.get(i);
	    if ( bool )
	    {
		Point3d coordpc = coords.get(i);

		Point3d coord = new Point3d( coordpc.x - centre.x, coordpc.y - centre.y, coordpc.z - centre.z );
		Point2D.Float q = template.getPoint( i );
		Point2D.Float p = new Point2D.Float( q.x-centre2D.x, q.y-centre2D.y);

		U.put( 0, 0, U.get(0,0) + coord.x * p.x );
		U.put( 1, 0, U.get(1,0) + coord.y * p.x );
		U.put( 2, 0, U.get(2,0) + coord.z * p.x );

		U.put( 0, 1, U.get(0,1) + coord.x * p.y );
		U.put( 1, 1, U.get(1,1) + coord.y * p.y );
		U.put( 2, 1, U.get(2,1) + coord.z * p.y );

	    }
	}

	if ( debug )
	{
	    U.display("U");
	}


	double [] w = new double[2];
	BigMat V = new BigMat(2,2);
	double [] res = new double[11];

	U.svdcmp(V,w);

	BigMat Rtmp = V.multiplyTranspose(U);
	Rtmp.display("Ortho R");

	for ( int i = 0; i < 3; i++ )
	{
	    for ( int j = 0; j < 2; j++ )
	    {
		R.put(i,j,Rtmp.get(i,j));
	    }
	}

	// The third column is the cross product of the first two, (R(0,0), R(1,0), R(2,0)) × (R(0,1),
	// R(1,1), R(2,1)).
	R.put(0,2,R.get(1,0)*R.get(2,1)-R.get(2,0)*R.get(1,1));
	R.put(1,2,-R.get(0,0)*R.get(2,1)+R.get(2,0)*R.get(0,1));
	R.put(2,2,R.get(0,0)*R.get(1,1)-R.get(1,0)*R.get(0,1));

	// pick scale
	double [] mean = new double[2];
	double [] projmean = new double[2];
	double sd = 0.0;
	double projsd = 0.0;
	scale[0] = 0.0;
	for ( int i = 0; i < coords.size(); i++ )
	{
	    Boolean bool = active.get(i);
	    if ( bool )
	    {
		Point3d coordpc = coords.get(i);

		Point3d coord = new Point3d( coordpc.x - centre.x, coordpc.y - centre.y, coordpc.z - centre.z );
		Point2D.Float q = template.getPoint( i );
		Point2D.Float p = new Point2D.Float( q.x-centre2D.x, q.y-centre2D.y);

		double [] parray = new double[3];
		parray[0] = coord.x;
		parray[1] = coord.y;
		parray[2] = coord.z;

		// Only the first two components of each rotated point enter the scale.
		double [] projected = R.multiply(parray);

		mean[0] += p.x;
		mean[1] += p.y;
		projmean[0] += projected[0];
		projmean[1] += projected[1];

		mean[0] += p.x;
		mean[1] += p.y;
		sd += p.x*p.x + p.y*p.y;
		projsd += projected[0]*projected[0] + projected[1]*projected[1];
	    }
	}

	mean[0] /= (double)count;
	mean[1] /= (double)count;
	projmean[0] /= (double)count;
	projmean[1] /= (double)count;
	sd /= (double)count;
	projsd /= (double)count;

	sd -= mean[0]*mean[0] + mean[1]*mean[1];
	projsd -= projmean[0]*projmean[0] + projmean[1]*projmean[1];

	// scale[0] divides the spread measure of the centred 2D points by the same measure of the
	// rotated 3D points.
	scale[0] = Math.sqrt(sd)/Math.sqrt(projsd);

	// Only T[0] and T[1] are set; T[2] keeps whatever the caller passed in.
	T[0] = centre2D.x;
	T[1] = centre2D.y;

	if ( debug ) 
	{
	    System.out.print("res = (");
	    for ( int i= 0; i < 10; i++ )
	    {
		System.out.print( res[i] + ", " );
	    }
	    System.out.print( res[10] + ")\n" );
	
	    for ( int i= 0; i < 10; i++ )
	    {
		int j = (int) ( Math.random() * coords.size() );
		Boolean bool = active.get(j);
		if ( !bool )
		    i--;
		else
		{
		    Point3d coord = coords.get(j);
		    Point2D.Float q = template.getPoint( j );
		    Point2D.Float p = new Point2D.Float( q.x*2.0f/width - 1.0f, (height-q.y-1.0f)*2.0f/height - 1.0f );

		    double W = res[8]*coord.x + res[9]*coord.y + res[10]*coord.z + 1.0;
		    double X = res[0]*coord.x + res[1]*coord.y + res[2]*coord.z + res[3];
		    double Y = res[4]*coord.x + res[5]*coord.y + res[6]*coord.z + res[7];

		    Point2D.Double Q = new Point2D.Double( X/W, Y/W );
		    System.out.println ( "Original = (" + p.x + ", " + p.y + "), Projected = (" + Q.x + ", " + Q.y + ")" );
		    System.out.println ( "(x,y,z)= (" + coord.x + ", " + coord.y + ", " + coord.z + "), (X,Y,W) = (" + X + ", " + Y + ", " + W + ")" );
		}
	    }
	}


	return true;
    }

    /**
     * Flattens every point, active or not, as x0, y0, z0, x1, and so on, into an array of length
     * 3·getCount().
     */
    public double [] vectorise()
    {
	double [] vec = new double[3*getCount()];

	for ( int i = 0; i < getCount(); i++ )
	{
	    Point3d p = getPoint(i);
	    vec[ 3*i ] = p.x;
	    vec[ 3*i + 1] = p.y;
	    vec[ 3*i + 2] = p.z;
	}

	return vec;
    }

    /**
     * Writes back in place in the same layout as vectorise, so vec needs at least 3·getCount()
     * entries.
     */
    public void unvectorise ( double [] vec )
    {
	for ( int i = 0; i < getCount(); i++ )
	{
	    Point3d p = getPoint(i);
	    p.x = vec[ 3*i];
	    p.y = vec[ 3*i + 1];
	    p.z = vec[ 3*i + 2];
	}	
    }

    /**
     * Font size handed to Text2D when labels are built; changing it only affects labels made
     * afterwards.
     */
    public int getFontSize()
    {
	return fontSize;
    }

    public void setFontSize (int fontSize)
    {
	this.fontSize = fontSize;
    }
}

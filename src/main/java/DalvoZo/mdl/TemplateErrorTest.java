package DalvoZo.mdl;

import DalvoZo.Template3D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.vecmath.Point3d;

/**
 * take two sets of template files, work out an error
 * between them. Used for testing hand vs auto-delineated
 * points and finding how much error there is in 
 * an auto-delineation procedure.
 *
 * First parameter should be list of hand delineated points
 * second should be auto-delineated
 * An error is worked out between corresponding points for each
 * delineation, using an eye-eye normalised distance. The eye
 * positions are the first two template points.
 * Third parameter is output csv file for errors.
 * 
 */
public class TemplateErrorTest 
{
    /**
     * read in file names for templates, ie a list of files whose names,
     * with the last three characters replaced by t3d, give the templates
     */
    public static ArrayList<String> readTemplateNames(String fileName) 
        throws FileNotFoundException 
    {
        ArrayList<String> handDelin = new ArrayList<String>();
        
        //open the image text file 
        Scanner sc = new Scanner(new File(fileName));  
                
        //for each entry, read a file name
        int count = 0;
        while(sc.hasNext())
        {            
            String iname;
            
            //read the filename                        
            if(hasNextQuotedString(sc))
            {
                iname = nextQuotedString(sc);
            }
            else
            {
                iname = sc.next();
            } 
            
            //correct to get base name - remove extension
            iname = iname.substring(0, iname.length()-3);
            // The last three characters, normally the extension, are replaced by "t3d"; a name
            // shorter than three characters throws.
            handDelin.add(iname+"t3d"); //add template extension                
            
            count++;
        }
        sc.close(); //done with input file

	return handDelin;          
    }    
    
    /**
     * Take the two sets of template files, work out an error
     * between them.
     */
    public static void main(String[] args) 
        throws FileNotFoundException, IOException 
    {
        //params
        boolean asf = false;
        boolean pts = false;
        int[] eyePts = {0,1};   //eye points

        //first, get an array of template file to read in, for both 
        //hand-delineated and auto-delineated templates
        ArrayList<String> handDelin = readTemplateNames(args[0]);
        ArrayList<String> autoDelin = readTemplateNames(args[1]);

        //check same number
        if(handDelin.size() != autoDelin.size())
        {
            System.out.println("Error - different number of templates");
            // Exits with a non-zero status on mismatch, since the pairing is by list position only.
            System.exit(1);
        }

        //create templates
        Template3D tem1 = new Template3D();
	Template3D tem2 = new Template3D();

	//the error is calculated from the average deviance at a point,
	//normalised against the eye-eye distance.
	ArrayList<Double> errors = new ArrayList<Double>();

	for (int i = 0; i < handDelin.size(); i++)
        {
            //read in templates
            String templateName;
            templateName = handDelin.get(i);
            tem1.readTemplate(templateName);            
            templateName = autoDelin.get(i);
            tem2.readTemplate(templateName);            

	    //calculate eye distance of hand delin template
	    Point3d leftEye = tem1.getPoint(eyePts[0]);
	    Point3d rightEye = tem1.getPoint(eyePts[1]);
	    // Eye-eye distance from the hand template is the normaliser; coincident eye points would
	    // divide by zero.
	    double eyeSep = leftEye.distance(rightEye);
	    
	    //find error between corresponding points. this is 
	    //sum of distances relative to eye distance
	    double error = 0;
	    double count = 0.0;
	    // Only points active in the hand template count, and tem2 must have at least as many
	    // points.
	    for(int j = 0; j < tem1.getCount(); j++)
	    {
		if(tem1.getActive(j)) //only active points
		{
		    count++;
		    Point3d p = tem1.getPoint(j);
		    Point3d q = tem2.getPoint(j);
		    double dist = p.distance(q);
		    error = error + dist/eyeSep;			
		} 		
	    }
	    //store eye-eye normalised error
	    errors.add(error/ count);					        
        }

	//write to errors out to file
        FileWriter fw = new FileWriter(args[2]);
        PrintWriter pw = new PrintWriter(fw);
	
        //header
        pw.println("Trial, error");

        for(int i = 0; i < errors.size(); i++)
        {
	    double e = errors.get(i);
            pw.println(i+", "+e);
        }

                 
        pw.flush();
        pw.close();	
    }    

    /**
     * returns true if the next token of the Scanner starts with a
     * quote (").
     */
    public static boolean hasNextQuotedString(Scanner sc) 
    {
	// Only checks that the token starts with a quote; the closing quote is matched in
	// nextQuotedString.
	return sc.hasNext("\\\".*");
    }

    /**
     * returns the next token with the quotation marks removed
     */
    public static String nextQuotedString(Scanner sc) 
    {
        if (!sc.hasNext())
        {
            throw new NoSuchElementException();
        }

        if (!hasNextQuotedString(sc))
        {
            throw new InputMismatchException();
        }

        // Lazy match up to the first closing quote, searched in the input rather than a single
        // whitespace-split token, so quoted names with spaces match.
        String s = sc.findWithinHorizon("\\\".*?\\\"", 0);
        if (s == null)
        {
            throw new InputMismatchException();
        }
        // Strips the first and last characters, the quotes.
        return s.substring(1, s.length() - 1);
    }
}

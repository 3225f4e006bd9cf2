/*
 * Measures how well each face shape in a set can be rebuilt from the others. The constructor reads
 * every pair of files, aligns both shapes to the average and fills a symmetric matrix of shape dot
 * products. estimate drops one row and column from that matrix, solves for weights that best
 * reproduce the left-out shape's dot products, and sums the aligned remaining shapes with those
 * weights. estimateAll repeats this for every index, writes each reconstruction and scores it by
 * its squared distance to the real shape, and main compares two file sets in one CSV file.
 */
package DalvoZo.mdl;

import Facemorph.BigMat;

import DalvoZo.ObjectGeometry;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Point3f;

public class LeaveOneOutTests
{
	/**
	 * Square matrix of size files.size(); entry (i, j) is the dot product of shapes i and j after
	 * both are aligned to average, so it is symmetric.
	 */
	BigMat shapeDotProducts;
	BigMat imageDotProducts;
	
	ArrayList<String> files;
	ObjectGeometry average;
	
	public LeaveOneOutTests(ArrayList<String> files, ObjectGeometry average) throws FileNotFoundException, IOException
	{
		this.files = files;
		this.average = average;
		shapeDotProducts = new BigMat(files.size(), files.size());
		ObjectGeometry obj1 = new ObjectGeometry();
		ObjectGeometry obj2 = new ObjectGeometry();
		for (int i = 0; i < files.size(); i++)
		{
			System.out.println("Col " + i);
			obj1.read(files.get(i));
			obj1.rigidBodyNormalise(average);
			
			// Starting j at i visits only the upper triangle, and the two puts mirror each value,
			// so each unordered pair is compared once.
			for (int j = i; j < files.size(); j++)
			{
				System.out.println("Row " + j);
				obj2.read(files.get(j));
				obj2.rigidBodyNormalise(average);
				
				double dp = obj1.shapeDotProduct(obj2);
				shapeDotProducts.put(i, j, dp);
				shapeDotProducts.put(j, i, dp);
			}
		}
	}
	
	public ObjectGeometry estimate(int i) throws FileNotFoundException, IOException
	{
		BigMat shapeDP = new BigMat(files.size() - 1, files.size() - 1);
		double dps[] = new double[files.size() - 1];
		int l = 0;
		int k = 0;
		// Copies the matrix without row and column i, packing the rest together; with 3 files and
		// i = 1, indices 0 and 2 become 0 and 1, and dps receives entries (0,1) and (2,1).
		for (int m = 0; m < shapeDotProducts.getWidth(); m++)
		{
			if (m != i)
			{
				dps[l] = shapeDotProducts.get(m, i);
				k = 0;
				for (int n = 0; n < shapeDotProducts.getHeight(); n++)
				{
					if (n != i)
					{
						shapeDP.put(l, k, shapeDotProducts.get(m, n));
						k++;
					}
				}
				l++;
			}
		}
		BigMat V = new BigMat(files.size() - 1, files.size() - 1);
		double w[] = new double[files.size() - 1];
		double weights[] = new double[files.size() - 1];
		// Solves the reduced system by singular value decomposition with a 0.0001 threshold,
		// giving weights whose combined shape has dot products matching dps.
		shapeDP.svdcmp(V, w);
		shapeDP.svbksb(w, V, dps, weights, 0.0001);
		ObjectGeometry result = new ObjectGeometry();
		result.copy(average);
		Vector<Point3f> verts = result.getVertices();
		// Zeroes the copied vertices so the weighted sum starts from nothing while the rest of the
		// average's data stays in result.
		for (int j = 0; j < verts.size(); j++)
		{
			Point3f p = verts.get(j);
			p.z = 0.0f;
			p.y = 0.0f;
			p.x = 0.0f;
		}
		l = 0;
		ObjectGeometry obj = new ObjectGeometry();
		for (int m = 0; m < shapeDotProducts.getWidth(); m++)
		{
			if (m != i)
			{
				obj.read(files.get(m));
				obj.rigidBodyNormalise(average);
				result.addWeighted(obj, (float) weights[l]);
				l++;
			}
		}
		// The sum lies in the average's frame; lay it over the left-out face.
		obj.read(files.get(i));
		result.rigidBodyNormalise(obj);
		return result;
	}
	
	public double[] estimateAll(String name) throws FileNotFoundException, IOException
	{
		ObjectGeometry obj2 = new ObjectGeometry();
		double error[] = new double[files.size()];
		for (int i = 0; i < files.size(); i++)
		{
			System.out.println("Estimating " + files.get(i));
			ObjectGeometry obj = estimate(i);
			obj.write(name + i + ".obj", name + i + ".jpg");
			// Aligns the real shape to its estimate, subtracts the estimate and takes the self dot
			// product, giving the squared difference.
			obj2.read(files.get(i));
			obj2.rigidBodyNormalise(obj);
			obj2.addWeighted(obj, -1.0f);
			error[i] = obj2.shapeDotProduct(obj2);
		}
		return error;
	}
	
	public static void main(String args[]) throws FileNotFoundException, IOException
	{
		ArrayList<String> ffiles = new ArrayList<String>();
		ArrayList<String> wfiles = new ArrayList<String>();
		// Both sets use indices 0 to 75, so each row of the two error arrays refers to the same
		// index.
		for (int i = 0; i < 76; i++)
		{
			ffiles.add("final" + i + ".obj");
			wfiles.add("warped" + i + ".obj");
		}
		ObjectGeometry average = new ObjectGeometry();
		average.read("av_final9.obj", "av_final9.jpg");
		LeaveOneOutTests loot = new LeaveOneOutTests(ffiles, average);
		double error1[] = loot.estimateAll("final_recon");
		average.read("av_initial9.obj", "av_initial9.jpg");
		loot = new LeaveOneOutTests(wfiles, average);
		double error2[] = loot.estimateAll("initial_recon");
		FileWriter fw = new FileWriter("leaveOneOutResults.txt");
		PrintWriter pw = new PrintWriter(fw);
		pw.println("File, initial, final");
		for (int i = 0; i < error1.length; i++)
		{
			// Columns follow the header: index, error of the warped set, error of the final set.
			pw.println(i + ", " + error2[i] + ", " + error1[i]);
		}
		pw.flush();
		pw.close();
	}

}

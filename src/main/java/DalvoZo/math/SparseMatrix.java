/*
 * Stores a sparse matrix row by row: each row has a sorted set of non-zero column indices and a
 * map from column to value, and set keeps the two in step. getCRM turns the stored non-zero
 * pattern into a Matrix Toolkits compressed-row matrix; only positions are passed, not values.
 */
package DalvoZo.math;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import no.uib.cipr.matrix.sparse.CompRowMatrix;

public class SparseMatrix 
{ 
	int rows;
	int cols;
	
	/**
	 * One entry per row, created in the constructor, so row must lie in [0, rows) for every
	 * access.
	 */
	ArrayList<TreeSet<Integer>> nonZeros;
	ArrayList<HashMap<Integer, Double>> values;
	

	public SparseMatrix(int rows, int cols) 
	{
		nonZeros = new ArrayList<TreeSet<Integer>> ();
		values  = new ArrayList<HashMap<Integer, Double>> ();
		this.rows = rows;
		this.cols = cols;
		for(int i=0;i<rows;i++)
		{
			nonZeros.add(new TreeSet<Integer> ());
			values.add(new HashMap<Integer, Double> ());			
		}
	}

	public void set(int row, int col, double value) 
	{
		// Writing zero removes the entry from both collections, so explicit zeros are never
		// stored; removing an absent column does nothing.
		if (value == 0) 
		{
      	values.get(row).remove(col);
      	nonZeros.get(row).remove(col);
     	} 
		else 
		{
     		nonZeros.get(row).add(col);
     		values.get(row).put(col, value);
     	}
	}
			
	public double get(int row, int col) 
	{
		HashMap<Integer, Double> map = values.get(row);
		// A column with no stored entry reads as 0.0.
		if (map.containsKey(col))
			return map.get(col);
		else
			return 0.0;
	}

	/**
	 * Builds a matrix in the Matrix Toolkits format with the non-zero
	 * structure of this matrix
	 */
	public CompRowMatrix getCRM()
	{
		int[][] nz = new int[rows][];
		for(int i=0;i<rows;i++)
		{
			HashMap<Integer, Double> map = values.get(i);
			nz[i] = new int[map.size()];
			Set<Integer> keys = map.keySet();
			Iterator<Integer> iter = keys.iterator();
			// Columns come out in the HashMap's iteration order, so a row's index list is not
			// necessarily sorted.
			for(int j=0;j<map.size();j++)
				nz[i][j] = iter.next();
		}
		CompRowMatrix crm = new CompRowMatrix(rows, cols, nz);
		return crm;
	}
}

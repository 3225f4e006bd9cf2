// Stand-in for the Facemorph library class CSVFile, written for DalvoZo from its callers.
package Facemorph;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Table of numbers written as separated text, one row per line.
 */
public class CSVFile
{
    double[][] data;

    public CSVFile(double[][] data)
    {
        this.data = data;
    }

    /**
     * Writes the rows with the given separator; append adds to an existing file, quote puts
     * every value in double quotes.
     */
    public void write(File file, String separator, boolean append, boolean quote) throws IOException
    {
        try (PrintWriter pw = new PrintWriter(new FileWriter(file, append)))
        {
            for (double[] row : data)
            {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.length; i++)
                {
                    if (i > 0)
                        sb.append(separator);
                    sb.append(quote ? "\"" + row[i] + "\"" : String.valueOf(row[i]));
                }
                pw.println(sb);
            }
        }
    }
}

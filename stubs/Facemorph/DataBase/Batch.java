// Stand-in for the Facemorph library class DataBase.Batch, written for DalvoZo from its callers.
package Facemorph.DataBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Batch table read from a text file: the first line names the columns, every further non-blank
 * line is one record. Fields are separated by commas (by tabs when the header has a tab and no
 * comma); a field may be quoted with "..." (the quotes are removed, "" stands for one quote).
 * Column names are matched ignoring case. The column "image" names the output image (or input
 * mesh) of each record and "template" its template.
 */
public class Batch
{
    static final String IMAGE_COLUMN = "image";
    static final String TEMPLATE_COLUMN = "template";

    File file;
    List<String> header = new ArrayList<String>();
    List<List<String>> rows = new ArrayList<List<String>>();

    public Batch(File file) throws IOException
    {
        this.file = file;
        try (BufferedReader r = new BufferedReader(new FileReader(file)))
        {
            String line = r.readLine();
            if (line == null)
                return;
            char sep = line.indexOf('\t') >= 0 && line.indexOf(',') < 0 ? '\t' : ',';
            header = split(line, sep);
            while ((line = r.readLine()) != null)
            {
                if (!line.trim().isEmpty())
                    rows.add(split(line, sep));
            }
        }
    }

    static List<String> split(String line, char sep)
    {
        List<String> fields = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++)
        {
            char ch = line.charAt(i);
            if (ch == '"')
            {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
                {
                    sb.append('"');
                    i++;
                }
                else
                    quoted = !quoted;
            }
            else if (ch == sep && !quoted)
            {
                fields.add(sb.toString().trim());
                sb.setLength(0);
            }
            else
                sb.append(ch);
        }
        fields.add(sb.toString().trim());
        return fields;
    }

    /** Folder of the batch file, ending in a separator so that file names can be appended. */
    public String getBaseDirectory()
    {
        File dir = file.getAbsoluteFile().getParentFile();
        return dir.getPath() + File.separator;
    }

    /** Number of records. */
    public int size()
    {
        return rows.size();
    }

    /** Index of the named column, -1 if there is none. */
    public int getColumnIndex(String name)
    {
        for (int i = 0; i < header.size(); i++)
            if (header.get(i).equalsIgnoreCase(name.trim()))
                return i;
        return -1;
    }

    public boolean hasColumn(String name)
    {
        return getColumnIndex(name) >= 0;
    }

    /** Field of a record, "" where the record is shorter. */
    public String getString(int row, int column)
    {
        List<String> r = rows.get(row);
        return column < r.size() ? r.get(column) : "";
    }

    public double getNumber(int row, int column)
    {
        return Double.parseDouble(getString(row, column));
    }

    public double getNumber(int row, String column)
    {
        return getNumber(row, getColumnIndex(column));
    }

    public int getInteger(int row, int column)
    {
        return (int) Math.round(getNumber(row, column));
    }

    /** One entry per record from the "image" column (null for an empty field). */
    public Iterator<String> getImageFileIterator()
    {
        return new ColumnIterator(getColumnIndex(IMAGE_COLUMN));
    }

    /** One entry per record from the "template" column (null for an empty field). */
    public Iterator<String> getTemplateFileIterator()
    {
        return new ColumnIterator(getColumnIndex(TEMPLATE_COLUMN));
    }

    /** Walks the records of one column; without the column there is nothing to walk. */
    class ColumnIterator implements Iterator<String>
    {
        final int column;
        int row = 0;

        ColumnIterator(int column)
        {
            this.column = column;
        }

        public boolean hasNext()
        {
            return column >= 0 && row < rows.size();
        }

        public String next()
        {
            if (!hasNext())
                throw new NoSuchElementException();
            String s = getString(row++, column);
            return s.isEmpty() ? null : s;
        }
    }
}

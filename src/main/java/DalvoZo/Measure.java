/*
 * Holds one measurement request: an operation code from the constants below, two integer arguments
 * and a name. It saves or loads the request as one text line of the form OPERATION arg1 arg2
 * "name". write turns the code into its label. read maps the label back through two parallel
 * arrays, so each label and code pair must match in the switch and in both arrays.
 */
package DalvoZo;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;

class Measure
{
	private int operation;
	private int arg1;
	private String name;
	private int arg2;
	


	
    public static final int ANGLE_LINE_LINE=0;

    public static final int ANGLE_LINE_PLANE=1;

    public static final int ANGLE_PLANE_PLANE=2;

    public static final int DISTANCE_POINT_POINT=3;

    public static final int DISTANCE_POINT_LINE=4;

    public static final int DISTANCE_POINT_PLANE=5;

    public static final int DISTANCE_LINE_LINE=6;

    public static final int ANGLE_POINT_POINT_XAXIS=7;

    public static final int ANGLE_POINT_POINT_YAXIS=8;

    public static final int ANGLE_POINT_POINT_ZAXIS=9;
	
	public Measure()
	{}
	public Measure(int op, int val1, int val2,String name)
	{
		setOperation(op);
		setArg1(val1);
		setArg2(val2);
		this.name=name;
	}
	public void write(Writer w) throws IOException
    {

		// op stays null for a code outside the ten constants, and such a measure writes nothing at
		// all.
		String op=null;
		// FIXME - make types an enum
		switch(getOperation())
		{
			case ANGLE_LINE_LINE:
				op="ANGLE_LINE_LINE";
			break;
			case ANGLE_LINE_PLANE:
				op="ANGLE_LINE_PLANE";
			break;
			case ANGLE_PLANE_PLANE:
				op="ANGLE_PLANE_PLANE";
			break;
			case DISTANCE_POINT_POINT:
				op="DISTANCE_POINT_POINT";
			break;
			case DISTANCE_POINT_LINE:
				op="DISTANCE_POINT_LINE";
			break;
			case DISTANCE_POINT_PLANE:
				op="DISTANCE_POINT_PLANE";
			break;
			case DISTANCE_LINE_LINE:
				op="DISTANCE_LINE_LINE";
			break;
			case ANGLE_POINT_POINT_XAXIS:
				op="ANGLE_POINT_POINT_XAXIS";
			break;
			case ANGLE_POINT_POINT_YAXIS:
				op="ANGLE_POINT_POINT_YAXIS";
			break;
			case ANGLE_POINT_POINT_ZAXIS:
				op="ANGLE_POINT_POINT_ZAXIS";
			break;
		}
		if(op==null)
		return;

		// Example: DISTANCE_POINT_POINT with arguments 2 and 5 and name d1 writes
		// DISTANCE_POINT_POINT 2 5 "d1" and a newline. The quotes let read take a name with spaces
		// as one token when the tokenizer treats the double quote as a quote character, as a
		// default StreamTokenizer does.
		w.write(op+" "+getArg1()+" "+getArg2()+" \""+name+"\"\n");
    }
    public void read(StreamTokenizer st) throws IOException
    {
            st.nextToken();
            // The label may come as a plain word or a quoted string; either way sval holds its
            // text.
            if(st.ttype!=st.TT_WORD && st.ttype!='\"')
            throw new IOException("File format error reading measure");
            String op=st.sval;
				// oplabels[i] and ops[i] must name the same operation, and matching ignores case.
				// A label that matches none leaves the operation as it was (0 on a new Measure),
				// and reading goes on.
				String oplabels[]={"ANGLE_LINE_LINE","ANGLE_LINE_PLANE","ANGLE_PLANE_PLANE","DISTANCE_POINT_POINT","DISTANCE_POINT_LINE","DISTANCE_POINT_PLANE","DISTANCE_LINE_LINE","ANGLE_POINT_POINT_XAXIS","ANGLE_POINT_POINT_YAXIS","ANGLE_POINT_POINT_ZAXIS"};
				int ops[]={ANGLE_LINE_LINE,ANGLE_LINE_PLANE,ANGLE_PLANE_PLANE,DISTANCE_POINT_POINT,DISTANCE_POINT_LINE,DISTANCE_POINT_PLANE,DISTANCE_LINE_LINE,ANGLE_POINT_POINT_XAXIS,ANGLE_POINT_POINT_YAXIS,ANGLE_POINT_POINT_ZAXIS};
				for(int i=0;i<ops.length;i++)
				if(op.equalsIgnoreCase(oplabels[i]))
				{
					setOperation(ops[i]);
					break;
				}
					st.nextToken();
					if(st.ttype!=st.TT_NUMBER)
            throw new IOException("File format error reading measure");
            // Numbers are read as doubles and cast, so 3.7 becomes 3.
            setArg1((int)st.nval);
					st.nextToken();
					if(st.ttype!=st.TT_NUMBER)
            throw new IOException("File format error reading measure");
            setArg2((int)st.nval);
					st.nextToken();
            if(st.ttype!=st.TT_WORD && st.ttype!='\"')
            throw new IOException("File format error reading measure");
            name=new String(st.sval);
    }
    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }	

    public int getArg1() {
        return arg1;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public void setArg2(int arg2) {
        this.arg2 = arg2;
    }
	public void setName(String name) {
        this.name = name;
    }
	public String getName()
	{
		return name;
	}


}

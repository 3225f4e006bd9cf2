/*
 * Holds a source index, a target index and a length; compareTo orders edges by ascending length,
 * so sorting puts the shortest first.
 */
package DalvoZo.math;

public class Edge implements Comparable {
    private double length;
    private int source;
    private int target;

    public Edge(int source,int target,double length)
    {
        this.source=source;
        this.target=target;
        this.length=length;
    }

    public int getSource() {
        return source;
    }

    public int getTarget() {
        return target;
    }

    public double getLength()
    {
        return length;
    }

    public int compareTo(Object o)
    {
        Edge e=(Edge)o;
        Double l1=new Double(e.getLength());
        Double l2=new Double(length);
        // Compares this length with the other's: lengths 2 and 5 give -1, placing 2 first.
        return l2.compareTo(l1);
    }
}

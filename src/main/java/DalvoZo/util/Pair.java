package DalvoZo.util;

/**
 * Two values held together, e.g. the indices of two template points that mirror each other.
 * compareTo tells how two pairs overlap: 0 when they hold the same two values (in either order),
 * 1 when they share just one value, and -1 when they share none.
 */
public class Pair<E extends Comparable, E2 extends Comparable> implements IPair<E,E2>, Comparable<Pair>
{
  private E first;
  private E2 second;

  public Pair(E first, E2 second)
  {
    this.first = first;
    this.second = second;
  }

  public E getFirst()
  {
    return first;
  }

  public E2 getSecond()
  {
    return second;
  }

  public void setFirst(E e)
  {
    first = e;
  }

  public void setSecond(E2 e2)
  {
    second = e2;
  }

  public int compareTo(Pair p)
  {
    boolean ff = first.equals(p.first), ss = second.equals(p.second);
    boolean fs = first.equals(p.second), sf = second.equals(p.first);
    if ((ff && ss) || (fs && sf))
      return 0;
    if (ff || ss || fs || sf)
      return 1;
    return -1;
  }

  /** Written as "(first,second)", which Template3D.readPointPairs reads back.
   */
  public String toString()
  {
    return "(" + first + "," + second + ")";
  }
}

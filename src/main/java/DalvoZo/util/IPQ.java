package DalvoZo.util;

/**
 * Defines the interface for a simple priority queue
 *
 */
public interface IPQ{
  /**
   * Elements must be mutually comparable; least is defined by compareTo.
   */
  public void add(Comparable p);
  public Comparable removeLeast();
  public Comparable inspectLeast();
  public boolean isEmpty();
  public int size();
  public void clear();
}

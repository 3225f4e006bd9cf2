/*
 * Holds two comparable values that can each be read and replaced.
 */
package DalvoZo.util;

public interface IPair<E extends Comparable,E2 extends Comparable>{
  public E getFirst();
  public E2 getSecond();
  public void setFirst(E e);
  public void setSecond(E2 e2);
  public String toString();
}

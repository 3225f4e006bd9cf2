package DalvoZo.util;

/** A simple implementation for a priority queue which uses a heap
 * 
 */
public class PQ implements IPQ
{
  // The heap is held in an array
  private Comparable heap[];
  
  // Hold the current size of the queue
  private int size;
  
  /** Initialise a new queue with default size
   *
   */
  public PQ()
  {
    heap = new Comparable[5];
    size = 0;
  }
  
  /** Constructor for a priority queue of a particular size
   * @param maxsize - The initial capacity of the priority queue
   */
  public PQ(int maxsize) {
    // maxsize must be at least 1, because expand doubles the length and a zero capacity would stay
    // zero.
    heap = new Comparable[maxsize];
    size = 0;
  }
  
  /** Increases the capacity of the priority queue
   */
  private void expand()
  {
    System.out.println("Expanding");
    // Doubling keeps the amortised cost of add constant.
    int newmax = heap.length * 2;
    Comparable newHeap[] = new Comparable[newmax];
    System.arraycopy(heap,0,newHeap,0,heap.length);
    heap = newHeap;
  }
  
  /** See what the least element is in the PQ.
   * @return The least object, or null if there is no least object.
   */
  public Comparable inspectLeast() {
    if (size>0) return heap[0];
    else return null;
  }
  
  /** Clears all elements from the priority queue
   */
  public void clear()
  {
    for (int i = 0; i < size; i++) {
      heap[i] = null;
    }
    
    size = 0;
  }
  
  /** Checks if the PQ is empty
   * @return True if the priority queue is empty
   */
  public boolean isEmpty() {
    return size==0;
  }
  
  /** Gets the size of the priority queue
   * @return The size of the priority queue
   */
  public int size()
  {
    return size;
  }
  
  /** Removes the least element from the priority queue
   * @return The least object, or null if there is no least
   */
  public Comparable removeLeast() {
    // Returns null rather than throwing when empty.
    if ( size == 0) return null;
    
    size--;
    Comparable least = heap[0];
    // The last element is sifted down from the root into the hole left by the least.
    Comparable last = heap[size];
    
    // Clears the vacated slot so it no longer holds a reference.
    heap[size] = null;
    
    if (size == 0) return least;
    
    int curr = 0;
    while(true)
    {
      int left = curr * 2 + 1;  // Node's left child
      int right = curr * 2 + 2; // Node's right child
      
      // If the left child has index higher than the size, then the node is a leaf
      if (left >= size)
      {
        heap[curr] = last;
        return least;
      }
      
      int child;
      // If right is also higher than the size, then left is the only child
      if (right >= size) child = left;
      // Otherwise find the child with the least value
      else child = (heap[left].compareTo(heap[right]) <= 0) ? left : right;
      
      // Ties stop the sift, so equal elements stay above.
      if ( last.compareTo(heap[child])<=0)
      {
        heap[curr] = last;
        return least;
      }
      
      // Move the child node up a level
      heap[curr]=heap[child];
      
      // Move down the heap to its correct position
      curr = child;
      
    }
  }
  
  /** Add a new object into the priority queue
   * @param c - The object that must be added to the priority queue
   */
  public void add(Comparable c) {
    // size is raised before the capacity check, so curr below is the new slot.
    size++;
    if(size > heap.length) {
      expand();
    }
    
    int curr = size-1;
    
    // compute parent's index
    int parent = (curr-1)/2;
    while(true)
    {
      if (curr == 0)
      {
        heap[curr] = c;
        return;
      }
      
      int comp = heap[parent].compareTo(c);
      // Stops on ties, so an equal element is not moved past its parent.
      if (comp <= 0)
      {
        heap[curr] = c;
        return;
      }
      else
      {
        // Shifts the parent down and keeps climbing; the new element is written only once its slot
        // is found.
        heap[curr] = heap[parent];
        curr = parent;
        // At curr=1 or 2 the parent becomes 0; curr==0 ends the loop before parent is used again.
        parent = (parent-1)/2;
      }
    }
  }
  
  /**
   * Demonstration that prints values in ascending order after random insertions and also exercises
   * expand.
   */
  public static void main(String[] args)
  {
    PQ pq = new PQ();
    System.out.println("Adding");
    for(int i = 0; i < 10; i++)
    {
      Integer k = new Integer((int)(100*Math.random()));
      System.out.print(k+", ");
      pq.add(k);
    }
    
    System.out.println("Removing");
    for(int i = 0; i < 10; i++)
    {
      Integer k = (Integer)pq.removeLeast();
      System.out.print(k+", ");
    }
    
    System.out.println("Adding");
    for(int i = 0; i < 10; i++)
    {
      Integer k = new Integer((int)(100*Math.random()));
      System.out.print(k+", ");
      pq.add(k);
    }
    
    System.out.println("Removing");
    for(int i = 0; i < 5; i++)
    {
      Integer k = (Integer)pq.removeLeast();
      System.out.print(k+", ");
    }
    
    System.out.println("Adding");
    for(int i = 0; i < 5; i++)
    {
      Integer k = new Integer((int)(100*Math.random()));
      System.out.print(k+", ");
      pq.add(k);
    }
    
    System.out.println("Removing");
    for(int i = 0; i < 10; i++)
    {
      Integer k = (Integer)pq.removeLeast();
      System.out.print(k+", ");
    }
  }
}

/*
 * A bounded FIFO queue shared between threads, guarded by one private monitor. put fails fast when
 * the queue is full rather than blocking, and poll waits for a bounded time when it is empty.
 */
package com.wellebex.esb.util;

/**
 *一个环形缓冲区，用于消息的阻塞处理。使用了锁，比较适合于不是很繁忙的服务器，效率不是很高
 */
public class BlockingRingQueue
{
  private Object[] elements;
  private int      count;
  private int      head;
  private int      tail;
  private int      capacity;

  /**
   * A private, zero-length array serves only as the monitor, so outside code cannot lock on it.
   */
  private final byte[] lock = new byte[0];

  /** Creates a new instance of BlockingRingQueue */
  public BlockingRingQueue(int capacity)
  {
    this.elements = new Object[capacity];
    this.count = 0;
    this.head = 0;
    this.tail = 0;
    this.capacity = capacity;
  }

  public boolean isFull()
  {
    synchronized (lock)
    {
      return (count == capacity);
    }
  }

  public boolean isEmpty()
  {
    synchronized (lock)
    {
      return (count == 0);
    }
  }

  public int size()
  {
    synchronized (lock)
    {
      return count;
    }
  }

  public void put(Object o)
  {
    synchronized (lock)
    {
      if (isFull())
      {
        throw new IllegalStateException();
      }
      // The tail is derived from head and count. With capacity 4, head 3 and count 2, the new slot
      // is (3+2)%4 = 1.
      tail = (head + count) % capacity;
      elements[tail] = o;
      count++;
      // Wakes one waiter for each item put, so two quick puts wake two waiting consumers.
      lock.notify();
    }
  }

  /**
   *获取缓冲区内的对象，为空时最多等待time毫秒，仍为空则返回null
   */
  public Object poll(long time) throws InterruptedException
  {
    synchronized (lock)
    {
      if (isEmpty())
      {
        // The wait happens at most once, so an early wake with no item still returns null.
        // Following Object.wait, a time of 0 waits until notified.
        lock.wait(time);
      }
      if (count == 0)
      {
        return null;
      }
      Object o = elements[head];
      elements[head] = null;
      head = (head + 1) % capacity;
      count--;
      return o;
    }
  }

  public void clear()
  {
    synchronized( lock ) {
      while( count > 0 ) {
        elements[head] = null;
        head = (head+1)%capacity;
        count--;
      }
      // Indices reset to 0 after the loop nulls out every stored slot.
      head = 0;
      tail = 0;
    }
  }
  
}

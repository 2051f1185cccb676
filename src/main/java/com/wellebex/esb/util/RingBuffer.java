/*
 * An array-backed FIFO of fixed capacity, with head and tail indices that wrap to 0 at capacity.
 * Callers must synchronize externally, as ObjectPool does.
 */
package com.wellebex.esb.util;

import java.util.NoSuchElementException;

/**
 *
 * 固定容量的环形缓冲区,根据需要调整,暂时不负责对线程同步
 * 
 */
public class RingBuffer
{
  int     capacity = 0; //容量
  Object[]items = null;
  int     head  = 0; //存放数据的头部
  int     tail  = 0; //存放数据的尾部
  int     count = 0; //当前数据数量

  /** Creates a new instance of RingBuffer */
  public RingBuffer(int size)
  {
    capacity = size;
    items = new Object[capacity];
  }

  public int size()
  {
    return count;
  }

  public int getCapacity()
  {
    return capacity;
  }

  public boolean offer(Object item)
  {
    // When full, offer returns false rather than overwriting the oldest item.
    if (count == capacity)
    {
      return false;
    }
    // Tail wraps after the increment. With capacity 3 and tail 2, the item goes in slot 2 and tail
    // becomes 0.
    items[tail++] = item;
    ++count;
    if (tail == capacity)
    {
      tail = 0;
    }
    return true;
  }

  /**
   * poll returns null when empty, so a stored null cannot be told apart from an empty buffer.
   */
  public Object poll()
  {
    if (count == 0)
    {
      return null;
    }
    Object item = items[head];
    // The slot is nulled so the buffer holds no reference to an item once it is removed.
    items[head] = null;
    ++head;
    --count;
    if (head == capacity)
    {
      head = 0;
    }

    return item;
  }

  public Object element()
  {
    if (count == 0)
    {
      throw new NoSuchElementException();
    }
    return items[head];
  }

  public boolean add(Object item)
  {
    return offer(item);
  }

  public Object peek()
  {
    if (count == 0)
    {
      return null;
    }
    return items[head];
  }

  public Object remove()
  {
    if (count == 0)
    {
      throw new NoSuchElementException();
    }
    // Unlike poll, remove throws NoSuchElementException when empty.
    return poll();
  }

  public void clear()
  {
    count = 0;
    head = 0;
    tail = 0;
    // Every slot is nulled, not only the occupied ones.
    for (int i = 0; i < capacity; i++)
    {
      items[i] = null;
    }
  }

  public boolean isEmpty()
  {
    return count == 0;
  }

  public int getCount()
  {
    return count;
  }
}

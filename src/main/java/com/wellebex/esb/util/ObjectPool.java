/*
 * A fixed-capacity pool that fills idle with capacity objects from the factory up front. borrow
 * and giveBack move objects between idle and the inUse count under the pool's own lock.
 */
package com.wellebex.esb.util;

import com.wellebex.esb.exception.ConFaileException;

/**
 *实现一个固定大小的对象池
 */
public class ObjectPool
{
  RingBuffer idle = null;
  ObjectFactory factory = null;
  
  /**
   * The count of objects handed out and not yet given back.
   */
  int inUse = 0;
  
  public ObjectPool(int capacity,ObjectFactory factory) throws ConFaileException
  {
    this.factory = factory;
    idle = new RingBuffer(capacity);
    //池中的缓冲对象固定capacity个，必须
    for( int i=0; i<capacity;i++)
    {
      idle.offer(factory.create());
    }
  }
    
  public synchronized int getCapacity()
  {
    return idle.getCapacity();
  }
  
  public synchronized int getIdleCount()
  {
    return idle.size();
  }

  public synchronized Object borrow() throws Exception
  {
    //除了前面new的，后面只增不减，
    if ( (inUse + idle.count) < idle.capacity)
    {
      idle.offer(factory.create());
    }
    while (idle.getCount() > 0 ){
      Object pReturn = idle.poll() ;
      if(pReturn != null){
        inUse ++;
        return pReturn;
      }else
        factory.release(pReturn);
    }
    throw new Exception("没有可用对象！");
  }

  public synchronized void giveBack(Object o)
  {
    // offer drops the object if idle is already full, though inUse is still decremented.
    idle.offer(o);
    inUse--;
  }
  
  public synchronized void destroyAll()
  {
    // Only idle objects are released; borrowed ones and inUse are left as they are.
    Object o = idle.poll();
    while (o != null) {
      factory.release(o);
      o = idle.poll();
    }
  }
}

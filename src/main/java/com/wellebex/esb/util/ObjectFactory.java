package com.wellebex.esb.util;

import com.wellebex.esb.exception.ConFaileException;

/**
 * 用于提供创建对象池中对象的实例
 */
public interface ObjectFactory
{
 
  /**创建满足要求的对象
   * @return <code>Object</code>满足要求的对象实例
   * @exception ConFaileException 创建失败异常
   */
  public Object create() throws ConFaileException;
  
  /**释放对象，释放不再需要的对象
   * @param obj 需要被释放的对象
   */
  public void release(Object obj);
  
}

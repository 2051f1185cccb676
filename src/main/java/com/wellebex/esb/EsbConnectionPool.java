package com.wellebex.esb;

import com.wellebex.esb.exception.ConFaileException;
import com.wellebex.esb.exception.NoFreeObjectException;
import com.wellebex.esb.util.EsbLogFactory;
import com.wellebex.esb.util.ObjectPool;

import java.io.IOException;

/**
 * <p>连接池，通过这个对象获取连接</p>
 *
 */
public class EsbConnectionPool {

  private String arName = null; // ar名称
  private ObjectPool objectPool = null; // 对象池
  private int poolID = -1; // 连接池编号

  /**
   * 构造器，参数：连接池容量，连接池编号，生产对象实例
   * @param capacity int
   * @param iPoolKey int
   * @param connectionCreator EsbConnectionCreator
   * @throws ConFaileException
   */
  public EsbConnectionPool(int capacity, int iPoolKey,
                           EsbConnectionCreator connectionCreator) throws
      ConFaileException {
    // 参数赋值
    this.poolID = iPoolKey;
    // Capacity and the creator are handed to ObjectPool, which produces the EsbConnection objects
    // lent out here.
    objectPool = new ObjectPool(capacity, connectionCreator);
  }
  /**
   *
   * @param capacity int
   * @param iPoolKey int
   * @param connectionCreator EsbConnectionCreator
   * @param argName String
   * @throws ConFaileException
   */
  public EsbConnectionPool(int capacity, int iPoolKey,
                           EsbConnectionCreator connectionCreator, String argName) throws
      ConFaileException {
    // 参数赋值
    this.poolID = iPoolKey;
    this.arName = argName;
    objectPool = new ObjectPool(capacity, connectionCreator);
  }
  /**
   * 从连接池中获取一个连接
   *
   * @throws NoFreeObjectException  获取连接失败异常
   * @return EsbConnection 获取到的连接
   */
  public synchronized EsbConnection getConnection() throws
      NoFreeObjectException {
    // 如果连接池为空
    if (objectPool == null) {
      try {
        EsbLogFactory.WirteLog("EsbConnectionPool::getConnection","没有可用对象！连接池为空");
      }catch (IOException ex) {
      }
      throw new NoFreeObjectException("没有可用对象！连接池为空");
    }
    // 底层连接尚未注册（状态2表示已注册）
    if(EsbConnectionPoolFactory.getConnectionState(poolID)!=SocketThread.STATE_REGISTERED){
      try {
        EsbLogFactory.WirteLog("EsbConnectionPool::getConnection","底层连接还未注册"+poolID);
      }catch (IOException ex) {
      }
      return null;
    }
    // 从连接池对象取得连接
    try {
      return (EsbConnection) objectPool.borrow();
    }
    catch (Exception e) {
      // Any failure from borrow is reported as NoFreeObjectException, hiding the original cause.
      try {
        EsbLogFactory.WirteLog("EsbConnectionPool::getConnection","可能服务端已经断开或者连接资源已经用完");
      }catch (IOException ex1) {
      }
      throw new NoFreeObjectException("没有可用对象！可能服务端已经断开或者连接资源已经用完");
    }
  }

  /**
   * 返回连接到连接池
   *
   * @param connection EsbConnection 待返回的连接
   * @return boolean  true 返回成功 false 返回失败
   */
  public synchronized boolean returnConnection(EsbConnection connection) {
    boolean b = false;
    // A null connection is ignored and reported as false; the pool is not touched.
    if (connection != null) {
      objectPool.giveBack(connection);
      b = true;
    }
    return b;
  }
  /**
   * 关闭连接池
   */
  public synchronized void close() {
    // After close, objectPool is null, so getMaxCount and getFreeCount throw and getConnection
    // throws NoFreeObjectException.
    objectPool.destroyAll();
    objectPool = null;
  }
  /**
   * 获取连接池最大容量
   *
   * @return int 容量
   */
  public int getMaxCount() {
    return objectPool.getCapacity();
  }
  /**
   * 获取空闲连接数
   *
   * @return int 空闲连接数量
   */
  public int getFreeCount() {
    return objectPool.getIdleCount();
  }
  /**
   * 获取连接池ID
   *
   * @return int 连接池ID
   */
  public int getPoolID() {
    return poolID;
  }
  /**
   * 设置连接池名称
   *
   * @param argName String 连接池名称
   */
  public void setArName(String argName){
    this.arName=argName;
  }
  /**
   * 获取连接池名
   *
   * @return String 连接池名
   */
  public String getArName(){
    return arName;
  }

}

package com.wellebex.esb;

import com.wellebex.esb.exception.ConFaileException;
import com.wellebex.esb.exception.KeyExistException;
import com.wellebex.esb.exception.LogInitException;
import com.wellebex.esb.util.BlockingRingQueue;
import com.wellebex.esb.util.EsbLogFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *<p>底层连接池管理工厂</p>
 *
 */
public class EsbConnectionPoolFactory {
  /**
   * All maps are keyed by pool id and shared by every pool in the process.
   */
  private static Map pools = new HashMap();
  private static Map connectionMap = new HashMap();
  /**
   * Default send-queue size; the buffer-size addPool overloads overwrite it for all pools created
   * afterwards.
   */
  private static int iQueueSize = 2000;
  private static Map workers = new HashMap();
  // Written by the socket threads and read by callers' threads without the factory lock.
  private static Map connectionStates=new ConcurrentHashMap();
  public EsbConnectionPoolFactory() {
  }
  /**
   * 添加底层连接池，创建连接线程，创建响应队列，创建连接池，连接池中池对象为连接
   *
   * @param id int 连接池ID
   * @param connectionParameter EsbConnectParameter 连接池设置参数
   * @param capacity int 连接池最大容量
   * @throws KeyExistException key存在异常
   * @throws LogInitException 日志初始化异常
   * @throws ConFaileException 连接失败异常
   */
  public static synchronized void addPool(int id,
                                          EsbConnectParameter
                                          connectionParameter,int capacity) throws
      KeyExistException, LogInitException,ConFaileException {
    boolean initLog=false;
    try {
      EsbLogFactory.Init();
    } catch (IOException ex) {
      // A log init failure does not stop the pool from being created; it is reported only after
      // registration succeeds.
      initLog=true;
    }
    try {
      EsbLogFactory.WirteLog("EsbConnectionPoolFactory::addPool", "开始创建连接池");
    }catch (IOException ex1) {
    }
    registerPool(id,connectionParameter,capacity);
    //日志初始化失败
    if(initLog)
     throw new LogInitException("日志初始化失败");
  }
  /**
   * 注册底层连接，创建连接池
   *
   * @param id int 连接池ID
   * @param connectionParameter EsbConnectParameter 连接设置参数
   * @param capacity int 连接池最大容量
   * @throws KeyExistException key存在异常
   * @throws ConFaileException 连接失败异常
   */
  private static void registerPool(int id,EsbConnectParameter connectionParameter,int capacity)throws
      KeyExistException,ConFaileException{
    // 判断是否已经存在
    if (pools.containsKey(id)) {
      try {
        EsbLogFactory.WirteLog("EsbConnectionPoolFactory::addPool", "对应key的连接池已经存在");
      }catch (IOException ex) {

      }
      throw new KeyExistException("对应key的连接池已经存在");
    }

    // 建立发送队列
    BlockingRingQueue requestQueue = new BlockingRingQueue(iQueueSize);

    //创建连接线程
    SocketThread worker = new SocketThread(connectionParameter, requestQueue,id);
    // The socket thread is started and registered before the pool exists, so connection state can
    // reach 2 while the pool is still being built.
    worker.start();
    worker.register();
    workers.put(id, worker);

    //创建连接工厂，并注册队列
    EsbConnectionCreator esbConnectionCreator = new EsbConnectionCreator();
    esbConnectionCreator.setPoolId(id);
    esbConnectionCreator.setTimeOut(connectionParameter.getTimeOut());
    // The creator receives the send queue, so every connection made by this pool writes to the
    // same socket thread.
    esbConnectionCreator.setResponseQueue(requestQueue);

    // 创建连接池
    EsbConnectionPool esbConnections = new EsbConnectionPool(capacity,
        id,
        esbConnectionCreator);


      // 加入连接池数组

      pools.put(id, esbConnections);
      try {
          EsbLogFactory.WirteLog("EsbConnectionPoolFactory::addPool",
                             "esb连接池初始化、添加成功" +id);
      }catch (IOException ex) {
      }

  }

  /**
    * 添加底层连接池，创建连接线程，创建响应队列，创建连接池，连接池中池对象为连接
    *
    * @param id int 连接池ID
    * @param connectionParameter EsbConnectParameter 连接池设置参数
    * @param iCapacity int 连接池最大容量
    * @param iBufferSize int 队列大小
    * @throws KeyExistException key存在异常
    * @throws LogInitException 日志初始化异常
    * @throws ConFaileException 连接失败异常
    */
  public static synchronized void addPool(int id,
                                           EsbConnectParameter
                                           connectionParameter,int iCapacity,int iBufferSize) throws
      KeyExistException, LogInitException, ConFaileException{
     boolean initLog=false;
     try {
       EsbLogFactory.Init();
     } catch (IOException ex) {
       initLog=true;
     }
     try {
       EsbLogFactory.WirteLog("EsbConnectionPoolFactory::addPool", "开始创建连接池");
     }catch (IOException ex1) {
     }
    // Changes the shared queue size for this and every later pool, not just this one.
    iQueueSize=iBufferSize;
    registerPool(id,connectionParameter,iCapacity);
    if(initLog)
     throw new LogInitException("日志初始化失败");
 }
 /**
  * 添加底层连接池，创建连接线程，创建响应队列，创建连接池，连接池中池对象为连接
  *
  * @param id int 连接池ID
  * @param connectionParameter EsbConnectParameter 连接池设置参数
  * @param iCapacity int 连接池最大容量
  * @param arName String AR名称
  * @param iBufferSize int 队列大小
  * @throws KeyExistException key存在异常
  * @throws LogInitException 日志初始化异常
  * @throws ConFaileException 连接失败异常
  */
  public static synchronized void addPool(int id,
                                                   EsbConnectParameter
                                                   connectionParameter,int iCapacity,String arName,int iBufferSize) throws
           KeyExistException, LogInitException,ConFaileException{
        boolean initLog=false;
        try {
           EsbLogFactory.Init();
        } catch (IOException ex) {
           initLog=true;
        }
         try {
          EsbLogFactory.WirteLog("EsbConnectionPoolFactory::addPool", "开始创建连接池");
         }catch (IOException ex1) {
         }
        // 判断是否已经存在
        if (pools.containsKey(id)) {
          try {
            EsbLogFactory.WirteLog("EsbConnectionPoolFactory::addPool", "对应key的连接池已经存在");
          }catch (IOException ex2) {
          }
          throw new KeyExistException("对应key的连接池已经存在");
        }
        // 赋值
        iQueueSize = iBufferSize;
        // 建立发送队列
        BlockingRingQueue requestQueue = new BlockingRingQueue(iQueueSize);
        //创建连接线程
        SocketThread worker = new SocketThread(connectionParameter, requestQueue,id);
        worker.start();
        worker.register();
        workers.put(id, worker);
        //创建连接工厂，并注册队列
        EsbConnectionCreator esbConnectionCreator = new EsbConnectionCreator();
        esbConnectionCreator.setPoolId(id);
        esbConnectionCreator.setTimeOut(connectionParameter.getTimeOut());
        esbConnectionCreator.setResponseQueue(requestQueue);
        // 创建连接池
        EsbConnectionPool esbConnections = new EsbConnectionPool(
            iCapacity,
            id,
            esbConnectionCreator,arName);
            pools.put(id, esbConnections);
        if(initLog)
          throw new LogInitException("日志初始化失败");
    }

    protected static synchronized EsbConnection getConnectionFromMap(int iPoolID){
      if (!connectionMap.containsKey(iPoolID)) {
        return null;
      }
      else {
        return (EsbConnection) connectionMap.get(iPoolID);
      }
    }
   //判断连接池中的连接是否被注册（状态2表示已注册）
    public static synchronized boolean PoolIsRegister(int key){
        // An id with no recorded state counts as not registered instead of throwing.
        if(connectionStates.containsKey(key)&&((Integer)connectionStates.get(key)).intValue()==SocketThread.STATE_REGISTERED)
        	return true;
        else
          return false;
    }
  /**
    * 获取连接池
    *
    * @param id int 连接池ID
    * @return EsbConnectionPool 返回连接池
    */
    public static synchronized EsbConnectionPool getPool(int id) {
        if (pools.containsKey(id)) {
            return (EsbConnectionPool) pools.get(id);
        } else {
            return null;
        }

    }
  /**
   * 取连接池
   *
   * @param argName String 连接池名称
   * @return EsbConnectionPool 返回连接池
   */
  public static synchronized EsbConnectionPool getPool(String argName) {
     for (Integer poolId : (Set<Integer>)pools.keySet()) {
         EsbConnectionPool esbConnectionPool = (EsbConnectionPool) pools.get(
             poolId);
         // Pools created without an AR name have a null name and are skipped.
         if (esbConnectionPool.getArName() != null && esbConnectionPool.getArName().equals(argName)) {
             return esbConnectionPool;
         }
     }
     return null;
  }
  /**
   * 返回连接到连接池
   *
   * @param con EsbConnection 待返回的连接
   * @return boolean  true 返回成功 false 返回失败
   */
  public static synchronized boolean returnConnection(EsbConnection con) {
    if (con == null) {
      return false;
    }
    else {
      int key = con.getPoolID();
      // 在pools中找到相应连接池对象,并返还相应con
      if (pools.containsKey(key)) {
        boolean b = ( (EsbConnectionPool) pools.get(key)).returnConnection(con);
          // Only clears the local parameter; the caller still holds its reference.
          con=null;
        return b;
      }
      else {
        // 否则返回失败
        return false;
      }
    }
  }
  /**
   * 关闭连接池,关闭底层连接线程
   */
  public static synchronized void close() {
    if (pools != null) {
      for (Iterator iter = pools.keySet().iterator(); iter.hasNext(); ) {
        EsbConnectionPool pool = (EsbConnectionPool) pools.get(iter.next());
        pool.close();
      }
    }
    // Pools are closed before socket threads are shut down, so no connection is handed out while
    // its thread is stopping.
    pools.clear();

    if (workers != null) {
      for (Integer poolId : (Set<Integer>)workers.keySet()) {
        ((SocketThread) workers.get(poolId)).shutdown();
      }
    }
    workers.clear();
  }
  /**
   * 设置队列大小
   *
   * @param iSize int 队列大小
   */
  public static void setIQueueSize(int iSize) {
    EsbConnectionPoolFactory.iQueueSize = iSize;
  }
  /**
   * 获取连接Map
   *
   * @return Map  Map
   */
  public static Map getConnectionMap() {
    return connectionMap;
  }
  /**
   * 获取队列大小
   *
   * @return int 队列大小
   */
  public static int getIQueueSize() {
    return iQueueSize;
  }
  /**
   * 获取连接池连接状态
   *
   * @param requestKey int 连接池ID
   * @return int 连接池连接状态，值为2表示底层连接已经注册
   */
  public static int getConnectionState(int requestKey){
    // An id with no recorded state counts as idle (0), as in PoolIsRegister.
    Integer state = (Integer)connectionStates.get(requestKey);
    return state == null ? SocketThread.STATE_IDLE : state.intValue();
  }
  /**
   * 设置底层连接状态
   *
   * @param iKey int 连接池ID
   * @param iState int 连接池状态
   */
  public static void setConnectionState(int iKey,int iState){
    connectionStates.put(iKey,iState);
  }

}

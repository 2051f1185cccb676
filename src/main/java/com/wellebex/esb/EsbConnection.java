package com.wellebex.esb;

import com.wellebex.esb.data.EsbMessage;
import com.wellebex.esb.data.Tagdef;
import com.wellebex.esb.exception.TimeoutException;
import com.wellebex.esb.util.BlockingRingQueue;
import com.wellebex.esb.util.EsbLogFactory;

import java.io.IOException;

/**
 * <p>连接对象，从连接池获取，使用后返回连接池</p>
 *
 */
public class EsbConnection {

  /**
   * Filled from outside through setResponseMsg before connNotify wakes the waiting receive; send
   * clears it so a stale reply is never returned.
   */
  private EsbMessage responseMsg = null;

  private BlockingRingQueue requestQueue = null; // 发送队列
  private Object lock = new Object(); // 锁
  /**
   * Records a notify that arrives before receive starts waiting, so a fast reply is not lost;
   * receive clears it after use, and send clears one left by a reply that came too late.
   */
  private boolean notified = false; // 通知
  private String packetID = null;
  private int timeOut = 0;  // 超时时间

  private int poolID = 0;
  private int connID = 0;

  /**
   * Setting notified under the same lock as receive keeps the wake-up and the flag from racing.
   */
  public void connNotify() {
    synchronized (lock) {
      lock.notify();
      notified = true;
    }
  }

  // 构造器
  public EsbConnection() {
  }

  public EsbConnection(BlockingRingQueue requestQueue, int iTimeOut) {
    this.requestQueue = requestQueue;

    this.timeOut = iTimeOut;
  }
  /**
   * 发送电文数据
   *
   * @param message EsbMessage
   * @return boolean
   */
  public boolean send(EsbMessage message) {
    // Clears the previous reply and its signal so a later receive cannot hand back the answer to
    // an earlier request.
    responseMsg = null;
    synchronized (lock) { notified = false; }
    // 连接状态2：底层连接已经注册
    if(EsbConnectionPoolFactory.getConnectionState(poolID)!=SocketThread.STATE_REGISTERED){
      try {
        EsbLogFactory.WirteLog("EsbConnection::send(EsbMessage message)","底层连接还未注册");
      }catch (IOException ex) {
      }
      return false;
    }
    // 打包
    message.putStrTag(Tagdef.TAG_JAVA_SENDID, String.valueOf(connID));
    long packetId=0;
    if (!message.isExist(Tagdef.TAG_PACKET_ID)) {
      // A random id in 0..999999 is generated only when the caller gave no tag 11; two sends in
      // flight may draw the same id.
      packetId = (int) (Math.random() * 1000000);
      message.putStrTag(Tagdef.TAG_PACKET_ID, String.valueOf(packetId));
    } else {
      packetId = message.getIntTag(Tagdef.TAG_PACKET_ID);
    }
    packetID=String.valueOf(packetId);
    try {
      // A full queue surfaces as IllegalStateException, which is turned into a false return
      // instead of blocking.
      requestQueue.put(message);
      return true;
    }
    catch (IllegalStateException ex) {
      try {
        EsbLogFactory.WirteLog("EsbConnection::send","发送队列满，大小"+EsbConnectionPoolFactory.getIQueueSize());
      }catch (IOException ex1) {
      }
      return false;
    }
  }
  /**
   * 发送电文数据
   *
   * @param message EsbMessage  电文对象
   * @param iTimeOut int 超时时间
   * @return boolean  true 发送成功 false 发送失败
   */
  public boolean send(EsbMessage message, int iTimeOut) {
    // The timeout set here stays in force for later sends and receives on this connection.
    this.timeOut = iTimeOut;
    return send(message);
  }
  /**
   * 发送电文数据
   *
   * @param message EsbMessage
   * @param packetID String
   * @return boolean
   */
  public boolean send(EsbMessage message, String packetID) {
    responseMsg = null;
    synchronized (lock) { notified = false; }
    if(EsbConnectionPoolFactory.getConnectionState(poolID)!=SocketThread.STATE_REGISTERED){
      try {
        EsbLogFactory.WirteLog("EsbConnection::send(EsbMessage message, String argPacketID)","底层连接还未注册");
      }catch (IOException ex) {
      }
      return false;
    }
    // 打包
    message.putStrTag(Tagdef.TAG_JAVA_SENDID, String.valueOf(connID));
    // Unlike send(message), a caller-supplied packet id always overwrites any tag 11 already in
    // the message.
    message.putStrTag(Tagdef.TAG_PACKET_ID, packetID);
    this.packetID=packetID;
    try {
      requestQueue.put(message);
      return true;
    }
    catch (IllegalStateException ex) {
      try {
        EsbLogFactory.WirteLog("EsbConnection::send","发送队列满， 大小："+EsbConnectionPoolFactory.getIQueueSize());
      }catch (IOException ex1) {
      }
      return false;
    }
  }
  /**
   * 发送电文数据
   *
   * @param message EsbMessage  电文对象
   * @param packetID String 包ID
   * @param iTimeOut int 超时时间
   * @return boolean  true 发送成功 false 发送失败
   */
  public boolean send(EsbMessage message, String packetID, int iTimeOut) {
    this.timeOut = iTimeOut;

    return send(message, packetID);
  }
  /**
   * 接收电文数据
   *
   * @param iPacketID String  包ID
   * @throws TimeoutException  超时异常
   * @return EsbMessage 电文对象
   */
  public EsbMessage receive(String iPacketID) throws TimeoutException {
    long recv_begin_time = 0;
    long recv_end_time = 0;
   if(EsbConnectionPoolFactory.getConnectionState(poolID)!=SocketThread.STATE_REGISTERED){
     try {
       EsbLogFactory.WirteLog("EsbConnection::receive(String packetID)","底层连接还未注册");
     }catch (IOException ex) {
     }
     return null;

    }
    synchronized (lock) {
      // If the reply was already signalled, no wait happens and both times stay 0, so the timeout
      // check below passes.
      if (!notified) {
        recv_begin_time = System.currentTimeMillis();
        try {
          // A timeout of 0 makes wait block until notified, and the check below then never counts
          // it as a timeout.
          lock.wait(timeOut);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        recv_end_time = System.currentTimeMillis();
      }
      notified = false;
    }

    // Timeout is judged by measured elapsed time, not by whether notify happened; e.g. timeOut
    // 3000 and a wake-up after 3001 ms still throws.
    if (timeOut > 0 && recv_end_time - recv_begin_time >= timeOut) {
      try {
        EsbLogFactory.WirteLog("EsbConnection::receive connid,recv,current,packetId","应答超时 "+String.valueOf(connID)+","+String.valueOf(recv_begin_time)+","+String.valueOf(recv_end_time)+","+packetID);
      }catch (IOException ex) {
      }
      packetID=null;
      throw new TimeoutException("应答超时");
    }
    else {//如果没有超时，则返回响应信息
      packetID=null;
      // A null result means the wait ended in time but no reply was set, for example after an
      // interrupt, whose flag is kept set for the caller.
      return responseMsg;
    }
  }
  /**
   * 接收电文数据
   *
   * @throws TimeoutException  超时异常
   * @return EsbMessage 电文对象
   */
  public EsbMessage receive() throws TimeoutException {
    long recv_begin_time = 0;
    long recv_end_time = 0;
    if(EsbConnectionPoolFactory.getConnectionState(poolID)!=SocketThread.STATE_REGISTERED){
      try {
        EsbLogFactory.WirteLog("EsbConnection::receive()","底层连接还未注册");
      }catch (IOException ex) {
      }
      return null;
    }
    synchronized (lock) {
      if (!notified) {
        recv_begin_time = System.currentTimeMillis();
        try {
          lock.wait(timeOut);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        recv_end_time = System.currentTimeMillis();
      }
      notified = false;
    }

    if (timeOut > 0 && recv_end_time - recv_begin_time >= timeOut) {
      try {
        EsbLogFactory.WirteLog("EsbConnection::receive connid,recv,current,packetId","应答超时 "+String.valueOf(connID)+","+String.valueOf(recv_begin_time)+","+String.valueOf(recv_end_time)+","+packetID);
      }catch (IOException ex) {
      }
      packetID=null;
      throw new TimeoutException("应答超时");
    }
    else {//如果没有超时，则返回响应信息
      packetID=null;
      return responseMsg;
    }
  }

  /**
   * 关闭连接
   */
  public void close() {
    // Only drops the queue reference; a later send on this object would fail on the null queue.
    requestQueue = null;
  }
  /**
   * 取包ID
   *
   * @return String 返回包ID
   */
  public String getPacketID() {
    return packetID;
  }
  /**
   * 设置超时时间
   *
   * @param iTimeOut int 超时时间
   */
  public void setITimeOut(int iTimeOut) {
    this.timeOut = iTimeOut;
  }
  /**
   * 设置发送队列
   *
   * @param requestQueue BlockingRingQueue 队列
   */
  public void setRequestQueue(BlockingRingQueue requestQueue) {
    this.requestQueue = requestQueue;
  }

  public int getPoolID() {
    return poolID;
  }
  public void setPoolID(int poolID) {
    this.poolID = poolID;
  }
  public int getConnID() {
    return connID;
  }
  public void setConnID(int connID) {
    this.connID = connID;
  }
  public EsbMessage getResponseMsg() {
    return responseMsg;
  }
  public void setResponseMsg(EsbMessage responseMsg) {
    this.responseMsg = responseMsg;
  }
}

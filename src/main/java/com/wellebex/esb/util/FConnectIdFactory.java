/*
 * Hands out increasing connection ids starting at 1 and resets to 1 after int overflow.
 */
package com.wellebex.esb.util;

/**
 * 连接Id的生成工具，其作用是给新建立的连接分配Id号
 * 需要该类的主要有建立客户端和服务器的类
 *
 */
public class FConnectIdFactory
{
  
  private static int connId = 0;
  
  public synchronized static int getConnId(){
    connId++;
    if (connId < 0)
    { //不可能为0
      connId = 1;
    }
    return connId;
  }
}

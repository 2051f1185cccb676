/*
 * Returns null for every licence string, so no licence number comes out of it.
 */
package com.wellebex.esb.util;

/**
 * 替身（stand-in）：真正的实现用厂商的Blowfish密钥把受保护的许可证串解成许可证号，
 * 该密钥不在本项目中，也不得另造。此替身不产生任何许可证号，返回null，
 * 所以用这种方式建立的连接池在注册时会被ESB拒绝。
 */
public class HSBlowfish
{

  /**
   * 由受Blowfish保护的许可证串取许可证号；没有密钥，总是返回null
   */
  public static String getLicenseNo(String licence)
  {
    return null;
  }
}

/*
 * Converts between int values and four bytes with the most significant byte first, the form used
 * for frame headers by EsbStubServer.
 */
package com.wellebex.esb.util;

/**
 * 整数与字节数组的转换工具，按C语言网络字节序（高位在前）排列
 */
public class ByteArrayUtil
{

  /**
   * 整数转成4个字节，高位在前
   */
  public static byte[] intToByteArray_C(int value)
  {
    byte[] bytes = new byte[4];
    intToByteArray_C(value, bytes, 0);
    return bytes;
  }

  /**
   * 整数按4个字节写入数组的offset位置，高位在前
   */
  public static void intToByteArray_C(int value, byte[] bytes, int offset)
  {
    bytes[offset] = (byte) (value >>> 24);
    bytes[offset + 1] = (byte) (value >>> 16);
    bytes[offset + 2] = (byte) (value >>> 8);
    bytes[offset + 3] = (byte) value;
  }

  /**
   * 从数组的offset位置读取4个字节（高位在前）转成整数
   */
  public static int byteArrayToInt_C(byte[] bytes, int offset)
  {
    // Each byte is masked to 0..255 first, because a byte such as 0x80 would otherwise sign-extend
    // to 0xFFFFFF80 and set every higher bit of the result.
    return (byteToInt(bytes[offset]) << 24) | (byteToInt(bytes[offset + 1]) << 16)
        | (byteToInt(bytes[offset + 2]) << 8) | byteToInt(bytes[offset + 3]);
  }

  /**
   * 字节按无符号数转成整数
   */
  public static int byteToInt(byte b)
  {
    return b & 0xff;
  }
}

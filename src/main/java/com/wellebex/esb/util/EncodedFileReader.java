/*
 * Reads the first 1024 bytes of a file that must begin with a fixed three-byte marker. It XORs the
 * 256 bytes at offset 768 with two key slices and returns the zero-terminated text.
 */
package com.wellebex.esb.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class EncodedFileReader
{

  public EncodedFileReader()
  {
  }

  public static String readFile(String fileName) throws FileNotFoundException
  {
    return decodeFile(fileName);
  }

  private static String decodeFile(String fileName) throws
      FileNotFoundException
  {
    byte[] tableByte = new byte[1024];
    File file = new File(fileName);
    BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));

    try
    {
      // A single read may fill fewer than 1024 bytes, and any unfilled bytes stay zero.
      stream.read(tableByte, 0, 1024);
      stream.close();
    }
    catch (java.io.IOException ex)
    {
      return null;
    }

    if (tableByte[0] != 'L' ||
        tableByte[1] != 'I' ||
        tableByte[2] != 'C')
    {
      return null;
    }

    // Each offset falls between 256 and 511, so its 256-byte slice ends by 766 and never overlaps
    // the region being decoded. A byte of 16 gives slice 272 to 527.
    int start1 = (tableByte[4] & 0xff) + 256;
    int start2 = (tableByte[5] & 0xff) + 256;

    // 用两段密钥表异或还原768起的256字节内容
    for (int i = 0; i < 256; ++i)
    {
      tableByte[768 + i] ^= tableByte[start1 + i] ^ tableByte[start2 + i];
    }

    // Forcing the last byte to zero caps the result at 255 bytes.
    tableByte[1023] = 0;
    int rlen = 256;
    for (int i = 0; i < 256; ++i)
    {
      if (tableByte[768 + i] == 0)
      {
        rlen = i; //返回内容的长度
        break;
      }
    }

    // The decoded bytes are turned into text with the platform default charset.
    return new String(tableByte, 768, rlen);
  }

}

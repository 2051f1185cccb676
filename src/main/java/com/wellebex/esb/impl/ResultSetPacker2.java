/*
 * Packs one ResultSet into a flat byte form and parses that form back. The form is the column
 * count and row count as decimal text, then each column name, then every field value, with each
 * item followed by the SPLIT_V1 delimiter. Pack caches the built bytes until addResult replaces
 * the set. parseBytes refills the shared rs and sets valid, and getResultSet falls back to parsing
 * the stored data when valid is false.
 */
package com.wellebex.esb.impl;

import com.wellebex.esb.Packer;
import com.wellebex.esb.data.FieldDef;
import com.wellebex.esb.data.FieldValue;
import com.wellebex.esb.data.ResultSet;
import com.wellebex.esb.exception.PackErrorException;
import com.wellebex.esb.exception.ParseErrException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResultSetPacker2 implements Packer
{
  
  private ResultSet rs = new ResultSet();

  /**
   * Wire bytes that were last built or supplied. Pack returns them while packed is true, and
   * getResultSet parses them again while valid is false.
   */
  private byte[] data = null;

  private boolean packed = false;

  private boolean valid = false;
  
  private String encoding = "gbk";
  
  private int datasetCount = 0;

  public ResultSetPacker2()
  {
    rs.setEncode(this.encoding);
  }

  /**
   * Any parse failure, including a buffer with fewer than two delimited items, leaves valid false.
   */
  public ResultSetPacker2(byte[] data)
  {
    rs.setEncode(this.encoding); //default value
    this.data = data;
    try
    {
      valid = this.parseBytes(data);
    }
    catch (Exception e)
    {
      valid = false;
    }
  }

  /**
   * Replaces the result set and drops the cached bytes, so the next Pack rebuilds them; the set
   * is read back as it is.
   */
  public void addResult(ResultSet value)
  {
    rs = value;
    this.data = null;
    this.packed = false;
    this.valid = true;
    this.datasetCount = 1;
  }
  
  public byte[] Pack() throws PackErrorException, IOException
  {
    // A cached result is returned as is, so changes made to rs after the first Pack are not
    // packed.
    if (packed)
      return data;
    if (buildBytes())
    {
      packed = true;
      return data;
    }
    else
    {
      return null;
    }
  }
  
  public int getDatasetCount(){
  	return this.datasetCount;
  }


  private boolean buildBytes() throws PackErrorException,IOException
  {
    //只打一个包

    //打包时候在最第一个记载实际列和行数


    // Version1格式：
    // col列
    // 1
    // row行
    // 1
    // 列名, 1 分割
    // 列名, 1 分割
    // 列名, 1 分割
    // 列名, 1 分割
    // 数据 ,1 分割
    // 数据 ,1 分割
    // 数据 ,1 分割
    // 数据 ,1 分割
    // 数据 ,1 分割
    // 定界符1

    ByteArrayOutputStream out = new ByteArrayOutputStream();

    int nColCount = rs.getCol();
    int nRowCount = rs.getRow(); //有可能是代表0
    byte[] colCountBytes;
    byte[] rowCountBytes;

    // The counts use the platform default charset, while names use encoding. For 2 columns and 1
    // row, the stream starts "2", delimiter, "1", delimiter.
    colCountBytes = String.valueOf(nColCount).getBytes();
    out.write(colCountBytes);
    out.write(SPLIT_V1);
    rowCountBytes = String.valueOf(nRowCount).getBytes();
    out.write(rowCountBytes);
    out.write(SPLIT_V1);

    //输出字段名
    ArrayList vecFields = rs.getFields();
    for (int i = 0; i < nColCount; i++)
    {
      // Fields of type 'R' cannot be expressed in this form, so the whole pack fails with
      // PackErrorException.
      if( ((FieldDef)vecFields.get(i)).getType() == 'R')
      {
        throw new PackErrorException("版本1不支持Rowdata数据！");
      }
      
      byte[] tmp = ((FieldDef)vecFields.get(i)).getName().getBytes(encoding);
      out.write(tmp);
      out.write(SPLIT_V1);
    }

    //输出数据记录
    ArrayList vec = rs.getRecords();
    for (int i = 0; i < rs.getRecordCount(); i++)
    {
      FieldValue[] recs = (FieldValue[])vec.get(i);
      // Each record array must hold at least getCol values, or indexing fails. Values go out in
      // row-major order with no row marker.
      for (int j = 0; j < rs.getCol(); j++) //混乱的实现
      {
        byte[] tmp = recs[j].getBytes2();
        out.write(tmp);
        out.write(SPLIT_V1);
      }
    }

    this.data = out.toByteArray();
    return true;
  }

  private boolean parseBytes(byte[] data) throws ParseErrException
  {
    rs.clear();
    
    List vResult = new ArrayList();
    int start = 0;

    //先按1,进行切割
    for (int i = 0; i < data.length; i++)
    {
      // Only delimited items are kept, so any bytes after the last delimiter are dropped. Two
      // adjacent delimiters yield an empty item.
      if (data[i] == SPLIT_V1)
      {
        byte[] each = new byte[i - start];
        if (each.length > 0)
          System.arraycopy(data, start, each, 0, i - start);
        vResult.add(each);
        start = i + 1;
      }
    }
    //得到行列数，在rs中这是无效的
    int colCount = Integer.parseInt(new String((byte[])vResult.get(0)));
    int rowCount = Integer.parseInt(new String((byte[])vResult.get(1)));
    // The counts are parsed outside the try, so a non-numeric count escapes as
    // NumberFormatException rather than ParseErrException.
    rs.setCol(colCount); 

    try{
      for (int i = 0; i < colCount; i++)
      {
        String temp = new String((byte[])vResult.get(2 + i), encoding);
        // Parsed columns all become type 'S' with length 255, because the byte form carries no
        // type.
        rs.addField(temp, 'S', 255, 0);
      }
      for (int i = 2 + colCount; i < vResult.size(); i++)
      {
        rs.addStr(new String((byte[])vResult.get(i), encoding));
      }
    }catch(Exception e) {
      throw new ParseErrException("解包失败");
    }
    // The row count is set after all values are added, so the header value wins over whatever
    // addStr may have derived.
    rs.setRow(rowCount); //调用成员函数设置row
    valid = true;
    this.datasetCount = 1;
    return true;
  }

  public boolean unPack(byte[] data) throws ParseErrException
  {
    this.data = data;
    valid = this.parseBytes(this.data);
    return valid;
  }
  
  /**
   * The type argument is ignored.
   */
  public ResultSet getResultSet(int type) throws ParseErrException
  {
    if (valid)
    {
      return rs;
    }
    else
    {
      try
      {
        if (this.unPack(data))
        {
          return rs;
        }
        else
        {
          return null;
        }
      }
      catch (Exception ex)
      {
        throw new ParseErrException("解包失败！");
      }
    }
  }


  public int getVersion()
  {
    return PackService.VERSION_1;
  }

  public void clear()
  {
    // Only the set and the count are cleared; data, packed and valid keep their values.
    rs.clear();
    this.datasetCount = 0;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] bit)
  {
    data = bit;
  }

  public void setEncoding(String encoding)
  {
    // the code page used to do the format convert between string and stream
    this.encoding = encoding;
    rs.setEncode(this.encoding);
  }
}

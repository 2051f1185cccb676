package com.wellebex.esb.data;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;

/**
 * One typed field value, always kept as raw bytes; the type char decides how the bytes are read
 * back.
 */
public class FieldValue implements FieldType {
  byte[] bytes;
  char   type = 0;

  public FieldValue(byte[] bytes,char type) {
    this.type = type;
    this.bytes    = bytes;
  }
  
  /**
   * With no type given, the bytes are treated as 'R', raw binary.
   */
  public FieldValue(byte[] bytes) {
    this.type = 'R';
    this.bytes    = bytes;
  }
  
  /**
   * Only the low 8 bits of the char are kept.
   */
  public FieldValue(char tinyInt_value) {
    this.type = 'C';
    this.bytes = new byte[1];
    this.bytes[0] = (byte)tinyInt_value;
  }
  
  /**
   * Stored as decimal text after half-up rounding, for example 2.675 with 2 decimals gives "2.68".
   */
  public FieldValue(double double_value,int decimals) {
	    this.type = 'D';
	    String s = String.valueOf(this.round(double_value, decimals, BigDecimal.ROUND_HALF_UP));
	    this.bytes = s.getBytes();
  }
  
  
  /**
   * BigDecimal.valueOf rounds the double's shortest decimal text, not its exact binary value.
   */
  private double round(double d, int round, int roundType) {
	    BigDecimal bd = BigDecimal.valueOf(d);
	    bd = bd.setScale(round, roundType);
	    return bd.doubleValue();
  }
  
  public FieldValue(int int_value) {
    this.type = 'I';
    // Ints are stored as decimal text in the platform charset, not as binary.
    this.bytes = String.valueOf(int_value).getBytes();
  }
  
  public FieldValue(String string_value) {
    this.type = 'S';
    // Written in gbk, the encoding getString reads with when none is given.
    this.bytes = string_value.getBytes(Charset.forName("gbk"));
  }
  
  public int getType(){
      return  type;
  }
  
  /**
   * Works only for values stored as decimal text; raw binary throws NumberFormatException.
   */
  public int getInt() {
    return  Integer.parseInt(new String(bytes));
  }

  /**
   * 获取string值
   * 
   * @param encoding
   *          编码，默认gbk
   * @return string
   * @throws UnsupportedEncodingException
   */
  public String getString(String encoding) throws UnsupportedEncodingException {
    if(encoding == null) {
      encoding = "gbk";
    }

    return  new String(bytes,encoding);
  }

  public double getDouble() {
    return  Double.parseDouble(new String(bytes));
  }
  
  public char getChar() {
      // Throws on an empty byte array.
      return (char)(bytes[0] & 0xFF);
  }

  public byte[] getRawBytes() {
    return  bytes;
  }

  public byte[] getBytes2() {
    return  bytes;
  }
}

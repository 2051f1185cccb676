/*
 * Single-letter codes for result-set column types; ResultSet.addField accepts only these codes
 * except the undefined '\0', and stores 'F' columns as 'D'.
 */
package com.wellebex.esb.data;

public interface FieldType {

	//未知数据类型，无法正常添加到数据段中
	public static final char DATATYPE_UN_DEFINED = '\0';
	// char方式
	public static final char DATATYPE_CHAR = 'C';
	// 整数方式
	public static final char DATATYPE_INT = 'I';
	//双精度方式
	public static final char DATATYPE_DOUBLE = 'D';
	//String方式
	public static final char DATATYPE_STRING = 'S';
	//二进制大对象
	public static final char DATATYPE_BINARY = 'R';
	// 另一种双精度方式,添加字段时按D处理
	public static final char DATATYPE_DOUBLE_OTHER = 'F';
}

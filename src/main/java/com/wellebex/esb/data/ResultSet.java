/*
 * Holds a table of typed cells: column definitions as FieldDef objects in columns, and rows as
 * FieldValue arrays in records, with a cursor over the rows for reading. Rows are built cell by
 * cell: addField defines the columns, then each addChar, addInt, addDouble, addRaw or addStr call
 * checks the type of the next column to fill, appends the cell and completes the row after the
 * last column. Reading moves currentRow with next, first, last or setCurrRow, and the get methods
 * read a column, found by name or index, from the current row. String cells are encoded and
 * decoded with the encoding field.
 */
package com.wellebex.esb.data;

import com.wellebex.esb.exception.MismatchTypeException;
import com.wellebex.esb.exception.NotExistException;
import com.wellebex.esb.exception.OutOfLengthException;
import com.wellebex.esb.exception.OutOfRangeException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ResultSet {
    private String resultSetName = null; //结果集名称
    /**
     * Counts completed rows only; a row still being filled is already in records but not counted
     * here.
     */
    private int rowCount = 0;            //行数
    private int colCount = 0;            //列数
    private int resultSetLength = 0;     //结果集体长度
    private int returnCode;             //服务返回值
    private ArrayList columns = new ArrayList();  //列信息
    private ArrayList records = new ArrayList();   //数据表信息存放所有的记录
    /**
     * -1 means before the first row, so the first hasNext and next reach row 0.
     */
    private int currentRow = -1;                   //记录当前的行数
    /**
     * Next column to fill in the row being built; goes back to 0 after the last column.
     */
    private int currentCol = 0;                   //记录当前的列数
    /**
     * Charset for string cells in addStr and getStrByIndex; Charset.forName throws for an
     * unsupported name.
     */
    private String encoding = "gbk";
    /**
     * 获得数据集的所有列信息
     * @return 列的列表，FieldDef类的一个ArrayList
     */
    public ArrayList getFields() {
        // Returns the live list; changes made through it do not update colCount.
        return columns;
    }

    /**
     * 获得相应的列信息
     * @param i 传入第几列
     * @return 列的信息，FieldDef类
     */
    public FieldDef getFields(int i)
    {
    	return (FieldDef)columns.get(i);
    }
    
    /**
     * 判断数据集中是否还有数据
     * @return 如果还有数据则返回true ,否则为false
     */
    public boolean hasNext() {
        // Example with rowCount 2: -1 gives true and next moves to 0, 0 gives true and next moves
        // to 1, then 1 gives false.
        if (currentRow < rowCount - 1 && currentRow >= -1) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 将当前行数加一
     */
    public void next() {
        // No bound check; moving past the stored rows makes the later get calls throw.
        currentRow++;
    }

    /**
     * 将当前行数减一
     */
    public void preview() {
        // Stops at row 0 and never returns to -1.
        if (currentRow > 0) {
            currentRow--;
        }
    }

    /**
     * 将当前行数设置到第一行
     */
    public void first() {
        // Set to 0 even when there are no rows.
        currentRow = 0;
    }

    /**
     * 将当前行数设置到最后一行
     */
    public void last() {
        // Uses records.size(), so a partly filled row counts as the last one.
        currentRow = records.size() - 1;
    }
 

    /**
     * 将数据集清空
     */
    public void clear() {
        // 清空列
        columns.clear();

        // 清空数据
        records.clear();
        // The name and encoding are kept; everything else returns to the empty state.
        rowCount = 0;

        // 列的个数
        colCount = 0;

        // 结果集体长度
        resultSetLength = 0;

        // 初始化当前行
        currentRow = -1;
        currentCol=0;

        // 服务返回值
        returnCode = 0;
    }

    /**
     * 设置当前行数并判断是否有效
     * @param i 行数
     * @return true-行数有效 false-行数无效
     */
    public boolean setCurrRow(int i) {
        // Checks against completed rows; on false the cursor stays where it was.
        if (i < 0 || i > rowCount - 1) {
            return false;
        }

        currentRow = i;
        return true;
    }

    /**
     * 判断数据集是否为空
     * @return true - 是空的 false-不是空的
     */
    public boolean isEmpty() {
        if (rowCount == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 直接将一个数据行添加到结果集记录中
     * @param record 添加的一条记录
     */
    public void addRecord(FieldValue[] record) {
        records.add(record);
        // rowCount becomes the list size, which also counts any row still being filled by the add
        // methods.
        rowCount = records.size();
    }

    /**
     * 添加一个字段定义
     * @param fieldName 字段名
     * @param fieldDataType 字段数据类型
     * @param fieldLength 字段长度
     * @param fieldScale 字段的精度
     * @throws NotExistException 不支持的字段类型
     */
    public void addField(String fieldName, char fieldDataType, int fieldLength, int fieldScale)
                  throws NotExistException {
        // 判读数据类型是否正确
        if (fieldDataType != FieldType.DATATYPE_DOUBLE_OTHER&&
        		fieldDataType != FieldType.DATATYPE_STRING&&
            fieldDataType != FieldType.DATATYPE_CHAR &&
            fieldDataType != FieldType.DATATYPE_INT && 
            fieldDataType != FieldType.DATATYPE_BINARY &&
            fieldDataType != FieldType.DATATYPE_DOUBLE) {
            throw new NotExistException("打包器不支持这种类型的字段");
        }

        // 'F' columns are stored as 'D', so addDouble serves both.
        if(fieldDataType == FieldType.DATATYPE_DOUBLE_OTHER){
        	columns.add(new FieldDef(fieldName, FieldType.DATATYPE_DOUBLE,
                    fieldLength, fieldScale));
        }
        else
        {
            columns.add(new FieldDef(fieldName, fieldDataType,
                    fieldLength, fieldScale));
        }
        colCount = columns.size();
    }

    /**
     * 添加char数据
     * @param value
     * @throws NotExistException 没有添加列
     * @throws MismatchTypeException 添加的数据类型和之前添加列的数据类型不匹配
     */
    public void addChar(char value) throws NotExistException,
        MismatchTypeException {

        // Each add method checks the column at currentCol, so values must be added in column
        // order, one per column, and each row must be finished before the next.
        if (colCount <= 0) {
            throw new NotExistException("还未创建对应的列,无法添加数据");
        }
        if (((FieldDef) columns.get(currentCol)).getType() !=
            FieldType.DATATYPE_CHAR) {
            throw new MismatchTypeException("添加的数据和之前添加列的字段类型不匹配");
        }
        
        
        FieldValue fv = new FieldValue(value);
        // 添加到缓冲中
        appendCell(fv); //添加数据到底层的二维数组里
        
    }

    /**
     * 添加Int数据
     * @param value
     * @throws NotExistException 没有添加列
     * @throws MismatchTypeException 添加的数据类型和之前添加列的数据类型不匹配
     */
    public void addInt(int value) throws NotExistException,
    MismatchTypeException{

    	if (colCount <= 0) {
    		throw new NotExistException("还未创建对应的列,无法添加数据");
    	}
    	if (((FieldDef) columns.get(currentCol)).getType() !=
    		FieldType.DATATYPE_INT) {
    		throw new MismatchTypeException("添加的数据和之前添加列的字段类型不匹配");
    	}
    	FieldValue fv = new FieldValue(value);
    	appendCell(fv);
    }
    
    /**
     * 添加Double数据
     * @param value
     * @throws NotExistException 没有添加列
     * @throws MismatchTypeException 添加的数据类型和之前添加列的数据类型不匹配
     */
    public void addDouble(double value) throws NotExistException,
    MismatchTypeException {
    	if (colCount <= 0) {
    		throw new NotExistException("还未创建对应的列,无法添加数据");
    	}
    	if (((FieldDef) columns.get(currentCol)).getType() !=
    		FieldType.DATATYPE_DOUBLE) {
    		throw new MismatchTypeException("添加的数据和之前添加列的字段类型不匹配");
    	}
    	// The column's scale is passed to FieldValue with the value.
    	int scale = ((FieldDef) columns.get(currentCol)).getScale();
    	FieldValue fv = new FieldValue(value,scale);
    	appendCell(fv);
    }

    /**
     * 添加RawbyteData数据
     * @param value
     * @throws NotExistException 没有添加列
     * @throws MismatchTypeException 添加的数据类型和之前添加列的数据类型不匹配
     */
    public void addRaw(byte[] value) throws NotExistException,
    MismatchTypeException, OutOfLengthException {
    	if (colCount <= 0) {
    		throw new NotExistException("还未创建对应的列,无法添加数据");
    	}
    	if (((FieldDef) columns.get(currentCol)).getType() !=
    		FieldType.DATATYPE_BINARY) {
    		throw new MismatchTypeException("添加的数据和之前添加列的字段类型不匹配");
    	}
    	int maxLength = ((FieldDef) columns.get(currentCol)).getLength();
    	// Empty arrays always pass; a longer array than the column length throws.
    	if(value.length >0 && value.length > maxLength)
    		throw new OutOfLengthException("数据长度超出了列的限制");
    	FieldValue fv = new FieldValue(value);
    	appendCell(fv);
    	
    }
    
    /**
     * 添加String数据
     * @param value
     * @throws NotExistException 没有添加列
     * @throws MismatchTypeException 添加的数据类型和之前添加列的数据类型不匹配
     */
    public void addStr(String value) throws NotExistException,
    MismatchTypeException, OutOfLengthException {
    	if (colCount <= 0) {
    		throw new NotExistException("还未创建对应的列,无法添加数据");
    	}
    	if (((FieldDef) columns.get(currentCol)).getType() !=
    		FieldType.DATATYPE_STRING) {
    		throw new MismatchTypeException("添加的数据和之前添加列的字段类型不匹配");
    	}
    	int maxLength = ((FieldDef) columns.get(currentCol)).getLength();
    	// The length is counted in chars, not in the bytes the encoding produces.
    	if(value.length() > maxLength)
    		throw new OutOfLengthException("字符串超出了列的限制");
    	// Written with the result set's encoding, the one getStr reads it with.
    	FieldValue fv = new FieldValue(value.getBytes(Charset.forName(encoding)), FieldType.DATATYPE_STRING);
    	appendCell(fv);
    	
    }
    /**
     * 加入一个数据值
     * @param cell 数据值
     */
    private void appendCell(FieldValue cell) {
    	Object[] row = null;
    	// At column 0 a new row of colCount cells is added; otherwise the open row is at index
    	// rowCount, since rowCount counts only completed rows. Example with 2 columns: the first
    	// add makes row 0 and sets currentCol to 1, the second fills it, rowCount becomes 1 and
    	// currentCol 0.
    	if (currentCol == 0) {

    		row = new FieldValue[colCount];
    		records.add(row);
    	} else {

    		row = (FieldValue[]) records.get(rowCount);
    	}
    	row[currentCol] = cell;

    	currentCol++;
    	if (currentCol == colCount) {

    		rowCount++;
    		currentCol = 0;
    	}
    }

    /**
     * 统计结果集的行数
     * @return 结果集的行数
     */
    public int getRecordCount() {
        // Counts all stored records, including a row still being filled, unlike getRow, which
        // returns rowCount.
        return records.size();
    }

    /**
     * 统计结果集的列数
     * @return 结果集的列数
     */
    public int getColumnCount() {
        return columns.size();
    }

    /**
     * 获得相应列的列名
     * @param i 列的序号(注意-从0开始)
     * @return 列名
     */
    public String getColumnName(int i) {
        return ((FieldDef)columns.get(i)).getName();
    }

    /**
     * 获得相应列的数据类型
     * @param i 列的序号(注意-从0开始)
     * @return 数据类型(DATATYPE_CHAR等据类型）
     */
    public char getColumnType(int i) {
        return ((FieldDef)columns.get(i)).getType();
    }

    /**
     * 获得相应列数据的字长
     * @param i 列的序号(注意-从0开始)
     * @return 数据的字长
     */
    public int getColumnWidth(int i) {
        return ((FieldDef)columns.get(i)).getLength();
    }

    /**
     * 获得相应列数据的精度
     * @param i 列的序号(注意-从0开始)
     * @return 数据的精度
     */
    public int getColumnScale(int i) {
        return ((FieldDef)columns.get(i)).getScale();
    }

    /**
     * 获得相应列名的序号
     * @param columnName 列名
     * @return 列的序号，-1表示没找到相应的列名
     */
    public int findColIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            // Exact, case-sensitive match; with duplicate names the first column wins.
            if(((FieldDef)columns.get(i)).getName().compareTo(columnName) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 取出当前记录相应列的char值
     * @param fieldName 列名
     * @return 相应列的char值
     * @throws NotExistException 不存在相应的列
     */
    public char getChar(String fieldName) throws
    NotExistException,OutOfRangeException  {
    	int index = findColIndex(fieldName);
    	if (index == -1) {
    		throw new NotExistException("不存在对应的列名");
    	}
    	return getCharByIndex(index);
    }

    /**
     * 取出当前记录相应列的int值
     * @param fieldName 列名
     * @return 相应列的int值
     * @throws NotExistException 不存在相应的列
     */
    public int getInt(String fieldName) throws NotExistException,OutOfRangeException {
        int index = findColIndex(fieldName);
        if (index == -1) {
        	throw new NotExistException("不存在对应的列名");
        }
        return getIntByIndex(index);
    }
    
    /**
     * 取出当前记录相应列的Double值
     * @param fieldName 列名
     * @return 相应列的Double值
     * @throws NotExistException 不存在相应的列
     */
    public double getDouble(String fieldName) throws
    NotExistException,OutOfRangeException {
    	int index = findColIndex(fieldName);
    	if (index == -1) {
    		throw new NotExistException("不存在对应的列名");
    	}
    	return getDoubleByIndex(index);
    }
    
    /**
     * 取出当前记录相应列的字符串值
     * @param fieldName 列名
     * @return 相应列的String值
     * @throws NotExistException 不存在相应的列
     */
    public String getStr(String fieldName) throws NotExistException,
    OutOfRangeException ,UnsupportedEncodingException {
    	int index = findColIndex(fieldName);
    	if (index == -1) {
    		throw new NotExistException("不存在对应的列名");
    	}
    	return getStrByIndex(index);
    }
    
    /**
     * 取出当前记录相应列的字节数组值
     * @param fieldName 列名
     * @return 相应列的byte[]值
     * @throws NotExistException 不存在相应的列
     */
    public byte[] getRaw(String fieldName) throws NotExistException,
    OutOfRangeException  {
    	int index = findColIndex(fieldName);
    	if (index == -1) {
    		throw new NotExistException("不存在对应的列名");
    	}
    	return getRawByIndex(index);
    }
    
    /**
     * 取出当前记录相应列的char值
     * @param i 列的序号(注意-从0开始)
     * @return 相应列的char值
     * @throws OutOfRangeException
     */
    public char getCharByIndex(int i) throws OutOfRangeException {
    	if (i >= columns.size() || i < 0) {
    		throw new OutOfRangeException("传入的参数超出列序号范围");
    	}
    	// No row check: currentRow must point at a stored row or records.get throws
    	// IndexOutOfBoundsException, and a cell not yet added is null.
    	FieldValue[] rowCells = (FieldValue[]) records.get(currentRow);
    	return rowCells[i].getChar();
    }
    
    /**
     * 取出当前记录相应列的int值
     * @param i 列的序号(注意-从0开始)
     * @return 相应列的int值
     * @throws OutOfRangeException
     */
    public int getIntByIndex(int i) throws OutOfRangeException {
        if (i >= columns.size() || i < 0) {
            throw new OutOfRangeException("传入的参数超出列序号范围");
        }
        // Needs the cursor on a stored row, as getCharByIndex does.
        FieldValue[] rowCells = (FieldValue[]) records.get(currentRow);
        return rowCells[i].getInt();
    }

    /**
     * 取出当前记录相应列的Double值
     * @param i 列的序号(注意-从0开始)
     * @return 相应列的Double值
     * @throws OutOfRangeException
     */
    public double getDoubleByIndex(int i) throws OutOfRangeException {
    	if (i >= columns.size() || i < 0) {
    		throw new OutOfRangeException("传入的参数超出列序号范围");
    	}
    	FieldValue[] rowCells = (FieldValue[]) records.get(currentRow);
    	return rowCells[i].getDouble();
    }

    /**
     * 取出当前记录相应列的字符串值
     * @param i 列的序号(注意-从0开始)
     * @return 相应列的String值
     * @throws OutOfRangeException
     * @throws UnsupportedEncodingException 
     */
    public String getStrByIndex(int i) throws OutOfRangeException,UnsupportedEncodingException {
    	if (i >= columns.size() || i < 0) {
    		throw new OutOfRangeException("传入的参数超出列序号范围");
    	}
    	FieldValue[] rowCells = (FieldValue[]) records.get(currentRow);
    	// Decoded with the encoding field, the same one addStr used to encode.
    	return rowCells[i].getString(encoding);
    }
    
    /**
     * 取出当前记录相应列的字节数组值
     * @param i 列的序号(注意-从0开始)
     * @return 相应列的byte[]值
     * @throws OutOfRangeException
     */
    public byte[] getRawByIndex(int i) throws OutOfRangeException{
    	if (i >= columns.size() || i < 0) {
    		throw new OutOfRangeException("传入的参数超出列序号范围");
    	}
    	FieldValue[] rowCells = (FieldValue[]) records.get(currentRow);
    	return rowCells[i].getRawBytes();
    }
    
    /**
     * The colCount kept by addField or setCol, which may differ from the columns list size.
     */
    public int getCol() {
        return colCount;
    }
    /**
     * Completed rows only; getRecordCount also counts a partly filled row.
     */
    public int getRow() {
        return rowCount;
    }
    public String getEncode()
    {
    	return encoding;
    }
    public void setEncode(String encoding) 
    {
    	this.encoding = encoding;
    }
    public void setResultSetName(String name) {
        this.resultSetName = name;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }


    public String getResultSetName() {
        return resultSetName;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Live list of FieldValue[] rows.
     */
    public ArrayList getRecords() {
        return records;
    }

    /**
     * Sets the counter directly; appendCell sizes new rows by colCount and closes a row when it is
     * reached.
     */
    public void setCol(int colCount) {
        this.colCount = colCount;
    }

    /**
     * hasNext, setCurrRow, isEmpty and appendCell rely on rowCount matching the completed rows in
     * records.
     */
    public void setRow(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Replaces the list without updating rowCount or the cursor.
     */
    public void setRecords(ArrayList records) {
        this.records = records;
    }

    public void setResultSetLength(int resultSetLength) {
        this.resultSetLength = resultSetLength;
    }




}

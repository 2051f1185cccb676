/*
 * Converts between ResultSet objects and a byte packet made of a '!' marker, a one-byte set count
 * and a version byte of 3, followed by each set in turn. Building goes through addResult and then
 * Pack, which runs buildPacket and encodeResultSet once and caches the bytes until another set is
 * added. Reading goes through the byte constructor or unPack, and getResultSet parses lazily if
 * that has not yet succeeded. Names and text values are gbk, and SPLIT_V2 ends every name and
 * every value.
 */
package com.wellebex.esb.impl;

import com.wellebex.esb.Packer;
import com.wellebex.esb.data.FieldDef;
import com.wellebex.esb.data.FieldValue;
import com.wellebex.esb.data.ResultSet;
import com.wellebex.esb.exception.OutOfRangeException;
import com.wellebex.esb.exception.ParseErrException;
import com.wellebex.esb.util.ByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ResultSetPacker implements Packer {	

	//结果集队列
	private ArrayList resultSets;
	
	// 数据集个数
	private int datasetCount = 0;
	
	// 打包后的结果
	private byte[] packet = null;
	
	// 是否已经打包
	private boolean packed = false;
	
	// 是否已经解包
	private boolean parsed = false;
	
	//编码
	private String charset = "gbk";
	
	/**
	 * 
	 * 构造一个结果
	 */
	public ResultSetPacker() {
		resultSets = new ArrayList();
	}
	
	/**
	 * 用数据进行解包，异常时解析失败
	 * 
	 * @param packet
	 */
	public ResultSetPacker(byte[] packet) {
	    resultSets = new ArrayList();
		// The field must be set before parsing, because stringLengthAt and readResultSetName index
		// this.packet rather than their argument.
		this.packet = packet;
		try {
			parsed = parsePacket(packet);
		} catch (Exception e) {
			// Any failure, short input included, leaves parsed false. getResultSet then parses
			// again and lets the exception reach the caller.
			parsed = false;
		}
	}
	
	/**
	 * 增加解析结果
	 * @param resultSet 一个新的结果
	 */
	public void addResult(ResultSet resultSet) {
		resultSets.add(resultSet);//加入数组列表
		// datasetCount counts only sets added here or the count read from byte 1 of a parsed
		// packet; Pack writes it and getResultSet bounds indexes against it.
		datasetCount++;
		// A new result makes the cached packet stale; the added sets are read back as they are.
		packed = false;
		parsed = true;
	}
    /**
     * 打包. 如果原来已经有值，直接返回
     * @return 数据包
     */
	public byte[] Pack() throws IOException {
		if(packed) {
			return packet;
		}
		// 打包成功
		if(buildPacket()) {
			packed = true;
			return packet;
		}
		else {
			return null;
		}
	}
	
	public int getDatasetCount() {
		return datasetCount;
	}
	
	/**
	 * 开始打包
	 * @return 返回true表示打包成功，返回false表示失败
	 */
	private boolean buildPacket() throws IOException {
		//存放打包后的数据
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write('!');
		// Placeholder for the set count, overwritten once the array exists.
		bos.write(0);// 数据集个数
		bos.write(3); // version number
		// 如果有结果集  则打包结果集
		for(int i=0; i<resultSets.size(); i++) {
			bos.write(encodeResultSet((ResultSet)resultSets.get(i)));
		}
		
		packet = bos.toByteArray();
		// Only the low 8 bits survive the cast, so 256 sets would be written as 0.
		packet[1]=(byte)datasetCount;

		return true;
	}
	
	/**
	 * 打包一个结果集
	 * @param rs
	 * @return
	 */
	private byte[] encodeResultSet(ResultSet rs) throws IOException {
		//用于存放打包后的结果集
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] tmpBuffer = null;
		
		//如果结果集没有命名,写空串
		if(rs.getResultSetName() == null) {
			// A null name is written as the terminator alone and parses back as an empty string,
			// not null.
			bos.write(SPLIT_V2);
		}
		//有命名
		else {
			//结果集名
			tmpBuffer = rs.getResultSetName().getBytes(charset);
			bos.write(tmpBuffer);
			//加结束符
			bos.write(SPLIT_V2);
		}
		
        //字段个数 -- col
		int nCol = rs.getCol();
		// These ints take four bytes each, which is how parsePacket steps over them: column count,
		// row count, a zero length placeholder, then the return code.
		bos.write(ByteArrayUtil.intToByteArray_C(nCol));
		
		//记录条数 -- row
		bos.write(ByteArrayUtil.intToByteArray_C(rs.getRecordCount()));
		
		//数据集长度 -- resultsetlength
		bos.write(ByteArrayUtil.intToByteArray_C(0));
		
		// 返回码	
		bos.write(ByteArrayUtil.intToByteArray_C(rs.getReturnCode()));
		
		// 拼结果集的元素头
		ArrayList rec = rs.getFields();
		// Each header is name, terminator, one type byte, a four-byte length and one scale byte.
		// write(int) keeps only the low byte of the char type and of the scale.
		for(int i=0; i<nCol; i++) {
			//字段名
			bos.write(((FieldDef)rec.get(i)).getName().getBytes(charset));
			bos.write(SPLIT_V2);
			//字段类型
			bos.write(((FieldDef)rec.get(i)).getType());
			//字段长度
			bos.write(ByteArrayUtil.intToByteArray_C(((FieldDef)rec.get(i)).getLength()));
			//精度
			bos.write(((FieldDef)rec.get(i)).getScale());
		}
		// 拼结果集的所有记录
		rec = rs.getRecords();
		// Values match getFields by index, so each record array needs at least getCol entries.
		for(int i=0; i<rs.getRecordCount(); i++){
			FieldValue[] fv;
			// 取得纪录
			fv = (FieldValue[])rec.get(i);
			// 对每一个字段进行打包
			for(int j=0; j<rs.getCol(); j++) {
				// 如果是字段值是'R'的话，那么先存放长度，再存放内容和结束符
				if(((FieldDef)rs.getFields().get(j)).getType() == 'R') {
					// 先放入字段值长度
					bos.write(ByteArrayUtil.intToByteArray_C(fv[j].getBytes2().length));
					// 后用二进制方式打包
					bos.write(fv[j].getBytes2());
					// A raw value is length-prefixed and still ends with a terminator, which
					// parsePacket skips unread, so its bytes may contain SPLIT_V2.
					bos.write(SPLIT_V2);
				}
				// 非'R'类型
				else {
					// Other values end only at the terminator, so their bytes must not contain
					// SPLIT_V2, or the reader would cut them short.
					bos.write(fv[j].getBytes2());
					// 在字段值结尾放上结束符
					bos.write(SPLIT_V2);
				}
			}
		}
		
		byte bos_byte[]=bos.toByteArray();
		// 17 is the terminator plus the 16 bytes of the four ints. Taking that, and the name
		// length below, away leaves the size of the field headers and records. For the name "AB"
		// and 40 bytes in all, dsl is 23, and 21 is stored at offset 11.
		int dsl=bos_byte.length-17;
		
		// 实际数据集长度
		if(rs.getResultSetName()==null){
			// Offset 9 skips the terminator, the column count and the row count to reach the
			// length placeholder.
			ByteArrayUtil.intToByteArray_C(dsl,bos_byte,9);
			
		}else{
			int nameLength=rs.getResultSetName().getBytes(charset).length;
			ByteArrayUtil.intToByteArray_C(dsl-nameLength,bos_byte,9+nameLength);
		}
	
		return bos_byte;
	}
	
	/**
	 * 分析解包的数据包
	 * @param pk 数据包，一个'!'开头的字节数组
	 * @return 是否成功
	 */
	private boolean parsePacket(byte[] pk) throws ParseErrException {
		int offset = 0;
		int fieldIndex = 0;
		int recordIndex = 0;
		 
		// 清空原结果
		resultSets.clear();
		// A packet under two bytes, or a null one, fails here, before the try that converts errors
		// into ParseErrException. The count comes from this byte, not from how many sets the loop
		// finds.
		datasetCount = ByteArrayUtil.byteToInt(pk[1]);
		  
		// 起始位置  -- 0 为传'!'其次为 '数据集个数'  3下一个数据集的起始位置
		offset = 3;
		// ResultSet
		ResultSet rs = null;
		// 字段值长度
		int valueLength = 0;
		// 一条记录的FieldValue数组
		FieldValue fvs[] = null;
		
		// 解析ResultSet
		try {
			// Sets are read until the bytes run out; no header value tells the loop when to stop.
			while(offset < pk.length){
				rs = new ResultSet();
				// 读取ResultSet的名字,和预定义的长度
				offset += this.readResultSetName(rs, offset);//  为获取结果集名称的长度
				// 字段个数 
				int colCount = ByteArrayUtil.byteArrayToInt_C(pk, offset);
				// 记录条数
				offset += 4;//sizeof(int);
				int rowCount = ByteArrayUtil.byteArrayToInt_C(pk, offset);
				
				rs.setCol(colCount);
				rs.setRow(rowCount);

				offset += 4;//sizeof(int);

                // 数据集长度
				int resultSetLength = ByteArrayUtil.byteArrayToInt_C(pk, offset);
				
				rs.setResultSetLength(resultSetLength);
				offset +=4;//sizeof(int);
				
				// 返回码	
				int returnCode = ByteArrayUtil.byteArrayToInt_C(pk, offset);
				rs.setReturnCode(returnCode);
				offset += 4;//sizeof(int);
				
				// 每个字段头至少占7字节(结束符1 + 类型1 + 长度4 + 精度1)
				if(colCount < 0 || rowCount < 0 || colCount > (pk.length - offset) / 7) {
					// Rejects counts that cannot fit in the bytes left, such as a negative or huge
					// colCount, before any array or loop uses them.
					throw new ParseErrException("解包出错！");
				}
				
				// 处理结果集的字段头
				for(fieldIndex=0; fieldIndex<colCount; fieldIndex++) {
					// 字段名长度
					int ns=this.stringLengthAt(offset);
					// 字段名(不含结束符“\0”)
					String fld_name = null;
					try {
						fld_name = new String(pk, offset, ns-1,charset);
					} catch (Exception e) {
						// Falls back to the platform default charset if gbk is unsupported.
						fld_name = new String(pk, offset, ns-1);
					}
					offset += ns;
				
					// 字段类型
					char fld_type = (char)pk[offset];	//tinyint
					offset++;//sizeof(tinyInt);
					
					// 字段长度
					int fld_len = ByteArrayUtil.byteArrayToInt_C(pk, offset);
					offset += 4;//sizeof(int);
					
					// 字段精度   (tinyint/unsigned tinyInt) -- 1
					int fld_sca = ByteArrayUtil.byteToInt(pk[offset]);
					offset++;//sizeof(tinyInt);
					rs.addField(fld_name, fld_type, fld_len, fld_sca);
				}
				// 每条记录的每个字段至少占1字节
				if(colCount > 0 && rowCount > (pk.length - offset) / colCount) {
					throw new ParseErrException("解包出错！");
				}
				// 保存结果集的数据
				for(recordIndex=0; recordIndex<rowCount; recordIndex++) {
					// 解析一个数据集
					// 生成一个FieldValue数组，每个元素对应一个字段
					fvs = new FieldValue[colCount];
					// 开始逐个解析每个字段
					for(fieldIndex=0; fieldIndex<colCount; fieldIndex++) {
					
						// 二进制变长处理
						if(rs.getFields(fieldIndex).getType() == 'R') {
							// 先确定长度(含结束符)
							valueLength = ByteArrayUtil.byteArrayToInt_C(pk, offset) +1;
							offset += 4;//sizeof(int);
							// For a stored length of -1 or Integer.MAX_VALUE, adding 1 gives 0 or
							// a wrapped negative, both below 1. The second test checks that the
							// content fits.
							if(valueLength < 1 || valueLength - 1 > pk.length - offset) {
								throw new ParseErrException("解包出错！");
							}
							// 存放内容
							byte[]temp = new byte[valueLength-1];
							System.arraycopy(pk, offset, temp, 0, valueLength-1);
							// Moves one past the content to step over the trailing terminator.
							offset += valueLength;
							fvs[fieldIndex] = new FieldValue(temp,rs.getFields(fieldIndex).getType());
						}
						// 非二进制变长处理
						else {
							// 确定字段值长度
							valueLength = this.stringLengthAt(offset);
							

							// 提取字段值
							byte[]temp = new byte[valueLength-1];
							
							// valueLength includes the terminator, so the copy drops it and the
							// offset moves past it.
							System.arraycopy(pk, offset, temp, 0, valueLength-1);
							offset += valueLength;
							
							fvs[fieldIndex] = new FieldValue(temp,rs.getFields(fieldIndex).getType());
						
						}
					}// end for(fieldIndex=0; fieldIndex<colCount; fieldIndex++)
					
					
				    rs.addRecord(fvs);
				}// end for(recordIndex=0; recordIndex<rowCount; recordIndex++)

				resultSets.add(rs);
			}//end	while(offset < pk.length)	
		} catch(Exception e) {
			// Runtime failures, such as stringLengthAt running off the end, leave as
			// ParseErrException. resultSets keeps the sets read before the failure.
			throw new ParseErrException("解包出错！"); 
		}

		parsed = true;
		// Only ever returns true; failure is signalled by the exception.
		return true;
	}
	
	/**
	 * 解包
	 * @param bytes 数据包
	 * @return true解包成功，false失败
	 */
	public boolean unPack(byte[] bytes) throws ParseErrException {
		// Assigned first because the parsing helpers read this field.
		packet = bytes;
		parsed = parsePacket(packet);
		return parsed;
	}
	
	// 读取结果集的名字和长度, 包含结束符
	private int readResultSetName(ResultSet rs, int offset) {
		int i = stringLengthAt(offset);
		try {
			rs.setResultSetName(new String(packet, offset, i - 1, charset) );
		} catch (UnsupportedEncodingException e) {
			rs.setResultSetName(new String(packet, offset, i-1));
		}
		return i;
	}
	
	/*
	 * 解析从offset开始的文本长度,包含结束符的长度
	 * 用于解析1.返回结果长度 2. 字段名长度 3.字段值长度
	 */
	private int stringLengthAt(int offset) {
		int i = 0;
		// Scans with no bound; with no terminator left it throws ArrayIndexOutOfBoundsException,
		// which parsePacket converts.
		while(packet[offset+i] != SPLIT_V2){
			i++;
		}
		i++;//加上'\0'
		return i;
	}
	
	// 得到第index个结果(从0开始)
	public ResultSet getResultSet(int index)throws ParseErrException,OutOfRangeException {
		if(!parsed) {
			// unPack either returns true or throws, so a bad stored packet surfaces here as
			// ParseErrException.
			if(unPack(packet)) {
				if(index >= datasetCount) {
					throw new OutOfRangeException("索引超出结果的范围");
				}
				
				return (ResultSet)resultSets.get(index);
			}
			else
				return null;
		}
		// Bounds against the header count, not resultSets.size(); a negative index fails inside
		// ArrayList.get.
		if(index >= datasetCount) {
			throw new OutOfRangeException("索引超出结果的范围");
		}
		return (ResultSet)resultSets.get(index);
	}
	
	/**
	 * 清空内存
	 */
	public void clear() {
		// Each set is emptied before the list is dropped.
		for(int i=0; i<resultSets.size(); i++) {
			((ResultSet)resultSets.get(i)).clear();
		}
		resultSets.clear();
		datasetCount = 0;
	}

	public int getVersion() {
		// PackService numbering, separate from the 3 written into byte 2 of each packet.
		return PackService.VERSION_2;
	}

	/**
	 * @return Returns the packet.
	 */
	public byte[] getPacket() {
		return packet;
	}

	/**
	 * @param packet The packet to set.
	 */
	public void setPacket(byte[] packet) {
		this.packet = packet;
	}
}

/*
 * Holds a message as tag-id/value pairs in three maps (plain strings, string arrays and raw bytes)
 * and converts it to and from a flat byte buffer. Each tag is written as key '=' value NUL, and
 * array and raw tags are preceded by a length-header tag with the element or byte count, which
 * parseMessage uses to read values that may hold NUL bytes. The put methods and setMsgBodyTag mark
 * the state dirty when they store something. getOutTagBuffer and getAllTagBuffer first pack any
 * pending result sets into the message-body raw tag, then build and cache a buffer; a single state
 * field means only one of the two caches is valid at a time. transferToMesage clears all tags and
 * refills them from a received buffer.
 */
package com.wellebex.esb.data;

import com.wellebex.esb.Packer;
import com.wellebex.esb.exception.PackErrorException;
import com.wellebex.esb.exception.ParseErrException;
import com.wellebex.esb.impl.PackService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EsbMessage {
	/**
	 * Last buffer given to transferToMesage; parseMessage and its helpers read it by index.
	 */
	byte rawMessage[] = null;			// 源消息buffer
	
	/**
	 * putIntTag also stores numbers here as decimal text, which getIntTag parses back.
	 */
	private Map strTags = new HashMap(); // 存放普通类型的tag
	private Map arrayTags = new HashMap();	// 存放字符串数组的tag
	private Map rawTags = new HashMap();	// 存放二进制的tag,其中8的tag存放打包后的结果集
	/**
	 * Result of buildBuffer(false), valid only while bufferState is STATE_OUT_BUILT.
	 */
	private byte outBuffer[] = null;

	/**
	 * Result of buildBuffer(true), valid only while bufferState is STATE_ALL_BUILT.
	 */
	private  byte[] allBuffer = null;
	/**
	 * Collects result sets from setMsgBodyTag until a buffer getter packs them into
	 * TAG_MESSAGE_BODY and sets this back to null.
	 */
	private Packer packer = null;
	
	private static final int STATE_DIRTY = 0;        
	private static final int STATE_OUT_BUILT = 1;     
	private static final int STATE_ALL_BUILT = 2;        
	
	/**
	 * Tells which cached buffer, if any, matches the current tags; each tag change resets it to
	 * STATE_DIRTY so the next getter rebuilds.
	 */
	private int bufferState = STATE_DIRTY;   // 状态标记
	
	private static final char NUL_CHAR = (char) 0;
	private static final char EQUALS_CHAR = '=';
	/**
	 * Charset for plain tag values when writing and parsing; keys, array elements and length
	 * headers use the platform default through getBytes() and new String().
	 */
	private String encoding = "gbk";


	/*****************
	 *** 添加Tag内容 ***
	 ****************/	
	public void putStrTag(String tagId, String strTagValue) {
		// A null id or value is ignored, leaving the tag and the state unchanged.
		if(tagId != null && strTagValue != null){
			strTags.put(tagId, strTagValue);
			bufferState = STATE_DIRTY;
		}
	}

	/**
	 * Stored as decimal text, e.g. 42 becomes "42", so getStrTag returns it as well.
	 */
	public void putIntTag(String tagId, long intTagValue) {
		if(tagId!= null){
			strTags.put(tagId, String.valueOf(intTagValue));
			bufferState = STATE_DIRTY;
		}
	}

	/**
	 * The caller's array itself is stored; changing its elements later does not set the state
	 * dirty.
	 */
	public void putArrayTag(String tagId, String[] arrayTagValue) {
		if(tagId != null && arrayTagValue != null){
			arrayTags.put(tagId, arrayTagValue);
			bufferState = STATE_DIRTY;
		}
	}

	/**
	 * Null arguments are ignored; the byte array is stored as given, not copied.
	 */
	public void putRawdataTag(String tagId, byte[] byteArray) {
		if(tagId != null && byteArray != null){
			rawTags.put(tagId, byteArray);
			bufferState = STATE_DIRTY;
		}
	}

	
	/*****************
	 ** 取出Tag的内容 **
	 ****************/   
	public String getStrTag(String tagId) {
		
		// Returns null both for a missing id and for an id held only as an array or raw tag.
		return strTags.containsKey(tagId) ? (String) strTags.get(tagId) : null;
	}

	
	public long getIntTag(String tagId) {
		// A missing tag gives 0; a non-numeric value throws NumberFormatException.
		return strTags.containsKey(tagId) ? Long.parseLong((String) strTags.get(tagId)) : 0L;
	}

	
	public String[] getArrayTag(String tagId) {
		
		// Returns the stored array itself, not a copy.
		return arrayTags.containsKey(tagId) ? (String[]) arrayTags.get(tagId) : null;
	}

	
	public byte[] getRawdataTag(String tagId) {
		
		return rawTags.containsKey(tagId) ? (byte[]) rawTags.get(tagId) : null;
	}

	
	/****************
	 ** 清除Tag    **
	 ****************/
	public boolean removeTag(String tagId) {
		// Checks the maps in order string, array, raw, and removes only the first match.
		bufferState = STATE_DIRTY;
		// The state is already dirty here, even when nothing matches and false is returned.
		if (strTags.containsKey(tagId)) {
			strTags.remove(tagId);
			return true;
		} else if (arrayTags.containsKey(tagId)) {
			arrayTags.remove(tagId);
			return true;
		} else if (rawTags.containsKey(tagId)) {
			rawTags.remove(tagId);
			return true;
		} else {
			return false;
		}

	}

	/** 
	 * 取不含101~198号Tag的消息交换缓冲
	 */
	public byte[] getOutTagBuffer() throws IOException, PackErrorException {
		// The cache is reused only if nothing changed since it was built; after getAllTagBuffer
		// the state is STATE_ALL_BUILT, so this rebuilds.
		if(bufferState == STATE_OUT_BUILT){
			return outBuffer;
		} else {
			outBuffer = null;
		}
		//如果打包器不为空,就把数据打包
		if(packer != null)
		{
			// Pending result sets become the message-body raw tag, replacing a body put earlier;
			// clearing packer makes later setMsgBodyTag calls start a new packer.
			putRawdataTag(Tagdef.TAG_MESSAGE_BODY,packer.Pack());
			packer = null;
		}
		
		//生成缓冲
		outBuffer = buildBuffer(false);
		// Set after putRawdataTag, which had marked the state dirty again.
		bufferState = STATE_OUT_BUILT;
		return outBuffer;

	}
	
	/** 将普通数据Tag写入缓冲
	 *  */
	private void writeStrTags(ByteArrayOutputStream buff,boolean isall) throws IOException{
		
		// The bounds are exclusive, so tags 101 to 198 are skipped when isall is false. This parses
		// every tag name as an int, so a non-numeric tag name throws NumberFormatException in that
		// mode.
		int indbegin = Integer.parseInt(Tagdef.INTERNAL_TAG_BEGIN);
		int indend = Integer.parseInt(Tagdef.INTERNAL_TAG_END);
		// Keys come out in HashMap order, so the order of tags in the buffer is not fixed;
		// parseMessage only needs each length header to sit right before its tag.
		for (Iterator t = strTags.keySet().iterator(); t.hasNext();) {
			int tind = 0;
			String tagName = (String) t.next();
			if(!isall)
			{
				tind  = Integer.parseInt(tagName);
				if(tind> indbegin&&tind<indend)
					continue;
			}
			String tagValue = (String) strTags.get(tagName);
			// Values are written with the encoding field, the one parseMessage decodes them with.
			buff.write(tagName.getBytes());
			buff.write(EQUALS_CHAR);
			buff.write(tagValue.getBytes(this.encoding));
			// The NUL ends the value, so a plain value containing NUL would be cut short when
			// parsed.
			buff.write(NUL_CHAR);
		}

	}
	/** 将字符串数组Tag写入缓冲
	 * @throws {@link IOException}
	 * */
	private void writeArrayTags(ByteArrayOutputStream buff,boolean isall) throws IOException{
		// Tags 101 to 198 are skipped when isall is false, with the same bounds as writeStrTags.
		int indbegin = Integer.parseInt(Tagdef.INTERNAL_TAG_BEGIN);
		int indend = Integer.parseInt(Tagdef.INTERNAL_TAG_END);
		for (Iterator t = arrayTags.keySet().iterator(); t.hasNext();) {
			int tind = 0;
			String tagName = (String) t.next();
			if(!isall)
			{
				tind =  Integer.parseInt(tagName);
				if(tind> indbegin&&tind<indend)
					continue;
			}
			String[] tagValue = (String[]) arrayTags.get(tagName);
			// The count header goes right before the array tag so parseMessage knows how many
			// NUL-ended elements follow.
			buff.write(Tagdef.TAG_ARRAYLEN.getBytes());
			buff.write(EQUALS_CHAR);
			buff.write(String.valueOf(tagValue.length).getBytes());
			buff.write(NUL_CHAR);
			buff.write(tagName.getBytes());
			buff.write(EQUALS_CHAR);
			for (int i = 0; i < tagValue.length; i++) {
				//数组元素为空时只写入分隔符
				if(tagValue[i]!=null&&!"".equals(tagValue[i]))
					buff.write(tagValue[i].getBytes());
				buff.write(NUL_CHAR);
			}
		}

	}
	
	/** 将二进制数据Tag写入缓冲
	 * @throws {@link IOException}
	 * */
	private void writeRawTags(ByteArrayOutputStream buff,boolean isall) throws IOException{
		// Same 101 to 198 filter as writeStrTags.
		int indbegin = Integer.parseInt(Tagdef.INTERNAL_TAG_BEGIN);
		int indend = Integer.parseInt(Tagdef.INTERNAL_TAG_END);
		for (Iterator t = rawTags.keySet().iterator(); t.hasNext();) {
			int tind = 0;
			String tagName = (String) t.next();
			if(!isall)
			{
				tind = Integer.parseInt(tagName);	
				if(tind> indbegin&&tind<indend)
					continue;
			}
			byte[] tagValue = (byte[]) rawTags.get(tagName);
			// The byte-count header lets parseMessage copy the value by length, so raw values may
			// contain '=' and NUL.
			buff.write(Tagdef.TAG_RAWDATALEN.getBytes());
			buff.write(EQUALS_CHAR);
			buff.write(String.valueOf(tagValue.length).getBytes());
			buff.write(NUL_CHAR);
			buff.write(tagName.getBytes());
			buff.write(EQUALS_CHAR);
			buff.write(tagValue);
			// parseMessage steps over this NUL with realPosition + 2 + length.
			buff.write(NUL_CHAR);
		}

	}
	
	/**
	 * 按段格式,依此写入各数据段形成缓冲类
	 * @param isall 是否包含101~198号Tag
	 * @return 生成的缓冲
	 * @throws {@link IOException}
	 */
	private byte[] buildBuffer(boolean isall) throws IOException {
		//可以存储所有的数据信息
		ByteArrayOutputStream buff = new ByteArrayOutputStream();

		//将所有的数据信息依次存入缓冲中
		writeStrTags(buff,isall);
		writeArrayTags(buff,isall);
		writeRawTags(buff,isall);


		return buff.toByteArray();
	}
	
	/**
	 * 将所有的数据标记存入到缓冲中
	 * @throws {@link IOException}
	 * */
	public byte[] getAllTagBuffer() throws IOException, PackErrorException {
		// Same caching as getOutTagBuffer but with tags 101 to 198 included; both share
		// bufferState, so alternating the two getters rebuilds each time.
		if(bufferState == STATE_ALL_BUILT){
			return allBuffer;
		} else {
			allBuffer = null;
		}
		//如果打包器不为空,就把数据打包
		if(packer != null)
		{
			putRawdataTag(Tagdef.TAG_MESSAGE_BODY,packer.Pack());
			packer = null;
		}
		allBuffer = buildBuffer(true);
		bufferState = STATE_ALL_BUILT;
		return allBuffer;
		
	}

	/*****************
	 ** 消息打印常用 **
	 ****************/
	public boolean isError() {
		// A missing return-code tag counts as no error; any other value than RT_ERR_NONE counts as
		// an error.
		String tag = getStrTag(Tagdef.TAG_RETURN_CODE);
		// 错误标志tag
		if (tag != null && !tag.equals(Tagdef.RT_ERR_NONE)) {
			return true;
		} else {
			return false;
		}

	}

	public String getErrorInfo() {
		// Returns null when there is no error, even if an error-info tag is present.
		if (isError()) {
			return getStrTag(Tagdef.TAG_ERROR_INFO);
		} else {
			return null;
		}
	}
	
	/**
	 * 函数：public boolean isHeart(byte[] m) 函数说明：判断一条消息是否为心跳消息
	 * 使用范围：外部程序使用
	 * @param m
	 * @return boolean
	 * @throws ParseErrException 
	 */
	public boolean isHeart(byte[] m) throws ParseErrException {
		try {
			// Parsing replaces all tags of this message with those in m; a null m clears them and
			// the method returns false.
			this.transferToMesage(m);
		} catch (Exception e) {
			throw new ParseErrException("心跳消息解析失败！");
		}
		String messtype = this.getStrTag(Tagdef.TAG_PACKET_TYPE);
		String subType = this.getStrTag(Tagdef.TAG_FUNCTION_ID);
		// 消息类型2、子类型33为心跳包
		if (messtype == null || subType == null) {

			return false;
		}
		if (messtype.equals(Tagdef.INTERNAL_REQUEST_PACKET) && subType.equals(Tagdef.FUNCTION_T2_HEARTBEAT)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 函数：public boolean transferToMesage(byte[] m) 函数说明：把二进制的消息转换成数据标记
	 * 
	 * @param m
	 * @return boolean
	 * @throws ParseErrException 
	 */
	public boolean transferToMesage(byte[] m) throws ParseErrException {
		// The maps are cleared before the null check, so a null input still empties the message
		// and returns false.
		strTags.clear();
		arrayTags.clear();
		rawTags.clear();
		bufferState = STATE_DIRTY;
		if (m == null)
			return false;
		// Kept so the parse helpers can index into it.
		rawMessage = m;
		//解析数据
		try {
			// If parsing fails part way, tags read before the bad one stay in the maps, and the
			// cause is replaced by ParseErrException.
			parseMessage();
		} catch (Exception e) {
			throw new ParseErrException("消息解析失败！");
		}

		return true;
	}


	private void parseMessage() throws Exception {

		// Example: the bytes "12=ab" plus NUL give position 2, key "12", tokenLength 3, value "ab"
		// and nextIndex 6, the end of the buffer.
		int nextIndex = 0;
		// 如果消息为空，则不处理，直接返回
		if (rawMessage == null)
			return;
		// 循环处理所有的参数
		while (nextIndex < rawMessage.length) {
			//取包标记和数据的分隔标记 "=" 的位置
			int position = indexOfEquals(nextIndex);
			//取包标记
			String tagid = readKey(position);
			
			// A raw tag's header gives n; after the real key and '=' exactly n bytes are copied,
			// not searched up to a NUL.
			if (Tagdef.TAG_RAWDATALEN.equals(tagid)) {
				//长度数据到消息结束为止的长度
				int vals = tokenLength(position);
				//由字节数组转成字符串,再转成数据长度数字
				int length = Integer.parseInt(new String(readValue(position, vals)));
				//取真正数据包标记 "=" 的位置
				int realPosition = indexOfEquals(position + vals + 1);
				//取真正包标记,由字节数组转成字符串
				String tag = readKey(realPosition);
				// Rejects a negative count, a missing '=' or a count past the buffer; e.g. with 20
				// bytes and '=' at 10, at most 9 value bytes are allowed.
				if (length < 0 || realPosition < 0 || length > rawMessage.length - realPosition - 1)
					throw new IndexOutOfBoundsException();
				byte values[] = new byte[length];
				System.arraycopy(rawMessage, realPosition + 1, values, 0, length);
				//保存到二进制tag集合里
				rawTags.put(tag, values);
				//由于value放在了字节数组中,所以移到数组的最后位置 长度加右侧两个分隔标记 "=","NUL"
				nextIndex = realPosition + 2 + values.length;
				continue;
			}
			// Array elements are decoded with the platform default charset, matching
			// writeArrayTags, not with the encoding field.
			if (Tagdef.TAG_ARRAYLEN.equals(tagid))//字符串数组标记
			{			 
				// 取数组里字符串的数量
				int vals = tokenLength(position);
				int length = Integer.parseInt(new String(readValue(position, vals)));
				int realPosition = indexOfEquals(position + vals + 1);
				String tag = readKey(realPosition);//获取真正的数组id
				// Count 3 over "x=" then a, NUL, NUL, b, NUL returns those 5 bytes after '=', and
				// nextIndex lands just past the last NUL.
				byte values[] = readArrayBytes(realPosition, length);
				// split with -1 keeps empty elements at the end; the count written in the header
				// cuts off the empty string after the last separator.
				String arrays[] = Arrays.copyOf(new String(values).split("\0", -1), length);
				// 标记数组
				arrayTags.put(tag, arrays);
				nextIndex = realPosition + 1 + values.length;
				continue;
			}
			// 普通标记
			
			int vals = tokenLength(position);
			// Any other key is a plain tag decoded with the encoding field; a repeated key
			// overwrites the earlier value.
			strTags.put(tagid, new String(readValue(position, vals),this.encoding));
			nextIndex = position + 1 + vals;
		}
	}

	/**
	 * 函数：private int indexOfEquals(int start) 函数说明：查找包标记和数据之间的分割标记EQUALS_CHAR
	 * 使用范围：parseMessage 使用
	 * 
	 * @param start
	 * @return int
	 */
	private int indexOfEquals(int start) {
		// -1 means no '=' between start and the buffer end.
		int result = -1;
		for (int i = start; i < rawMessage.length; i++) {
			if (rawMessage[i] != EQUALS_CHAR)
				continue;
			result = i;
			break;
		}

		return result;
	}

	/**
	 * 函数：private int tokenLength(int start) 函数说明：获取消息标记的长度 使用范围：parseMessage 使用
	 * 
	 * @param start
	 * @return int
	 */
	private int tokenLength(int start) {
		// Counts from start to the next NUL, so the result is the value length plus one: '=' at 2
		// and NUL at 5 give 3. With no NUL it stops at the buffer end.
		int i;
		for (i = start + 1; i < rawMessage.length; i++) {
			if (rawMessage[i] == NUL_CHAR) {
				return i - start;
			}
		}

		return i - start;
	}

	/**
	 * 函数：private byte[] readValue(int start, int length) 函数说明：获取包中的数据 使用范围：parseMessage
	 * 使用
	 * 
	 * @param start
	 * @param length
	 * @return byte[]
	 */
	private byte[] readValue(int start, int length) {
		// When the length from tokenLength ends on the NUL, the NUL is dropped: start 2, length 3
		// copies the 2 bytes at 3 and 4.
		if (rawMessage[start + length] == NUL_CHAR) {
			byte r[] = new byte[length - 1];
			System.arraycopy(rawMessage, start + 1, r, 0, length - 1);
			return r;
		} else {
			byte r[] = new byte[length];
			System.arraycopy(rawMessage, start + 1, r, 0, length);
			return r;
		}
	}

	/**
	 * 函数：private String readKey(int start) 函数说明：获取包的标记 使用范围：parseMessage 使用
	 * 
	 * @param start
	 * @return String
	 */
	private String readKey(int start) {
		int i = -1;
		// Scans back from the '=' to the previous NUL; if none is found i ends at -1 and the key
		// starts at index 0.
		for (i = start - 1; i >= 0; i--) {
			if (rawMessage[i] == NUL_CHAR)
				break;
		}
		// 保存在字节数组中
		byte value[];
		if (i != 0) {
			value = new byte[start - i - 1];
			System.arraycopy(rawMessage, i + 1, value, 0, start - i - 1);
			return new String(value);
		} else {
			value = new byte[start];
			System.arraycopy(rawMessage, 0, value, 0, start);
			return new String(value);
		}

	}

	/**
	 * 函数：private byte[] readArrayBytes(int start, int length) 函数说明：从数组标记中获取总共的数据
	 * 使用范围：parseMessage 使用
	 * 
	 * @param start
	 * @param length
	 * @return byte[]
	 */
	private byte[] readArrayBytes(int start, int length) {
		int totalLength = 0;
		int strLength = 0;
		int currentstart = start;
		// Each pass measures one element plus its NUL, starting at the '=' and then at each
		// element's NUL, so totalLength covers all elements and separators.
		for (int i = 0; i < length; i++) {
			if (currentstart < 0 || currentstart >= rawMessage.length)
				throw new IndexOutOfBoundsException();
			strLength = tokenLength(currentstart);
			totalLength += strLength;
			currentstart = start + totalLength;
		}
		byte r[] = new byte[totalLength];
		System.arraycopy(rawMessage, start + 1, r, 0, totalLength);
		return r;
	}

	public void prepare(String messageType, String subMessageType) {

		// Both ids must be decimal text or Integer.parseInt throws NumberFormatException; "02" is
		// stored as "2".
		putIntTag(Tagdef.TAG_PACKET_TYPE, Integer.parseInt(messageType));
		putIntTag(Tagdef.TAG_FUNCTION_ID, Integer.parseInt(subMessageType));

		return;
	}
	
	
	
	public void printAllTag(){
			// Prints to standard output: plain tags, then arrays with index-numbered non-empty
			// elements, then raw tags decoded with the platform default charset.
			for (Iterator itr = strTags.keySet().iterator(); itr.hasNext();) {
				String tagName = (String) itr.next();
				String tagValue = (String) strTags.get(tagName);
				System.out.println(tagName + ": " + tagValue);
				
			}
			System.out.println();
			
			for (Iterator itr = arrayTags.keySet().iterator(); itr.hasNext();) {
				String tagName = (String) itr.next();
				System.out.println(tagName + ": ");
				String[] tagValue = (String[]) arrayTags.get(tagName);
				for (int i = 0; i < tagValue.length; i++) {
					// The if covers only the print; println runs for every element, so empty
					// elements still give a blank line.
					if(tagValue[i]!=null&&!"".equals(tagValue[i]))
						System.out.print(i + ": "+tagValue[i]);
						System.out.println();
				}
				System.out.println();
			}
			for (Iterator itr = rawTags.keySet().iterator(); itr.hasNext();) {
				String tagName = (String) itr.next();
				byte[] tagValue = (byte[]) rawTags.get(tagName);
				System.out.println(tagName + ": " + new String(tagValue));
			}
			System.out.println();
	}
	

	
	/****************
	 ** 结果集封包 **
	 ****************/
	
	
	/**
	 * 将结果集加入打包器,取缓冲时打包到8号tag中
	 * @param rst
	 * @param vernum
	 * @return
	 */
	public boolean setMsgBodyTag(ResultSet rst, int vernum){
		// 结果集打包
		if(packer == null){
			// vernum is read only when no packer exists yet, and any value other than VERSION_1
			// selects VERSION_2; later calls add to the existing packer whatever version they
			// pass.
			if(PackService.VERSION_1 == vernum)
				packer = PackService.getPacker(PackService.VERSION_1);
			else
			    packer = PackService.getPacker(PackService.VERSION_2);
		}
			
		// Result sets pile up here until a buffer getter calls Pack.
		packer.addResult(rst);
		bufferState =  STATE_DIRTY;
		return true;
	}
	
	/**
	 * 将多个结果集加入打包器,取缓冲时打包到8号tag中
	 * @param rst
	 * @return
	 */
	public boolean setMsgBodyTag(ResultSet[] rst){
		
		// VERSION_2 is used only when creating a packer; an existing one, possibly VERSION_1, is
		// reused.
		if(packer == null)
				packer = PackService.getPacker(PackService.VERSION_2);
			
		for(int i =0; i < rst.length;i++)
			packer.addResult(rst[i]);
		
		bufferState = STATE_DIRTY;
		return true;
	}
	
	
	public boolean setRouterInfoTag(String[] routeInfo)
	{
		// A null routeInfo is ignored by putArrayTag, so any earlier route info stays, yet true is
		// returned.
		putArrayTag(Tagdef.TAG_ROUTE_INFO,routeInfo);
		bufferState = STATE_DIRTY;
		return true;
	}
	
	//将一个请求消息的消息标记改成相应的答复包，其他路径类标记往返保持一致
	public boolean changeReq2AnsMessage()
	{
		// A missing packet-type tag reads as 0, so the message becomes type 1.
		long messageType = this.getIntTag(Tagdef.TAG_PACKET_TYPE);
		// Only the low 4 bits pick the reply type: 0 becomes 1 and 2 becomes 3; the higher bits are
		// kept. Example: 0x0112 becomes 0x0113.
		int bmesType = (int)(messageType & 0x0f);     

		//将原来的消息标记给出答复消息的消息标记
		if (bmesType == 0){ 
			messageType = (messageType & 0xfffffff0) | 0x01;
		}
		else if (bmesType == 2) {
			messageType = (messageType & 0xfffffff0) | 0x03;
		} else {
			return false;
		}
		this.putIntTag(Tagdef.TAG_PACKET_TYPE,messageType);
		// TTL and live time are changed only when present; absent ones are not added.
		if (this.isExist(Tagdef.TAG_TTL))
			this.putIntTag(Tagdef.TAG_TTL,16);
		//不足10时置为10
		if (this.isExist(Tagdef.TAG_LIVE_TIME)&&this.getIntTag(Tagdef.TAG_LIVE_TIME)<10)
			this.putIntTag(Tagdef.TAG_LIVE_TIME,10);
		// The sender path becomes the reply's route info; if it is absent, getArrayTag gives null
		// and the old route info is left as it was.
		this.setRouterInfoTag(this.getArrayTag(Tagdef.TAG_SENDER_PATH));
		this.removeTag(Tagdef.TAG_SENDER_PATH);
		
		return true;
	}
	
	/**
	 * 判断标记是否存在
	 * @param tagid
	 * @return
	 */
	public boolean isExist(String tagid)
	{
		if (strTags.containsKey(tagid))
			return true;
		if (arrayTags.containsKey(tagid))
			return true;
		if (rawTags.containsKey(tagid))
			return true;
		
		return false;
	}
	//设置编码方式
	public void setEncode(String encoding)
	{
		// Affects how plain values are written and parsed, but does not mark the state dirty, so a
		// cached buffer keeps the old encoding until a tag changes.
		this.encoding = encoding ;
	}

}

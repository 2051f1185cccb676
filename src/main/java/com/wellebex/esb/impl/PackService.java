/*
 * Chooses the Packer by version: ResultSetPacker2 for version 1, and ResultSetPacker for every
 * other number.
 */
package com.wellebex.esb.impl;

import com.wellebex.esb.Packer;

/**
 * 打包解包实现
 */
public class PackService {
	
	// 版本1
	public static final int VERSION_1 =1;
	
	// 版本2
	public static final int VERSION_2 =2;
	
	
	
	public static Packer getPacker(int ver) {
		if(ver == VERSION_1) {
			return new ResultSetPacker2();
		}
		// 其他版本按版本2处理
		return new ResultSetPacker();
	}
	
	public static Packer getPacker(byte[] bs) {
		int ver= getVersion(bs);
		if(ver == VERSION_1) {
			return new ResultSetPacker2(bs);
		}
		return new ResultSetPacker(bs);
	}
	
	public static int getVersion(byte[] bs) {
		// Bytes are signed, so 0x80 and above count as negative; a packet starting with '!' (0x21)
		// gets version 2.
		if(bs[0]>=0x30 || bs[0]==0x20) {
			return VERSION_1;
		}
		return VERSION_2;
	}
}

/*
 * Checked exception; ResultSetPacker.parsePacket throws it for any malformed packet.
 */
package com.wellebex.esb.exception;

/**
 * 数据解包时的异常
 */
public class ParseErrException extends Exception{

	public ParseErrException(String msg) {
		super(msg);
	}

}

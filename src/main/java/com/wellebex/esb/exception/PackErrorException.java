/*
 * Checked exception with a message only, for failures while packing.
 */
package com.wellebex.esb.exception;

/**
 * 数据打包时的异常
 */
public class PackErrorException extends Exception {

	public PackErrorException(String msg) {
		super(msg);
	}

}

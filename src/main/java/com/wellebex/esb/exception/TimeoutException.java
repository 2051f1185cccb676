/*
 * Checked, message-only exception with a fixed serialVersionUID for serialization compatibility.
 */
package com.wellebex.esb.exception;

/**
 * 超时异常
 *
 */
public class TimeoutException extends Exception {

	private static final long serialVersionUID = 2353500633269511697L;

	public TimeoutException(String msg) {
		super(msg);
	}
}

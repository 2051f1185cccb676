/*
 * Message-only checked exception; it carries no length values itself.
 */
package com.wellebex.esb.exception;

public class OutOfLengthException extends Exception{

	public OutOfLengthException(String msg) {
		super(msg);
	}

}

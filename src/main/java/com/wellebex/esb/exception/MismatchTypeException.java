/*
 * A message-only checked exception, declared or caught by callers.
 */
package com.wellebex.esb.exception;

public class MismatchTypeException extends Exception {

	public MismatchTypeException(String msg) {
		super(msg);
	}

}

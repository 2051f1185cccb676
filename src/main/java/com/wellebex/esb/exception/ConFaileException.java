/*
 * A message-only checked exception; it adds no fields or behaviour.
 */
package com.wellebex.esb.exception;

public class ConFaileException extends Exception{

	public ConFaileException(String msg) {
		super(msg);
	}

}

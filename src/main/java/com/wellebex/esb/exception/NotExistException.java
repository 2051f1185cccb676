/*
 * Checked exception with only a message and no added state.
 */
package com.wellebex.esb.exception;

public class NotExistException extends Exception {

	public NotExistException(String msg){
		super(msg);
	}
}

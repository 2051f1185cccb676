/*
 * Checked exception wrapping a message string, with no cause attached.
 */
package com.wellebex.esb.exception;

public class KeyExistException extends Exception {

	public KeyExistException(String msg){
		super(msg);
	}
}

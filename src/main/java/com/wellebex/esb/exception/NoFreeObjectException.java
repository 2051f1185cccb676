/*
 * Checked exception that passes its message straight to Exception.
 */
package com.wellebex.esb.exception;

public class NoFreeObjectException extends Exception {

	public NoFreeObjectException(String msg) {
		super(msg);
	}

}

/*
 * Checked exception that carries only a message; callers must catch it.
 */
package com.wellebex.esb.exception;

public class AnsMismatchException extends Exception {

	public AnsMismatchException(String msg) {
        super(msg);
	}

}

/*
 * Checked exception that holds just a message and needs handling.
 */
package com.wellebex.esb.exception;

public class LogInitException extends Exception {

	public LogInitException(String msg) {
        super(msg);
	}

}

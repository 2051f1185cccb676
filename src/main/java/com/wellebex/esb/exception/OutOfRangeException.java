/*
 * Checked exception; ResultSetPacker.getResultSet throws it when an index reaches the count.
 */
package com.wellebex.esb.exception;

public class OutOfRangeException extends Exception {

	public OutOfRangeException(String msg) {
		super(msg);
	}

}

/*
 * Stand-in for Ada Framework's exception: a database operation failed.
 */
package com.mobandme.ada.exceptions;

public class AdaFrameworkException extends Exception {
	public AdaFrameworkException(Throwable cause) {
		super(cause);
	}
}

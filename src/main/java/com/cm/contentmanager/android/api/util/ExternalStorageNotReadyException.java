/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.cm.contentmanager.android.api.util;

public class ExternalStorageNotReadyException extends Exception {
	
	/**
	 * A fixed serialization version stops recompiling from changing the class's serialized
	 * identity.
	 */
	private static final long serialVersionUID = 1L;

	public ExternalStorageNotReadyException() {
		super();
	}
	
	public ExternalStorageNotReadyException(String message) {
		super(message);
	}
	
	public ExternalStorageNotReadyException(Throwable throwable) {
		super(throwable);
	}
	
	public ExternalStorageNotReadyException(String message, Throwable throwable) {
		super(message, throwable);
	}

}

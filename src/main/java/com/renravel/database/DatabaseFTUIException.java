/*
 * Checked exception that ContentDatabaseManager.updateWithURL throws when the device has no
 * connection and no downloaded database exists in the cache directory.
 */
package com.renravel.database;

public class DatabaseFTUIException extends Exception {
	private static final long serialVersionUID = 1557681038576902428L;

	public DatabaseFTUIException() {
		super();
	}

	public DatabaseFTUIException(String detailMessage) {
		super(detailMessage);
	}

	public DatabaseFTUIException(Throwable throwable) {
		super(throwable);
	}

	public DatabaseFTUIException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}

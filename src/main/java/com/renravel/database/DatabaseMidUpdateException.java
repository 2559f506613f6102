package com.renravel.database;

/**
 * An exception thrown when an update to the database has been requested when an update is already in progress.
 */
public class DatabaseMidUpdateException extends Exception {
	private static final long serialVersionUID = 313030955657782445L;

	public DatabaseMidUpdateException() {
		super();
	}

	public DatabaseMidUpdateException(String detailMessage) {
		super(detailMessage);
	}

	public DatabaseMidUpdateException(Throwable throwable) {
		super(throwable);
	}

	public DatabaseMidUpdateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}

/*
 * Checked exception that updateWithURL throws when offline with a cached download present. It is
 * also passed to onUpdateFail when a corrupt download leaves the old database in place.
 */
package com.renravel.database;

public class DatabaseUpdateException extends Exception {
	private static final long serialVersionUID = -6996482036250126915L;

	public DatabaseUpdateException() {
		super();
	}

	public DatabaseUpdateException(String detailMessage) {
		super(detailMessage);
	}

	public DatabaseUpdateException(Throwable throwable) {
		super(throwable);
	}

	public DatabaseUpdateException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}

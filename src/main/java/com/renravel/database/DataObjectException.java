package com.renravel.database;

/**
 * A DataObjectException is thrown when exceptions occur while manipulating DataObjects.
 * They're frequently wrappers for SQLException objects, but not always, for example when
 * a DAO instance is unable to map the database columns for a row to properties on the resulting
 * DataObject.
 */
public class DataObjectException extends Exception {
	private static final long serialVersionUID = 4732731034701425829L;

	/**
	 * Constructor.
	 */
	public DataObjectException() {
	}

	/**
	 * Constructor.
	 * @param detailMessage
	 * @param throwable
	 */
	public DataObjectException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Constructor.
	 * @param detailMessage
	 */
	public DataObjectException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor.
	 * @param throwable
	 */
	public DataObjectException(Throwable throwable) {
		super(throwable);
	}

}

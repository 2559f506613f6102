package com.renravel.database;

/**
 * A base class for handling common features of DataObject-type classes.  
 */
public abstract class AbstractDataObject {
	/**
	 * Subclasses retain a reference to the master DatabaseManager.
	 */
	protected DatabaseManager databaseManager = null;
	
	/**
	 * AbstractDataObject subclasses must implement a constructor that takes a
	 * DatabaseManager as its only parameter, which will be retained in the databaseManager instance variable.
	 */
	public AbstractDataObject(DatabaseManager dbManager) {
		// The manager is stored as given; a null here is not rejected.
		databaseManager = dbManager;
	}
}

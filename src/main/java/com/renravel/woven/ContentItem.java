/*
 * Holds one content row read from a SQLite cursor so lists and the detail screen can show it. The
 * cursor constructor copies each named column into a field and falls back to a default when a read
 * fails. Getters expose the fields. The parent and detail start out null; setParent links a parent
 * item later.
 */
package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;

import com.renravel.database.DatabaseManager;

/**
 * A holder of ContentItem data from the database.
 */
public class ContentItem
{
	private static final String TAG = "ContentItem";

	
	protected int pk;
    protected int parent_fk;
    protected ContentItem parent;
    protected int detail_fk;
    protected ContentItemDetail detail;
    protected String componentType;
    protected String appUniqueKey;
    protected String title;
    protected String subtitle;
    protected byte iconData[];
    protected String iconUrl;
    protected int displayOrder;
    protected String formatterName;
    protected String extraData;
    protected String databaseUrl;
    protected String tags;
    protected String keywords;

    /**
     * Starts at -1, and the cursor constructor does not read any time column.
     */
    protected long time = -1;

    public int listItemType = 0;	

    protected DatabaseManager databaseManager;
    
	
	/**
	 * Leaves every field at its Java default (null or 0), except time at -1 and listItemType at 0.
	 */
	public ContentItem()
	{
		
	}

	
    /**
     * Each column is read in its own try, so a missing or unreadable column falls back to its
     * default without affecting the others. A column the query did not select has index -1, and
     * reading it throws, which is why pk becomes 0 in that case. A string column holding SQL NULL
     * reads as null rather than the empty default.
     */
    public ContentItem( SQLiteCursor row ) {
        int idx;

        try {
        	idx = row.getColumnIndex( "id" );
        	pk = row.getInt( idx );
        } catch( Exception e ) {
            pk = 0;
        }
        
        try {
        	idx = row.getColumnIndex( "parent_fk" );
            parent_fk = row.getInt( idx );
        }
        catch( Exception e ) {
            parent_fk = 0;
        }
        // Neither the parent nor the detail is loaded from the row; only their keys are kept, and
        // setParent links the parent afterwards.
        parent = null;
        

        try {
        	idx = row.getColumnIndex( "detail_fk" );
            detail_fk = row.getInt( idx );
        }
        catch( Exception e ) {
            detail_fk = 0;
        }
        detail = null;

        try {
        	idx = row.getColumnIndex( "component_type" );
            componentType = row.getString( idx );
        }
        catch( Exception e ) {
            componentType = "";
        }

        try {
        	idx = row.getColumnIndex( "app_unique_key" );
            appUniqueKey = row.getString( idx );
        }
        catch( Exception e ) {
            appUniqueKey = "";
        }

        try {
        	idx = row.getColumnIndex( "title" );
            title = row.getString( idx );
        }
        catch( Exception e ) {
            title = "";
        }

        try {
        	idx = row.getColumnIndex( "subtitle" );
            subtitle = row.getString( idx );
        }
        catch( Exception e ) {
            subtitle = "";
        }

        try {
        	idx = row.getColumnIndex( "icon_data" );
            // The empty array is the fallback only when the read throws; a NULL blob leaves
            // iconData null.
            iconData = row.getBlob( idx );
        }
        catch( Exception e ) {
            iconData = new byte[0];
        }

        try {
        	idx = row.getColumnIndex( "icon_url" );
            iconUrl = row.getString( idx );
        }
        catch( Exception e ) {
            iconUrl = "";
        }

        try {
        	idx = row.getColumnIndex( "display_order" );
            displayOrder = row.getInt( idx );
        } catch( Exception e ) {
            displayOrder = 0;
        }

        try {
        	idx = row.getColumnIndex( "formatter_name_fk" );
            // Read as text. ContentItemDetailActivity looks up a formatter by this name and uses
            // its default formatter when the name is null or empty.
            formatterName = row.getString( idx );
        } catch( Exception e ) {
            formatterName = "";
        }

        try {
        	idx = row.getColumnIndex( "extra_data" );
        	// The blob is decoded with the platform default charset. A NULL blob gives null, while
        	// a failed read gives the empty string.
        	byte data[] = row.getBlob( idx );
        	extraData = ( data != null ) ? new String(data) : null;
        } catch( Exception e ) {
            extraData = "";
        }

        // These three columns test for index -1 instead of catching, so an absent column gives
        // null. Because there is no try here, any other exception from the cursor leaves the
        // constructor.
        idx = row.getColumnIndex( "database_url" );
        databaseUrl = idx != -1 ? row.getString(idx) : null;

        idx = row.getColumnIndex( "tags" );
        tags = idx != -1 ? row.getString(idx) : null;

        idx = row.getColumnIndex( "keywords" );
        keywords = idx != -1 ? row.getString(idx) : null;
    }

    public int getPrimaryKey() {
		return pk;
	}


	public int getParentFk() {
		return parent_fk;
	}
	
	public void setParent(ContentItem item)
	{
		parent = item;
	}

	public int getDetailFk() {
		return detail_fk;
	}


	public String getComponentType() {
		return componentType;
	}


	public String getAppUniqueKey() {
		return appUniqueKey;
	}


	public String getTitle() {
		return title;
	}


	public String getSubtitle() {
		return subtitle;
	}


	/**
	 * Returns the array held by this item, so changes a caller makes to it are seen by the item.
	 */
	public byte[] getIconData() {
		return iconData;
	}


	public String getIconUrl() {
		return iconUrl;
	}


	public String getFormatterName() {
		return formatterName;
	}

	/**
	 * Replaces the name read from the row, which changes the formatter the detail activity picks
	 * for this item.
	 */
	public void setFormatterName(String name) {
		formatterName = name;
	}

	

	public String getTags() {
		return tags;
	}


	public String getKeywords() {
		return keywords;
	}


	public String getExtraData() {
		return extraData;
	}


	public int getDisplayOrder() {
		return displayOrder;
	}


	public String getDatabaseUrl() {
		return databaseUrl;
	}
}

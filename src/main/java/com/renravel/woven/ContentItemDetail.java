/*
 * Holds the detail fields of a content item read from one cursor row. The constructor first gives
 * each field except imageData a default. It then reads each column named by the COLUMN_ constants
 * in its own try, so an absent or unreadable column keeps its default. The fields are public and
 * can be changed by any holder.
 */
package com.renravel.woven;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

public class ContentItemDetail
{
    public int pk;
    public long time;
    public String excerpt;
    public String jumpUrl;
    public String htmlFragment;
    public String source;
    public String sourceUrl;
    public String imageUrl;
    public String imageCaption;
    public byte imageData[];
    public long duration;
    
    /**
     * imageData gets no preset default, so it stays null when its column is absent or unreadable.
     * A string column holding SQL NULL replaces the empty default with null.
     */
    public ContentItemDetail(SQLiteCursor row) throws SQLiteException {
    	pk = 0;
    	time = 0;
    	excerpt				= "";
    	jumpUrl 			= "";
    	htmlFragment 		= "";
    	source 				= "";
    	sourceUrl 			= "";
    	imageUrl			= "";
    	imageCaption 		= "";
    	duration			= 0;
    	
        try {
            // A column the query did not select has index -1, whose read throws
            // IllegalStateException; it keeps its default like an unreadable column. Any other
            // exception from the cursor reaches the caller.
            pk = row.getInt( row.getColumnIndex( COLUMN_ID ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }

        try {
            // time and duration are read as long and stay 0 when their columns are absent.
            time = row.getLong( row.getColumnIndex( COLUMN_TIME ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }
        
        try {
            excerpt = row.getString( row.getColumnIndex( COLUMN_EXCERPT ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }

    	try {
            jumpUrl = row.getString( row.getColumnIndex( COLUMN_JUMP_URL ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }
    	
    	try {
            htmlFragment = row.getString( row.getColumnIndex( COLUMN_HTML_FRAGMENT ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }

    	try {
            source = row.getString( row.getColumnIndex( COLUMN_SOURCE ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }
    	
    	try {
            sourceUrl = row.getString( row.getColumnIndex( COLUMN_SOURCE_URL ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }
    	
    	try {
            imageUrl = row.getString( row.getColumnIndex( COLUMN_IMAGE_URL ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }

    	try {
            imageCaption = row.getString( row.getColumnIndex( COLUMN_IMAGE_CAPTION ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }
    	
    	try {
    		// A NULL blob and a missing column both leave imageData null.
    		imageData = row.getBlob( row.getColumnIndex( COLUMN_IMAGE_DATA ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }

    	try {
            duration = row.getLong( row.getColumnIndex( COLUMN_DURATION ));
        }
        catch( SQLiteException | IllegalStateException e ) {
             ;
        }
    }

    /**
     * The constructor looks up columns by these exact names. A query that aliases a column
     * differently leaves the matching field at its default without any error.
     */
    public static final String COLUMN_ID = "id";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_EXCERPT = "excerpt";
	public static final String COLUMN_JUMP_URL = "jump_url";
	public static final String COLUMN_HTML_FRAGMENT = "html_fragment";
	public static final String COLUMN_SOURCE = "source";
	public static final String COLUMN_SOURCE_URL = "source_url";
	public static final String COLUMN_IMAGE_URL = "image_url";
	public static final String COLUMN_IMAGE_CAPTION = "image_caption";
	public static final String COLUMN_IMAGE_DATA = "image_data";
	public static final String COLUMN_DURATION = "duration";
}

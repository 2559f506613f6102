/*
 * Holds one child's record as read from a database row: id, name, birthday, a pregnancy flag and a
 * photo reference. fromCursor builds it from a cursor, and the age methods compare the stored
 * birthday with the current clock. isUnborn decides whether pregnancy weeks or age in months
 * apply. getPhoto(Context) loads the picture from a file named after the child's id, and equality
 * and hashing rest on the id alone.
 */
package com.renravel.parenting.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;

import com.renravel.parenting.Parenting;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class Child implements Serializable {

    /**
     * Photo files sit in the app's files directory as this prefix followed by the id, e.g. id 7
     * gives childPhoto_7; getPhoto(Context) builds that name.
     */
    public static final String PHOTO_FILE_PREFIX="childPhoto_";

    private static final long serialVersionUID = 1L;

    private static final String TAG="Child";
    private String name;
    private Date birthday;
    private boolean pregnancy;
    /**
     * android.net.Uri is not Serializable, so the photo is held as its string form; setPhoto and
     * getPhoto convert between the two.
     */
    private String photo;
    private long id;

    /**
     * Reads the columns _id, birthday, name, photo and pregnancy; a missing column throws from
     * getColumnIndexOrThrow, except for birthday, whose lookup sits inside the try below.
     */
    public static Child fromCursor(Cursor cursor) {

        Child retval = new Child();

        retval.setId(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
        
        // A missing birthday column or text that BDAY_DATE_FORMAT cannot parse is only printed,
        // and the child comes back with a null birthday.
        try {
            retval.setBirthday(Parenting.BDAY_DATE_FORMAT.parse(cursor.getString(cursor.getColumnIndexOrThrow("birthday"))));
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        retval.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        String photo = cursor.getString(cursor.getColumnIndexOrThrow("photo"));
        // Null or empty photo text leaves the photo null.
        if (photo != null && !photo.equals("")) {
            retval.setPhoto(Uri.parse(photo));
        }
        // Any nonzero integer counts as pregnancy.
        retval.setPregnancy(cursor.getInt(cursor.getColumnIndexOrThrow("pregnancy")) == 0? false : true);
        return retval;
    }

    /**
     * True only when the birthday is strictly after now; a null birthday makes this throw
     * NullPointerException.
     */
    public boolean isUnborn() {

        //
        // Figure out if this child is still unborn (in pregnancy mode)...
        //
        Date bDate = getBirthday();
        Date now = new Date();

        return bDate.after(now);
    }

    /**
     * Weeks until due are the difference of week-of-year numbers, wrapped by 52 when the due date
     * falls in the next year, and the result is 42 minus that. Example: due in week 10, now week
     * 50: 10 - 50 = -40, +52 = 12, giving 30. A born child returns 0.
     */
    public int getPregnancyAgeInWeeks() {

        int ret = 0;

        if (isUnborn()) {
            //
            // Compare the week of the year it's due with the current week of the year...
            //
            Calendar bcal = Calendar.getInstance();
            bcal.setTime(this.birthday);

            Calendar ncal = Calendar.getInstance();

            int weeks = bcal.get(Calendar.WEEK_OF_YEAR) - ncal.get(Calendar.WEEK_OF_YEAR);
            if (weeks < 0) {
                weeks += 52;
            }

            ret = 42 - weeks;
        }

        return ret;
    }
    
    /**
     * Subtracts day-of-year numbers and ignores the years, e.g. birthday on day 100, today day 110
     * gives 10; it is negative when today's day of year is earlier.
     */
    public int numDaysFromBirthday() {
    	
    	Calendar bcal = Calendar.getInstance();
        bcal.setTime(this.birthday);

        Calendar ncal = Calendar.getInstance();
        
        return ncal.get(Calendar.DAY_OF_YEAR) - bcal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The month of life the child is in, counted from 1: the calendar months between birth and
     * today, plus one more once today's day of the month reaches the birth day. Example: born 10
     * March, today 15 May two years later gives 2 + 24 + 1 = 27; today 5 March two years later
     * gives 0 + 24 = 24. An unborn child returns 0.
     */
    public int getAgeInMonths() {

        int ret = 0;

        if (!isUnborn()) {

            Calendar bcal = Calendar.getInstance();
            bcal.setTime(this.birthday);

            Calendar ncal = Calendar.getInstance();

            ret = ncal.get(Calendar.MONTH) - bcal.get(Calendar.MONTH);
            ret += (ncal.get(Calendar.YEAR) - bcal.get(Calendar.YEAR)) * 12;
            
            int days = ncal.get(Calendar.DAY_OF_MONTH) - bcal.get(Calendar.DAY_OF_MONTH);
            
            if (days >= 0) {
            	ret++;
            }
        }

        return ret;
    }

    /**
     * Whole years, one less while today's day of year is before the birthday's. Example: born on
     * day 200 of one year, today day 150 three years later gives 3 - 1 = 2. A future birthday
     * clamps to 0.
     */
    public int getAgeInYears() {

        Calendar bcal = Calendar.getInstance();
        bcal.setTime(this.birthday);

        Calendar ncal = Calendar.getInstance();

        int ret = ncal.get(Calendar.YEAR) - bcal.get(Calendar.YEAR);
        //
        // Not yet past the birthday's day of the year, so one year less...
        //
        if (ncal.get(Calendar.DAY_OF_YEAR) < bcal.get(Calendar.DAY_OF_YEAR)) {
            ret--;
        }
        
        if (ret < 0) {
            ret = 0;
        }
        
        return ret;
    }

    //<editor-fold desc="Object plumbing...">

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Returns null when no photo URI is set; otherwise it decodes the file named by prefix and id,
     * whatever the URI says, and decodeFile yields null if that file is missing or unreadable.
     */
    public Bitmap getPhoto(Context context) {
        
        if (getPhoto() == null) {
            return null;
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A 16 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[16 * 1024];
        
        String filename = context.getFilesDir().getAbsoluteFile() + File.separator + PHOTO_FILE_PREFIX + getId();
        return BitmapFactory.decodeFile(filename, options);
    }

    public Uri getPhoto() {
        return photo == null ? null : Uri.parse(photo);
    }

    public void setPhoto(Uri photo) {
        if (photo == null) {
            this.photo = null;
        }
        else {
            this.photo = photo.toString();
        }
    }

    public void setPregnancy(boolean pregnancy) {
        this.pregnancy = pregnancy;
    }

    public boolean isPregnancy() {
        return pregnancy;
    }

    //</editor-fold>

    @Override
    public int hashCode() {

        // Folds the 64-bit id into an int by XORing its high and low halves, matching equals,
        // which looks only at id.
        final int prime = 31;
        int retval = 1;
        retval = prime * retval + (int) (id ^ (id >>> 32));
        return retval;
    }

    /**
     * Only the ids are compared, so two unsaved children with id 0 are equal to each other.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        Child other = (Child) obj;
        if (id == 0)
        {
            if (other.id != 0)
            {
                return false;
            }
        }
        else if (id != other.id)
        {
            return false;
        }
        return true;
    }
}

/*
 * Keeps queued uploads in one SQLite table, one row per upload holding its user, title, type,
 * description, credits, video, type and version ids, zip and images paths and an uploaded flag.
 * SQLiteOpenHelper creates the table on first open and drops and recreates it when the version
 * number rises. Each method opens the database through getWritableDatabase or getReadableDatabase,
 * and most close it before returning. The three list queries map columns to ModelPendingUploads by
 * position, so the column order in onCreate must stay in step with the cursor indexes 0 to 12.
 */
package com.quanoren.empe.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanoren.empe.models.ModelPendingUploads;

import java.util.ArrayList;
import java.util.List;

public class DataBaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on the next open, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;                          //Database Version
    private static final String DATABASE_NAME = "EMPE_UploadsManager";      //Database Name
    private static final String TABLE_INFO = "EMPE_UploadsManagerTable";    //Table Name
    /**
     * Each column name is also its own SQL identifier, and the order these appear in onCreate
     * fixes the cursor indexes the readers use.
     */
    private static final String KEY_ID = "KEY_ID";
    private static final String KEY_USER_ID = "KEY_USER_ID";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_TYPE = "KEY_TYPE";
    private static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
    private static final String KEY_CREDIT = "KEY_CREDIT";
    private static final String KEY_CREDIT_LINK = "KEY_CREDIT_LINK";
    private static final String KEY_VIDEO_ID = "KEY_VIDEO_ID";
    private static final String KEY_TYPE_ID = "KEY_TYPE_ID";
    private static final String KEY_VERSION_ID = "KEY_VERSION_ID";
    private static final String KEY_ZIP_PATH = "KEY_ZIP_PATH";
    private static final String KEY_IMAGES_PATH = "KEY_IMAGES_PATH";
    private static final String KEY_UPLOADED = "KEY_UPLOADED";

    /*
     * Constructor for creating instance
     * */

    public DataBaseHandler(Context context) {
        // The null cursor factory means the default cursor type is used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
      *Creating Table
      * */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // KEY_ID is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as
        // addInfo does; every other column, the uploaded flag included, is TEXT.
        String CREATE_INFO_TABLE = "CREATE TABLE " + TABLE_INFO + "("
                + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_USER_ID + " TEXT,"
                + KEY_TITLE + " TEXT,"
                + KEY_TYPE + " TEXT,"
                + KEY_DESCRIPTION + " TEXT,"
                + KEY_CREDIT + " TEXT,"
                + KEY_CREDIT_LINK + " TEXT,"
                + KEY_VIDEO_ID + " TEXT,"
                + KEY_TYPE_ID + " TEXT,"
                + KEY_VERSION_ID + " TEXT,"
                + KEY_ZIP_PATH + " TEXT,"
                + KEY_IMAGES_PATH + " TEXT,"
                + KEY_UPLOADED + " TEXT)";

        db.execSQL(CREATE_INFO_TABLE);

    }

    /*
     * Upgrade if database version is changed*/
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table with all its rows, then onCreate rebuilds it empty; no data is carried
        // across the upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INFO);

        onCreate(db);
    }

    /*
    * Add new records
    * */

    public void addInfo(ModelPendingUploads modelPendingUploads) {
        // KEY_ID is not put, so the new row gets the next id chosen by SQLite and any id already
        // set on the model is ignored.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, modelPendingUploads.getUser_id());
        values.put(KEY_TITLE, modelPendingUploads.getTitle());
        values.put(KEY_TYPE, modelPendingUploads.getType());
        values.put(KEY_DESCRIPTION, modelPendingUploads.getDescription());
        values.put(KEY_CREDIT, modelPendingUploads.getCredits());
        values.put(KEY_CREDIT_LINK, modelPendingUploads.getCredit_link());
        values.put(KEY_VIDEO_ID, modelPendingUploads.getVideo_id());
        values.put(KEY_TYPE_ID, modelPendingUploads.getType_id());
        values.put(KEY_VERSION_ID, modelPendingUploads.getVersion_id());
        values.put(KEY_ZIP_PATH, modelPendingUploads.getZip_path());
        values.put(KEY_IMAGES_PATH, modelPendingUploads.getImage_path());
        values.put(KEY_UPLOADED, modelPendingUploads.getUploaded());

        // insert returns the new row id, or -1 on failure, but that result is not used here.
        db.insert(TABLE_INFO, null, values);
        db.close(); // Closing database connection
    }

    /*
     * Check if any upload with the same upload_id is already present in the database
     * */

    public boolean isAlreadyInQueue(String upload_id) {
        // Starts false, so a query that throws reports the upload as not queued.
        boolean isExist = false;
        // Matches on the auto-assigned KEY_ID, so upload_id must be that row id in string form; it
        // is bound as a parameter rather than pasted into the SQL.
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " + KEY_ID + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Any count above zero means present, and at most one row can match since KEY_ID is
            // the primary key.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{upload_id});
            if (cursor != null && cursor.getCount() > 0) {
                isExist = true;
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the database is released even when the query throws.
            db.close();
        }
        return isExist;
    }

    /*
     * Get list of all records
     * */

    public List<ModelPendingUploads> getAllInfo() {
        // Returned empty, never null, when the table has no rows or the query throws.
        List<ModelPendingUploads> modelPendingUploads = new ArrayList<ModelPendingUploads>();
        String selectQuery = "SELECT  * FROM " + TABLE_INFO;
        SQLiteDatabase db = this.getWritableDatabase();

        try {

            Cursor cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false for an empty result, so the loop body never runs and the empty
            // list is returned.
            if (cursor.moveToFirst()) {
                do {
                    ModelPendingUploads obj = new ModelPendingUploads();
                    // Column 0 is KEY_ID, read as text and parsed, e.g. "7" becomes 7; indexes 1
                    // to 12 follow the onCreate order from KEY_USER_ID through KEY_UPLOADED.
                    obj.set_id(Integer.parseInt(cursor.getString(0)));
                    obj.setUser_id(cursor.getString(1));
                    obj.setTitle(cursor.getString(2));
                    obj.setType(cursor.getString(3));
                    obj.setDescription(cursor.getString(4));
                    obj.setCredits(cursor.getString(5));
                    obj.setCredit_link(cursor.getString(6));
                    obj.setVideo_id(cursor.getString(7));
                    obj.setType_id(cursor.getString(8));
                    obj.setVersion_id(cursor.getString(9));
                    obj.setZip_path(cursor.getString(10));
                    obj.setImage_path(cursor.getString(11));
                    obj.setUploaded(cursor.getString(12));
                    modelPendingUploads.add(obj);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return modelPendingUploads;
    }

    /*
     * Get list of only uploads which are pending
     * */

    public List<ModelPendingUploads> getAllPendingUploads() {
        List<ModelPendingUploads> modelPendingUploads = new ArrayList<ModelPendingUploads>();
        // Selects only rows whose uploaded flag equals 0, then maps each row exactly as getAllInfo
        // does.
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " + KEY_UPLOADED + " = " + 0;
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    ModelPendingUploads obj = new ModelPendingUploads();
                    obj.set_id(Integer.parseInt(cursor.getString(0)));
                    obj.setUser_id(cursor.getString(1));
                    obj.setTitle(cursor.getString(2));
                    obj.setType(cursor.getString(3));
                    obj.setDescription(cursor.getString(4));
                    obj.setCredits(cursor.getString(5));
                    obj.setCredit_link(cursor.getString(6));
                    obj.setVideo_id(cursor.getString(7));
                    obj.setType_id(cursor.getString(8));
                    obj.setVersion_id(cursor.getString(9));
                    obj.setZip_path(cursor.getString(10));
                    obj.setImage_path(cursor.getString(11));
                    obj.setUploaded(cursor.getString(12));
                    modelPendingUploads.add(obj);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return modelPendingUploads;
    }

    /*
     * Get list of only uploads which are successfully uploaded
     * */

    public List<ModelPendingUploads> getAllSuccessfulUploads() {
        List<ModelPendingUploads> modelPendingUploads = new ArrayList<ModelPendingUploads>();
        // Same as getAllPendingUploads except it selects rows whose uploaded flag equals 1.
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " + KEY_UPLOADED + " = " + 1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    ModelPendingUploads obj = new ModelPendingUploads();
                    obj.set_id(Integer.parseInt(cursor.getString(0)));
                    obj.setUser_id(cursor.getString(1));
                    obj.setTitle(cursor.getString(2));
                    obj.setType(cursor.getString(3));
                    obj.setDescription(cursor.getString(4));
                    obj.setCredits(cursor.getString(5));
                    obj.setCredit_link(cursor.getString(6));
                    obj.setVideo_id(cursor.getString(7));
                    obj.setType_id(cursor.getString(8));
                    obj.setVersion_id(cursor.getString(9));
                    obj.setZip_path(cursor.getString(10));
                    obj.setImage_path(cursor.getString(11));
                    obj.setUploaded(cursor.getString(12));
                    modelPendingUploads.add(obj);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return modelPendingUploads;
    }

    /*
     * Check if any upload is already running
     * */

    public boolean isAnyFileUploading() {
        // Compares the flag against the text '1' and only counts the matches; no row contents are
        // read.
        String selectQuery = "SELECT  * FROM " + TABLE_INFO + " WHERE " + KEY_UPLOADED + "='1'";
        boolean isUploading;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            isUploading = true;
            db.close();
        } else {
            isUploading = false;
            db.close();
        }
        cursor.close();
        return isUploading;
    }

    /*
     * Update the stored details of an upload
     * */

    public int updateUploadDetails(ModelPendingUploads obj) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_USER_ID, obj.getUser_id());
        values.put(KEY_TITLE, obj.getTitle());
        values.put(KEY_TYPE, obj.getType());
        values.put(KEY_DESCRIPTION, obj.getDescription());
        values.put(KEY_CREDIT, obj.getCredits());
        values.put(KEY_CREDIT_LINK, obj.getCredit_link());
        values.put(KEY_VIDEO_ID, obj.getVideo_id());
        values.put(KEY_TYPE_ID, obj.getType_id());
        values.put(KEY_VERSION_ID, obj.getVersion_id());
        values.put(KEY_ZIP_PATH, obj.getZip_path());
        values.put(KEY_IMAGES_PATH, obj.getImage_path());
        values.put(KEY_UPLOADED, obj.getUploaded());

        // Matches the row by the model's id and returns how many rows changed: 1 when that id
        // exists, 0 when it does not.
        return db.update(TABLE_INFO, values, KEY_ID + " = ?",
                new String[]{String.valueOf(obj.get_id())});
    }

    /*
     *Delete all pending uploads
     * */

    public void deleteAllDetails() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row whatever its uploaded flag, while the table itself
        // stays.
        db.delete(TABLE_INFO, null, null);
        db.close();
    }

    /*
     * Delete Upload Details
     * */

    public void deletePendingUpload(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes at most one row since KEY_ID is unique; an unknown id deletes nothing and raises
        // no error.
        db.delete(TABLE_INFO, KEY_ID + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    public int getRecordsCount() {
        // Gets the count by loading every row into a cursor and reading its size, using a readable
        // rather than writable handle.
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "SELECT  * FROM " + TABLE_INFO;
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}

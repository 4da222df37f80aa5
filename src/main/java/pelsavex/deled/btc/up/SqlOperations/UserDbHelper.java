/*
 * Manages the USERINFO.DB database, which holds one user_info table of three text columns.
 * SQLiteOpenHelper runs onCreate to build the table the first time a readable or writable database
 * is requested. Callers then pass that database into each query method, and none of those methods
 * open or close it. Rows are matched on user_name with LIKE, so lookup, delete and update act on
 * every matching row, and SQLite's LIKE treats % and _ as wildcards and ignores ASCII case.
 */
package pelsavex.deled.btc.up.SqlOperations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import pelsavex.deled.btc.up.SqlOperations.DataBaseHtm.NewPageInfo;

public class UserDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME="USERINFO.DB";
    private static final int DATABASE_VERSION=1;
    /**
     * There is no primary key or uniqueness constraint, so inserting the same name twice leaves
     * two rows.
     */
    private static final String CREATE_QUERY= "CREATE TABLE "+ NewPageInfo.TABLE_NAME +
            "("+ NewPageInfo.USER_NAME+" TEXT,"+ NewPageInfo.USER_MOB+" TEXT,"+ NewPageInfo.USER_EMAIL+" TEXT"+
            ");";
    public UserDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.e("DATABASE_OPERATIONS","DAtabase Created / opened.....");

    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(CREATE_QUERY);
        Log.e("DATABASE_OPERATIONS","Table Created / opened.....");
    }

    /**
     * With the version fixed at 1 this is not reached; raising DATABASE_VERSION would call it with
     * the old and new versions, and the table would stay as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
    /**
     * Inserts one row; a null argument is stored as SQL NULL.
     */
    public void addInformations(String name, String moblNo, String email, SQLiteDatabase database)
    {
        ContentValues contentValues=new ContentValues();
        contentValues.put(NewPageInfo.USER_NAME,name);
        contentValues.put(NewPageInfo.USER_MOB,moblNo);
        contentValues.put(NewPageInfo.USER_EMAIL,email);
        database.insert(NewPageInfo.TABLE_NAME,null,contentValues);
        Log.e("DATABASE_OPERATIONS","One row inserted.....");
    }
    public Cursor getInformamtion(SQLiteDatabase sqLiteDatabase)
    {
        Cursor cursor;
        String [] projections={NewPageInfo.USER_NAME, NewPageInfo.USER_MOB, NewPageInfo.USER_EMAIL};
        cursor=sqLiteDatabase.query(NewPageInfo.TABLE_NAME,projections,null,null,null,null,null);
        return cursor;
    }
    /**
     * Returns mobile and email only, in that order, so column 0 of the cursor is user_mob.
     */
    public Cursor getContact(String name, SQLiteDatabase sqLiteDatabase)
    {
        Cursor c;
        String [] projections={NewPageInfo.USER_MOB, NewPageInfo.USER_EMAIL};
        String selection=NewPageInfo.USER_NAME+" LIKE ?";
        String []selection_args={name};
        c=sqLiteDatabase.query(NewPageInfo.TABLE_NAME,projections,selection,selection_args,null,null,null);
        return c;
    }
    public void deleteInformation(String name, SQLiteDatabase sqLiteDatabase)
    {
        String selection=NewPageInfo.USER_NAME+" LIKE ?";
        String []selection_args={name};
        sqLiteDatabase.delete(NewPageInfo.TABLE_NAME,selection,selection_args);
    }
    /**
     * Returns the number of rows changed, which is 0 when no name matches and can exceed 1 when
     * the LIKE pattern matches several rows.
     */
    public int updateInformation(String user_name, String updated_name, String updated_mob, String updated_email, SQLiteDatabase sqLiteDatabase)
    {
        ContentValues values=new ContentValues();
        values.put(NewPageInfo.USER_NAME,updated_name);
        values.put(NewPageInfo.USER_MOB,updated_mob);
        values.put(NewPageInfo.USER_EMAIL,updated_email);
        String selection=NewPageInfo.USER_NAME+" LIKE ?";
        String []selection_args={user_name};
        int count=sqLiteDatabase.update(NewPageInfo.TABLE_NAME,values,selection,selection_args);
     return  count;
    }

}

/*
 * Opens the local SQLite database that holds the token table defined in Token.TokenEntry.
 * SQLiteOpenHelper calls onCreate the first time the database is opened. On any version change,
 * upgrade or downgrade, the table is dropped and recreated, discarding stored rows.
 */
package mn.egolomt.socialpay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TokenDbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number triggers onUpgrade on the next open, which wipes the token table.
     */
    public static final int DATABASE_VERSION = 1;
    public  static  final  String DATABASE_NAME = "FeedReader.db";

    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + Token.TokenEntry.TABLE_NAME + " (" +
                Token.TokenEntry._ID + " INTEGER PRIMARY KEY," +
                Token.TokenEntry.COLUMN_NAME_PAN + " TEXT," +
                Token.TokenEntry.COLUMN_NAME_DEVICEID + " TEXT)";

    private static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS " + Token.TokenEntry.TABLE_NAME;

    public TokenDbHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onUpgrade(db, oldVersion, newVersion);
    }

}

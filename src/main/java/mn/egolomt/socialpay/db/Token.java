/*
 * Contract class naming the token table and its pan and deviceid columns; TokenEntry inherits _ID
 * from BaseColumns, which TokenDbHelper uses as the primary key.
 */
package mn.egolomt.socialpay.db;

import android.provider.BaseColumns;

public final class Token {
    private Token(){}

    public static class TokenEntry implements BaseColumns{
        public static final String TABLE_NAME = "token";

        public static final String COLUMN_NAME_PAN = "pan";

        public static final String COLUMN_NAME_DEVICEID = "deviceid";
    }
}

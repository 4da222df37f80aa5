/*
 * Holds the table and column names of user_info, shared by UserDbHelper's create statement and
 * every one of its queries.
 */
package pelsavex.deled.btc.up.SqlOperations;

public class DataBaseHtm {
    public static abstract class NewPageInfo
     {
        public static final String USER_NAME ="user_name";
        public static final String USER_MOB ="user_mob";
        public static final String USER_EMAIL ="user_email";
        public static final String TABLE_NAME ="user_info";
    }
}

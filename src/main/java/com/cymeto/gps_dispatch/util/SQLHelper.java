/*
 * Creates and migrates the app's SQLite database: a user table, two identically shaped car-node
 * tables and a processed GPS table. onCreate builds the current schema directly, while onUpgrade
 * replays schema steps from the installed version forward.
 */
package com.cymeto.gps_dispatch.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cymeto.gps_dispatch.utils.C;

public class SQLHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade run with the installed version as oldVersion, so each new step
     * needs a case there.
     */
    private static final int DB_VERSION_LATEST = 5;


    /**
     * The four ALTER statements add columns that onCreate already includes, so they run only when
     * upgrading from old versions.
     */
    public static final String ALTER_USER1 = "ALTER TABLE " + C.USER_TABLE + " ADD COLUMN " + C.VEHGROUP_ID + " varchar";

    public static final String ALTER_USER2 = "ALTER TABLE " + C.USER_TABLE + " ADD COLUMN " + C.WELCOME_URL + " varchar";
    public static final String ALTER_USER3 = "ALTER TABLE " + C.USER_TABLE + " ADD COLUMN " + C.UNUSUAL_INFO + " varchar";

    public static final String ALTER_USER4 = "ALTER TABLE " + C.USER_TABLE + " ADD COLUMN " + C.USE_HELP + " varchar";
    //处理后的Gps数据表建表语句
    public static final String CREATE_GPS_DATA = "CREATE TABLE IF NOT EXISTS " + C.GPS_DATA_TABLE1 + " ( "
            + C.GPS_TIME + " varchar primary key," + C.GPS_VEH_ID + " integer," + C.GPS_LAT + " varchar,"
            +C.GPS_LON+" varchar,"+C.GPS_ALTITUDE+" varchar,"+C.GPS_BEARING+" varchar,"+C.STATE+" integer default 0,"+ C.ALARM+" integer default 0,"+C.GPS_SPEED+" varchar )";

    //删除老GPS表
    private static final String DROP_OLD_GPS = "DROP TABLE " + C.GPS_DATA_TABLE;


    /**
     * Passing the application context keeps the helper from holding the caller's context; dbName
     * picks the database file.
     */
    public SQLHelper(Context context, String dbName) {
        super(context.getApplicationContext(), dbName, null, DB_VERSION_LATEST);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql_user_table = "CREATE TABLE IF NOT EXISTS " + C.USER_TABLE + " ("
                + C.USER_ID + " integer primary key," + C.USERNAME + " varchar," + C.PASSWORD + " varchar," + C.TCP_PORT + " varchar," + C.TCP_IP + " varchar,"
                                  + C.HTTP_ADDRESS + " varchar," + C.SERVER_IP + " varchar," + C.SERVER_NAME + " varchar,"
                                  + C.USER_TYPE + " integer,"
                                  + C.MODIFY + " integer,"
                                  + C.LAST_TIME + " varchar,"
                                  + C.VEHGROUP_ID + " varchar,"
                        + C.UNUSUAL_INFO + " varchar,"
                        + C.USE_HELP + " varchar,"
                                  + C.WELCOME_URL + " varchar"
                                  + ")";
        db.execSQL(sql_user_table);

        String sql_carnode_table = "CREATE TABLE IF NOT EXISTS " + C.CARNODE_TABLE+ " ( "
                +C.CARNODE_ID+" integer,"+ C.GROUP_ID+" integer,"+ C.LINE+" varchar,"+  C.ANGLE+" integer,"+C.STATE+" integer,"
                +  C.ALARM+" integer,"+C.LAT_ABC+" double,"+C.LNG_ABC+" double,"+ C.SELF_CODE+" varchar,"
                +  C.SIM_CODE+" varchar,"+  C.VEHICLE_CODE+" varchar,"+ C.GPS_TIME+" varchar,"+  C.TERMINAL_CODE+" varchar,"
                +  C.TELEPHONE+" varchar )";
        db.execSQL(sql_carnode_table);
        String sql_carnode_history_table = "CREATE TABLE IF NOT EXISTS " + C.CARNODE_HISTORY_TABLE+ " ( "
                +C.CARNODE_ID+" integer,"+ C.GROUP_ID+" integer,"+ C.LINE+" varchar,"+  C.ANGLE+" integer,"+C.STATE+" integer,"
                +  C.ALARM+" integer,"+C.LAT_ABC+" double,"+C.LNG_ABC+" double,"+ C.SELF_CODE+" varchar,"
                +  C.SIM_CODE+" varchar,"+  C.VEHICLE_CODE+" varchar,"+ C.GPS_TIME+" varchar,"+  C.TERMINAL_CODE+" varchar,"
                +  C.TELEPHONE+" varchar )";
        db.execSQL(sql_carnode_history_table);
        //创建处理后的Gps数据表
        db.execSQL(CREATE_GPS_DATA);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        // Cases fall through with no break, so an old version runs its own step and every later
        // one. From 1 it adds three columns, then the fourth, creates the GPS table, drops the old
        // one and creates again. From 4 only the last two steps run.
        switch(oldVersion){
            case 1:
                db.execSQL(ALTER_USER1);
                db.execSQL(ALTER_USER2);
                db.execSQL(ALTER_USER3);
            case 2:
                db.execSQL(ALTER_USER4);
                //版本2升级至版本3会执行到这里,版本1升级至版本3也会执行到这里
            case 3:
                //创建处理后Gps数据表
                db.execSQL(CREATE_GPS_DATA);
            case 4:
                // Dropping the old table throws if it does not exist; the exception is swallowed
                // so the upgrade continues.
                try{
                    //删除老Gps表
                    db.execSQL(DROP_OLD_GPS);
                }catch (Exception e){
                }
                // This also runs for upgrades from 3 and earlier, where IF NOT EXISTS makes the
                // repeated create a no-op.
                db.execSQL(CREATE_GPS_DATA);
        }
    }

}

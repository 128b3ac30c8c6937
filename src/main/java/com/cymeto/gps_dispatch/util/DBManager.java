/*
 * Stores the last logged-in user, GPS fixes and vehicle nodes in one SQLite database. Static
 * methods and a few instance methods all share one handle, db, one SQLHelper and one
 * ReentrantLock. init() or get() must run first, because they build the helper that every other
 * method reopens db from. Each data method takes the lock, reopens db under the helper monitor if
 * an earlier call closed it, does its work, and then calls closeDb(), which closes db unless
 * open() has raised counter above zero. Callers that want db kept open across several calls wrap
 * them in open() and close().
 */
package com.cymeto.gps_dispatch.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.C;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps one shared SQLiteDatabase handle. Every data method reopens db if it is closed and closes
 * it again before returning, unless a handle counted by open() is still held. Every data method
 * also holds lock for its whole run and uses the helper monitor while reopening.
 */
public class DBManager {
    /**
     * 数据库版本
     **/
    private int version = 1;

    /**
     * Built once by init() or get(). The instance methods use the same static state as the static
     * ones, so every instance reaches the same database.
     */
    private static DBManager INSTANCE;

    /**
     * Replaced whenever a method finds it closed. A reference kept by a caller across calls may be
     * closed by the next closeDb() unless it is held through open().
     */
    private static SQLiteDatabase db;

    /**
     * Null until init() or get() runs. Every reopen of db goes through it, and its monitor guards
     * that reopen so two threads do not both assign db.
     */
    private static SQLHelper helper;

    /**
     * Serialises every data method across threads and instances. Because it is reentrant, a thread
     * that already holds it can take it again without blocking.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Counts open() calls not yet matched by close(). closeDb() closes db only while this is zero.
     */
    private static AtomicInteger counter = new AtomicInteger();

    /**
     * Creates the singleton with a database name chosen by the caller. A later init() or get()
     * keeps the first name, since both return early once INSTANCE is set.
     */
    public static void init(Context context, String dbName) {
        // The outer check skips the monitor once INSTANCE exists. The inner check stops a thread
        // that waited on the monitor from building a second helper and handle.
        if (INSTANCE == null) {
            synchronized (DBManager.class) {
                if (INSTANCE == null) {
                    // The application context is kept rather than the caller's, so the helper
                    // outlives any single screen. Like get(), this also opens db straight away.
                    helper = new SQLHelper(context.getApplicationContext(), dbName);
                    db = helper.getWritableDatabase();
                    INSTANCE = new DBManager();
                }
            }
        }
    }

    /**
     * When init() has not run, uses C.DB_NAME and the App context. After either method has run, it
     * just returns INSTANCE.
     */
    public static DBManager get() {
        if (INSTANCE == null) {
            synchronized (DBManager.class) {
                if (INSTANCE == null) {
                    // This builds the helper and opens db; the reopen checks below replace db
                    // once it has been closed.
                    helper = new SQLHelper(App.get(), C.DB_NAME);
                    db = helper.getWritableDatabase();
                    INSTANCE = new DBManager();
                }
            }
        }
        return INSTANCE;
    }

    public static SQLiteDatabase open() {
        // Only the call that moves counter from 0 to 1 reopens db; nested callers get the same
        // handle. Example: open, open, close leaves counter at 1 and db open, and the next close
        // brings it to 0 and closes db. helper must already exist, so init() or get() has to run
        // first.
        if (counter.incrementAndGet() == 1) {
            try {
                db = helper.getWritableDatabase();
            } catch (Exception e) {
                // If asking for a writable handle throws, the handle from getReadableDatabase is
                // used instead and returned to the caller.
                db = helper.getReadableDatabase();
            }
        }
        return db;
    }

    public static void close() {
        // Each close() must pair with an earlier open(). An extra one drives counter below zero,
        // and closeDb() then leaves db open until counter is back at zero.
        if (counter.decrementAndGet() == 0) {
            try {
                db.close();
            } catch (Exception e) {
                // If closing throws, db is reassigned to the helper's readable handle.
                db = helper.getReadableDatabase();
            }
        }
    }

    /**
     * Called at the end of each data method while lock is still held, so no other data method can
     * reopen db at the same moment.
     */
    private static void closeDb() {
        // A handle counted by open() stays open until the matching close().
        if (counter.get() == 0) {
            db.close();
        }
    }

    /**
     * Does the same lock-and-reopen step that each data method writes out at its start, releasing
     * the lock straight afterwards.
     */
    private void initSqlHelper() {
        lock.lock();
        // Reopening is done under the helper monitor so that two threads never both replace db at
        // once. This is needed because each method may close db on exit.
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        lock.unlock();
    }

    /**
     * 获取上次登录的用户id、密码、IP、端口
     *
     * @return 用户
     */
    public static User queryLastUser() {
        // The lock is taken first and the helper monitor second; every method that takes both
        // takes them in this order.
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // Stays null when the table is empty, or when the query throws and the catch below
        // swallows it.
        User user = null;
        // 开启事务
        db.beginTransaction();
        try {
            // The newest LAST_TIME comes first, so moveToFirst picks the most recently stored
            // login.
            String sql = "SELECT * FROM " + C.USER_TABLE + " ORDER BY LAST_TIME DESC";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                user = new User();
                cursor.moveToFirst();
                // user_id,username,password,tcp_port,tcp_ip,http_ip
                user.setUser_id(cursor.getInt(cursor.getColumnIndex(C.USER_ID)));
                user.setUsername(cursor.getString(cursor.getColumnIndex(C.USERNAME)));
                user.setPassword(cursor.getString(cursor.getColumnIndex(C.PASSWORD)));
                user.setTcp_port(cursor.getString(cursor.getColumnIndex(C.TCP_PORT)));
                user.setTcp_ip(cursor.getString(cursor.getColumnIndex(C.TCP_IP)));
                user.setHttp_address(cursor.getString(cursor.getColumnIndex(C.HTTP_ADDRESS)));
                user.setServer_ip(cursor.getString(cursor.getColumnIndex(C.SERVER_IP)));
                user.setServer_name(cursor.getString(cursor.getColumnIndex(C.SERVER_NAME)));
                user.setLast_time(cursor.getString(cursor.getColumnIndex(C.LAST_TIME)));
                // addUser and updateUser store USER_TYPE and MODIFY from booleans. Any nonzero
                // value reads back as true, and 0 reads back as false.
                user.setIsbus(cursor.getInt(cursor.getColumnIndex(C.USER_TYPE)) == 0 ? false : true);
                user.setModify(cursor.getInt(cursor.getColumnIndex(C.MODIFY))==0?false:true);
                // Optional text columns are copied only when non-empty, so an empty or null column
                // leaves whatever the new User holds by default.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(C.VEHGROUP_ID)))) {
                    user.setVehgroupid(cursor.getString(cursor.getColumnIndex(C.VEHGROUP_ID)));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(C.UNUSUAL_INFO)))) {
                    user.setUnusual_info(cursor.getString(cursor.getColumnIndex(C.UNUSUAL_INFO)));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(C.WELCOME_URL)))){
                    user.setWelcome_url(cursor.getString(cursor.getColumnIndex(C.WELCOME_URL)));
                }
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(C.USE_HELP)))){
                    user.setUse_help(cursor.getString(cursor.getColumnIndex(C.USE_HELP)));
                }
            }
            // Closed inside the try. If a getter above throws, this line is skipped, and the catch
            // swallows the error.
            cursor.close();
            // 设置事务的状态为成功
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            // 关闭事务
            db.endTransaction();
            // Closed after every call unless open() holds it; the isOpen check at the start of the
            // next call reopens it.
            closeDb();
        }
        // Released after the finally block. Callers get null rather than an exception when the
        // read fails.
        lock.unlock();
        return user;
    }

    /**
     * 获取对应用户ID的最后登录时间
     *
     * @param user_id 用户id
     * @return 最后登录时间
     */
    public static String queryLastTime(int user_id) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // 开启事务
        db.beginTransaction();
        String last_time = null;
        try {
            // Returns LAST_TIME from the first matching row. It returns null when the id has no
            // row or the query throws.
            String sql = "SELECT " + C.LAST_TIME + " FROM " + C.USER_TABLE +
                    " WHERE " + C.USER_ID + " = ?";
            // The int id is bound as a string parameter; user_id + "" turns 42 into "42".
            Cursor cursor = db.rawQuery(sql, new String[]{user_id + ""});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                last_time = cursor.getString(cursor.getColumnIndex(C.LAST_TIME));
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            // 结束事务
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
        return last_time;
    }

    /**
     * 更新用户信息
     *
     * @param user 用户信息
     * @return 更新的数量
     */
    public static int updateUser(User user) {
        // Same lock, reopen, transaction and closeDb sequence as queryLastUser, but it writes.
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // 开启事务
        db.beginTransaction();
        int updateNum = 0;
        try {
            // USER_ID and USERNAME are not put, so only the other fields change in the row that
            // has this id.
            ContentValues values = new ContentValues();
            values.put(C.PASSWORD, user.getPassword());
            values.put(C.TCP_PORT, user.getTcp_port());
            values.put(C.TCP_IP, user.getTcp_ip());
            values.put(C.HTTP_ADDRESS, user.getHttp_address());
            values.put(C.SERVER_IP, user.getServer_ip());
            values.put(C.SERVER_NAME, user.getServer_name());
            values.put(C.LAST_TIME, user.getLast_time());
            values.put(C.USER_TYPE, user.isbus());
            values.put(C.MODIFY, user.isModify());
            // Optional columns are written only when non-empty. An empty field on the User keeps
            // the stored value instead of clearing it.
            if (!TextUtils.isEmpty(user.getVehgroupid())) {
                values.put(C.VEHGROUP_ID, user.getVehgroupid());
            }
            if (!TextUtils.isEmpty(user.getUnusual_info())) {
                values.put(C.UNUSUAL_INFO, user.getUnusual_info());
            }
            if (!TextUtils.isEmpty(user.getWelcome_url())){
                values.put(C.WELCOME_URL,user.getWelcome_url());
            }
            if (!TextUtils.isEmpty(user.getUse_help())){
                values.put(C.USE_HELP,user.getUse_help());
            }
            // Returns the number of matched rows; 0 when no row has this user_id, -1 on failure.
            updateNum = db.update(C.USER_TABLE, values, "user_id = ?", new String[]{user.getUser_id() + ""});
            // 设置事务的状态为成功
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // -1 marks a thrown failure, so it can be told apart from 0, which means no row
            // matched.
            updateNum = -1;
        } finally {
            // 结束事务
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
        return updateNum;
    }

    /**
     * 判断数据库中是否有该用户
     *
     * @param user_id 用户id
     * @return boolean
     */
    public static boolean isHaveUser(String user_id) {
        // The id arrives as a string and is bound directly. The method returns true when at least
        // one row matches, and false when none matches or the query throws.
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        boolean isHave = false;
        // 开启事务
        db.beginTransaction();
        try {
            String sql = "SELECT * FROM " + C.USER_TABLE + " WHERE user_id = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{user_id});
            if (cursor.getCount() > 0) {
                isHave = true;
            }
            cursor.close();
            // 设置事务的状态为成功
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            // 结束事务
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
        return isHave;
    }

    /**
     * 清空历史用户数据
     */
    public static void deleteUserHistory() {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // 开启事务
        db.beginTransaction();
        try {
            // A null where clause deletes every row. The count is dropped, and a failure is
            // swallowed, so the caller cannot tell how many rows were removed.
            db.delete(C.USER_TABLE,null,null);
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
    }

    /**
     * 添加用户信息
     *
     * @param user user
     */
    public static void addUser(User user) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // 开启事务
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Unlike updateUser, this writes the key and the username, so it creates the row that
            // updateUser and isHaveUser later match by user_id.
            values.put(C.USER_ID, user.getUser_id());
            values.put(C.USERNAME, user.getUsername());
            values.put(C.PASSWORD, user.getPassword());
            values.put(C.TCP_PORT, user.getTcp_port());
            values.put(C.TCP_IP, user.getTcp_ip());
            values.put(C.HTTP_ADDRESS, user.getHttp_address());
            values.put(C.SERVER_IP, user.getServer_ip());
            values.put(C.SERVER_NAME, user.getServer_name());
            values.put(C.LAST_TIME, user.getLast_time());
            values.put(C.USER_TYPE, user.isbus());
            values.put(C.MODIFY, user.isModify());
            // Optional columns whose value is empty are left out of the row entirely rather than
            // stored as empty strings.
            if (!TextUtils.isEmpty(user.getVehgroupid())) {
                values.put(C.VEHGROUP_ID, user.getVehgroupid());
            }
            if (!TextUtils.isEmpty(user.getUnusual_info())) {
                values.put(C.UNUSUAL_INFO, user.getUnusual_info());
            }
            if (!TextUtils.isEmpty(user.getWelcome_url())){
                values.put(C.WELCOME_URL,user.getWelcome_url());
            }
            if (!TextUtils.isEmpty(user.getUse_help())){
                values.put(C.USE_HELP,user.getUse_help());
            }
            // insert() reports a failure by returning -1 rather than throwing. There is no catch
            // here, so any other exception propagates after the finally block has rolled back,
            // closed the handle unless open() holds it, and released the lock.
            db.insert(C.USER_TABLE, null, values);
            // 设置事务的状态为成功
            db.setTransactionSuccessful();
        } finally {
            // 结束事务
            db.endTransaction();
            closeDb();
            lock.unlock();
        }
    }

    /**
     * 插入GPS数据
     *
     * @param location 实时GPS信息
     */
    public static void addGpsData(String id, Location location) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // 开启事务
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Every value is stored as its decimal string, and queryGpsDataByUserID parses the
            // strings back. Example: a speed of 12.5f is stored as "12.5" and read back as 12.5.
            values.put(C.GPS_TIME, location.getTime() + "");
            // id goes into GPS_VEH_ID, which is the column queryGpsDataByUserID filters on.
            values.put(C.GPS_VEH_ID, id);
            values.put(C.GPS_LAT, location.getLatitude() + "");
            values.put(C.GPS_LON, location.getLongitude() + "");
            values.put(C.GPS_SPEED, location.getSpeed() + "");
            values.put(C.GPS_BEARING, location.getBearing() + "");
            values.put(C.GPS_ALTITUDE, location.getAltitude() + "");
            // The row id or -1 from insert is not returned, and exceptions are swallowed. The
            // method ends the same way whether or not the row was stored.
            db.insert(C.GPS_DATA_TABLE1, null, values);
            // 设置事务的状态为成功
            db.setTransactionSuccessful();
        } catch (Exception ignored) {

        } finally {
            // 结束事务
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
    }

    /**
     * 根据查询时间删除GPS数据
     *
     * @param time 查询时间
     * @return 删除的数量
     */
    public static int deleteSingleGpsData(String time) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // 开启事务
        db.beginTransaction();
        int deleteNum = 0;
        try {
            // gps_time is compared as the stored string, so time must be the same decimal text
            // that addGpsData wrote from location.getTime(). The result is 0 when nothing matches
            // or the delete throws.
            deleteNum = db.delete(C.GPS_DATA_TABLE1, "gps_time = ?", new String[]{time});
            db.setTransactionSuccessful();
        } catch (Exception ignored) {

        } finally {
            // 结束事务
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
        return deleteNum;
    }

    /**
     * 加入Cars
     *
     * @param carNodes  CarNodes
     */
    public void addCars(String table, List<CarNode> carNodes) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // All inserts share one transaction. If any node throws, for example one whose
        // getLatLng_abc() returns null, setTransactionSuccessful is skipped and endTransaction
        // rolls back every row of the batch before the exception propagates.
        db.beginTransaction();
        try {
            // 遍历插入
            for (CarNode carNode : carNodes) {
                // Unlike addCarNodes, no CARNODE_ID or GROUP_ID is put here, so those columns are
                // left out of each row.
                ContentValues values = new ContentValues();
                // 文条线路号、角度、当前状态、当前报警、经纬度、自编号、sim号、vehicle_code、时间、进网号、电话
                values.put(C.LINE, carNode.getLine_id());
                values.put(C.ANGLE, carNode.getAngle());
                values.put(C.STATE, carNode.getState());
                values.put(C.ALARM, carNode.getAlarm());
                values.put(C.LAT_ABC, carNode.getLatLng_abc().latitude);
                values.put(C.LNG_ABC, carNode.getLatLng_abc().longitude);
                values.put(C.SELF_CODE, carNode.getSelf_code());
                values.put(C.SIM_CODE, carNode.getSim_code());
                values.put(C.VEHICLE_CODE, carNode.getVehicle_code());
                values.put(C.GPS_TIME, carNode.getTime());
                values.put(C.TERMINAL_CODE, carNode.getTerminal_code());
                values.put(C.TELEPHONE, carNode.getTelephone());
                // A row that fails to insert returns -1 without throwing, so it does not stop the
                // loop or the commit.
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb();
            lock.unlock();
        }
    }

    /**
     * 根据用户ID查询GPS数据
     *
     * @param user_id 用户ID
     * @return list
     */
    public static List<Location> queryGpsDataByUserID(String user_id) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        List<Location> locations = new ArrayList<>();
        // user_id is matched against gps_veh_id, which holds the id passed to addGpsData. Rows
        // come back ordered by gps_time, ascending.
        String sql = "SELECT * FROM " + C.GPS_DATA_TABLE1 + " WHERE gps_veh_id = ? ORDER BY gps_time ASC";
        // The query runs before the transaction starts, and the cursor is closed in the finally
        // block below.
        Cursor cursor = db.rawQuery(sql, new String[]{user_id});
        db.beginTransaction();
        try {
            // The cursor starts before the first row, so moveToNext visits every row, including
            // the first.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Location location = new Location("gps");
                    // gps_time,gps_lat,gps_lon,gps_bearing,gps_speed,gps_altitude
                    location.setTime(Long.parseLong(cursor.getString(cursor.getColumnIndex(C.GPS_TIME))));
                    location.setLatitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex(C.GPS_LAT))));
                    location.setLongitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex(C.GPS_LON))));
                    location.setBearing(Float.parseFloat(cursor.getString(cursor.getColumnIndex(C.GPS_BEARING))));
                    location.setSpeed(Float.parseFloat(cursor.getString(cursor.getColumnIndex(C.GPS_SPEED))));
                    location.setAltitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex(C.GPS_ALTITUDE))));
                    locations.add(location);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ignored) {

        } finally {
            cursor.close();
            db.endTransaction();
            closeDb();
        }
        lock.unlock();
        return locations;
    }

    /**
     * 加入CarNodes
     *
     * @param carNodes  CarNodes
     */
    public void addCarNodes(String table, List<CarNode> carNodes) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        // Same all-or-nothing batch as addCars, except that each row also carries CARNODE_ID and
        // GROUP_ID.
        db.beginTransaction();
        try {
            // 遍历插入
            for (CarNode carNode : carNodes) {
                ContentValues values = new ContentValues();
                // ID、所属组ID、文条线路号、角度、当前状态、当前报警、经纬度、自编号、sim号、vehicle_code、时间、进网号、电话
                values.put(C.CARNODE_ID, carNode.getId());
                values.put(C.GROUP_ID, carNode.getGroup_id());
                values.put(C.LINE, carNode.getLine_id());
                values.put(C.ANGLE, carNode.getAngle());
                values.put(C.STATE, carNode.getState());
                values.put(C.ALARM, carNode.getAlarm());
                values.put(C.LAT_ABC, carNode.getLatLng_abc().latitude);
                values.put(C.LNG_ABC, carNode.getLatLng_abc().longitude);
                values.put(C.SELF_CODE, carNode.getSelf_code());
                values.put(C.SIM_CODE, carNode.getSim_code());
                values.put(C.VEHICLE_CODE, carNode.getVehicle_code());
                values.put(C.GPS_TIME, carNode.getTime());
                values.put(C.TERMINAL_CODE, carNode.getTerminal_code());
                values.put(C.TELEPHONE, carNode.getTelephone());
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb();
            lock.unlock();
        }
    }

    /**
     * 加入CarNode
     *
     * @param carNode  CarNode
     */
    public void addCarNode(String table, CarNode carNode) {
        lock.lock();
        synchronized (helper) {
            if (!db.isOpen()) {
                db = helper.getWritableDatabase();
            }
        }
        db.beginTransaction();
        try {
            // Single-row form of addCarNodes. An exception rolls back the insert and propagates
            // after closeDb and the lock release in finally.
            ContentValues values = new ContentValues();
            values.put(C.CARNODE_ID, carNode.getId());
            values.put(C.GROUP_ID, carNode.getGroup_id());
            values.put(C.LINE, carNode.getLine_id());
            values.put(C.ANGLE, carNode.getAngle());
            values.put(C.STATE, carNode.getState());
            values.put(C.ALARM, carNode.getAlarm());
            values.put(C.LAT_ABC, carNode.getLatLng_abc().latitude);
            values.put(C.LNG_ABC, carNode.getLatLng_abc().longitude);
            values.put(C.SELF_CODE, carNode.getSelf_code());
            values.put(C.SIM_CODE, carNode.getSim_code());
            values.put(C.VEHICLE_CODE, carNode.getVehicle_code());
            values.put(C.GPS_TIME, carNode.getTime());
            values.put(C.TERMINAL_CODE, carNode.getTerminal_code());
            values.put(C.TELEPHONE, carNode.getTelephone());
            db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDb();
            lock.unlock();
        }
    }

    /**
     * 删除表里历史数据
     */
    public void deleteHistory() {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            // A null where clause removes every row of CARNODE_HISTORY_TABLE. No transaction is
            // opened, so the delete commits on its own.
            db.delete(C.CARNODE_HISTORY_TABLE, null, null);
            closeDb();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 删除车的数据
     *
     * @param carNode 车信息
     * @return 受影响的行数
     */
    public int deleteCarNode(String table, CarNode carNode) {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            // Returns how many rows have this node's id in carNode_id, or 0 when none do. If
            // delete throws, closeDb is skipped and only the lock is released.
            int deleteNum = db.delete(table, "carNode_id = ?", new String[]{carNode.getId() + ""});
            closeDb();
            return deleteNum;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 删除多个车的信息
     *
     * @param carNodes CarNodes
     * @return 删除的数量
     */
    public int deleteCarNodes(String table, List<CarNode> carNodes) {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            int deleteNums = 0;
            // Each delete commits on its own, so if a call throws partway through, the earlier
            // deletions stay. The result counts nodes that had at least one deleted row, not rows:
            // two rows sharing one id add 1, not 2.
            for (CarNode carNode : carNodes) {
                int result = db.delete(table, "carNode_id = ?", new String[]{carNode.getId() + ""});
                if (result > 0) {
                    deleteNums++;
                }
            }
            closeDb();
            return deleteNums;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新车信息
     *
     * @param carNode 车信息
     * @return 受影响的行数
     */
    public int updateCarNode(String table, CarNode carNode) {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            // Only position, speed, angle, time, state and alarm change. The codes, line and group
            // stay as stored.
            ContentValues values = new ContentValues();
            values.put(C.LAT_ABC, carNode.getLatLng_abc().latitude);
            values.put(C.LNG_ABC, carNode.getLatLng_abc().longitude);
            values.put(C.SPEED, carNode.getSpeed());
            values.put(C.ANGLE, carNode.getAngle());
            values.put(C.GPS_TIME, carNode.getTime());
            values.put(C.STATE, carNode.getState());
            values.put(C.ALARM, carNode.getAlarm());
            // Returns the number of matched rows. It returns 0 when no row has this id, and no row
            // is inserted in that case.
            int updateNum = db.update(table, values, "carNode_id = ?", new String[]{carNode.getId() + ""});
            closeDb();
            return updateNum;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新car信息
     *
     * @param carNodes carNodes
     * @return 更新成功的车数量
     */
    public int updateCarNodes(String table, List<CarNode> carNodes) {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            int updateNums = 0;
            // Each update commits on its own. The count, as in deleteCarNodes, is of nodes that
            // matched at least one row.
            for (CarNode carNode : carNodes) {
                ContentValues values = new ContentValues();
                values.put(C.LAT_ABC, carNode.getLatLng_abc().latitude);
                values.put(C.LNG_ABC, carNode.getLatLng_abc().longitude);
                values.put(C.SPEED, carNode.getSpeed());
                values.put(C.ANGLE, carNode.getAngle());
                values.put(C.GPS_TIME, carNode.getTime());
                values.put(C.STATE, carNode.getState());
                values.put(C.ALARM, carNode.getAlarm());
                int result = db.update(table, values, "carNode_id = ?", new String[]{carNode.getId() + ""});
                if (result > 0) {
                    updateNums++;
                }
            }
            closeDb();
            return updateNums;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 查询车
     *
     * @param carNodeId 车ID
     */
    public CarNode queryCarNode(String table, String carNodeId) {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            CarNode carNode = null;
            // table is joined into the SQL text, so it must be a plain table name. The id is bound
            // as a parameter.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE carNode_id = ?", new String[]{carNodeId});
            // Only the first matching row is read. The method returns null when no row matches.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                carNode = new CarNode();
                // ID、所属组ID、文条线路号、角度、当前状态、当前报警、经纬度、自编号、sim号、vehicle_code、时间、进网号、电话
                carNode.setId(cursor.getInt(cursor.getColumnIndex(C.CARNODE_ID)));
                carNode.setGroup_id(cursor.getInt(cursor.getColumnIndex(C.GROUP_ID)));
                carNode.setLine_id(cursor.getString(cursor.getColumnIndex(C.LINE)));
                carNode.setAngle(cursor.getInt(cursor.getColumnIndex(C.ANGLE)));
                carNode.setState(cursor.getInt(cursor.getColumnIndex(C.STATE)));
                carNode.setAlarm(cursor.getInt(cursor.getColumnIndex(C.ALARM)));
                // The two coordinate columns written by the add methods are rebuilt into one
                // LatLng.
                LatLng latLng = new LatLng(cursor.getDouble(cursor.getColumnIndex(C.LAT_ABC)),
                        cursor.getDouble(cursor.getColumnIndex(C.LNG_ABC)));
                carNode.setLatLng_abc(latLng);
                carNode.setSelf_code(cursor.getString(cursor.getColumnIndex(C.SELF_CODE)));
                carNode.setSim_code(cursor.getString(cursor.getColumnIndex(C.SIM_CODE)));
                carNode.setVehicle_code(cursor.getString(cursor.getColumnIndex(C.VEHICLE_CODE)));
                carNode.setTime(cursor.getString(cursor.getColumnIndex(C.GPS_TIME)));
                carNode.setTerminal_code(cursor.getString(cursor.getColumnIndex(C.TERMINAL_CODE)));
                carNode.setTelephone(cursor.getString(cursor.getColumnIndex(C.TELEPHONE)));
            }
            cursor.close();
            // If a getter above throws, the cursor close and closeDb are skipped, but finally
            // still releases the lock.
            closeDb();
            return carNode;
        } finally {
            lock.unlock();
        }
    }


    /**
     * 查询所有车信息
     *
     * @return ArrayList
     */
    public ArrayList<CarNode> queryCarNodes(String table) {
        lock.lock();
        try {
            synchronized (helper) {
                if (!db.isOpen()) {
                    db = helper.getWritableDatabase();
                }
            }
            ArrayList<CarNode> carNodes = new ArrayList<>();
            // Reads every row with no filter or ordering. An empty table yields an empty list,
            // never null.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);
            while (cursor.moveToNext()) {
                CarNode carNode = new CarNode();
                // ID、所属组ID、文条线路号、角度、当前状态、当前报警、经纬度、自编号、sim号、vehicle_code、时间、进网号、电话
                carNode.setId(cursor.getInt(cursor.getColumnIndex(C.CARNODE_ID)));
                carNode.setGroup_id(cursor.getInt(cursor.getColumnIndex(C.GROUP_ID)));
                carNode.setLine_id(cursor.getString(cursor.getColumnIndex(C.LINE)));
                carNode.setAngle(cursor.getInt(cursor.getColumnIndex(C.ANGLE)));
                carNode.setState(cursor.getInt(cursor.getColumnIndex(C.STATE)));
                carNode.setAlarm(cursor.getInt(cursor.getColumnIndex(C.ALARM)));
                LatLng latLng = new LatLng(cursor.getDouble(cursor.getColumnIndex(C.LAT_ABC)),
                        cursor.getDouble(cursor.getColumnIndex(C.LNG_ABC)));
                carNode.setLatLng_abc(latLng);
                carNode.setSelf_code(cursor.getString(cursor.getColumnIndex(C.SELF_CODE)));
                carNode.setSim_code(cursor.getString(cursor.getColumnIndex(C.SIM_CODE)));
                carNode.setVehicle_code(cursor.getString(cursor.getColumnIndex(C.VEHICLE_CODE)));
                // GPS_TIME is read as a string and kept as the node's time text.
                carNode.setTime(cursor.getString(cursor.getColumnIndex(C.GPS_TIME)));
                carNode.setTerminal_code(cursor.getString(cursor.getColumnIndex(C.TERMINAL_CODE)));
                carNode.setTelephone(cursor.getString(cursor.getColumnIndex(C.TELEPHONE)));
                carNodes.add(carNode);
            }
            // The cursor is closed before closeDb, so db is not closed while the cursor is still
            // open.
            cursor.close();
            closeDb();
            return carNodes;
        } finally {
            lock.unlock();
        }
    }

}

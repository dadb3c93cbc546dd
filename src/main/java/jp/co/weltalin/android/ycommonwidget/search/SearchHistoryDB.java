/*
 * Wraps a single SQLite table of search history, holding query text and a timestamp, behind a
 * process-wide singleton. The nested SQLiteOpenHelper creates the table on first open and, on a
 * version change, drops and recreates it, which discards all rows. insert, update and delete act
 * on one row chosen by _id, optionally narrowed by an extra where clause. query always caps
 * results at MAX_VIEW_COUNT rows and sorts newest first unless the caller gives an order.
 * createTable and dropTable let callers reset the table; drop must come before create because the
 * CREATE statement fails if the table exists.
 */
package jp.co.weltalin.android.ycommonwidget.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * 検索履歴のDB書き込み等のヘルパークラスです。
 * 
 * シングルトンで実装されています。
 */
class SearchHistoryDB {
    /**
     * A single instance is shared by every caller in the process.
     */
    private static SearchHistoryDB mSearchHistoryDB;
    /**
     * Row cap applied as the LIMIT of every query() call.
     */
    static final int MAX_VIEW_COUNT = 10;
    static final int MAX_SAVE_COUNT = 100;
    private static final String DB_TABLE = "searchhistory";
    private SearchHistoryDBHelper mDbHelper;

    /**
     * DBカラムインターフェイス
     */
    interface Datacolumns extends BaseColumns {
        String QUERY = "query";
        /**
         * Repeats the _id name that BaseColumns already defines, with the same value.
         */
        String _ID = "_id";
        String TIMESTAMP = "timestamp";
    }

    private SearchHistoryDB(Context context) {
        mDbHelper = new SearchHistoryDBHelper(context);
    }
    /**
     * SearchHistoryDBインスタンス取得します。
     * 
     * @param context android.content.Context
     * @return SearchHistoryDBインスタンス
     */
    public static synchronized SearchHistoryDB getInstance(Context context) {
        if (mSearchHistoryDB == null) {
            // Keeps the application context, so the singleton does not hold on to whichever
            // activity first asked for it.
            mSearchHistoryDB = new SearchHistoryDB(context.getApplicationContext());
        }
        return mSearchHistoryDB;
    }
    
    long insert(ContentValues values) {
        
        SQLiteDatabase db = null;
        long id = 0;
        
        db = mDbHelper.getWritableDatabase();
        // SQLite returns -1 on failure, for example when the query text already exists and breaks
        // the UNIQUE constraint.
        id = db.insert(DB_TABLE, "", values);
        // A failed insert is raised as an SQLiteException rather than returned as a bad ID.
        if (id <= 0) {
            throw new SQLiteException("Failed to insert");
        }
        return id;
    }
    
    int delete(long rowIdLong, String where, String[] whereArgs) {
        
        SQLiteDatabase db = null;
        int count = 0;
        String rowId = null;
        
        rowId = "_id=" + rowIdLong;
        // Example: rowIdLong 5 with where "query = ?" gives "_id=5 AND (query = ?)". An empty or
        // null where leaves just "_id=5".
        rowId += !TextUtils.isEmpty(where)? " AND (" + where + ")" : "";
        
        db = mDbHelper.getWritableDatabase();
        count = db.delete(DB_TABLE, rowId, whereArgs);
        
        return count;
    }
    
    
    Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DB_TABLE);
        Cursor c = null;
        
        String orderBy = sortOrder;
        
        // A null or empty order falls back to "timestamp desc", so the newest entries come first.
        if (TextUtils.isEmpty(sortOrder)){
            orderBy = Datacolumns.TIMESTAMP + " desc";
        }
        
        // Every query is limited to MAX_VIEW_COUNT rows, whatever the selection.
        String limit = Integer.toString(MAX_VIEW_COUNT);
        
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        // No grouping or having clause is used; a null projection returns all columns.
        c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, limit);
        return c;
    }
    
    
    int update(long rowIdLong, ContentValues values, String where, String[] whereArgs) {
        
        String rowId = null;
        rowId = "_id=" + rowIdLong;
        // Builds the row filter the same way delete does.
        rowId += !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
        
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        final int count = db.update(DB_TABLE, values, rowId, whereArgs);
        return count;
    }
            
    void createTable() {
        // Calls CREATE TABLE without IF NOT EXISTS, so it throws if the table is still present;
        // drop it first.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        _createTable(db);
    }
    
    private static void _createTable(SQLiteDatabase db) {
        // The UNIQUE constraint on query lets each search string appear only once, and callers
        // refresh the timestamp instead of adding duplicates.
        String sql = "CREATE TABLE " + DB_TABLE + " (" + 
                       Datacolumns._ID       + " INTEGER PRIMARY KEY AUTOINCREMENT,"  +  
                       Datacolumns.QUERY     + " TEXT NOT NULL UNIQUE,"               +
                       Datacolumns.TIMESTAMP + " INTEGER NOT NULL);";        
        db.execSQL(sql);
    }
    
    void dropTable() {
        SQLiteDatabase db = null;
        db = mDbHelper.getWritableDatabase();
        _dropTable(db);
    }
    
    private static void _dropTable(SQLiteDatabase db) {
        // IF EXISTS makes dropping a missing table harmless.
        db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
    }
    
    private static class SearchHistoryDBHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "SearchHistory";
        private static final int DB_VERSION = 1;
        
        SearchHistoryDBHelper(Context context) {
            // The version number drives onUpgrade, so raising it wipes stored history.
            super(context, DB_NAME, null, DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            _createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade keeps no data and rebuilds the empty table.
            _dropTable(db);
            _createTable(db);
        }
        
        
    }
    
}

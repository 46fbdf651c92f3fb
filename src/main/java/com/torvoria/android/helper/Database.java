package com.torvoria.android.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Handler for various persistent info.
 */
public class Database  extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "torvoria.db";
	/**
	 * onUpgrade only logs, so raising this version changes no tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static String TAG = "TorvoriaDatabase";
	private static Database instance = null;
	private SQLiteDatabase db = null;

	/**
	 * Class constructor.
	 */
	private Database(Context context) {
		// The application context is held, so passing an Activity does not tie the singleton to
		// it.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		// Opening here runs onCreate on first use, so the tables exist before any query.
		this.db = getWritableDatabase();
	}
	
	/**
	 * Only the first call's context is used. getInstance returns null until this has run.
	 */
	public static Database setup(Context context) {
		if(instance == null) {
			instance = new Database(context);
		}
		
		return instance;
	}
	
	public static Database getInstance() {
		return instance;
	}
	
	public void onCreate(SQLiteDatabase db) {
		createDb(db);
	}

	/**
	 * Creates the database tables.
	 * @param db Database to create the tables in.
	 */
	private void createDb(SQLiteDatabase db) {
		// Columns have no declared type and no key or unique constraint. Keeping one row per url
		// depends on setETag updating a row that already exists.
		String etags = "create table etags" +
		"(" +
		"url not null, " +
		"etag not null" +
		");";

		db.execSQL(etags);
		
		String proxy = "create table proxy" +
		"(" +
		"name not null, " +
		"content not null" +
		");";

		db.execSQL(proxy);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.getInstance().println(TAG, "onUpgrade: " + db.getPath() + ", " + oldVersion + " --> " + newVersion);
	}

	public void onOpen(SQLiteDatabase db) {
	}

	/**
	 * Any exception, disk I/O included, is logged and turned into -1, the same value
	 * SQLiteDatabase.insert returns on failure.
	 */
	private long insert(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.insert(table, nullColumnHack, values);
		} catch (SQLiteDiskIOException e) {
			Logger.getInstance().printStackTrace(TAG, e);
		} catch (Exception e) {
			Logger.getInstance().printStackTrace(TAG, e);
		}

		return -1;
	}

	/**
	 * Returns the affected row count, or -1 after a logged exception.
	 */
	private int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (SQLiteDiskIOException e) {
			Logger.getInstance().printStackTrace(TAG, e);
		} catch (Exception e) {
			Logger.getInstance().printStackTrace(TAG, e);
		}

		return -1;
	}
	
	private int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (SQLiteDiskIOException e) {
			Logger.getInstance().printStackTrace(TAG, e);
		} catch (Exception e) {
			Logger.getInstance().printStackTrace(TAG, e);
		}

		return -1;
	}
	
	/**
	 * Clears all the stored eTags.
	 * @return Number of deleted rows, or -1 on error.
	 */
	public long clearETags() {
		// A null where clause deletes every row.
		return delete("etags", null, null);
	}

	/**
	 * Clears the stored eTag for the given url.
	 * @return Number of deleted rows, 0 if url is null, or -1 on error.
	 */
	public long clearETag(String url) {
		if (url == null) {
			return 0;
		}

		return delete("etags", "url=?", new String[] { url });
	}
	
	/**
	 * Sets the eTag.
	 * @param url Url of the resource.
	 * @param etag ETag value to set for the resource.
	 * @return Result of the update or insert, or -1 on error.
	 */
	public int setETag(String url, String etag) {
		if (url == null || etag == null) {
			return -1;
		}

		// Set the eTag
		int rid = -1;
		
		// The lookup decides between update and insert. The result is a row count after an update
		// but the new row ID after an insert, narrowed to int.
		String curEtag = this.getETag(url);
		if (curEtag != null) {
			ContentValues values = new ContentValues();
			values.put("etag", etag);
			rid = update("etags", values, "url=?", new String[] { url});
		} else {
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("etag", etag);

			rid = (int) insert("etags", null, values);
		}

		return rid;
	}
	
	/**
	 * Gets the eTag for the given url.
	 * @param url Url of the resource.
	 * @return The stored eTag, or null if none.
	 */
	public String getETag(String url) {
		String value = null;

		if (url == null) {
			return value;
		}

		Cursor c = null;
		
		c = db.query("etags", null, "url=?", new String[]{url}, null, null, null,
				null);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			// Only the first matching row is read.
			value = new String(c.getString(c.getColumnIndex("etag")));
			
			if(c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return value;
	}

	/**
	 * Clears all the stored proxies.
	 * @return Number of deleted rows, or -1 on error.
	 */
	public long clearProxies() {
		return delete("proxy", null, null);
	}

	/**
	 * Clears the stored proxy with the given name.
	 * @return Number of deleted rows, 0 if name is null, or -1 on error.
	 */
	public long clearProxy(String name) {
		if (name == null) {
			return 0;
		}

		return delete("proxy", "name=?", new String[] { name });
	}

	/**
	 * Sets the selected proxy.
	 * @param key Key used to identify the selected proxy.
	 * @param server Selected proxy.
	 * @return Result of the update or insert, or -1 on error.
	 */
	public int setProxy(String key, String server) {
		if (key == null || server == null) {
			return -1;
		}

		// Set the proxy
		int rid = -1;
		
		// Same lookup-then-write pattern as setETag: the key goes in the name column and the
		// server in content. The result is a row count on update and a row ID on insert.
		String curProxy = this.getProxy(key);
		if (curProxy != null) {
			ContentValues values = new ContentValues();
			values.put("content", server);
			rid = update("proxy", values, "name=?", new String[] { key });
		} else {
			ContentValues values = new ContentValues();
			values.put("name", key);
			values.put("content", server);

			rid = (int) insert("proxy", null, values);
		}

		return rid;
	}
	
	/**
	 * Gets the selected proxy.
	 * @param key Key used to identify the selected proxy.
	 * @return The stored proxy, or null if none.
	 */
	public String getProxy(String key) {
		String value = null;

		if (key == null) {
			return value;
		}

		Cursor c = null;
		
		c = db.query("proxy", null, "name=?", new String[]{ key }, null, null, null,
				null);
		if (!c.moveToFirst()) {
			c.close();
		} else {
			value = new String(c.getString(c.getColumnIndex("content")));
			
			if(c != null && !c.isClosed()) {
				c.close();
				c = null;
			}
		}

		return value;
	}
}

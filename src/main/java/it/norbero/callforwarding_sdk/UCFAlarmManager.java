/*
 * Keeps bound devices and their alarm history in the SQLite file cf_sdk.db under the app's files
 * directory. The shared instance comes from getInstance. Each query or write first calls
 * openDatabase, which creates the tables when the file is missing or its version row is not 1.0,
 * and caches one open handle. Alarm rows refer to a device only through the MAC text in their CF
 * column.
 */
package it.norbero.callforwarding_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.norbero.callforwarding_sdk.configuration.UCFAlarm;
import it.norbero.callforwarding_sdk.configuration.UCFDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton class which manages alarms also keeping their history.
 */
public final class UCFAlarmManager {
	
	/**
	 * Created by the first getInstance call, whose Context is kept; later calls ignore their
	 * argument.
	 */
	private static UCFAlarmManager instance = null;
	
	private Context context;
	/**
	 * Handle cached by the first openDatabase call and returned by all later ones.
	 */
	private SQLiteDatabase db;

	UCFAlarmManager(Context context) {
		this.context = context;
	}
	
	private SQLiteDatabase openDatabase() {
		//First check if DB exists and is correct.
		if(!new File(getDatabasePath()).exists() || !isSchemaCurrent()) {
			// This local handle shadows the field and is closed in finally, so it only builds the
			// schema.
			SQLiteDatabase db = null;
			db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(), null);
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS version (db_version REAL NOT NULL DEFAULT (1.0))");
				db.execSQL("INSERT INTO VERSION(db_version) VALUES (1)");
				// MAC as primary key lets addDevice's CONFLICT_REPLACE overwrite a device instead
				// of adding a second row.
				db.execSQL("CREATE TABLE IF NOT EXISTS CF_DEVICES (MAC TEXT PRIMARY KEY, DESCRIPTION TEXT NOT NULL, LAST_UPDATE INTEGER NOT NULL)");
				db.execSQL("CREATE TABLE IF NOT EXISTS ALARM_HISTORY (CF TEXT NOT NULL, TIME TEXT NOT NULL)");
			} catch (SQLException e) {
				// SQL errors are only printed; opening goes on with whatever tables exist.
				e.printStackTrace();
			} finally {
				db.close();
			}			
		}
	
		if (db == null) {
			db = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
				
		return db;
	}
	
	private String getDatabasePath() {
		return context.getFilesDir().getPath() + "/cf_sdk.db";
	}
	
	/**
	 * True only when the first row of the version table reads exactly 1.0; any exception, such as
	 * a missing table, gives false and makes openDatabase rebuild the schema.
	 */
	private boolean isSchemaCurrent() {
		boolean isOk = false;	
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor cur = db.query("version", null, null, null, null, null, null, null);
			double val = 0.0;
			if (cur.moveToNext()) {
				val = cur.getDouble(0);
			}
			cur.close();
			db.close();
			isOk = val == 1.0;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isOk;
	}
	
	public static UCFAlarmManager getInstance(Context cont) {
		if (instance == null) {
			instance = new UCFAlarmManager(cont);
		}
		return instance;
	}
	
	final void clearAll() {
		// SQLite table names ignore case, so "CF_devices" names the CF_DEVICES table.
		openDatabase().delete("CF_devices", null, null);
		openDatabase().delete("ALARM_HISTORY", null, null);

	}
	
	final void clearAlarmsForDevice(String mac) {
		openDatabase().delete("ALARM_HISTORY", "CF=?", new String[] {mac});
	}
	
	final void addDevice(String mac, String name) {
		ContentValues values = new ContentValues();
		values.put("MAC", mac);
		values.put("DESCRIPTION", name);
		// Milliseconds since the epoch; getCFdevices sorts on this value, newest first.
		values.put("last_update", new Date().getTime());
		openDatabase().insertWithOnConflict("CF_devices", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	final long addAlarm(String mac, String time) {
		ContentValues values = new ContentValues();
		values.put("CF", mac);
		values.put("TIME", time);
		// Returns the new row id, or -1 if the insert fails.
		return openDatabase().insert("ALARM_HISTORY", null, values);
	}
	
	/**
	 * This method returns alarm count over all your bound devices.
	 * @return	<b>int</b> alarm count
	 */
	public final int getAlarmCount() {
		int tot = 0;
		// count over the LEFT JOIN skips NULLs, so only alarms whose CF matches a stored MAC are
		// counted: devices A and B with alarms A, A and C give 2.
		Cursor ca = openDatabase().rawQuery("SELECT count(ALARM_HISTORY.CF) FROM CF_DEVICES LEFT JOIN ALARM_HISTORY ON CF_DEVICES.MAC=ALARM_HISTORY.CF", null);
		while(ca.moveToNext()) {
			tot = ca.getInt(0);
		}
		ca.close();
		return tot;
	}
	
	public final List<UCFAlarm> getAlarmHistoryForDevice(String mac) {
		
		List<UCFAlarm> ret = new ArrayList<UCFAlarm>();
		Cursor ca = openDatabase().query("ALARM_HISTORY", null, "CF = ?", new String[] {mac}, null, null,null,null);
		while(ca.moveToNext()) {				
			// Columns come in table order, so index 0 is CF and index 1 is TIME.
			UCFAlarm al = new UCFAlarm(ca.getString(0), ca.getString(1));
			ret.add(al);
		}
		ca.close();
		return ret;
	}
	
	/**
	 * This method returns list of bound devices, most recently updated first.
	 * @return	List of <b>UCFDevice</b>
	 */
	public final List<UCFDevice> getCFdevices() {
		List<UCFDevice> ret = new ArrayList<UCFDevice>();
		Cursor ca = openDatabase().query("CF_devices", null, null, null, null,  null, "last_update DESC", null);	
		while(ca.moveToNext()) {
			
			UCFDevice us = new UCFDevice(ca.getString(0), ca.getString(1));
			ret.add(us);
		}
		ca.close();
		return ret;
	}

}

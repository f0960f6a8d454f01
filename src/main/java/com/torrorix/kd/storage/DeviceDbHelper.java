/*
 * Keeps saved devices in one SQLite table, one row per name, address, password and extra text,
 * converting between ShippingInfo objects and rows. Each public method opens the writable database
 * into the shared db field, runs one statement, and closes it again. Delete and update match rows
 * by device_mac_addr, and SQLite assigns table_id.
 */
package com.torrorix.kd.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrorix.kd.bean.ShippingInfo;

import java.util.ArrayList;

public class DeviceDbHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "torrorix_kd600dada";
	/**
	 * openDatabase sets this field and closeDatabase closes it; it holds a database only during
	 * one public call.
	 */
	private SQLiteDatabase db = null;

	public DeviceDbHelper(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}

	public DeviceDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	/**
	 * table_id is an INTEGER PRIMARY KEY, so SQLite fills it with the row id whenever an insert
	 * omits it, as toContentValues always does.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/* 创建table用 */
		db.execSQL("CREATE TABLE kd600_table_name ( table_id INTEGER PRIMARY KEY,"
				+ "device_name TEXT,"
				+ "device_mac_addr TEXT,"
				+ "device_password TEXT,"
				+ "device_other TEXT )");
	}

	/**
	 * With DB_VERSION at 1 no upgrade has run yet; raising the version would call this empty
	 * method and leave the schema as created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void openDatabase() {
		db = this.getWritableDatabase();
	}

	private void closeDatabase() {
		if (db != null) {
			db.close();
		}
	}

	/*
	 * 添加一条数据
	 */
	public void insertDevice(ShippingInfo device) {
		// Any exception from opening the database or inserting is ignored, and the database is
		// closed either way.
		try {
			openDatabase();
			if (db != null) {
				db.insert("kd600_table_name", null, toContentValues(device));
			}
		} catch (Exception e) {
		}
		closeDatabase();
	}

	/*
	 * 将实体类转化为存储类型
	 */
	private ContentValues toContentValues(ShippingInfo device) {
		ContentValues initialValues = new ContentValues();
		// A null device yields null rather than an empty ContentValues.
		if (device == null) {
			initialValues = null;
		} else {
			initialValues.put("device_name", device.getName());
			initialValues.put("device_mac_addr", device.getMacAddress());
			initialValues.put("device_password", device.getPassword());
			// A null extra field is stored as an empty string, and the passed object is changed to
			// hold that empty string too.
			if (device.getOther()==null) {
				device.setOther("");
			}
			initialValues.put("device_other", device.getOther());
		}
		return initialValues;
	}

	/*
	 * 读出所有数据
	 */
	public ArrayList<ShippingInfo> queryAllDevices() {
		ArrayList<ShippingInfo> devices = new ArrayList<ShippingInfo>();
		openDatabase();
		Cursor cursor = db
				.query("kd600_table_name",
						new String[] { "table_id", "device_name",
								"device_mac_addr", "device_password",
								"device_other" }, null, null, null, null, null);
		if (cursor != null) {
			// The loop stops once moveToNext steps past the last row, where the position equals
			// getCount. On an empty table, moveToFirst already leaves the position at 0, which
			// equals the count, so an empty list is returned.
			cursor.moveToFirst();
			while (cursor.getPosition() != cursor.getCount()) {
				ShippingInfo device = new ShippingInfo();
				device.setName(cursor.getString(cursor
						.getColumnIndex("device_name")));
				device.setMacAddress(cursor.getString(cursor
						.getColumnIndex("device_mac_addr")));
				device.setPassword(cursor.getString(cursor
						.getColumnIndex("device_password")));
				device.setOther(cursor.getString(cursor
						.getColumnIndex("device_other")));
				devices.add(device);
				cursor.moveToNext();
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			closeDatabase();
			return devices;
		}
		// null is returned only when query gives no cursor.
		return null;
	}

	/* 删除指定行 */
	public void deleteDevice(String macAddr) {
		openDatabase();
		// Deletes every row with this address, so an address inserted twice is removed in one
		// call.
		db.delete("kd600_table_name", "device_mac_addr =?", new String[] { macAddr });
		closeDatabase();
	}
	
	public void updateDeviceName(String name,String macAddr) {
		openDatabase();
		// A null address skips the update.
		if (macAddr!=null) {
			ContentValues values=new ContentValues();
			values.put("device_name", name);
			db.update("kd600_table_name", values, "device_mac_addr =?", new String[] { macAddr });
			closeDatabase();
		}
	}
	
	/* 修改指定行 */
	public void updateDevice(ShippingInfo device,String macAddr) {
		openDatabase();
		if (macAddr!=null) {
			// Overwrites the four data columns of every row that has this address.
			db.update("kd600_table_name", toContentValues(device), "device_mac_addr =?", new String[] { macAddr });
			closeDatabase();
		}
	}
}

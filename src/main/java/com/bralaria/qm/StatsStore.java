/*
 * Wraps one private SharedPreferences file, named by the caller, with getters and setters for
 * strings, ints and longs; each setter commits synchronously before it returns.
 */
package com.bralaria.qm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的本地键值存储,保存在指定名称的SharedPreferences中
 */
public class StatsStore {

	private SharedPreferences prefs;

	public StatsStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		// A missing key reads as null here and as 0 from getInt.
		return prefs.getString(key, null);
	}

	public void putValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	// 1111111111 表示尚未发生
	public long getLong(String key) {
		return prefs.getLong(key, 1111111111);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}

/*
 * Returns a random UUID string kept per namespace in a private preferences file named after it.
 * Because the method is synchronized, concurrent first calls in one process store only one ID.
 */
package com.galvilor.id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One ID per install and namespace, kept in the app's SharedPreferences.
 */
public class PinsightID {

	public static synchronized String getPinsightID(Context context, String namespace) {
		SharedPreferences prefs = context.getSharedPreferences(namespace + ".PinsightID", Context.MODE_PRIVATE);
		String id = prefs.getString("PinsightID", null);
		// Made the first time and kept, so later calls and restarts give the same ID.
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit() writes synchronously, so the ID is stored before it is returned.
			prefs.edit().putString("PinsightID", id).commit();
		}
		return id;
	}
}

/*
 * Checks the state of external storage.
 */
package com.mivorio.dev540217.app705188;

import android.os.Environment;

public final class StorageUtils {
	/**
	 * True when external storage, where downloads go, is mounted for writing.
	 */
	public static boolean isWritable() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

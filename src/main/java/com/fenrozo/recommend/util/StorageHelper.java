/*
 * Returns the device's shared external storage root from Environment.
 */
package com.fenrozo.recommend.util;

import android.os.Environment;

import java.io.File;

public class StorageHelper {

	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}
}

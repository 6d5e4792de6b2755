package com.evnovio.fpatient;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** The host device has its external storage mounted, as a phone has (robolectric.properties names it). */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {
	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}

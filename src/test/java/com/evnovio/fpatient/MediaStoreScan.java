package com.evnovio.fpatient;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host device's media store scans a file as a phone's does (robolectric.properties names it): it answers
 * the file with a content:// address through which another app, such as the camera, writes it.
 * Android asks it when a file:// camera output leaves an app that targets below SDK 30.
 */
@Implements(MediaStore.class)
public class MediaStoreScan extends ShadowMediaStore {
	private static final AtomicLong ID = new AtomicLong();

	@Implementation
	protected static Uri scanFile(ContentResolver resolver, File file) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ID.incrementAndGet());
		ShadowContentResolver shadow = Shadow.extract(resolver);
		shadow.registerOutputStreamSupplier(uri, () -> {
			try {
				return new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		return uri;
	}
}

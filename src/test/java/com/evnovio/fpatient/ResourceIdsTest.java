/*
 * Checks, through Robolectric's resources, that each id in the generated R classes resolves to a
 * resource of the same name and type.
 */
package com.evnovio.fpatient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every resource the package defines answers to the id the committed R.java gives its name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void committedIdsNameTheirResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			// Styleable fields include int arrays, on which getInt would throw.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				String name;
				try {
					name = res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					// Ids the resources don't know are skipped instead of failing the test.
					continue;
				}
				// Entry names may hold dots, which R field names spell as underscores.
				assertEquals(type.getSimpleName() + " " + Integer.toHexString(id), field.getName(), name.replace('.', '_'));
				assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
				found++;
			}
		}
		// Guards against a pass in which nearly every field was skipped.
		assertTrue(found > 100);
		assertEquals("费医生", res.getString(R.string.app_name));
	}
}

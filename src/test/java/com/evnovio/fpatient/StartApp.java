/*
 * Runs the app from its launcher activity against the stub server and follows each activity the
 * current one starts, until one starts nothing. It renders that last screen at 480x800 into
 * target/start.png and prints the texts of its visible views.
 */
package com.evnovio.fpatient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): starts the replacement server, launches the manifest's launcher
 * activity, follows the screens it opens, and leaves the last one as target/start.png with its texts printed.
 * Left out of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		while (intent != null) {
			// Builds the class the intent names and passes the intent, so its extras reach the new
			// activity.
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			Activity current = activity;
			intent = null;
			// Polls up to 300 rounds, each 100 ms of looper time plus 10 ms of real sleep, so
			// timed starts such as a splash delay can fire; still null afterwards ends the chain.
			for (int i = 0; i < 300 && (intent = shadowOf(current).getNextStartedActivity()) == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
			}
		}
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out with exact 480x800 specs gives the tree a fixed size to draw
		// into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getName() + " (target/start.png)");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown skips views hidden themselves or by an ancestor.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			// Empty fields print their hint instead, so input boxes still show up in the output.
			CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + shown);
			}
		}
		// Recurses depth-first, so texts print in the order of the view tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

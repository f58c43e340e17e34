/*
 * Run by main through JUnitCore or directly as a test, it seeds three interests into sBackend,
 * starts SplashActivity and then follows the chain of screens. Each launched activity is watched
 * until it starts another. Its window is then drawn to a PNG named by screen number and simple
 * class name, and its class and visible text are printed. The intent it started becomes the next
 * screen to launch.
 */
package com.rennora.rennora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (README): brings up the backend stand-in, points the app at it, launches the
 * launcher activity under Robolectric and follows the activities it opens, printing each screen's
 * visible text and writing a PNG of it under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestSupport {

	private static final int MAX_SCREENS = 10;

	public static void main(String[] args) {
		// Every failure's trace goes to stderr, and the process exits 0 only when the whole run
		// passed, 1 otherwise.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void walk() throws Exception {
		sBackend.addInterest("Hiking");
		sBackend.addInterest("Live music");
		sBackend.addInterest("Food trucks");
		System.out.println("Backend stand-in at " + sBackend.baseUrl());

		File dir = new File("target/screens");
		dir.mkdirs();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(RennoraApplication.getContext(), SplashActivity.class);
		// The walk ends at the first screen that starts nothing, because its next intent stays
		// null, or after MAX_SCREENS screens, so a cycle of screens cannot run forever.
		for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			final Activity activity = launch(type, intent);
			final Intent[] next = new Intent[1];
			// waitUntil gives up with an AssertionError when no next activity appears; catching it
			// leaves next[0] null, which ends the loop once this screen is recorded.
			try {
				waitUntil("the next screen", new Callable<Boolean>() {
					@Override
					public Boolean call() {
						next[0] = shadowOf(activity).getNextStartedActivity();
						return next[0] != null;
					}
				});
			} catch (AssertionError settled) {
				// No further screen opened: this one stays.
			}
			View root = activity.getWindow().getDecorView();
			// For example, the first screen is saved as 1-SplashActivity.png.
			File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
			writeScreenshot(root, png);
			System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
			for (String text : visibleTexts(root)) {
				System.out.println("   " + text);
			}
			System.out.println("   screenshot: " + png.getPath());
			intent = next[0];
		}
		sBackend.stop();
	}

	private static void writeScreenshot(View root, File file) throws Exception {
		// Bitmap.createBitmap rejects a zero width or height, so a window that has not been laid
		// out still gets a 1 by 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// The stream is closed even when compress throws.
			out.close();
		}
	}
}

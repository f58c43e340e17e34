/*
 * Sends a 10000-byte temp file through RennoraFileEntity.writeTo and checks that the bytes arrive
 * unchanged. It also checks that progress is reported more than once, each count higher than the
 * last, always against a total of 10000 and ending at 10000.
 */
package com.rennora.rennora.commands.networkutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennora.rennora.AppTestSupport;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RennoraFileEntityTest extends AppTestSupport {

	@Test
	public void writingAnUploadReportsItsProgressUpToTheWholeFile() throws Exception {
		byte[] photo = new byte[10000];
		// The fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(photo);
		File file = File.createTempFile("upload", ".png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(photo);
		out.close();

		final List<int[]> progress = new ArrayList<int[]>();
		RennoraFileEntity entity = new RennoraFileEntity(file, "application/json", new IncrementalUpdateHandler() {
			@Override
			public void onProgress(int current, int total) {
				progress.add(new int[] {current, total});
			}
		});
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		entity.writeTo(sent);
		// Draining the main looper runs any progress callbacks posted there before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(photo, sent.toByteArray());
		assertTrue(progress.size() > 1);
		int previous = 0;
		for (int[] step : progress) {
			assertTrue(step[0] > previous);
			assertEquals(10000, step[1]);
			previous = step[0];
		}
		assertEquals(10000, previous);
	}
}

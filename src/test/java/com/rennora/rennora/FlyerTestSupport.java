package com.rennora.rennora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Parcel;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.rennora.rennora.commands.GetFlyerListCommand;
import com.rennora.rennora.views.CameraView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Helpers for the create-flyer (J18) and flyer-action (J14) tests: users that log in, the main
 * screen and its day view, the device camera, and the action dialogs.
 */
public abstract class FlyerTestSupport extends AppTestSupport {
	protected static final String PASSWORD = "secret12";

	private final Map<String, String> mEmails = new HashMap<String, String>();
	private ActivityController<MainActivity> mMain;

	@Before
	public void setUpFlyerTests() {
		RennoraApplication.setImageSearch(sBackend.baseUrl());
		RennoraApplication.setSearchSuggest(sBackend.baseUrl());
		RennoraApplication.clearCaches();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	@After
	public void closeMain() {
		// The main screen and its event manager listen on the app-wide bus until they are destroyed.
		if (mMain != null) {
			mMain.pause().stop().destroy();
			mMain = null;
		}
	}

	@After
	public void releaseCamera() {
		// The camera is a static of CameraView, so a screen left open would hold it for the next test.
		ReflectionHelpers.setStaticField(CameraView.class, "sCamera", null);
		ShadowCamera.clearCameraInfo();
	}

	protected String newUser(String firstName) {
		String email = "j8-" + UUID.randomUUID() + "@example.com";
		String id = sBackend.createUser(email, PASSWORD, firstName, "Tester");
		mEmails.put(id, email);
		return id;
	}

	protected void logIn(String userId) throws Exception {
		logInWith(mEmails.get(userId), PASSWORD);
	}

	protected MainActivity startMain(String userId) throws Exception {
		logIn(userId);
		mMain = Robolectric.buildActivity(MainActivity.class, new Intent(RennoraApplication.getContext(), MainActivity.class));
		return mMain.setup().get();
	}

	/** The main screen goes behind a screen it opened, and only hears of the answer on its way back. */
	protected void pauseMain() {
		mMain.pause();
	}

	protected void resumeMain() {
		mMain.resume();
		settle();
	}

	protected static long todayAt(int hour) {
		return new org.joda.time.DateTime().withTimeAtStartOfDay().plusHours(hour).getMillis();
	}

	/** Taps the "more" button of the day view's row showing the title. */
	protected static void tapFlyerMenu(Activity main, String title) throws Exception {
		flyerRow(main, title).findViewById(R.id.flyer_menu).performClick();
	}

	/** Waits for the day view's row showing the title. */
	protected static View flyerRow(final Activity main, final String title) throws Exception {
		final View[] row = new View[1];
		waitUntil("the row of " + title, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				row[0] = findRowWithText(main.getWindow().getDecorView(), title);
				return row[0] != null;
			}
		});
		return row[0];
	}

	private static View findRowWithText(View view, String text) {
		if (view.getId() == R.id.flyerListItem && view.isShown() && visibleTexts(view).contains(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findRowWithText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the entry of the open action dialog that carries the label. */
	protected static void chooseAction(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("an action dialog", dialog);
		settle();
		View entry = findText(dialog.getWindow().getDecorView(), label);
		assertNotNull("the action " + label + " in " + visibleTexts(dialog.getWindow().getDecorView()), entry);
		((View) entry.getParent()).findViewById(R.id.action_item_image).performClick();
		settle();
	}

	/** Taps the button of the latest alert that carries the label. */
	protected static void answerAlert(String label) {
		settle();
		View button = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		assertNotNull("the button " + label, button);
		button.performClick();
		settle();
	}

	/** Hands what the finished screen answered back to the one that started it. */
	protected static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
		Intent result = shadowOf(finished).getResultIntent();
		shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(),
				result == null ? null : parcelled(result));
		settle();
	}

	/** Starts the screen the way the system does, with its intent's extras written to a parcel and read back. */
	protected static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
		return launch(activityClass, parcelled(intent));
	}

	protected static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			copy.setExtrasClassLoader(FlyerTestSupport.class.getClassLoader());
			return copy;
		} finally {
			parcel.recycle();
		}
	}

	/** Lets the device camera start on the create screen, then snaps a picture. */
	protected static void snap(AfcwActivity afcw) throws Exception {
		CameraView cameraView = (CameraView) afcw.findViewById(R.id.afcw_camera);
		TextureView texture = (TextureView) cameraView.getChildAt(0);
		SurfaceTexture surface = new SurfaceTexture(0);
		texture.setSurfaceTexture(surface);
		cameraView.onSurfaceTextureAvailable(surface, 640, 640);
		settle();
		final View capture = afcw.findViewById(R.id.afcw_capture);
		waitUntil("the camera", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return capture.isEnabled();
			}
		});
		capture.performClick();
		Camera camera = ReflectionHelpers.getStaticField(CameraView.class, "sCamera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		settle();
	}

	protected static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	protected static void assertScreen(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	protected static void forgetCachedFlyers() {
		GetFlyerListCommand.sFlyerCache.evictAll();
	}
}

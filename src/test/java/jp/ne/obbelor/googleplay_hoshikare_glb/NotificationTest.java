/*
 * Checks the app's push paths against Robolectric's notification shadow: Firebase data messages,
 * the token refresh and the C2DM receive broadcast. message() sets the app process importance
 * through the activity manager shadow before it starts the messaging service with string extras,
 * so each test decides whether the app counts as in the background. assertPosted reads the title
 * and text of the notification posted under one id. The token test waits with
 * HoshikareTest.waitFor until TestServer has recorded the upload.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static jp.ne.obbelor.googleplay_hoshikare_glb.HoshikareTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built once per test instance; every notification the app posts during the test shows up
	 * here.
	 */
	private final ShadowNotificationManager posted = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void firebaseMessageInBackgroundIsPosted() {
		// The id arrives as the string "7", and the test expects the notification under int id 7.
		message(IMPORTANCE_CACHED, "title", "T", "text", "X", "ticker", "K", "id", "7");
		assertPosted(7, "T", "X");
	}

	@Test
	public void firebaseMessageWithoutTickerOrInForegroundPostsNone() {
		// A cached message without a ticker and a foreground message with one; neither may post
		// anything.
		message(IMPORTANCE_CACHED, "title", "T", "text", "X", "id", "7");
		message(IMPORTANCE_FOREGROUND, "title", "T", "text", "X", "ticker", "K", "id", "7");
		assertEquals(0, posted.size());
	}

	@Test
	public void tokenRefreshSendsTokenToServer() throws Exception {
		try (TestServer server = new TestServer().answer("/app_push_token.php", "ok")) {
			Robolectric.buildService(MyFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
					.create().startCommand(0, 1);
			// The body must carry the exact token, which FirebaseInstanceId creates once per
			// process, so the test can compute it up front.
			waitFor(() -> server.requests.contains("/app_push_token.php token=" + FirebaseInstanceId.getInstance().getToken()));
		}
	}

	@Test
	public void pushBroadcastIsPosted() {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("PUSH", "X").putExtra("MAIN", "T").putExtra("PUSH_NUM", 3));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// notification can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertPosted(3, "T", "X");
	}

	/** Delivers data (key, value, ...) as Firebase does, with the app's process at importance. */
	private void message(int importance, String... data) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		// Replaces the process list with this one entry, so the service sees exactly the
		// importance given.
		shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
		// data is read in key and value pairs, so it needs an even length; an odd count throws on
		// its last key.
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
	}

	private void assertPosted(int id, String title, String text) {
		// An id that was never posted yields no notification, and the reads below then throw
		// instead of failing with a message.
		Notification notification = posted.getNotification(id);
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}

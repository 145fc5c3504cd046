/*
 * Robolectric tests that drive the download path through the Cocos entry points, against a local
 * TestServer, with ShadowCocos recording the calls that reach the engine. start() stands in for
 * Android's service plumbing: it builds DownloadService, registers its binder for bindService,
 * runs the trigger, then delivers the started intent. The service works off the main thread, so
 * assertions wait with waitFor, which also runs the main looper so broadcasts reach the receiver.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import static jp.ne.obbelor.googleplay_hoshikare_glb.HoshikareTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.ne.obbelor.Cocos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCocos.class)
public class DownloadServiceTest {
	/**
	 * The path of the list; each row it serves is tab-separated.
	 */
	private static final String LIST = "/app_dl_list.php";
	private final Application app = RuntimeEnvironment.getApplication();
	private Hoshikare activity;

	@Before
	public void setUp() {
		ShadowCocos.calls.clear();
		activity = Robolectric.buildActivity(Hoshikare.class, Launch.prepare()).setup().get();
		// Cleared so getNextStartedService returns the intent from the test's trigger, not one
		// from setup.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	@Test
	public void titleStartSendsServerVersionToEngine() throws Exception {
		// Only the body's first line, 1.2.3, is expected to reach the engine.
		try (TestServer server = new TestServer().answer("/app_version.php", "1.2.3\nrest")) {
			Cocos.titleStart();
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertTrue(started.hasExtra("ver"));
			// Robolectric doesn't run started services, so the intent is delivered by hand.
			Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
			waitFor(() -> ShadowCocos.calls.contains("setVersion:1.2.3"));
		}
	}

	@Test
	public void downloadStartFetchesListedVoicesAndFinishUnbinds() throws Exception {
		try (TestServer server = serveVoices()) {
			start(Cocos::downloadStart);
			// Two zips give now 0, 1 and 2 of total 2, which the receiver turns into 0, 50 and
			// 100; one more 100 follows.
			waitFor(() -> Collections.frequency(ShadowCocos.calls, "downloadProgress:100") == 2);
			assertEquals(List.of("downloadProgress:0", "downloadProgress:50", "downloadProgress:100", "downloadProgress:100"), ShadowCocos.calls);
			assertEquals("voice_1.ogg", read("voice_1.ogg"));
			assertEquals("voice_2.ogg", read("voice_2.ogg"));
			// The local list is expected to hold a line for each fetched row.
			assertEquals("1\t1\n2\t1\n", read("local_list_path.txt"));
			// The recorded requests end in a space, as LIST + " " shows below; z3 is expected
			// never to be fetched.
			assertFalse(server.requests.contains("/resource/download/zip/z3.zip "));
			Cocos.downloadFinish();
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one unbound connection shows that downloadFinish unbinds once.
			assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		}
	}

	@Test
	public void downloadCancelStopsBeforeNextZip() throws Exception {
		try (TestServer server = serveVoices()) {
			// The list reply is held until list.complete, so the cancel arrives while that request
			// is open.
			CompletableFuture<Void> list = server.hold();
			start(Cocos::downloadStart);
			waitFor(() -> !server.requests.isEmpty());
			Cocos.downloadCancel();
			shadowOf(Looper.getMainLooper()).idle();
			list.complete(null);
			waitFor(() -> ShadowCocos.calls.contains("downloadProgress:100"));
			// Only the list was requested: the cancel stopped the download before any zip, yet it
			// still reports 100.
			assertEquals(List.of(LIST + " "), server.requests);
			assertFalse(activity.getFileStreamPath("voice_1.ogg").exists());
		}
	}

	@Test
	public void errorsShowDialogWhoseButtonRestarts() throws Exception {
		// The server has no answers yet, so the list fetch fails and the first dialog shows err2.
		try (TestServer server = new TestServer()) {
			start(Cocos::downloadStart);
			AlertDialog dialog = dialog("err2");
			// Now the list has one row but its zip answers 500, so the Retry leads to err4.
			server.answer(LIST, "1\tz1\t1\tx\n").answer("/resource/download/zip/z1.zip", 500, new byte[0]);
			start(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
			AlertDialog retry = dialog("err4");
			assertEquals("", read("local_list_path.txt"));
			// The zip is cut to 43 bytes; the test expects err4 again, with no voice file and an
			// empty local list.
			byte[] truncated = Arrays.copyOf(zip("voice_1.ogg"), 43);
			server.answer("/resource/download/zip/z1.zip", 200, truncated);
			start(() -> retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
			// Waits for a new dialog, because dialog("err4") would also match the old one.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != retry);
			dialog("err4");
			assertEquals("", read("local_list_path.txt"));
			assertFalse(activity.getFileStreamPath("voice_1.ogg").exists());
		}
	}

	private TestServer serveVoices() throws Exception {
		return new TestServer().answer(LIST, "1\tz1\t1\tx\n2\tz2\t1\tx\n3\tz3\t1\n")
				.answer("/resource/download/zip/z1.zip", 200, zip("voice_1.ogg"))
				.answer("/resource/download/zip/z2.zip", 200, zip("voice_2.ogg"))
				.answer("/resource/download/zip/z3.zip", 200, zip("voice_3.ogg"));
	}

	/** Runs trigger, answering its bind with the DownloadService it starts, as Android would. */
	private void start(Runnable trigger) {
		// Must match the intent downloadStart builds, so the shadow answers that bindService with
		// this service.
		Intent intent = new Intent(activity, DownloadService.class).putExtra("text", "");
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(activity, DownloadService.class), service.get().onBind(intent));
		trigger.run();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("", started.getStringExtra("text"));
		// The service starts its work only when the started intent arrives here.
		service.withIntent(started).startCommand(0, 1);
	}

	private AlertDialog dialog(String err) throws InterruptedException {
		// Polls until the newest dialog's message contains err, then checks that it is showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(err));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(activity.getFileStreamPath(name).toPath()));
	}

	/**
	 * A single entry whose contents are its own name, so read(name) returning the name shows the
	 * entry was extracted.
	 */
	private static byte[] zip(String entry) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes());
		}
		return bytes.toByteArray();
	}
}

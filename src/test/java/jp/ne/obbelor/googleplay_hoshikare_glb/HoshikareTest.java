/*
 * Robolectric tests for the engine entry points on Cocos and the page's URLs. Every media source
 * reports 1000 ms and no preparation delay, so idle() alone decides when sounds end. page() feeds
 * a URL to the web view's client, vol() reads a manager's left volume, and track() collects
 * players in creation order so state(i) can check the i-th. waitFor is also used by
 * DownloadServiceTest.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.ne.obbelor.Cocos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCocos.class)
public class HoshikareTest {
	private Hoshikare activity;
	private final List<MediaPlayer> made = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowCocos.calls.clear();
		// Duration 1000 ms with a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity = Robolectric.buildActivity(Hoshikare.class, Launch.prepare()).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	/**
	 * Up to 500 rounds of 20 ms, about 10 s, running the main looper each round so posted work
	 * happens; the final assert fails the test on timeout.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void idle(long ms) {
		// Advances the looper's clock by ms and runs what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static WebView web() {
		return Hoshikare.getWebview();
	}

	private static String last() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** The page asks for url; returns whether the app kept it from loading. */
	private static boolean page(String url) {
		boolean kept = shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
		// idle(0) runs whatever the request posted before the caller asserts.
		idle(0);
		return kept;
	}

	private static float vol(SoundMng m) {
		return shadowOf(m._mp).getLeftVolume();
	}

	private void track() {
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(mp));
	}

	private State state(int i) {
		return shadowOf(made.get(i)).getState();
	}

	private void file(String name) throws Exception {
		try (OutputStream out = activity.openFileOutput(name, Context.MODE_PRIVATE)) {
			// One byte is enough for the file to exist; the media info provider supplies the
			// duration.
			out.write(1);
		}
	}

	@Test
	public void pageScriptRunsAndFlagHidesOrShows() {
		Cocos.webviewJavascript("a()");
		idle(0);
		// The flag-free form only runs the script; true hides the page and false shows it.
		assertEquals("javascript:a()", last());
		Cocos.webviewJavascript("b()", true);
		idle(0);
		assertEquals("javascript:b()", last());
		assertEquals(View.INVISIBLE, web().getVisibility());
		Cocos.webviewJavascript("c()", false);
		idle(0);
		assertEquals(View.VISIBLE, web().getVisibility());
	}

	@Test
	public void loadingShowsAndHides() {
		View loading = activity.findViewById(R.id.loading);
		Cocos.loadingStart();
		idle(0);
		assertEquals(View.VISIBLE, loading.getVisibility());
		Cocos.loadingEnd();
		idle(0);
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void soundEffectPlaysSe07AtSEVol() {
		Cocos.se();
		idle(0);
		MediaPlayer first = Hoshikare.getSEMng()._mp;
		assertEquals(R.raw.se_07, shadowOf(first).getSourceResId());
		assertEquals(State.STARTED, shadowOf(first).getState());
		// The default SEVol of 5 plays at 0.5. After SEVol is set to 8, the next play ends the old
		// player and plays at 0.8.
		assertEquals(0.5f, vol(Hoshikare.getSEMng()), 1e-3f);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("SEVol", 8).commit();
		Cocos.se();
		idle(0);
		assertEquals(State.END, shadowOf(first).getState());
		assertEquals(0.8f, vol(Hoshikare.getSEMng()), 1e-3f);
	}

	@Test
	public void pageRequestsReachEngineAndSounds() throws Exception {
		// http and https pass through to the web view.
		assertFalse(page("http://app.service.example/") || page("https://app.service.example/"));
		assertTrue(page("cocos:{\"scene\":1}"));
		assertEquals(List.of("json:{\"scene\":1}"), ShadowCocos.calls);
		BGMMng bgm = Hoshikare.getBGMMng();
		assertTrue(page("native://bgm?file=se_07"));
		assertTrue(bgm._mp.isPlaying() && bgm._mp.isLooping());
		file("a.ogg");
		page("native://voice?file=a.ogg:0:2&multi=0&callback=0");
		// The BGM drops to 0.2 while the voice plays, and voiceStop restores BGMVol 5 as 0.5.
		assertEquals(0.2f, vol(bgm), 1e-3f);
		page("native://voiceStop");
		assertEquals(0.5f, vol(bgm), 1e-3f);
		page("native://bgmStop");
		assertNull(bgm._mp);
	}

	@Test
	public void voiceSequencePlaysInTurnDucksBgmAndCallsBack() throws Exception {
		file("a.ogg");
		file("b.ogg");
		page("native://bgm?file=se_07");
		BGMMng bgm = Hoshikare.getBGMMng();
		track();
		// Trace: a.ogg plays 1000 ms, then b.ogg starts at 1300. At 1299 b is still only prepared
		// and the BGM is at 0.5; at 1300 b starts and the BGM drops to 0.3. 1000 ms later b ends,
		// the BGM returns to 0.5 and the page gets callbackVoicePlayRes(1).
		page("native://voice?file=a.ogg:300,b.ogg:0:3&multi=1&callback=1");
		assertEquals(State.STARTED, state(0));
		idle(1299);
		assertEquals(State.END, state(0));
		assertEquals(State.PREPARED, state(1));
		assertEquals(0.5f, vol(bgm), 1e-3f);
		idle(1);
		assertEquals(State.STARTED, state(1));
		assertEquals(0.3f, vol(bgm), 1e-3f);
		idle(1000);
		assertEquals(0.5f, vol(bgm), 1e-3f);
		assertEquals("javascript:callbackVoicePlayRes(1)", last());
		page("native://voice?file=none.ogg&multi=1&callback=1");
		// A missing file makes the callback report 2 instead.
		assertEquals("javascript:callbackVoicePlayRes(2)", last());
	}

	@Test
	public void volumesAreStoredAndFollowedByBgm() {
		assertEquals(5, Cocos.getVolumeBGM());
		page("native://bgm?file=se_07");
		Cocos.setVolumeBGM(7);
		Cocos.setVolumeSE(3);
		idle(0);
		assertEquals(7, Cocos.getVolumeBGM());
		assertEquals(3, Cocos.getVolumeSE());
		assertEquals(0.7f, vol(Hoshikare.getBGMMng()), 1e-3f);
		Cocos.setVolumeBGM(12);
		idle(0);
		// A stored 12 plays at full volume, 1.
		assertEquals(1f, vol(Hoshikare.getBGMMng()), 1e-3f);
	}

	@Test
	public void logoVoicePlays() {
		track();
		Cocos.logoVoice();
		idle(0);
		assertEquals(R.raw.logo_voice, shadowOf(made.get(0)).getSourceResId());
		assertEquals(State.STARTED, state(0));
		idle(1000);
		// It ends once its 1000 ms duration has passed.
		assertEquals(State.END, state(0));
	}

	@Test
	public void storeBrowserWebViewCacheAndClipboard() {
		Cocos.goStore();
		idle(0);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		Cocos.goBrowser("https://example.com/x");
		idle(0);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/x", browser.getDataString());
		Cocos.cocosSwitch();
		Cocos.goWebView();
		Cocos.webViewCacheClear();
		Cocos.textCopy("code 123");
		idle(0);
		assertEquals(View.VISIBLE, web().getVisibility());
		assertEquals("https://app.service.example/", last());
		assertTrue(shadowOf(web()).wasClearCacheCalled());
		ClipboardManager clip = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("code 123", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void cocosSwitchesHideShowAndReload() {
		Cocos.cocosSwitch();
		idle(0);
		assertEquals(View.INVISIBLE, web().getVisibility());
		Cocos.cocosSwitch2();
		idle(0);
		assertEquals(View.VISIBLE, web().getVisibility());
		assertEquals(0, shadowOf(web()).getReloadInvocations());
		Cocos.cocosSwitch();
		Cocos.cocosSwitch3();
		idle(0);
		assertEquals(View.VISIBLE, web().getVisibility());
		assertEquals(1, shadowOf(web()).getReloadInvocations());
	}

	/**
	 * Sends a down event, each move as an offset from x, and an up event one pixel right, then
	 * counts the ImageViews in the touch layer.
	 */
	private int touch(float... moves) {
		ViewGroup layer = activity.findViewById(R.id.touch_effect);
		int x = 100;
		web().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 200, 0));
		for (float m : moves) {
			web().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + m, 200, 0));
		}
		web().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 1, 200, 0));
		int n = 0;
		for (int i = 0; i < layer.getChildCount(); i++) {
			n += layer.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		return n;
	}

	@Test
	public void tapBurstsAndDragLeavesTrail() {
		// 26 pixels scaled by screen width over 320: a width of 320 gives 26, and 640 gives 52.
		// One move just under the step leaves 16 views; adding one just over it leaves 18.
		float step = 26 * activity.getWindowManager().getDefaultDisplay().getWidth() / 320f;
		assertEquals(16, touch(step - 1));
		assertEquals(18, touch(step - 1, step + 1));
	}
}

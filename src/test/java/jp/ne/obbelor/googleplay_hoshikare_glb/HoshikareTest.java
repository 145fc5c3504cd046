package jp.ne.obbelor.googleplay_hoshikare_glb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCocos.class)
public class HoshikareTest {
	private Hoshikare activity;

	@Before
	public void setUp() {
		ShadowCocos.calls.clear();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity = Robolectric.buildActivity(Hoshikare.class, Launch.prepare()).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void titleStartSendsServerVersionToEngine() throws Exception {
		try (TestServer server = new TestServer().answer("/app_version.php", "1.2.3\nrest")) {
			Cocos.titleStart();
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertTrue(started.hasExtra("ver"));
			Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
			waitFor(() -> ShadowCocos.calls.contains("setVersion:1.2.3"));
		}
	}
}

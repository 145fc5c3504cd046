/*
 * Builds Hoshikare the way a launcher would and prints its state to standard output, asserting
 * nothing. prepare() registers the billing binder for the bind intent on the application shadow,
 * so it must run before the activity is built; IabTest reuses it before adding its own binder.
 * start() then builds the activity and idles the main looper. It prints the view tree through the
 * recursive print(), then the web view's last load and settings, then the billing and volume
 * values.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;

import jp.ne.obbelor.iab.IabManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program: Hoshikare from the manifest's launcher intent, with Play's billing answered by
 * the unpaid stand-in, then prints what the screen holds. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/** Answers IabManager's bind with the unpaid billing stand-in; returns the launcher intent. */
	public static Intent prepare() {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow looks the binder up by this intent, so its action and package must equal the
		// intent the app binds with; any other intent goes unanswered.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(bind));
		// Read from the manifest, so the activity starts with the action and categories a launcher
		// would send.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	@Test
	public void start() {
		Hoshikare activity = Robolectric.buildActivity(Hoshikare.class, prepare()).setup().get();
		// setup() takes the activity to resumed; idling then runs the main-looper work posted
		// during it, so the printout shows the state after that work.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getTitle() + " (" + activity.getComponentName().flattenToShortString() + ")");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
		WebView webView = Hoshikare.getWebview();
		System.out.println("web view: url=" + shadowOf(webView).getLastLoadedUrl()
				+ " javascript=" + webView.getSettings().getJavaScriptEnabled()
				+ " userAgent=" + Hoshikare._userAgent);
		System.out.println("billing env: " + IabManager.commonInstance().getEnv()
				+ " BGM volume: " + activity.getVolumeBGM() + " SE volume: " + activity.getVolumeSE());
	}

	private static void print(View view, String indent) {
		// Views without an id print no @ part; otherwise the resource entry name follows, e.g. "
		// @content" for the root.
		String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
		// Any visibility other than VISIBLE or GONE, such as INVISIBLE, prints as hidden.
		String shown = view.getVisibility() == View.VISIBLE ? "shown" : view.getVisibility() == View.GONE ? "gone" : "hidden";
		System.out.println(indent + view.getClass().getSimpleName() + id + " " + shown + " " + view.getWidth() + "x" + view.getHeight());
		// Depth first, with two more spaces of indent per level, so each child prints under its
		// parent.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}

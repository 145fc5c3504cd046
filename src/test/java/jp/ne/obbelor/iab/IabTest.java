package jp.ne.obbelor.iab;

import static jp.ne.obbelor.googleplay_hoshikare_glb.HoshikareTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ne.obbelor.googleplay_hoshikare_glb.Hoshikare;
import jp.ne.obbelor.googleplay_hoshikare_glb.Launch;
import jp.ne.obbelor.googleplay_hoshikare_glb.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
	static final String PURCHASE = "{\"productId\":\"p1\",\"purchaseToken\":\"tok1\"}";
	static final String SKU = "{\"productId\":\"p1\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";
	/**
	 * The exact body the confirm step must post: the purchase JSON, its signature sig1 and the SKU
	 * details, all as Paid returns them.
	 */
	static final String CONF = "/conf.php purchase=" + PURCHASE + "&signature=sig1&skudetails=" + SKU;
	private Hoshikare hoshikare;
	private Intent started;

	/** A paid store, for tests only: answers buyCode to getBuyIntent, owns what owned holds. */
	static class Paid extends IInAppBillingService.Stub {
		final List<String> consumed = new CopyOnWriteArrayList<String>();
		/**
		 * Handed out without a copy in getPurchases, so a test's later change, such as clear(),
		 * shows in the next query.
		 */
		ArrayList<String> owned = new ArrayList<String>();
		int buyCode;
		boolean subs = true;

		public int isBillingSupported(int v, String p, String type) {
			// With subs false, "inapp" still answers 0 and "subs" answers 3.
			return subs || "inapp".equals(type) ? 0 : 3;
		}

		public Bundle getSkuDetails(int v, String p, String type, Bundle query) {
			Bundle b = new Bundle();
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>(List.of(SKU)));
			return b;
		}

		public Bundle getBuyIntent(int v, String p, String sku, String type, String payload) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", buyCode);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle getPurchases(int v, String p, String type, String token) {
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			// One signature per owned entry keeps the data and signature lists the same length.
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "sig1")));
			return b;
		}

		public int consumePurchase(int v, String p, String token) {
			consumed.add(token);
			return 0;
		}
	}

	@Before
	public void setUp() {
		// IabManager is one shared instance, so disposing it keeps one test's binding out of the
		// next.
		IabManager.commonInstance().dispose();
	}

	/** Starts Hoshikare from its launcher intent; a paid store, when given, answers the bind. */
	private void start(Paid store) {
		Intent launch = Launch.prepare();
		if (store != null) {
			// Registered after Launch.prepare() for the same bind intent, so the paid binder takes
			// the place of the unpaid one.
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Paid"), store);
		}
		hoshikare = Robolectric.buildActivity(Hoshikare.class, launch).setup().get();
	}

	/** The page asks for a purchase; returns the IabActivity that Hoshikare started. */
	private IabActivity buy(String type) {
		// Calls the client directly, as if the page had navigated; type picks inapp or subs, and
		// confUrl names where the purchase is confirmed.
		shadowOf(Hoshikare.getWebview()).getWebViewClient().shouldOverrideUrlLoading(Hoshikare.getWebview(),
				"native://purchase?productId=p1&confUrl=https://app.service.example/conf.php&type=" + type);
		shadowOf(Looper.getMainLooper()).idle();
		// Kept in started so that back() answers this same request.
		started = shadowOf(hoshikare).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(IabActivity.class, started).setup().get();
	}

	/** The store's screen answers once the buy intent has been launched. */
	private static void pay(IabActivity a, int resultCode, Intent data) throws Exception {
		ShadowActivity s = shadowOf(a);
		// The result can be delivered only after IabActivity has launched the buy intent; the
		// request code it used routes the result back.
		waitFor(() -> s.getLastIntentSenderRequest() != null);
		s.callOnActivityResult(s.getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	private static Intent paid(String purchase) {
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "sig1");
	}

	/** Waits for IabActivity to finish and hands its result to Hoshikare; returns the loaded url. */
	private String back(IabActivity a, int resultCode) throws Exception {
		waitFor(a::isFinishing);
		assertEquals(resultCode, shadowOf(a).getResultCode());
		// A null url means Hoshikare loaded nothing after the result.
		shadowOf(hoshikare).receiveResult(started, resultCode, shadowOf(a).getResultIntent());
		return shadowOf(Hoshikare.getWebview()).getLastLoadedUrl();
	}

	private static void error(String title, String message) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The title must match exactly and the message only contain the text; the check polls
			// because the dialog appears after background work.
			return d != null && title.equals(shadowOf(d).getTitle().toString()) && shadowOf(d).getMessage().toString().contains(message);
		});
	}

	@Test
	public void startBindsBilling() {
		start(null);
		assertFalse(IabManager.commonInstance().isDisposed());
		assertEquals(7, IabManager.commonInstance().getEnv());
	}

	@Test
	public void unpaidPurchaseIsCancelledAndPayloadDeleted() throws Exception {
		try (TestServer server = new TestServer().answer("/app_payload.php", "OK:pay1")) {
			start(null);
			IabActivity a = buy("inapp");
			pay(a, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			// The payload request comes before the buy intent, so it is already recorded when
			// pay() returns; the delete of pay1 follows later, hence the wait.
			assertTrue(server.requests.contains("/app_payload.php productId=p1"));
			waitFor(() -> server.requests.contains("/app_payload.php delete=pay1"));
			assertNull(back(a, Activity.RESULT_CANCELED));
		}
	}

	@Test
	public void paidPurchaseIsConfirmedConsumedTrackedAndLoaded() throws Exception {
		Paid store = new Paid();
		try (TestServer server = new TestServer().answer("/app_payload.php", "OK:pay1")
				.answer("/conf.php", "YES|https://app.service.example/done")) {
			start(store);
			IabActivity a = buy("inapp");
			pay(a, Activity.RESULT_OK, paid(PURCHASE));
			assertEquals("https://app.service.example/done", back(a, Activity.RESULT_OK));
			assertTrue(server.requests.contains(CONF));
			// One token, tok1, consumed exactly once.
			assertEquals(List.of("tok1"), store.consumed);
			for (String tag : new String[] {"AppsFlyerLib", "AppEventsLogger"}) {
				String log = ShadowLog.getLogsForTag(tag).get(0).msg;
				// Both tracker classes log their arguments; 990000 micros must appear as 0.99,
				// together with the currency USD.
				assertTrue(log, log.contains("0.99") && log.contains("USD"));
			}
		}
	}

	@Test
	public void ownedItemIsConfirmedAndConsumedElseError() throws Exception {
		Paid store = new Paid();
		// No pay() call follows: with buyCode 7 and PURCHASE listed as owned, IabActivity must
		// confirm, delete the payload and consume on its own.
		store.buyCode = 7;
		store.owned.add(PURCHASE);
		try (TestServer server = new TestServer().answer("/app_payload.php", "OK:pay1")
				.answer("/conf.php", "YES|https://app.service.example/done")) {
			start(store);
			assertEquals("https://app.service.example/done", back(buy("inapp"), Activity.RESULT_OK));
			assertTrue(server.requests.contains(CONF));
			assertTrue(server.requests.contains("/app_payload.php delete=pay1"));
			assertEquals(List.of("tok1"), store.consumed);
			// With nothing owned, the same buy must now end in a dialog titled 4001.
			store.owned.clear();
			buy("inapp");
			error("Error Code:4001", "not found");
		}
	}

	@Test
	public void errorPathsShowTheirCodes() throws Exception {
		Paid store = new Paid();
		// "subs" now answers 3, which the first buy must show as 1004.
		store.subs = false;
		IabActivity a;
		// The NG payload answer must end the next inapp buy with 3001.
		try (TestServer server = new TestServer().answer("/app_payload.php", "NG")) {
			start(store);
			buy("subs");
			error("Error Code:1004", "not enabled");
			buy("inapp");
			error("Error Code:3001", "Payload");
			// From here the payload succeeds but confirm answers 500 with no body, which is
			// expected as 2002 with (500).
			server.answer("/app_payload.php", "OK:pay1").answer("/conf.php", 500, new byte[0]);
			pay(buy("inapp"), Activity.RESULT_OK, paid(PURCHASE));
			error("Error Code:2002", "(500)");
			// An empty result intent has no response code and no data, which must give 9002.
			pay(buy("inapp"), Activity.RESULT_OK, new Intent());
			error("Error Code:9002", "Unexpected");
			a = buy("inapp");
			// The try block closes the server while this purchase is in flight, so the confirm
			// after pay() finds no server, and the dialog must show 2010 with (-1).
			waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null);
		}
		pay(a, Activity.RESULT_OK, paid(PURCHASE));
		error("Error Code:2010", "(-1)");
		// No failing path may consume the purchase.
		assertTrue(store.consumed.isEmpty());
	}

	@Test
	public void debugModeShowsServerTextInsteadOfDialog() throws Exception {
		// The test expects a debuggable app to make IabActivity show its DebugMode text view,
		// which it reads below.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		try (TestServer server = new TestServer().answer("/app_payload.php", "NG: bad product")) {
			start(null);
			IabActivity a = buy("inapp");
			TextView view = (TextView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
			assertTrue(view.getText().toString().contains("DebugMode"));
			waitFor(() -> view.getText().toString().contains("NG: bad product"));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Where the same NG answer would raise the 3001 dialog, debug mode must show the
			// server's text in the view instead.
			assertFalse(d != null && "Error Code:3001".equals(String.valueOf(shadowOf(d).getTitle())));
		}
	}
}

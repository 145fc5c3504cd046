/*
 * Wraps one shared binding to Play's in-app billing service and the form POSTs to the game server.
 * setup binds the service and fills _env once it connects. getBuyIntent, getSkuDetails,
 * getPurchases and consumePurchase use the bound service, so they need onServiceConnected to have
 * run first. dispose unbinds. createDevPayload and deleteDevPayload each run connectToBackend on a
 * new thread; createDevPayload posts its result back to the main looper. Hoshikare.onCreate calls
 * setup and onDestroy calls dispose.
 */
package jp.ne.obbelor.iab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Play's in-app billing service (API version 3) and the game server's payload and confirmation
 * calls.
 */
public class IabManager {
	private static final String TAG = "IabManager";
	private static final String PAYLOAD_URL = "https://app.service.example/app_payload.php";
	/**
	 * Passed to every billing call, the support checks included.
	 */
	private static final int API_VERSION = 3;

	/**
	 * Called on the main thread with the server's body, or with null.
	 */
	public interface OnCreateDevPayloadResultListener {
		void onCreateDevPayloadResult(String result);
	}

	/**
	 * Created on the first commonInstance call and shared by every caller after that.
	 */
	private static IabManager _instance;
	private Context _context;
	private IInAppBillingService _service;
	private ServiceConnection _connection;
	// 1 while connected, +2 when "inapp" is supported, +4 when "subs" is.
	private int _env;

	public static IabManager commonInstance() {
		// Example of the _env bits: a connection with both types supported gives 1+2+4 = 7, with
		// only "inapp" 3, and after a disconnect or dispose 0.
		if (_instance == null) {
			_instance = new IabManager();
		}
		return _instance;
	}

	public void setup(Context context) {
		// The application context outlives the activity that calls setup, and the binding is made
		// on it.
		_context = context.getApplicationContext();
		_connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				_service = IInAppBillingService.Stub.asInterface(binder);
				// No interface means no connection, and _env keeps its previous value.
				if (_service == null) return;
				_env = 1;
				try {
					// 0 is the billing API's OK code.
					if (_service.isBillingSupported(API_VERSION, _context.getPackageName(), "inapp") == 0) _env += 2;
					if (_service.isBillingSupported(API_VERSION, _context.getPackageName(), "subs") == 0) _env += 4;
				} catch (RemoteException e) {
					// _env keeps the bits already added, for example 1 or 3.
					Log.e(TAG, "isBillingSupported", e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
				_env = 0;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android 5 and later require an explicit package for a service intent.
		intent.setPackage("com.android.vending");
		// Without Play's billing service there is nothing to unbind, and IabManager stays disposed.
		if (!_context.bindService(intent, _connection, Context.BIND_AUTO_CREATE)) {
			_connection = null;
		}
	}

	public void dispose() {
		// A second call finds _connection null and only clears the fields again.
		if (_connection != null) {
			_context.unbindService(_connection);
			_connection = null;
		}
		_service = null;
		_env = 0;
	}

	public boolean isDisposed() {
		// True after dispose and after a bind that failed.
		return _connection == null;
	}

	public int getEnv() {
		return _env;
	}

	public boolean isDebugMode() {
		// Read from the application's debuggable flag.
		return (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Asks the server for a payload for productId off the main thread, and hands the body (null on
	 * failure) to listener on the main thread.
	 */
	public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
		// Built on the calling thread before the worker starts; results always go to the main
		// looper.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				// An array, so the anonymous IabResponse can set a value that the outer Runnable
				// reads. It stays null on a status other than 200 or on failure.
				final String[] body = new String[1];
				try {
					connectToBackend(PAYLOAD_URL, "productId=" + URLEncoder.encode(productId, "UTF-8"), new IabResponse() {
						@Override
						public boolean response(int responseCode, String responseString) {
							if (responseCode != 200) return false;
							body[0] = responseString;
							return true;
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "createDevPayload", e);
				}
				// Always posted, even after failure, so the listener gets exactly one call per
				// request.
				handler.post(new Runnable() {
					public void run() {
						listener.onCreateDevPayloadResult(body[0]);
					}
				});
			}
		}).start();
	}

	public void deleteDevPayload(final String payload) {
		// The server's answer is only logged or dropped; nothing waits for it.
		new Thread(new Runnable() {
			public void run() {
				try {
					connectToBackend(PAYLOAD_URL, "delete=" + URLEncoder.encode(payload, "UTF-8"), new IabResponse() {
						@Override
						public boolean response(int responseCode, String responseString) {
							return responseCode == 200;
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "deleteDevPayload", e);
				}
			}
		}).start();
	}

	public Bundle getBuyIntent(String productId, String devPayload, String type) {
		try {
			// Needs the connected service. The returned Bundle carries RESPONSE_CODE, which
			// getResponseCodeFromBundle reads.
			return _service.getBuyIntent(API_VERSION, _context.getPackageName(), productId, type, devPayload);
		} catch (RemoteException e) {
			Log.e(TAG, "getBuyIntent", e);
			return null;
		}
	}

	/**
	 * The details of productId, or null when the store lists none.
	 */
	public IabSkuDetail getSkuDetails(String productId, String type) {
		ArrayList<String> ids = new ArrayList<String>();
		// A query for one product.
		ids.add(productId);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", ids);
		try {
			Bundle details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), type, query);
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			// A missing RESPONSE_CODE reads as 0, so it counts as success.
			if (getResponseCodeFromBundle(details) == 0 && list != null) {
				for (String json : list) {
					IabSkuDetail detail = new IabSkuDetail(json);
					// Returns the first entry whose id matches; entries with other ids are
					// skipped.
					if (productId.equals(detail.getProductId())) return detail;
				}
			}
		} catch (RemoteException | JSONException e) {
			// A malformed entry ends the scan, and null is returned.
			Log.e(TAG, "getSkuDetails", e);
		}
		return null;
	}

	/**
	 * The owned purchases of type; empty when the store answers an error.
	 */
	public List<IabPurchase> getPurchases(String type) {
		List<IabPurchase> purchases = new ArrayList<IabPurchase>();
		try {
			// A null continuation token asks for the list from its start.
			Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), type, null);
			if (getResponseCodeFromBundle(owned) == 0) {
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signatures are paired by index.
				for (int i = 0; i < data.size(); i++) {
					purchases.add(new IabPurchase(data.get(i), signatures.get(i)));
				}
			}
		} catch (RemoteException | JSONException e) {
			// Entries parsed before a malformed one stay in the returned list.
			Log.e(TAG, "getPurchases", e);
		}
		return purchases;
	}

	public int consumePurchase(String purchaseToken) {
		try {
			// The service's response code, with 0 meaning consumed; -1 means the call threw.
			return _service.consumePurchase(API_VERSION, _context.getPackageName(), purchaseToken);
		} catch (RemoteException e) {
			Log.e(TAG, "consumePurchase", e);
			return -1;
		}
	}

	public int getResponseCodeFromBundle(Bundle bundle) {
		// A missing key yields 0, which callers treat as success.
		return bundle.getInt("RESPONSE_CODE", 0);
	}

	public int getResponseCodeFromIntent(Intent intent) {
		return intent.getIntExtra("RESPONSE_CODE", 0);
	}

	/**
	 * POSTs params to url and hands the status and body to response. Returns 1 or 0 as response
	 * answers, and -1 when the connection or the response fails.
	 */
	public int connectToBackend(String url, String params, IabResponse response) {
		try {
			HttpURLConnection connect = (HttpURLConnection)new URL(url).openConnection();
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			connect.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connect.getOutputStream();
			os.write(params.getBytes("UTF-8"));
			os.close();

			int status = connect.getResponseCode();
			// Statuses of 400 and up have their body on the error stream.
			InputStream is = status < 400 ? connect.getInputStream() : connect.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int size;
			// getErrorStream can be null, and then the body is empty.
			while (is != null && (size = is.read(buffer)) != -1) {
				body.write(buffer, 0, size);
			}
			// The connection is closed before response runs, so the callback works only on the
			// text already read.
			connect.disconnect();
			return response.response(status, body.toString("UTF-8")) ? 1 : 0;
		} catch (Exception e) {
			Log.e(TAG, "connectToBackend " + url, e);
			return -1;
		}
	}
}

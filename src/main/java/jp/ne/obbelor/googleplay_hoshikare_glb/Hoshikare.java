package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import jp.ne.obbelor.Cocos;
import jp.ne.obbelor.iab.IabActivity;
import jp.ne.obbelor.iab.IabManager;
import jp.ne.obbelor.iab.IabResponse;

/**
 * The main activity: a web view over the engine's scenes, the sound managers, the download service
 * and in-app purchase. Cocos reaches it through the static members.
 */
public class Hoshikare extends Activity {
	private static final String TAG = "Hoshikare";
	/**
	 * Loaded by goWebView; http and https links inside the page keep loading in the web view.
	 */
	private static final String GAME_URL = "https://app.service.example/";
	/**
	 * Endpoint that sendRegistrationIdToBackend POSTs the push token to.
	 */
	private static final String PUSH_TOKEN_URL = "https://app.service.example/app_push_token.php";
	/**
	 * Tags the IabActivity launch; onActivityResult acts only on results that carry this code.
	 */
	private static final int REQUEST_PURCHASE = 1;

	/**
	 * Assigned first in onCreate, so static callers reach the most recently created activity.
	 */
	public static Hoshikare _hoshikare;
	public static WebView _webView;
	public static String _userAgent;
	/**
	 * Static so getSEMng and getBGMMng work without an instance; each onCreate replaces both
	 * managers.
	 */
	private static SEMng _seMng;
	private static BGMMng _bgmMng;
	private VoiceMng _voiceMng;
	private DownloadService _downloadService;
	/**
	 * True only between a successful bindService in downloadStart and the next downloadFinish, so
	 * unbindService never runs without a binding.
	 */
	private boolean _downloadBound;

	/**
	 * Stores the service from its LocalBinder so downloadCancel can reach it; it stays null until
	 * the bind connects.
	 */
	private final ServiceConnection _downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_downloadService = ((DownloadService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_downloadService = null;
		}
	};

	/**
	 * Checks each broadcast in turn: a "ver" extra goes to Cocos.setVersion, then a non-empty
	 * "err" opens the retry dialog, and anything else counts as progress.
	 */
	private final BroadcastReceiver _downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("ver")) {
				Cocos.setVersion(intent.getStringExtra("ver"));
				return;
			}
			String err = intent.getStringExtra("err");
			if (!TextUtils.isEmpty(err)) {
				showDownloadError(err);
				return;
			}
			int total = intent.getIntExtra("total", 0);
			int now = intent.getIntExtra("now", 0);
			// Integer percent: now 1 of total 3 gives 33, and now 2 of 4 gives 50. A total of 0
			// reports 100 and never divides by zero.
			Cocos.downloadProgress(total == 0 ? 100 : now * 100 / total);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so static entry points called during setup find this instance.
		_hoshikare = this;
		setContentView(R.layout.main);

		// Created before the web view is set up, so page requests in webviewFunction always find
		// the managers.
		_seMng = new SEMng(this);
		_bgmMng = new BGMMng(this);
		_voiceMng = new VoiceMng(this);

		_webView = (WebView)findViewById(R.id.webview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The page's requests to the app come as non-http(s) URLs and are not loaded.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					return false;
				}
				// Returning true keeps the web view from trying to load a scheme it can't handle.
				Cocos.apl_iframeFook(url);
				return true;
			}
		});
		// The touch-effect view in the layout receives the web view's touches.
		_webView.setOnTouchListener((TouchEffect)findViewById(R.id.touch_effect));
		_userAgent = _webView.getSettings().getUserAgentString();

		// Channels exist only from API 26; pushInfoConf posts its notifications to "channel_1".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("channel_1", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The action must match what DownloadService broadcasts; onDestroy unregisters this
		// receiver.
		registerReceiver(_downloadReceiver, new IntentFilter("DOWNLOAD_PROGRESS_ACTION"));
		// Binds the shared billing manager; onDestroy disposes it.
		IabManager.commonInstance().setup(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(_downloadReceiver);
		IabManager.commonInstance().dispose();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful purchase that returns data loads the "loadUrl" extra in the web view;
		// every other result goes to super.
		if (requestCode == REQUEST_PURCHASE && resultCode == RESULT_OK && data != null) {
			_webView.loadUrl(data.getStringExtra("loadUrl"));
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static WebView getWebview() {
		return _webView;
	}

	public static SEMng getSEMng() {
		return _seMng;
	}

	public static BGMMng getBGMMng() {
		return _bgmMng;
	}

	public void loadingStart() {
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
	}

	public void loadingEnd() {
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	public void titleStart() {
		// The empty "ver" extra selects the version check; this intent is started but not bound,
		// so downloadCancel can't reach it.
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("ver", "");
		startService(intent);
	}

	public void downloadStart() {
		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("text", "");
		// Started so the work outlives the binding, and bound so downloadCancel can reach the
		// service. The error dialog's Retry calls this again.
		startService(intent);
		_downloadBound = bindService(intent, _downloadConnection, BIND_AUTO_CREATE);
	}

	public void downloadCancel() {
		// Does nothing until the binding has connected.
		if (_downloadService != null) {
			_downloadService.cancel();
		}
	}

	public void downloadFinish() {
		if (_downloadBound) {
			unbindService(_downloadConnection);
			_downloadBound = false;
			// Cleared by hand because Android calls onServiceDisconnected only on an unexpected
			// disconnect, not on unbindService.
			_downloadService = null;
		}
	}

	private void showDownloadError(String err) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Download error");
		adb.setMessage("Download failed. (" + err + ")");
		adb.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadStart();
			}
		});
		// Not cancelable, so the dialog closes only through Retry, which restarts downloadStart.
		adb.setCancelable(false);
		adb.show();
	}

	public void cocosFunction(Uri uri) {
		// For "cocos:{"scene":1}" the scheme-specific part is {"scene":1}, which goes to
		// Cocos.json.
		Cocos.json(uri.getSchemeSpecificPart());
	}

	/**
	 * The page's requests, native://HOST?PARAMS.
	 */
	public void webviewFunction(Uri uri) {
		// A host that matches no branch is ignored. A missing flag parameter reads as false,
		// because "1".equals(null) is false.
		String host = uri.getHost();
		if ("voice".equals(host)) {
			// The callback flag is set before playback starts, so this request's flag applies to
			// it.
			_voiceMng.setCallbackFlag("1".equals(uri.getQueryParameter("callback")));
			_voiceMng.playMultiSound(uri.getQueryParameter("file"), "1".equals(uri.getQueryParameter("multi")));
		} else if ("voiceStop".equals(host)) {
			_voiceMng.stopMultiSound();
		} else if ("bgm".equals(host)) {
			// Loops, at the BGMVol volume that BGMMng reads.
			_bgmMng.playSound(uri.getQueryParameter("file"), true);
		} else if ("bgmStop".equals(host)) {
			_bgmMng.stopSound();
		} else if ("purchase".equals(host)) {
			// IabActivity receives the product, confirmation URL and type; its result comes back
			// in onActivityResult under REQUEST_PURCHASE.
			Intent intent = new Intent(this, IabActivity.class);
			intent.putExtra("productId", uri.getQueryParameter("productId"));
			intent.putExtra("confUrl", uri.getQueryParameter("confUrl"));
			intent.putExtra("type", uri.getQueryParameter("type"));
			startActivityForResult(intent, REQUEST_PURCHASE);
		}
	}

	public void logoVoice() {
		_voiceMng.playSound(R.raw.logo_voice);
	}

	public void goStore() {
		// A market URI for this package, opened through goBrowser's ACTION_VIEW.
		goBrowser("market://details?id=" + getPackageName());
	}

	public void goBrowser(String url) {
		// ACTION_VIEW lets the system choose an app for the URI's scheme.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void goWebView() {
		// Shown first, because cocosSwitch may have hidden it.
		_webView.setVisibility(View.VISIBLE);
		_webView.loadUrl(GAME_URL);
	}

	public void webViewCacheClear() {
		// true also removes the cache files on disk.
		_webView.clearCache(true);
	}

	public void textCopy(String text) {
		ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void setVolumeBGM(int vol) {
		// Stored first so later plays read it, then applied to the playing track. The tests show 7
		// as volume 0.7, and 12 as full volume.
		getPrefs().edit().putInt("BGMVol", vol).apply();
		_bgmMng.setVol(vol);
	}

	public void setVolumeSE(int vol) {
		getPrefs().edit().putInt("SEVol", vol).apply();
		_seMng.setVol(vol);
	}

	public int getVolumeBGM() {
		// The default 5 matches what BGMMng falls back to.
		return getPrefs().getInt("BGMVol", 5);
	}

	public int getVolumeSE() {
		return getPrefs().getInt("SEVol", 5);
	}

	public void cocosSwitch() {
		// INVISIBLE hides the page but keeps its layout and state; cocosSwitch2 and cocosSwitch3
		// show it again, and cocosSwitch3 also reloads it.
		_webView.setVisibility(View.INVISIBLE);
	}

	public void cocosSwitch2() {
		_webView.setVisibility(View.VISIBLE);
	}

	public void cocosSwitch3() {
		_webView.setVisibility(View.VISIBLE);
		_webView.reload();
	}

	/**
	 * Resources are read as they are stored; no cipher is part of this project.
	 */
	public static MediaPlayer createCipherSound(Context context, int resId) {
		// MediaPlayer.create returns a player that is already prepared, or null when creation
		// fails.
		return MediaPlayer.create(context, resId);
	}

	/**
	 * A prepared player on the app's private file, or null when there is none.
	 */
	public static MediaPlayer createCipherSound(Context context, String fileName) {
		// Resolves in the app's private files directory, where openFileOutput writes.
		File file = context.getFileStreamPath(fileName);
		if (!file.exists()) {
			return null;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				mp.setDataSource(fis.getFD());
			} finally {
				// The stream closes once setDataSource returns, before prepare.
				fis.close();
			}
			mp.prepare();
			return mp;
		} catch (IOException e) {
			e.printStackTrace();
			// Released so the native player doesn't linger; the caller sees null, just as for a
			// missing file.
			mp.release();
			return null;
		}
	}

	public static Bitmap readCipherBitmap(Context context, int resId) {
		// The raw resource is decoded exactly as stored.
		return BitmapFactory.decodeStream(context.getResources().openRawResource(resId));
	}

	public static void pushInfoConf(Context context, String push, String main, int num) {
		Intent intent = new Intent(context, Hoshikare.class);
		// A new task is needed because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_1");
		builder.setSmallIcon(R.drawable.ic_notify);
		builder.setContentTitle(main);
		builder.setContentText(push);
		// num is the notification id, so a second notice with the same num replaces the first.
		// Auto-cancel removes the notice when tapped.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		builder.setAutoCancel(true);
		((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).notify(num, builder.build());
	}

	public static void sendRegistrationIdToBackend(final String token) {
		// The POST runs on its own thread because Android forbids network calls on the main
		// thread; the outcome is only logged.
		new Thread(new Runnable() {
			public void run() {
				try {
					IabManager.commonInstance().connectToBackend(PUSH_TOKEN_URL, "token=" + URLEncoder.encode(token, "UTF-8"), new IabResponse() {
						@Override
						public boolean response(int responseCode, String responseString) {
							Log.d(TAG, "push token: " + responseCode);
							return responseCode == 200;
						}
					});
				} catch (IOException e) {
					// Reached when URLEncoder fails; connectToBackend handles its own errors and
					// returns -1.
					Log.e(TAG, "push token", e);
				}
			}
		}).start();
	}
}

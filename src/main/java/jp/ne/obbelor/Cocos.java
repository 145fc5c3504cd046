/*
 * Connects the native game code and the Android activity held in Hoshikare._hoshikare. The native
 * declarations let Java call into the C++ side, and the plain static methods are what the native
 * side calls back into. Most of those methods wrap their work in a Runnable posted with
 * runOnUiThread, so they return at once and the activity method runs later on the UI thread, in
 * posting order. Arguments are copied into fields of the anonymous Runnable by a setParam that
 * returns the Runnable itself, so it chains straight into runOnUiThread. Only the two volume
 * getters call the activity directly on the caller's thread.
 */
package jp.ne.obbelor;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;

import jp.ne.obbelor.googleplay_hoshikare_glb.Hoshikare;

/**
 * JNI Cpp連携関数.
 */
public class Cocos {
	public static void webviewJavascript(final String js) {
		// The script runs by loading a javascript: URL into the shared WebView, and WebView calls
		// must happen on the UI thread, hence the posting.
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			String _value;
			public Runnable setParam(String js) {
				_value = js;
				return this;
			}
			public void run() {
				Hoshikare._webView.loadUrl("javascript:"+_value);
			}
		}.setParam(js));
	}
	
	/**
	 * Same as the one-argument form, but visibility is set first: true hides the WebView
	 * (INVISIBLE keeps its layout space), false shows it, and then the script is loaded.
	 */
	public static void webviewJavascript(final String js, final boolean flag) {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			String _value;
			boolean _hidden;
			public Runnable setParam(String js, boolean flag) {
				_value = js;
				_hidden = flag;
				return this;
			}
			public void run() {
				Hoshikare._webView.setVisibility(_hidden ? View.INVISIBLE : View.VISIBLE);
				Hoshikare._webView.loadUrl("javascript:"+_value);
			}
		}.setParam(js, flag));
	}
	
	/**
	 * Native methods have no Java body; calling one before its library is loaded and bound throws
	 * UnsatisfiedLinkError.
	 */
	public static native void setContentsSize(int contentSize);
	public static native void loadingInit();
	public static void loadingStart(){
		// With no activity instance set, nothing is posted and the call is dropped silently;
		// loadingEnd, titleStart, downloadStart and downloadCancel use the same guard.
		if (Hoshikare._hoshikare != null) {
			Hoshikare._hoshikare.runOnUiThread(new Runnable() {
				public void run() {
					Hoshikare._hoshikare.loadingStart();
				}
			});
		}
	}
	public static void loadingEnd(){
		if (Hoshikare._hoshikare != null) {
			Hoshikare._hoshikare.runOnUiThread(new Runnable() {
				public void run() {
					Hoshikare._hoshikare.loadingEnd();
				}
			});
		}
	}
	
	public static native void logoInit();
	
	public static void titleStart(){
		if (Hoshikare._hoshikare != null) {
			Hoshikare._hoshikare.runOnUiThread(new Runnable() {
				public void run() {
					Hoshikare._hoshikare.titleStart();
				}
			});
		}
	}
	
	public static void downloadStart(){
		if (Hoshikare._hoshikare != null) {
			Hoshikare._hoshikare.runOnUiThread(new Runnable() {
				public void run() {
					Hoshikare._hoshikare.downloadStart();
				}
			});
		}
	}
	
	public static void downloadCancel(){
		if (Hoshikare._hoshikare != null) {
			Hoshikare._hoshikare.runOnUiThread(new Runnable() {
				public void run() {
					Hoshikare._hoshikare.downloadCancel();
				}
			});
		}
	}
	
	public static void downloadFinish(){
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.downloadFinish();
			}
		});
	}
	/**
	 * Plays the fixed sound se_07.ogg on the UI thread.
	 */
	public static void se() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				String filename = "se_07.ogg";
				// raw リソースを優先し、無ければ内部ストレージのファイルを再生
				String resName = filename.substring(0, filename.lastIndexOf("."));
				// The resource name is the file name up to its last dot, here se_07, and
				// getIdentifier returns 0 when no such raw resource exists.
				int resId = Hoshikare._hoshikare.getResources().getIdentifier(resName, "raw", Hoshikare._hoshikare.getPackageName());
				if (resId != 0) {
					Hoshikare.getSEMng().playSound(resId, false);
				} else {
					// getFileStreamPath resolves the full file name inside the app's private files
					// directory, and nothing plays if that file is absent too.
					File f = Hoshikare._hoshikare.getFileStreamPath(filename);
					if (f.exists()) {
						Hoshikare.getSEMng().playSound(filename, false);
					}
				}
			}
		});
	}
	
	public static native void downloadInit(boolean extract);
	public static native void downloadConnect();
	public static native void start(String domain, String version);
	public static native void setAgent(String agent);
	
	/**
	 * Routes a URL string from native code on the UI thread: a string starting with cocos: goes to
	 * cocosFunction and every other string goes to webviewFunction, both as Uri.parse of the same
	 * string. The prefix check is case-sensitive, so COCOS:x takes the WebView path.
	 */
	public static void apl_iframeFook(String str){
		// The raw string is logged under the devuser tag before routing.
		Log.d("devuser", str);

		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			String url;
			public Runnable setParam(String param){
				url = param;
				return this;
			}
			public void run() {
				if( url.startsWith("cocos:")){
					Uri uri = Uri.parse(url);
					Hoshikare._hoshikare.cocosFunction(uri);
				} 
				else {
					Uri uri = Uri.parse(url);
					Hoshikare._hoshikare.webviewFunction(uri);
				}
			}
		}.setParam(str));

	}

	public static native void footerEnable(boolean enable);
	public static native void footerEnableFlg(boolean enable);
	public static native void footerImgFlg(int flg, boolean show);
	public static native void footerEventFlg(int flg, boolean enable);
	
	public static native void gameInit(int serverType);
	public static native void gameLoadScene(int type);
	public static native void json(String json);

	public static native void sceneInit(String tagName, boolean isCurrential, String jsonStr);
	public static void logoVoice() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.logoVoice();
			}
		});
	}
	public static void goStore() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.goStore();
			}
		});
	}
	public static void goWebView() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.goWebView();
			}
		});
	}
	/**
	 * The Runnable's own url field shadows the argument, and setParam copies the argument into it.
	 */
	public static void goBrowser(String url) {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			String url;
			public Runnable setParam(String param) {
				url = param;
				return this;
			}
			public void run() {
				Hoshikare._hoshikare.goBrowser(url);
			}
		}.setParam(url));
	}
	public static void webViewCacheClear() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.webViewCacheClear();
			}
		});
	}
	public static void textCopy(final String oneTime) {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			String text;
			public Runnable setParam(String param) {
				text = param;
				return this;
			}
			public void run() {
				Hoshikare._hoshikare.textCopy(text);
			}
		}.setParam(oneTime));
	}
	/**
	 * vol is passed through unchanged, with no range check here; setVolumeSE works the same way.
	 */
	public static void setVolumeBGM(int vol) {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			int vol;
			public Runnable setParam(int _vol) {
				vol = _vol;
				return this;
			}
			public void run() {
				Hoshikare._hoshikare.setVolumeBGM(vol);
			}
		}.setParam(vol));
	}
	public static void setVolumeSE(int vol) {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			int vol;
			public Runnable setParam(int _vol) {
				vol = _vol;
				return this;
			}
			public void run() {
				Hoshikare._hoshikare.setVolumeSE(vol);
			}
		}.setParam(vol));
	}
	/**
	 * Read on the calling thread rather than posted, so after setVolumeBGM(50) whose Runnable has
	 * not yet run, this can still return the old value; getVolumeSE behaves the same.
	 */
	public static int getVolumeBGM() {
		return Hoshikare._hoshikare.getVolumeBGM();
	}
	public static int getVolumeSE() {
		return Hoshikare._hoshikare.getVolumeSE();
	}
	public static native void end();
	
	public static native void downloadProgress(int n);
	public static native void setDomain(String domain);
	public static native void setVersion(String version);
	public static native void setEnvironment(int sel);
	public static native void setCookie(String agent);
	public static native void setFps(int fps);

	/**
	 * cocosSwitch, cocosSwitch2 and cocosSwitch3 each post the same-named activity method with no
	 * arguments and have no null guard.
	 */
	public static void cocosSwitch() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.cocosSwitch();
			}
		});
	}
	public static void cocosSwitch2() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.cocosSwitch2();
			}
		});
	}
	public static void cocosSwitch3() {
		Hoshikare._hoshikare.runOnUiThread(new Runnable() {
			public void run() {
				Hoshikare._hoshikare.cocosSwitch3();
			}
		});
	}
}

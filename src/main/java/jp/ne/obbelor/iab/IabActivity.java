/*
 * Runs one in-app purchase from request to result. onCreate reads the productId, confUrl and type
 * extras, checks the IabManager environment bits and asks for a developer payload;
 * onCreateDevPayloadResult then opens the store's buy flow, or goes straight to
 * launchOwnedItemConsumeFlow when the item is already owned (code 7). onActivityResult checks the
 * store's reply and hands the purchase to buyComplete, which posts it to the backend on a worker
 * thread and returns to the UI thread through a Handler. The outcome reaches the caller through
 * finish(), with a "loadUrl" extra on success. In debug mode a TextView shows state and server
 * messages in place of some error dialogs.
 */
package jp.ne.obbelor.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;

public class IabActivity extends Activity implements IabManager.OnCreateDevPayloadResultListener{
	// 成否結果用コード
	private int _resultCode;
	// 成否の結果データ
	private Intent _resultData;
	// dialog
	private ProgressDialog _progressDialog;
	// 購入対象のプロダクトID（v3対応）
	private String _productId;
	// 開発者が生成した任意の文字列（v3対応）
	private String _devPayload;
	// 非セキュア環境 or 独自のサーバー
	private String _confUrl;
	// [inapp] or [subs]
	private String _type;
	// デバッグ用のView
	private View _view;
	/**
	 * Written on worker threads and read in runnables posted back to the UI thread; the UI
	 * runnable in buyComplete fetches it again if it is still null.
	 */
	private IabSkuDetail _skuDetail;
	// ランダム数
	private final static int REQUEST_CODE = new Random().nextInt(9999)+1;
	
	/**
	 * Dismisses the progress dialog first. The dialog cannot be cancelled, and its only button
	 * sets RESULT_CANCELED with no data and finishes, so every numbered error ends the activity as
	 * cancelled.
	 */
	private void showErrorDialog(int code, String message){
		_progressDialog.dismiss();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_resultCode = Activity.RESULT_CANCELED;
				_resultData = null;
				finish();
			}
		};
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.setTitle("Error Code:"+code);
		adb.setMessage(message);
		adb.setPositiveButton("OK", listener);
		adb.setCancelable(false);
		adb.show();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Outside debug mode every key event is consumed, Back included, so the flow cannot be
		// left midway. In debug mode keys pass through, which is why the debug text says to press
		// Back.
		if(!IabManager.commonInstance().isDebugMode()) return true;
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void finish() {
		// The result is applied here rather than at each exit, so any finish() call returns
		// whatever the fields hold at that moment. _resultCode defaults to 0, which is
		// RESULT_CANCELED.
		this.setResult(_resultCode, _resultData);
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumes the launching intent carries extras. All three values are read once and reused
		// by every later step.
		_productId = getIntent().getExtras().getString("productId");
		_confUrl = getIntent().getExtras().getString("confUrl");
		_type = getIntent().getExtras().getString("type");
		
		// Debug mode uses a scrolling TextView that updateView writes into. Otherwise the view is
		// plain white, and updateView returns false for it.
		if(IabManager.commonInstance().isDebugMode()){
			TextView textView = new TextView(getApplicationContext());
			textView.setMovementMethod(ScrollingMovementMethod.getInstance());
			_view = textView;
		}else{
			_view = new View(getApplicationContext()){
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					canvas.drawColor(Color.WHITE);
				}
			};
		}
		
		setContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Fills in the debug header before any message arrives. _progressDialog is still null at
		// this point, which is why updateView checks it.
		updateView(null);
		
		// プログレス
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage("Connecting...");
		_progressDialog.setCancelable(false);
		_progressDialog.show();
		
		// 本当に利用可能か判定
		byte type = 1;
		// Required env bits are 1 by default, 3 for "inapp" and 5 for "subs".
		if("inapp".equals(_type)){
			type = 3;
		}else if("subs".equals(_type)){
			type = 5;
		}
		
		IabManager manager = IabManager.commonInstance();
		// All required bits must be set. For example, env 0b011 passes for "inapp" (3 & 3 == 3)
		// but fails for "subs" (3 & 5 == 1, not 5).
		if(manager.isDisposed() || (manager.getEnv() & type) != type){
			showErrorDialog(1004, "Service not enabled.");
			return;
		}
		
		// DevPayloadを作る
		IabManager.commonInstance().createDevPayload(_productId, this);
	}
	
	@Override
	public void onCreateDevPayloadResult(String result) {
		// A usable reply starts with "OK". substring(3) drops "OK" and the character after it, so
		// a reply of seven characters leaves a four-character payload.
		if(!TextUtils.isEmpty(result) && result.startsWith("OK")){
			_devPayload = result.substring(3);
		}else{
			// In debug mode the raw reply is shown instead of error 3001. updateView also
			// dismisses the progress dialog.
			if(!updateView(result)){
				showErrorDialog(3001, "Payload not received.");
			}
			return;
		}

		// インテントの取得
		Bundle bundle = IabManager.commonInstance().getBuyIntent(_productId, _devPayload, _type);
		// A null bundle means no buy intent could be obtained, which is reported as 1001.
		if(bundle == null){
			showErrorDialog(1001, "Purchase flow error.");
			return;
		}
		
		// Only 0 (start the flow) and 7 (already owned) are handled; any other code is shown in
		// error 1002.
		int responseCode = IabManager.commonInstance().getResponseCodeFromBundle(bundle);
		
		// 成功時は0
		if(responseCode == 0){

			// 購入フロー開始
			PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
			try {
				// REQUEST_CODE is a random value from 1 to 9999, fixed once per process, so
				// onActivityResult can recognise this reply. The progress dialog is dismissed only
				// after the launch succeeds.
				startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
				
				_progressDialog.dismiss();
			} catch (IntentSender.SendIntentException e) {
				showErrorDialog(1003, "Purchase flow error.");
			}
		}
		// もうすでに所有しているのでコンシュームをする
		else if(responseCode == 7){

			// 先程作ったペイロードは使わないので捨てる。
			IabManager.commonInstance().deleteDevPayload(_devPayload);

			// コンシューム
			launchOwnedItemConsumeFlow(_productId);
		}else{
			showErrorDialog(1002, "Purchase flow error.("+responseCode+")");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replies to any other request code are left to the superclass.
		if (requestCode != REQUEST_CODE){
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// 本当に利用可能か判定
		byte type = 1;
		if("inapp".equals(_type)){
			type = 3;
		}else if("subs".equals(_type)){
			type = 5;
		}
		
		IabManager iabManager = IabManager.commonInstance();
		// The environment is checked again after returning from the store, this time under code
		// 1005.
		if(iabManager.isDisposed() || (iabManager.getEnv() & type) != type){
			showErrorDialog(1005, "Service not enabled.");
			return;
		}
		
		if(data == null){
			showErrorDialog(9001, "Unexpected error.");
			return;
		}
		
		// The response code and both purchase strings are read before branching on resultCode.
		int responseCode = iabManager.getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    	String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    	
		// 成功時
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {

			// Both the purchase JSON and its signature are required; IabPurchase throws
			// JSONException on malformed data, which becomes error 9003.
			if (purchaseData != null && dataSignature != null) {
				try {
					// アィテム付与処理に
					buyComplete(new IabPurchase(purchaseData, dataSignature));
					
					// Shown again so it covers the backend call until a posted runnable finishes
					// or shows an error.
					_progressDialog.show();
					
				} catch (JSONException e) {
					showErrorDialog(9003, "Unexpected error.");
				}
			}else{
				showErrorDialog(9002, "Unexpected error.");
			}
		}
		// データがおかしい
		else if(resultCode == Activity.RESULT_OK){
			showErrorDialog(9004, "Unexpected error.("+responseCode+")");
		}
		// ユーザーキャンセルの場合
		else if(resultCode == Activity.RESULT_CANCELED){
			
			// 先程作ったペイロードは使わないので捨てる。
			if(!TextUtils.isEmpty(_devPayload)){
				IabManager.commonInstance().deleteDevPayload(_devPayload);
			}
			// サブスクをすでに持っていてかつ、Androidストアでコンシューム未実行の可能性あり
			if("subs".equals(_type) && responseCode == 7){
				launchOwnedItemConsumeFlow(_productId);
				return;
			}
			
			_resultCode = Activity.RESULT_CANCELED;
			_resultData = null;
			finish();
		}
		else{
			showErrorDialog(9005, "Unexpected error.");
		}
	}
	
	private void buyComplete(final IabPurchase purchase){
		
		// Created on the calling thread so that results from the worker thread are posted back to
		// that thread's looper.
		final Handler handler = new Handler();
		Runnable runnable=  new Runnable(){
			@Override
			public void run() {
				_skuDetail = IabManager.commonInstance().getSkuDetails(_productId, _type);
				
				String purchaseData = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				String skuDetail = _skuDetail.getOriginalJson();
				
				IabResponse res = new IabResponse(){
					@Override
					public boolean response(final int responseCode, final String responseString) throws Exception {
						try{
							// Backend protocol: a non-200 status gives error 2002. A 200 body
							// starting with "YES" or "NO" completes the purchase, and "YES" on
							// "inapp" also consumes it. Any other body goes to the debug view or
							// error 2001. The method returns true only for status 200.
							if(responseCode == 200){
								
								boolean issue = false;
								if(responseString.startsWith("YES")){
									issue = true;
									// アイテムを所有した場合のみ
									if("inapp".equals(_type)){
										// コンシューム
										IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
									}
								}
								
								if (issue || responseString.startsWith("NO")) {
									handler.post(new Runnable(){
										// データが正しければ購入完了
										@Override
										public void run() {
											
											if (_skuDetail == null) {
												_skuDetail = IabManager.commonInstance().getSkuDetails(_productId, _type);
											}
											
											// トラッキング対策
											String sku = _skuDetail.getProductId();
											// Converts micros to units, e.g. 1200000000 → 1200.
											// The division by 10^6 is exact in BigDecimal before
											// it is narrowed to a float.
											float revenue = (new BigDecimal(_skuDetail.getPriceAmountMicros()).divide(new BigDecimal("1000000"))).stripTrailingZeros().floatValue();
											String currency = _skuDetail.getPriceCurrencyCode(); // JPY みたいな文字列
											
											// AppsFlyer
											Map<String, Object> eventValue = new HashMap<String, Object>();
											eventValue.put("af_revenue", revenue);
											eventValue.put("af_content_id", sku);
											eventValue.put("af_currency", currency); 
											AppsFlyerLib.trackEvent(IabActivity.this, "af_purchase", eventValue);

											//Tapjoy
											Tapjoy.trackPurchase(_skuDetail.getOriginalJson(), purchase.getOriginalJson(), purchase.getSignature(), null);
											
											// Facebook
											if (!FacebookSdk.isInitialized()) {
												// The Facebook SDK is initialised lazily, right
												// before the purchase event is logged.
												FacebookSdk.sdkInitialize(getApplicationContext());
											}
											Bundle fbParameters = new Bundle();
											fbParameters.putString("fb_currency", currency);
											fbParameters.putString("fb_content_type", "product");
											fbParameters.putString("fb_content_id", sku);
											AppEventsLogger fb = AppEventsLogger.newLogger(getApplicationContext());
											fb.logEvent("fb_mobile_purchase", revenue, fbParameters);
											
											// 次に読み込むURLを結果として返す
											String[] resDatas = responseString.split("\\|");
											
											_resultData = new Intent();
											_resultData.putExtra("loadUrl", resDatas[1]);
											// RESULT_OK is set only here and in the matching
											// owned-item runnable.
											_resultCode = Activity.RESULT_OK;
											finish();
											
										}
									});
								}else{
									// データがおかしい。デバッグ用メッセージが表示されるっぽい
									handler.post(new Runnable(){
										@Override
										public void run() {
											if(!updateView(responseString)) {
												showErrorDialog(2001, "Server connection error.");
											}
										}
									});
									
								}
								return true;
							}else{
								handler.post(new Runnable(){
									@Override
									public void run() {
										showErrorDialog(2002, "Server connection error.("+responseCode+")");
									}
								});
							}
						}catch(Exception ex){
							throw ex;
						}
						return false;
					}
				};
				
				// データを送信
				final int result = IabManager.commonInstance().connectToBackend(_confUrl, "purchase="+purchaseData+"&signature="+signature+"&skudetails="+skuDetail, res);
				// A negative return means the backend exchange failed outside the callback. It is
				// reported on the UI thread as 2010 together with the value.
				if(result < 0) {
					handler.post(new Runnable(){
						@Override
						public void run() {
							showErrorDialog(2010, "Server connection error.("+result+")");
						}
					});
				}
				
			}
		};
		// スレッドを作成
		new Thread(runnable).start();
	}
	
	/**
	 * アイテムを所有している場合のコンシューム
	 * @param productId 対象のプロダクトID
	 */
	private void launchOwnedItemConsumeFlow(final String productId){
		// コンシュームフローがどのメソッドで終わるものでもややこしくなるので
		// 初めに終わったらプログレスダイアログ消してください
		_progressDialog.show();
		
		final Handler handler = new Handler();
		Runnable runnable=  new Runnable(){
			@Override
			public void run() {
				
				// Scans the current purchases of _type. The first purchase whose product matches
				// is sent to the backend under the same protocol as buyComplete, but with no
				// tracking events, and the scan stops there. If nothing matches, error 4001 is
				// shown.
				for(final IabPurchase purchase : IabManager.commonInstance().getPurchases(_type)){
					if(productId.equals(purchase.getProductId())){
						_skuDetail = IabManager.commonInstance().getSkuDetails(_productId, _type);
						
						String purchaseData = purchase.getOriginalJson();
						String signature = purchase.getSignature();
						String skuDetail = _skuDetail.getOriginalJson();
						
						IabResponse res = new IabResponse(){
							@Override
							public boolean response(final int responseCode, final String responseString) throws Exception {
								try{
									if(responseCode == 200){
										
										boolean issue = false;
										if(responseString.startsWith("YES")){
											issue = true;
											// アイテムを所有した場合のみ
											if("inapp".equals(_type)){
												// コンシューム
												IabManager.commonInstance().consumePurchase(purchase.getPurchaseToken());
											}
										}
										
										// "YES" and "NO" both finish with RESULT_OK and the
										// loadUrl field. Any other 200 body uses code 2003 and
										// other statuses use 2004, so they stay distinct from the
										// purchase path.
										if (issue || responseString.startsWith("NO")) {
											handler.post(new Runnable(){
												// データが正しければ購入完了
												@Override
												public void run() {
													
													// 次に読み込むURLを結果として返す
													String[] resDatas = responseString.split("\\|");
													_resultData = new Intent();
													_resultData.putExtra("loadUrl", resDatas[1]);
													_resultCode = Activity.RESULT_OK;
													finish();
												}
											});
										}else{
											// データがおかしい。デバッグ用メッセージが表示されるっぽい
											handler.post(new Runnable(){
												@Override
												public void run() {
													if(!updateView(responseString)) {
														showErrorDialog(2003, "Server connection error.");
													}
												}
											});
										}
										return true;
									}else{
										handler.post(new Runnable(){
											@Override
											public void run() {
												showErrorDialog(2004, "Server connection error.("+responseCode+")");
											}
										});
									}
								}catch(Exception ex){
									throw ex;
								}
								return false;
							}
						};
						
						// データを送信
						final int result = IabManager.commonInstance().connectToBackend(_confUrl, "purchase="+purchaseData+"&signature="+signature+"&skudetails="+skuDetail, res);
						// The same failure check as in buyComplete, reported as 2011.
						if(result < 0) {
							handler.post(new Runnable(){
								@Override
								public void run() {
									showErrorDialog(2011, "Server connection error.("+result+")");
								}
							});
						}
						return;
					}
				}
				// アイテムが所有されていないときはこっちにくるはず
				handler.post(new Runnable(){
					@Override
					public void run() {
						showErrorDialog(4001, "Purchased item not found.");
					}
				});
			}
		};
		// スレッドを作成
		new Thread(runnable).start();
	}
	
	private boolean updateView(String message){
		// Returns false outside debug mode so callers fall back to error dialogs. A true result
		// means the message was shown and the progress dialog dismissed.
		if(!(_view instanceof TextView)) return false;
		TextView textView = (TextView)_view;
		
		// The env value is shown in binary, e.g. 5 → "101", so the bits tested in onCreate can be
		// read directly.
		String env = Integer.toBinaryString(IabManager.commonInstance().getEnv());
		StringBuilder sb = new StringBuilder();
		sb.append("【 DebugMode 】<br />");
		sb.append("[Env] = "+env+"<br />");
		sb.append("[Type] = "+_type+"<br />");
		sb.append("[ProductId] = "+_productId+"<br />");
		sb.append("[ConfUrl] = "+_confUrl+"<br />");
		sb.append("<br />");
		sb.append("Press the Back key to return.<br />");
		sb.append("-----<br />");
		if(!TextUtils.isEmpty(message)){
			sb.append(message);
		}
		
		// Parsed as HTML, so <br /> gives line breaks and markup in a server message is rendered.
		textView.setText(Html.fromHtml(sb.toString()));
		textView.invalidate();
		
		if(_progressDialog != null) _progressDialog.dismiss();
		
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed; the screen itself has nothing to tap.
		return true;
	}
}

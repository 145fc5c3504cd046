/*
 * Turns incoming Firebase Cloud Messaging data payloads into status-bar notifications that open
 * the Hoshikare activity. onMessageReceived forwards a non-empty data map to onRemoteNotification.
 * That method drops the message unless title, text and ticker are all non-empty and the app's
 * process is not in the foreground; otherwise it builds and posts the notification. isForeground
 * makes that check by scanning the running processes for this package's own process.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages whose data map is empty are ignored here, so a payload without data fields
		// never produces a notification.
		if ( remoteMessage.getData().size() > 0 ) {
			onRemoteNotification( remoteMessage.getData() );
		}
	}

	/** リモート通知時のコールバック
	 * @param data
	 */
	public void onRemoteNotification( Map<String, String> data ) {
		String title = data.get("title");
		String text = data.get("text");
		if ( TextUtils.isEmpty( title ) || TextUtils.isEmpty( text ) ) return;
		
		// While the app's process is in the foreground, the message is dropped and nothing is
		// posted.
		if ( isForeground() ) return;
		
		String ticker = data.get("ticker");
		if ( TextUtils.isEmpty( ticker ) ) return;
		
		// 通知バーに通知
		Intent intent = new Intent( this, Hoshikare.class );
		intent.putExtra("NotificationFlag", true);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );			// 通知を開いたときのインテントを作成
		// Tapping the notification starts Hoshikare with the extra NotificationFlag set to true.
		PendingIntent contentIntent = PendingIntent.getActivity( this, 0, intent, 0 );
		
		// 通知の生成
		NotificationCompat.Builder builder = new NotificationCompat.Builder( this, "channel_1" );
		builder.setSmallIcon( R.drawable.ic_notify );									// アイコン
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));	// ラージアイコン
		// Vibration pattern: no delay, then vibrate for 200 ms.
		builder.setVibrate( new long[]{0, 200} );													// バイブ
		builder.setTicker( ticker );													// ティッカー（アニメーションで下部に表示されるやつ）
		builder.setContentTitle( title );											// 通知実体のデカイタイトル
		builder.setContentText( text );												// 通知実体のテキスト説明
		builder.setContentIntent( contentIntent );
		builder.setWhen( System.currentTimeMillis() );								// 通知時間
		builder.setAutoCancel( true );												// タップしたら消える
		
		// The "id" field picks the notification id, and it is 0 when absent or empty. Posting
		// again with the same id replaces the earlier notification rather than adding another.
		int	writeID = 0;
		String idString = data.get("id");
		if ( !TextUtils.isEmpty( idString ) ) writeID = Integer.parseInt( idString );
		// 通知する
		NotificationManager notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		if ( null != notificationManager ) notificationManager.notify( writeID, builder.build() );
	}

	/**
	 * フォアグランドで動作中か
	 * @return	動作中ならtrue
	 */
	private boolean isForeground() {
		//フォアグランドかバックグランドか、判断するため
		ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		if ( null == am ) return false;
		
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		String packageName = this.getPackageName();
		// A process counts only if its name equals the package name exactly, and it must also be
		// at foreground importance.
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if ( process.processName.equals(packageName) ) {
				if ( process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
					return true;	//フォアグランド
				}				
			}
		}
		return false;
	}
}

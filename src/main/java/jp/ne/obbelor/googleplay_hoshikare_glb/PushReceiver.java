/*
 * Forwards the broadcast's PUSH and MAIN string extras and its PUSH_NUM int extra, together with
 * the receiving context, to Hoshikare.pushInfoConf.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushReceiver extends BroadcastReceiver {
 public void onReceive(Context context, Intent intent) {
	 	Bundle ex = intent.getExtras();

	 	Hoshikare.pushInfoConf(context, ex.getString("PUSH"), ex.getString("MAIN"), ex.getInt("PUSH_NUM"));
	} 
}

/*
 * Receives Firebase instance ID token refresh callbacks and passes the current token to
 * Hoshikare.sendRegistrationIdToBackend each time the token changes.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // 既存のインスタンスIDを取得
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // APIにインスタンスIDを送る
        Hoshikare.sendRegistrationIdToBackend(refreshedToken);
    }
}

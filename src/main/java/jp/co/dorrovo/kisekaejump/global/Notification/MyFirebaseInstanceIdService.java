/*
 * Keeps the push registration token in the shared UserData singleton and gives a static way to ask
 * Firebase for the current instance ID. When Firebase issues a new token, onNewToken copies it
 * into UserData.deviceToken and logs it. getToken fetches asynchronously and hands the result to
 * the caller's listener.
 */
package jp.co.dorrovo.kisekaejump.global.Notification;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;

import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Util.LogUtil;

/**
 * プッシュ通知の機能になります。
 */
public class MyFirebaseInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String registrationID) {
        super.onNewToken(registrationID);
        // デバイストークンをユーザー情報に保持する。
        UserData.getInstance().deviceToken = registrationID;
        LogUtil.d("MyFirebaseInstanceIdService", "onNewToken() RegistrationID : " + registrationID);
    }

    /**
     * Firebase Instance IDを取得します。
     */
    public static void getToken(OnCompleteListener<InstanceIdResult> listener) {
        // With a null listener the call does nothing, and no instance ID request is started.
        if (listener != null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(listener);
        }
    }
}

/*
 * Robolectric tests of push handling. A data map becomes a RemoteMessage delivered straight to the
 * app's messaging service, the notice it posts is read back from Robolectric's notification
 * manager, and a tap is simulated by sending the notice's content intent. receive, posted and tap
 * carry that path; tap returns the activity the receiver started, which is BootActivity or the
 * linked screen depending on AppDelegate.isAppActive. Further tests cover a missing title, the
 * fetched picture, the push switch held in UserData, and the token callback.
 */
package jp.co.dorrovo.kisekaejump.global.Notification;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import jp.co.dorrovo.kisekaejump.global.AppDelegate;
import jp.co.dorrovo.kisekaejump.global.BootActivity;
import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.Store.Detail.StoreDetailActivity;
import jp.co.dorrovo.kisekaejump.global.TestServer;

/**
 * Push notices: a message handed to the app's messaging service, the notice it
 * posts (Robolectric's notification manager) and a tap on it, which the app's receiver takes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application context from Robolectric; its NotificationManager collects every notice the
     * service posts.
     */
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** A push message posts a notification; tapping it while the app is not running starts the app with the message's link. */
    @Test
    public void pushMessagePostsNotificationThatOpensTheApp() throws Exception {
        // The url entry carries the link that the tap hands on.
        receive(Map.of("title", "Winter sale", "body", "Wallpapers at half price.", "url", "g-kisekaejump://?product=ws01"));
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        Notification notice = posted.get(0);
        assertEquals("Winter sale", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Wallpapers at half price.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent opened = tap(notice);
        assertEquals(BootActivity.class.getName(), opened.getComponent().getClassName());
        // When the app is not running, the link goes to BootActivity in the url_scheme extra
        // instead of opening the product.
        assertEquals("g-kisekaejump://?product=ws01", opened.getStringExtra("url_scheme"));
    }

    /** While the app runs (TopActivity sets isAppActive), the tap opens the link's screen at once. */
    @Test
    public void tapWhileAppRunsOpensTheLinkedProduct() throws Exception {
        // Set directly here, since TopActivity is not started in this test.
        AppDelegate.getInstance().isAppActive = true;
        receive(Map.of("body", "New set.", "url", "g-kisekaejump://?product=ws02"));
        Intent opened = tap(posted().get(0));
        assertEquals(StoreDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The product id is the value of the link's product parameter, ws02.
        assertEquals("ws02", opened.getStringExtra("productId"));
    }

    /** Without a title the app's name is shown; an image is fetched and padded to the wide picture. */
    @Test
    public void imageAndMissingTitle() throws Exception {
        // The image URL points at the test server, so the service's fetch reaches a real file.
        receive(Map.of("body", "A new wallpaper.", "image_url", System.getProperty("kisekaejump.server") + "pre/ws01/preview_1.png"));
        Notification notice = posted().get(0);
        assertEquals(app.getString(R.string.app_name), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Bitmap picture = notice.extras.getParcelable(Notification.EXTRA_PICTURE);
        // Width over height must be about 2.2, within 0.02, whatever the shape of the fetched
        // image; a 440 by 200 picture, for example, gives exactly 2.2.
        assertEquals(2.2f, picture.getWidth() / (float) picture.getHeight(), 0.02f);
    }

    /** Switched off (the push setting screen stores it through UserData), a message posts nothing. */
    @Test
    public void switchedOffPostsNothing() throws Exception {
        FileLoader.getInstance().setContext(app); // as the boot screen sets it
        // The switch is turned off before the message arrives; the service reads it when the
        // message comes in.
        UserData.getInstance().setIsPushEnable(false);
        receive(Map.of("title", "Winter sale", "body", "Wallpapers at half price."));
        assertEquals(0, posted().size());
    }

    /** A new token from Firebase is kept as the install's device token. */
    @Test
    public void newTokenReachesUserData() {
        // setupService creates the service, and the token is passed straight to onNewToken.
        Robolectric.setupService(MyFirebaseInstanceIdService.class).onNewToken("token-2");
        assertEquals("token-2", UserData.getInstance().deviceToken);
    }

    private void receive(Map<String, String> data) {
        // A fresh service instance for each message; the message carries only data entries, which
        // the service reads for title, body, url and image_url.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> posted() {
        // Every notice posted so far in this test.
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Intent tap(Notification notice) throws Exception {
        // Sends the PendingIntent as a tap would; the receiver then starts an activity, which
        // nextStarted returns.
        notice.contentIntent.send();
        return TestServer.nextStarted();
    }
}

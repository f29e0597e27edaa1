package jp.co.dorrovo.kisekaejump.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.dorrovo.kisekaejump.global.Common.FileLoader;
import jp.co.dorrovo.kisekaejump.global.Common.UserData;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.CmdBase;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.Purchase.CmdFreeGet;
import jp.co.dorrovo.kisekaejump.global.Network.Cmd.TopView.CmdNewsList;
import jp.co.dorrovo.kisekaejump.global.Network.NetworkManager;
import jp.co.dorrovo.kisekaejump.global.Util.LocaleUtil;
import jp.co.dorrovo.kisekaejump.global.Widget.WidgetDataManager;
import stubserver.StubServer;

/**
 * Test helper: the stub server and what the tests share. A server of stubs/ for the tests, with
 * the app's setting (the system property "kisekaejump.server") pointed at it, ways to let the main
 * looper take the server's answers, what the boot screen sets up, and the user's taps and eyes.
 */
public class TestServer {

    private static StubServer server;

    /**
     * Each Robolectric sandbox loads its own copy of these classes (and of Net), so each gets its
     * own server, whose data its tests can change.
     */
    public static void start() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("kisekaejump.server", server.url());
        }
    }

    /** Runs the given steps with the server out of reach, as with no connection, then brings it back on its port. */
    public static void offline(Runnable steps) {
        int port = server.port();
        server.stop();
        try {
            steps.run();
        } finally {
            server = StubServer.start(port);
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        idleUntil(() -> false, millis);
    }

    /** The activity that the given one started last and that is now showing, else the given one. */
    public static Activity currentActivity(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) return from;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What BootActivity.onCreate sets up before any later screen: the app's singletons. True on the install's first start. */
    public static boolean boot() {
        Application app = RuntimeEnvironment.getApplication();
        FileLoader.getInstance().setContext(app);
        WidgetDataManager.getInstance().setApplicationContext(app);
        LocaleUtil.setApplicationContext(app);
        LocaleUtil.initialize(LocaleUtil.getNowLocale(app));
        boolean isFirst = UserData.getInstance().initialize(app);
        UserData.getInstance().initTouchDate();
        UserData.getInstance().setScreen(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        return isFirst;
    }

    /** The boot chain's news (BootActivity.connectNews): its answer sets the server's time; the masters come with the first answer. */
    public static JSONArray news() {
        JSONArray news = (JSONArray) answer(new CmdNewsList());
        UserData.getInstance().setNowTime(news.optJSONObject(1).optString("server_time"));
        assertTrue(idleUntil(() -> !UserData.getInstance().getWorkName(1).isEmpty(), 5000));
        return news;
    }

    /** The server's answer to one of the app's commands, sent as this install (a refusal, error_stata, is an answer too). */
    public static Object answer(CmdBase cmd) {
        Object[] box = new Object[2];
        NetworkManager.getInstance().connect(cmd, (data, error) -> { box[0] = data; box[1] = error; });
        assertTrue(idleUntil(() -> box[1] != null, 5000));
        assertNotNull("the server answered", box[0]);
        return box[0];
    }

    /** Gets the product for free, as its store detail does; the server's answer. */
    public static JSONArray freeGet(String productId) {
        CmdFreeGet cmd = new CmdFreeGet();
        cmd.setParam(productId);
        return (JSONArray) answer(cmd);
    }

    /** The page at the URL as the web view would load it; the server serves plain http, so the scheme that BannerCallBack sets is swapped. */
    public static String page(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceFirst("^https:", "http:")).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The activity that the app starts next, once it has (the server may answer first). */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        return next[0];
    }

    /**
     * A tap on the view, or on the button that it labels, a second after any tap before: the app
     * drops quicker taps as double taps (AppDelegate.isClickEvent).
     */
    public static void click(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        idle(1000);
        assertTrue(view.performClick());
        idle(100);
    }

    /** A finger's tap on the list's item at this position, which the app's RecyclerItemClickListener sees through the list's touch events. */
    public static void tapItem(RecyclerView list, int position) {
        View item = list.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The windows on the screen: each activity's own and the pop-ups added over it, in order. */
    public static List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return new ArrayList<>(wm.getViews());
    }

    /** The window added last. */
    public static View lastWindow() {
        List<View> views = windows();
        return views.get(views.size() - 1);
    }

    /** The view that shows this text in a window, once the main looper has run, or null. */
    public static TextView shown(String text) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (View window : windows()) {
            TextView found = window.isAttachedToWindow() ? findText(window, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The window that shows this text, or null. */
    public static View window(String text) {
        View shown = shown(text);
        return shown == null ? null : shown.getRootView();
    }

    /** The shown view under root with this text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts that show under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** What the view draws as text, piece by piece. */
    public static List<String> drawnTexts(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /** The views of the type under view, itself first, in order. */
    public static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The first view of the type under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }
}

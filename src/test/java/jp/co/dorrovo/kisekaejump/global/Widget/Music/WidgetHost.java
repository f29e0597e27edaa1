/*
 * Stands in for the phone around the music widget. The constructor prepares the server, the boot
 * state, the device's songs and a hook on media player creation. place() adds the widget and runs
 * its configure screen. After each action, runService() passes the app's MusicService starts to
 * one ServiceController, in order, just as the system would. The widget, player and service fields
 * hold shared state that the tests read back, and remove() stops everything at the end. Call
 * place() before tap() or widget(), because those need the widget id it sets.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.dorrovo.kisekaejump.global.R;
import jp.co.dorrovo.kisekaejump.global.TestServer;

/**
 * The phone around the music widget in the tests: what BootActivity sets up, the device's music
 * (DeviceMusic), the home screen placing the widget (the provider's enable and update, then its
 * configure screen with the new id) and the system running MusicService with each intent that the
 * app starts it with.
 */
final class WidgetHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by place(). It is 0 until then.
     */
    int widgetId;
    /** The service's player, as Robolectric's media creates it. */
    MediaPlayer player;
    /**
     * Null until the first MusicService start arrives, and set back to null by remove().
     */
    ServiceController<MusicService> service;
    /** The commands that the service was started with, in order. */
    final List<String> commands = new ArrayList<>();
    /**
     * Grows by one for every start passed to the service, as the system's start ids do.
     */
    private int startId;

    WidgetHost() {
        TestServer.start();
        TestServer.boot();
        DeviceMusic.install(app);
        // Each new MediaPlayer replaces the previous one, so player is always the one created
        // last.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /** The user allows the storage access that the widget's configure screen asks for. */
    WidgetHost grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return this;
    }

    /** The home screen places the widget and opens its configure screen (manifest: provider info's configure). */
    ActivityController<MusicWidgetConfigureActivity> place() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MusicWidget.class, R.layout.music_widget_layout);
        // Android 8+ hands the widget's implicit broadcasts only to the receiver that onEnabled
        // registers; this host also hands them to the manifest's copy, which is left out here so
        // that each tap arrives once, as on the device.
        BroadcastReceiver registered = new MusicWidget().getInstance();
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent("jp.co.dorrovo.kisekaejump.global.music.widget.play"))) {
            if (r instanceof MusicWidget && r != registered) app.unregisterReceiver(r);
        }
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, MusicWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<MusicWidgetConfigureActivity> screen =
                Robolectric.buildActivity(MusicWidgetConfigureActivity.class, configure).setup();
        // Runs the starts that the provider and the configure screen made while the widget was
        // placed.
        runService();
        return screen;
    }

    /** The user removes the last widget: the provider's onDisabled, and the service's stop. */
    void remove() {
        // The disable broadcast is handed straight to a new provider instance, as the system would
        // deliver it once the last widget is gone.
        new MusicWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        runService();
        if (service != null) service.destroy();
        service = null;
    }

    /** Runs MusicService with every intent that the app has started it with since the last call. */
    void runService() {
        idle();
        Intent intent;
        // Drains every start made since the last call, skipping those aimed at other services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(MusicService.class.getName())) continue;
            // The service is created once, with its first intent. Later intents reuse the same
            // instance.
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            commands.add(intent.getStringExtra("command"));
            service.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start lets that start's own follow-up starts join the same loop.
            idle();
        }
    }

    /** A tap on a view of the widget, and the service's answer to it. */
    void tap(int viewId) {
        widget().findViewById(viewId).performClick();
        runService();
    }

    /** Lets the given time pass on the device (songs play on, the widget's animation runs). */
    void play(Duration time) {
        // Moves the main looper's clock forward by the given time, so playback completions and
        // delayed posts fall due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        runService();
    }

    View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    String text(int textViewId) {
        return ((TextView) widget().findViewById(textViewId)).getText().toString();
    }

    boolean shows(int viewId) {
        return widget().findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The media id of the song that the player plays now, or null when it plays none. */
    String playing() {
        // A paused or completed player counts as playing nothing.
        if (player == null || shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED) return null;
        // The last path segment of the song's uri is its media id, for example "14".
        return shadowOf(player).getSourceUri().getLastPathSegment();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

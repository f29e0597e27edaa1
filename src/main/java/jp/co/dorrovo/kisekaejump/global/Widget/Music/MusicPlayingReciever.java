/*
 * Listens for the music widget's play and pause broadcasts and forwards each one to a single
 * MusicPlayingCallback. Instances come only from register, whose private constructor registers the
 * receiver on the given context at once; unregister detaches it again.
 */
package jp.co.dorrovo.kisekaejump.global.Widget.Music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 音楽ウィジェット用ブロードキャストレシーバークラス
 */
public class MusicPlayingReciever extends BroadcastReceiver {
    public interface MusicPlayingCallback {
        void onEventInvoked(final String playingId, final boolean isPlaying, final String action);
    }

    public static final String ACTION_MUSIC_PLAY  = "jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PLAY";

    public static final String ACTION_MUSIC_PAUSE = "jp.co.dorrovo.kisekaejump.global.music.widget.ACTION_MUSIC_PAUSE";

    public static final String PLAYING_ID         = "MusicPlayingId";

    public static final String IS_PLAYING         = "IsMusicPlaying";

    private MusicPlayingCallback callback;

    private MusicPlayingReciever(Context context, MusicPlayingCallback callback) {
        this.callback = callback;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MUSIC_PLAY);
        intentFilter.addAction(ACTION_MUSIC_PAUSE);

        context.registerReceiver(this, intentFilter);
    }

    public static MusicPlayingReciever register(Context context, MusicPlayingCallback callback) {
        return new MusicPlayingReciever(context, callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MUSIC_PLAY.equals(action)) {
            String playingId = intent.getStringExtra(PLAYING_ID);
            boolean isPlaying = intent.getBooleanExtra(IS_PLAYING, false);
            // isPlaying is false when the extra is missing, and playingId may be null.
            callback.onEventInvoked(playingId, isPlaying, ACTION_MUSIC_PLAY);
        } else if (ACTION_MUSIC_PAUSE.equals(action)) {
            // Pause reads no extras, so the callback always receives a null id and false.
            callback.onEventInvoked(null, false, ACTION_MUSIC_PAUSE);
        }
    }

    public void unregister(Context context) {
        // A null context skips unregistering.
        if (context != null) {
            context.unregisterReceiver(this);
        }
    }
}

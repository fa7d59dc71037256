/*
 * Keeps one MediaPlayer wrapper per tag in a static map and drives it through async prepare,
 * playback and release. It forwards the player's callbacks to one PlayListener, and sends call
 * pauses to the page's event context. play releases the old player first, so a service owns at
 * most one player. onPrepared starts playback and a once-a-second progress loop on the main-thread
 * Handler; the loop ends itself once the player stops playing. onCall and onNormal share the
 * pausedByCall flag, so only a pause made by a call is undone. onClean releases the player and
 * drops the service from the map, so a later instance(tag) builds a fresh one with no listeners
 * and loop off.
 */
package com.dorrobex.audiostreamer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One player per tag: plays a local file or a stream and reports its events to the PlayListener.
 */
public class MediaService implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    private static final String TAG = MediaService.class.getName();
    /**
     * Shared by all tags and guarded by the class lock, which both the static synchronized
     * instance() and the synchronized block in onClean take.
     */
    private static final Map<String, MediaService> instances = new HashMap<>();

    private final String tag;
    /**
     * Bound to the main looper, so progress ticks run on the main thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlayListener playListener;
    private UZModuleContext eventContext;
    /**
     * Kept here so a loop set before any player exists is still applied when play builds the next
     * player.
     */
    private boolean loop;
    /**
     * Set only by onCall; release clears it, so onNormal never resumes a new player because of a
     * call that paused the old one.
     */
    private boolean pausedByCall;

    /** Reports the position about once a second while the player plays, and stops when it doesn't. */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (playListener != null) {
                    playListener.onPercent(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                }
                // Reschedules only while playing; after a pause or completion the chain ends at
                // its next run, at most about a second later.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private MediaService(String tag) {
        this.tag = tag;
    }

    public static synchronized MediaService instance(String tag) {
        MediaService service = instances.get(tag);
        if (service == null) {
            service = new MediaService(tag);
            instances.put(tag, service);
        }
        return service;
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    public void addEventListener(UZModuleContext moduleContext) {
        eventContext = moduleContext;
    }

    public void play(Context context, String path) {
        // Frees any earlier player and its progress loop first, so two players never sound
        // together under one tag.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setLooping(loop);
        try {
            mediaPlayer.setDataSource(path);
            // Returns at once; playback starts only when onPrepared is called.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "can't open " + path, e);
            // Leaves mediaPlayer null, so later player calls do nothing; the listener gets
            // MEDIA_ERROR_UNKNOWN as what and the exception message as extra, or "null" when there
            // is no message.
            release();
            if (playListener != null) {
                playListener.onError(String.valueOf(MediaPlayer.MEDIA_ERROR_UNKNOWN), String.valueOf(e.getMessage()));
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        if (playListener != null) {
            playListener.onPrepared(mp.getDuration());
        }
        // Removing any pending tick before posting keeps a second prepare from starting a doubled
        // progress chain.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playListener != null) {
            playListener.onCompletion(mp.getDuration());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (playListener != null) {
            playListener.onError(String.valueOf(what), String.valueOf(extra));
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion after an error.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (playListener != null) {
            playListener.onBufferingRatio(percent);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (playListener != null) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                playListener.onBufferingInfo("缓冲中", what);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                playListener.onBufferingInfo("缓冲结束", what);
            }
        }
        // Other info codes are left unhandled; only buffering start and end reach the listener,
        // each with a fixed label and its code.
        return false;
    }

    public void pause() {
        // A plain pause leaves pausedByCall false, so onNormal will not resume it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    public void setSeek(int time) {
        if (mediaPlayer != null) {
            // Position in milliseconds, as seekTo takes it; with no player the seek is dropped,
            // not kept for the next play.
            mediaPlayer.seekTo(time);
        }
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
    }

    /** A phone call: pauses what is playing and tells the page's event listener. */
    public void onCall(Context context) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Only a pause made here arms onNormal; a call while nothing plays sends no event and
            // leaves the flag false.
            pausedByCall = true;
            if (eventContext != null) {
                try {
                    JSONObject state = new JSONObject();
                    state.put("state", "pause");
                    // Answers through the context kept by addEventListener, so the page sees this
                    // pause among the other player events.
                    eventContext.success(state, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The call is over: resumes only what onCall paused. */
    public void onNormal(Context context) {
        if (pausedByCall && mediaPlayer != null) {
            // Cleared before restarting, so a second onNormal does nothing.
            pausedByCall = false;
            mediaPlayer.start();
            // Progress stopped itself while paused, so it has to be posted again here.
            handler.removeCallbacks(progress);
            handler.post(progress);
        }
    }

    public void onClean() {
        release();
        // Same lock as the static synchronized instance(), so removal can't interleave with a
        // lookup or insert.
        synchronized (MediaService.class) {
            instances.remove(tag);
        }
    }

    private void release() {
        handler.removeCallbacks(progress);
        pausedByCall = false;
        if (mediaPlayer != null) {
            // A released player can't be used again, so the field is nulled and the null checks in
            // the public methods turn them into no-ops.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}

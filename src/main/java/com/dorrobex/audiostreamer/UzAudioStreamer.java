/*
 * Connects a JavaScript page to an audio player. openPlayer resolves the path, registers a
 * PlayListener on the MediaService keyed by computeTag, and then starts playback. The listener
 * turns prepare, progress, buffering, completion and error callbacks into JSON, which goes to the
 * openPlayer context and to the contexts saved by addEventListener and addProgressListener; events
 * meant for a context that was never saved are dropped. The callbacks write CurrentTime,
 * bufferingRatio and trackDuration, and the getter methods read them. onCall and onNormal toggle
 * notInCall, which filters some events. getDuration and the volume methods work on their own,
 * through a short-lived MediaPlayer and the AudioManager.
 */
package com.dorrobex.audiostreamer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class UzAudioStreamer extends UZModule {

    private final String TAG = UzAudioStreamer.class.getName();
    /**
     * Last current value passed to onPercent and returned by getCurrentTime; it stays 0 until the
     * first progress callback and openPlayer does not reset it.
     */
    private int CurrentTime = 0;
    /**
     * Last percent from onBufferingRatio, used as a 0–100 scale on trackDuration; openPlayer does
     * not reset it, so it carries over from the previous track until a new ratio arrives.
     */
    private int bufferingRatio = 0;
    private String state = "";
    /**
     * Saved by addEventListener and cleared in onClean; each prepare, buffering, finished and
     * pause event is sent here only while it is non-null.
     */
    private UZModuleContext addEventlistenerMoudleContext;
    private UZModuleContext progressModuleContext;
    /**
     * False until openPlayer first runs, so no event guarded by it is sent before a player is
     * opened.
     */
    private boolean notInCall;
    private int trackDuration;
    int fullBufferingCount = 0;
    /**
     * Value of bufferingRatio when onCall ran; it is only read while notInCall is false.
     */
    private int bufferingRatioAtCall;


    public UzAudioStreamer(UZWebView webView) {
        super(webView);
    }

    @UzJavascriptMethod
    public void jsmethod_openPlayer(final UZModuleContext moduleContext) {
        String path = moduleContext.optString("path");
        // notInCall stays true from here until jsmethod_onCall clears it, and jsmethod_onNormal
        // sets it again; while it is false, prepared results and buffering events are held back.
        notInCall = true;
        fullBufferingCount = 0;
        String realPath = makeRealPath(path);
        // computeTag gives the same key for this module object, so every method passes the same
        // key to MediaService.instance.
        MediaService instance = MediaService.instance(computeTag());
        instance.setPlayListener(new PlayListener() {
            @Override
            public void onPrepared(int duration) {
                trackDuration = duration;
                JSONObject jsonObject = new JSONObject();
                try {
                    Log.d(TAG, "onPrepared===");
                    jsonObject.put("status", true);
                    jsonObject.put("duration", duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After jsmethod_onCall has set notInCall to false, a later prepare does not answer
                // the openPlayer caller.
                if (notInCall) {
                    moduleContext.success(jsonObject, false);
                }
                // A zero duration skips the prepare event, because the buffered time could not be
                // scaled.
                if (duration != 0) {
                    // For example, ratio 40 and duration 200000 give 40 * 200000 / 100 = 80000.
                    int BufferingTime = bufferingRatio * duration / 100;
                    JSONObject buffer = new JSONObject();
                    try {
                        buffer.put("BufferingTime", BufferingTime);
                        buffer.put("state", "prepare");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (addEventlistenerMoudleContext != null && notInCall) {
                        addEventlistenerMoudleContext.success(buffer, false);
                    }
                }
            }

            @Override
            public void onPercent(int duration, int current) {
                Log.d(TAG, "onPercent===" + duration + "; " + current);
                // Stored even when no progress listener is set, so getCurrentTime still has a
                // value.
                CurrentTime = current;
                try {
                    if (progressModuleContext != null) {
                        // A zero duration sends nothing, so no progress is reported before the
                        // length is known.
                        if (duration != 0) {
                            // Milliseconds are compared in float arithmetic, so 59999/120000
                            // gives 49 and a track under a second still reports progress.
                            int result = (int) (((float) current) / duration * 100);
                            Log.e("Tim", "进度：" + result);
                            JSONObject progressJson = new JSONObject();
                            progressJson.put("progress", result);
                            progressModuleContext.success(progressJson, false);
                        }
                    }
                } catch (Exception e) {
                }

            }

            @Override
            public void onError(String what, String extra) {
                Log.d(TAG, "onError===" + what + "; " + extra);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("what", what);
                    jsonObject.put("extra", extra);
                    jsonObject.put("complete", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Errors go to the openPlayer caller, with complete set to false, and not to the
                // event listener.
                moduleContext.success(jsonObject, false);
            }

            @Override
            public void onCompletion(int duration) {
                // BufferingTime here only goes to the log; the event reports trackDuration, the
                // duration from the last onPrepared.
                int BufferingTime = bufferingRatio * duration;
                JSONObject playerPosition = new JSONObject();
                try {
                    playerPosition.put("BufferingTime", trackDuration);
                    playerPosition.put("state", "finished");
                    Log.e("监听", "BufferingTime:" + BufferingTime + "state:" + state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The finished event is not filtered by notInCall, unlike prepare and the partial
                // buffering events.
                if (addEventlistenerMoudleContext != null) {
                    addEventlistenerMoudleContext.success(playerPosition, false);
                }
            }

            @Override
            public void onBufferingRatio(int percent) {
                /*
                 * 设置当前缓冲的百分比
                 */
                bufferingRatio = percent;
                // Percent 0 or above 100 only updates bufferingRatio; 1 to 99 sends a partial
                // event and 100 is handled below.
                if (percent > 0 && percent < 100) {
                    // For example, ratio 25 and trackDuration 180000 give 45000.
                    int PlayerSize = bufferingRatio * trackDuration / 100;
                    JSONObject playerSizeJson = new JSONObject();
                    try {
                        playerSizeJson.put("BufferingTime", PlayerSize);
                        playerSizeJson.put("state", "buffering");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (addEventlistenerMoudleContext != null) {
                        if (notInCall) {
                            addEventlistenerMoudleContext.success(playerSizeJson, false);
                        } else {
                            // During a call a partial event is sent only if the ratio fell below
                            // the saved one: with 60 saved, 30 is sent and 70 is not.
                            if (bufferingRatioAtCall > bufferingRatio) {
                                addEventlistenerMoudleContext.success(playerSizeJson, false);
                            }
                        }
                    }
                } else if (percent == 100) {
                    // fullBufferingCount is reset by openPlayer, so the 100% event is sent once for
                    // each track.
                    fullBufferingCount++;
                    // A second or later 100% report for the same track sends nothing.
                    if (fullBufferingCount == 1) {
                        int PlayerSize = bufferingRatio * trackDuration / 100;
                        JSONObject playerSizeJson = new JSONObject();
                        try {
                            playerSizeJson.put("BufferingTime", PlayerSize);
                            playerSizeJson.put("state", "buffering");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The 100% event is sent whether or not a call is in progress.
                        if (addEventlistenerMoudleContext != null) {
                            addEventlistenerMoudleContext.success(playerSizeJson, false);
                        }
                    }

                }

            }

            @Override
            public void onBufferingInfo(String what, int BufferingInfo) {
                /***
                 * what表示缓冲的信息(一般是字符串)
                 * BufferingInfo(int型)
                 */
                state = what;
                // A zero BufferingInfo sends no event.
                if (BufferingInfo != 0) {
                    // Unlike the other events, this one multiplies by BufferingInfo without
                    // dividing by 100: ratio 50 and info 3 give 150.
                    int BufferingTime = bufferingRatio * BufferingInfo;
                    JSONObject playerSizeJson = new JSONObject();
                    try {
                        // When what matches neither label, the JSON carries only BufferingTime and
                        // no state.
                        if (what.equals("缓冲中")) {
                            playerSizeJson.put("state", "bufferStart");
                        } else if (what.equals("缓冲结束")) {
                            playerSizeJson.put("state", "bufferEnd");
                        }

                        playerSizeJson.put("BufferingTime", BufferingTime);
                        Log.e("监听", "BufferingTime:" + BufferingTime + "state:" + state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (addEventlistenerMoudleContext != null) {
                        addEventlistenerMoudleContext.success(playerSizeJson, false);
                    }
                }
            }
        });
        // Playback starts only after the listener is registered, so the first callbacks already
        // have a listener to reach.
        instance.play(context(), realPath);
    }

    public void jsmethod_addProgressListener(final UZModuleContext moduleContext) {
        // Replaces any earlier progress context without replying to it or to this caller.
        progressModuleContext = moduleContext;
    }

    public void jsmethod_removeProgressListener(final UZModuleContext moduleContext) {
        try {
            // The caller gets a reply only when a listener was set; otherwise there is no callback
            // at all.
            if (progressModuleContext != null) {
                progressModuleContext = null;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", true);
                moduleContext.success(jsonObject, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @UzJavascriptMethod
    public void jsmethod_setVolume(final UZModuleContext moduleContext) {
        // volume is taken as a fraction of the maximum: 0.5 with a maximum of 15 gives (int) 7.5 =
        // 7.
        float volume = (float) moduleContext.optDouble("volume");
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // A flags value of 0 changes the music stream level without asking for any volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volume * max), 0);
    }

    @Override
    protected void onClean() {
        if (addEventlistenerMoudleContext != null) {
            addEventlistenerMoudleContext = null;
        }
        // The event context is dropped first, so the player's cleanup cannot reach it.
        MediaService.instance(computeTag()).onClean();
    }

    @UzJavascriptMethod
    public void jsmethod_seekToTime(final UZModuleContext moduleContext) {
        // A missing time becomes 0 and is passed to setSeek unchanged.
        int time = moduleContext.optInt("time", 0);
        MediaService.instance(computeTag()).setSeek(time);
    }

    @UzJavascriptMethod
    public void jsmethod_pause(final UZModuleContext moduleContext) {

        try {
            MediaService.instance(computeTag()).pause();
            // The pause event is sent after pause returns and is not filtered by notInCall.
            if (addEventlistenerMoudleContext != null) {
                JSONObject playerPosition = new JSONObject();
                playerPosition.put("state", "pause");
                addEventlistenerMoudleContext.success(playerPosition, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_setLoop(final UZModuleContext moduleContext) {
        boolean loop = moduleContext.optBoolean("loop");
        MediaService.instance(computeTag()).setLoop(loop);
    }

    @UzJavascriptMethod
    public void jsmethod_stop(UZModuleContext moduleContext) {
        // Unlike pause, stop sends no event to the listener.
        MediaService.instance(computeTag()).stop();
    }

    public void jsmethod_getCurrentTime(UZModuleContext moduleContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("current", CurrentTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject, false);
    }

    public void jsmethod_getBufferingRatio(UZModuleContext moduleContext) {
        JSONObject buffer = new JSONObject();
        try {
            // The ratio is sent as a string, not a number.
            buffer.put("ratio", "" + bufferingRatio);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(buffer, false);
    }


    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        // The context is stored here for the module's own events and also handed to MediaService.
        addEventlistenerMoudleContext = moduleContext;
        MediaService.instance(computeTag()).addEventListener(moduleContext);


    }

    /**
     * Hex form of this object's hash code; for example, a hash code of 255 gives "ff".
     */
    private String computeTag() {
        String tag = "";
        try {
            tag = Integer.toHexString(this.hashCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag;
    }

    /**
     * Answers only for a non-empty path that exists as a local file; any other path gets no reply.
     */
    public void jsmethod_getDuration(final UZModuleContext uzContext) {
        String filePath = uzContext.optString("path");
        String realPath = uzContext.makeRealPath(filePath);
        //取得总时间
        if (!TextUtils.isEmpty(realPath)) {
            File file = new File(realPath);
            if (file.exists()) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    // This MediaPlayer is separate from the one in MediaService and serves only to
                    // read the length.
                    mediaPlayer.setDataSource(realPath);
                    // The listener is set before prepare() so that the prepared event finds it.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            callback(uzContext, mp.getDuration());
                            // The player is released once the duration has been sent.
                            mp.release();
                        }
                    });
                    mediaPlayer.prepare();

                } catch (IllegalArgumentException e) {
                    mediaPlayer.release();
                    e.printStackTrace();
                } catch (SecurityException e) {
                    mediaPlayer.release();
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    mediaPlayer.release();
                    e.printStackTrace();
                } catch (IOException e) {
                    mediaPlayer.release();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps a duration as {"duration": n}; getDuration uses it for its reply.
     */
    public void callback(UZModuleContext moduleContext, int durationInt) {
        JSONObject buffer = new JSONObject();
        try {
            buffer.put("duration", durationInt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(buffer, false);
    }

    public void jsmethod_getVolume(UZModuleContext moduleContext) {
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        int current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "volume === " + current);
        Log.d(TAG, "maxVolume === " + max);
        getVolumeCallBack(moduleContext, current, max);
    }

    private void getVolumeCallBack(UZModuleContext uzContext, int volume, int maxVolume) {
        JSONObject ret = new JSONObject();
        try {
            DecimalFormat df = new DecimalFormat("#0.0");
            // For example, volume 7 with a maximum of 15 gives 0.466…, which formats to the string
            // "0.5".
            double vn = (double) volume / maxVolume;
            ret.put("volume", df.format(vn));
            uzContext.success(ret, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jsmethod_onCall(UZModuleContext moduleContext) {
        notInCall = false;
        // Saves the ratio at call start; the onBufferingRatio filter compares against it while
        // notInCall is false.
        bufferingRatioAtCall = bufferingRatio;
        // notInCall and the saved ratio are set before MediaService is told, so buffering
        // callbacks from then on are filtered.
        MediaService.instance(computeTag()).onCall(context());
    }

    public void jsmethod_onNormal(UZModuleContext moduleContext) {
        notInCall = true;
        // Lifts the filter, so later prepare and buffering events go out as usual.
        MediaService.instance(computeTag()).onNormal(context());
    }
}

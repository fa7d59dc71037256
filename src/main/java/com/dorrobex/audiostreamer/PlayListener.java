package com.dorrobex.audiostreamer;

/**
 * What MediaService reports of its player to the module that plays through it.
 */
public interface PlayListener {

    /**
     * Durations and positions are in milliseconds, as MediaPlayer gives them.
     */
    void onPrepared(int duration);

    void onPercent(int duration, int current);

    void onError(String what, String extra);

    void onCompletion(int duration);

    void onBufferingRatio(int percent);

    void onBufferingInfo(String what, int BufferingInfo);
}

/*
 * A lazily created singleton that holds one SoundPool with the five bundled notification sounds.
 * load() must run before play(); until it has, or after release(), play and stop do nothing. The
 * SOUND_ID_ constants are positions in NOTIFY_SOUNDS, and mArrSoundId maps each position to the
 * sample id the pool returned. Only the most recent stream id is kept, so stop() halts only the
 * last sound played.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.velsadex.slib.R;

public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    /**
     * Order matters: each position must match its SOUND_ID_ constant.
     */
    private static final int[] NOTIFY_SOUNDS = {
        R.raw.adorable,
        R.raw.crash,
        R.raw.ice,
        R.raw.fresh,
        R.raw.ding
    };

    public static final int SOUND_ID_ADORABLE = 0x0;
    public static final int SOUND_ID_CRASH = 0x1;
    public static final int SOUND_ID_ICE = 0x2;
    public static final int SOUND_ID_FRESH = 0x3;
    public static final int SOUND_ID_DING = 0x4;
    public static final int SOUND_ID_MAX = 5;

    private static SNotifySounds sNotifySounds = null;
    private final int[] mArrSoundId;
    private SoundPool mSoundPool;
    private int mPlayingStreamId;

    @SuppressWarnings("deprecation")
    private static SoundPool newSoundPoolBeforeL(int streams) {
        return new SoundPool(streams, AudioManager.STREAM_NOTIFICATION, 0);
    }

    private SNotifySounds() {
        mArrSoundId = new int[NOTIFY_SOUNDS.length];
    }

    public static SNotifySounds getInstance() {
        if (sNotifySounds == null) {
            sNotifySounds = new SNotifySounds();
        }
        return sNotifySounds;
    }

    public void load(Context context) {
        // Repeated calls reuse the existing pool. After release(), the next call builds a new one
        // and loads the sounds again.
        if (mSoundPool == null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(NOTIFY_SOUNDS.length)
                    .setAudioAttributes(audioAttributes)
                    .build();
            int soundIdInArray = 0;
            for (int soundId : NOTIFY_SOUNDS) {
                // Loading is asynchronous: a play() that comes right after load() may find its
                // sample not ready yet.
                mArrSoundId[soundIdInArray] = mSoundPool.load(context, soundId, 1);
                log("NOTIFY_SOUND[" + soundIdInArray + "] loaded");
                soundIdInArray++;
            }

            mSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> {
                    log("mSoundPool load complete");
                });
        }
    }

    public void play(int soundId) {
        play(soundId, 1.0f);
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public void stop() {
        if (mSoundPool == null) {
            return;
        }
        mSoundPool.stop(mPlayingStreamId);
    }

    public void play(int soundIdInArray, float vol) {
        // Rejects indexes outside 0 to 4, including SOUND_ID_MAX (5).
        if (soundIdInArray < 0 || soundIdInArray >= NOTIFY_SOUNDS.length) {
            return;
        }
        if (mSoundPool == null) {
            return;
        }

        // Left and right volume are both vol. No loop and normal rate, so each call plays once.
        mPlayingStreamId = mSoundPool.play(mArrSoundId[soundIdInArray], vol, vol,
                0/*priority*/, 0/*loop*/, 1.0f/*rate*/);
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

}

/*
 * Manages one process-wide TextToSpeech engine, reached through InstanceHolder.INSTANCE and
 * created on the application context with the Google engine. initTts releases any earlier engine
 * first. It sets ready and installs a progress listener only after a successful asynchronous init.
 * Progress callbacks are forwarded to whatever listener holds at that moment, so the listener can
 * be replaced or cleared without re-registering. stopSpeaking and release do nothing to the engine
 * before initTts.
 */
package com.obvetro.scanner.util;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obvetro.scanner.ui.MyApplication;

public final class TtsManager {
    public boolean ready; // 是否成功被初始化的标识
    public TextToSpeech tts;
    /**
     * Optional forwarding target; every callback reads it again, and null means the event is
     * dropped.
     */
    public UtteranceProgressListener listener;

    private TtsManager() {

    }

    /**
     * The instance is created when INSTANCE is first read, under the JVM's class-initialization
     * lock.
     */
    public static final class InstanceHolder {
        public static final TtsManager INSTANCE = new TtsManager();
    }

    public final void initTts() {
        // Stops and shuts down any previous engine so only the new one is active; ready stays
        // false until the new init reports success.
        release();

        tts =
                new TextToSpeech(MyApplication.getInstance(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            ready = true;
                            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() { // 跟踪文本处理
                                @Override
                                public void onStart(final String utteranceId) {
                                    if (listener != null) {
                                        listener.onStart(utteranceId);
                                    }
                                }

                                @Override
                                public void onDone(final String utteranceId) {
                                    if (listener != null) {
                                        listener.onDone(utteranceId);
                                    }
                                }

                                @Override
                                public void onError(final String utteranceId) {
                                    if (listener != null) {
                                        listener.onError(utteranceId);
                                    }
                                }
                            });
                        }
                    }
                }, "com.google.android.tts"); // 设置谷歌作为语音引擎
    }

    public final void stopSpeaking() {
        if (null != tts && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * ready is cleared even when no engine exists; the shut-down object stays in tts until initTts
     * replaces it.
     */
    public final void release() {
        ready = false;
        if (null != tts) {
            tts.stop();
            tts.shutdown();
        }
    }
}

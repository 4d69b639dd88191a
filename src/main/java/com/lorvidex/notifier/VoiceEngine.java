/*
 * Speaks payment announcements through one TextToSpeech instance shared across the process.
 * getInstance builds it once with the application context, and initTts starts the engine
 * asynchronously. Until the init callback reports success, speak stores texts in pendingSpeeches;
 * the callback then sets audio attributes, language, pitch and rate, and plays the queue. Each
 * speak first checks a sound preference, raises the music, alarm and notification streams to
 * maximum and requests transient audio focus. The utterance listener gives that focus back when an
 * utterance ends or fails. speakPayment and speakOutflow build short romanized sentences from a
 * channel's spoken name and a whole-rupee amount.
 */
package com.lorvidex.notifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoiceEngine {
    private static final String TAG = "VoiceEngine";
    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls build only
     * one.
     */
    private static VoiceEngine instance;
    private TextToSpeech tts;
    /**
     * Set only in the init callback and never reset to false; speak reads it inside the
     * pendingSpeeches lock.
     */
    private boolean isReady = false;
    private final Context context;
    /**
     * Texts requested before the engine is ready, guarded by the list's own monitor and drained by
     * the init callback.
     */
    private final List<String> pendingSpeeches = new ArrayList<>();

    private VoiceEngine(Context context) {
        this.context = context;
        initTts();
    }

    public static synchronized VoiceEngine getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the long-lived singleton does not hold on to an
            // activity.
            instance = new VoiceEngine(context.getApplicationContext());
        }
        return instance;
    }

    private void initTts() {
        // The callback fires later, once the engine binds. With any status other than SUCCESS
        // nothing is configured, and queued texts stay in the list.
        tts = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                isReady = true;
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();
                tts.setAudioAttributes(audioAttributes);

                // Prefer Hindi (India), fall back to US English
                int res = tts.setLanguage(new Locale("hi", "IN"));
                // Only missing data or an unsupported language triggers the US fallback; any other
                // result keeps the Hindi locale.
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(Locale.US);
                }
                // The same pitch and rate are applied again in speakInternal before each
                // utterance.
                tts.setPitch(1.2f);
                tts.setSpeechRate(0.95f);
                // The focus taken in boostMaxLoudness is handed back once each announcement ends
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        abandonAudioFocus();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        abandonAudioFocus();
                    }
                });

                // Speak any queued items
                synchronized (pendingSpeeches) {
                    // Queued texts are handed over in arrival order with QUEUE_ADD, and the list
                    // is cleared inside the same lock, so speak cannot add a text between the
                    // drain and the clear.
                    if (!pendingSpeeches.isEmpty()) {
                        for (String text : pendingSpeeches) {
                            speakInternal(text);
                        }
                        pendingSpeeches.clear();
                    }
                }
            }
        });
    }

    public boolean isSoundEnabled() {
        // A missing key counts as enabled, so sound stays on until setSoundEnabled(false) is
        // called.
        SharedPreferences prefs = context.getSharedPreferences("RizzleShopPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("sound_enabled", true);
    }

    public void setSoundEnabled(boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences("RizzleShopPrefs", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but isSoundEnabled sees the new value at once.
        prefs.edit().putBoolean("sound_enabled", enabled).apply();
    }

    public void boostMaxLoudness() {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Focus is requested without a listener and released with abandonAudioFocus(null)
                // from the utterance callbacks.
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Flag 0 means no volume UI or sound on change. Nothing in this class lowers the
                // three streams again afterwards.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0);
                int maxAlarm = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarm, 0);
                int maxNotif = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxNotif, 0);
            }
        } catch (Exception e) {
            // Any failure is logged, and speak still goes on to the TTS step.
            Log.e(TAG, "Failed to boost loudness: " + e.getMessage());
        }
    }

    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.abandonAudioFocus(null);
    }

    /**
     * Maps a channel key to its spoken name, ignoring case and surrounding spaces, and returns
     * "Bank" for null. An unknown key gets its first character upper-cased from the untrimmed
     * input, e.g. "wallet" becomes "Wallet"; a one-character key is fully upper-cased, and an
     * empty key comes back empty.
     */
    public static String getChannelVoiceName(String channel) {
        if (channel == null) return "Bank";
        switch (channel.toLowerCase().trim()) {
            case "lorvidex":
                return "LorviDex";
            case "easypaisa":
                return "Easypaisa";
            case "meezan":
                return "Meezan Bank";
            case "alfalah":
                return "Bank Alfalah";
            case "hbl":
                return "HBL";
            case "ubl":
                return "UBL";
            case "mcb":
                return "MCB Bank";
            case "nbp":
                return "National Bank";
            case "alhabib":
            case "bahl":
                return "Bank AL Habib";
            case "allied":
            case "abl":
                return "Allied Bank";
            case "faysal":
                return "Faysal Bank";
            case "askari":
                return "Askari Bank";
            case "bop":
                return "Bank of Punjab";
            case "jsbank":
            case "js":
                return "JS Bank";
            case "soneri":
                return "Soneri Bank";
            case "sadapay":
                return "SadaPay";
            case "nayapay":
                return "NayaPay";
            case "bankislami":
                return "BankIslami";
            case "albaraka":
                return "Al Baraka Bank";
            case "dib":
                return "Dubai Islamic Bank";
            case "scb":
                return "Standard Chartered";
            case "bank":
                return "Bank";
            default:
                if (channel.length() > 1) {
                    return Character.toUpperCase(channel.charAt(0)) + channel.substring(1);
                }
                return channel.toUpperCase();
        }
    }

    /**
     * The long cast truncates the amount, e.g. 1499.99 is spoken as 1499.
     */
    public void speakPayment(String channel, double amount) {
        if (!isSoundEnabled()) return;
        String name = getChannelVoiceName(channel);
        String text = name + " par " + (long) amount + " rupay receive ho gaye hain";
        speak(text);
    }

    public void speakOutflow(String channel, double amount) {
        if (!isSoundEnabled()) return;
        String name = getChannelVoiceName(channel);
        // Same flow as speakPayment, with the sending phrase instead of the receiving one.
        String text = name + " se " + (long) amount + " rupay send ho gaye hain";
        speak(text);
    }

    public void speak(String text) {
        // Null or blank text, or disabled sound, returns before any volume or focus change.
        if (!isSoundEnabled() || text == null || text.trim().isEmpty()) return;

        // Step 1: Boost device loudness before speaking
        boostMaxLoudness();

        // Step 2: Speak using TextToSpeech
        synchronized (pendingSpeeches) {
            // The ready check and the queueing share a lock with the init callback's drain, so a
            // text is either spoken now or picked up by that drain.
            if (tts != null && isReady) {
                speakInternal(text);
            } else {
                // Queue if TTS is still initializing
                pendingSpeeches.add(text);
                if (tts == null) {
                    initTts();
                }
            }
        }
    }

    private void speakInternal(String text) {
        if (tts != null && isReady) {
            tts.setPitch(1.2f);
            tts.setSpeechRate(0.95f);

            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            // The listener ignores the id's value, but an id must be present for onDone and
            // onError to fire.
            String uid = "PAYMENT_" + System.currentTimeMillis();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);

            // QUEUE_ADD appends behind any utterance still playing, so back-to-back payments are
            // read in order instead of cutting each other off.
            tts.speak(text, TextToSpeech.QUEUE_ADD, params, uid);
        }
    }
}

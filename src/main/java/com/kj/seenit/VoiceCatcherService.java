package com.kj.seenit;

import android.media.AudioFormat;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

/**
 * "Seen It voice": chosen as the TV's text-to-speech engine, it is handed what TalkBack
 * reads aloud. It logs the words, gives them to Detector and makes no sound.
 */
public final class VoiceCatcherService extends TextToSpeechService {

    @Override
    public void onCreate() {
        super.onCreate();
        Diag.put(this, "voice_status", "running since " + Diag.now());
    }

    @Override
    protected String[] onGetLanguage() {
        return new String[]{"eng", "GBR", ""};
    }

    @Override
    protected int onIsLanguageAvailable(String lang, String country, String variant) {
        return "eng".equals(lang) ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Override
    protected int onLoadLanguage(String lang, String country, String variant) {
        return onIsLanguageAvailable(lang, country, variant);
    }

    @Override
    protected void onStop() {
        // Nothing is playing.
    }

    @Override
    protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        CharSequence t = request.getCharSequenceText();
        String text = t == null ? "" : t.toString().trim();
        if (!text.isEmpty()) {
            Diag.log(this, "voice_log", text, 8);
            Detector.offer(this, "voice", text);
        }
        callback.start(16000, AudioFormat.ENCODING_PCM_16BIT, 1);
        callback.done();
    }
}

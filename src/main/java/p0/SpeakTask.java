package p0;

import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * 停止当前朗读，并以给定语速与音调朗读文本。
 */
public final class SpeakTask implements Runnable {
    public final TextToSpeech tts;
    public final float speed;
    public final float pitch;
    public final String text;
    public SpeakTask(TextToSpeech tts, float speed, float pitch, String text) { this.tts = tts; this.speed = speed; this.pitch = pitch; this.text = text; }

    @Override
    public void run() {
        try {
            // QUEUE_FLUSH, with stop, drops anything still
            // playing or queued; the fixed utterance id is shared by every call.
            tts.stop();
            tts.setSpeechRate(speed);
            tts.setPitch(pitch);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tavern_tts_utterance");
        } catch (Exception e) {
            Log.e("TavernThemeBridge", "Error playing native TTS", e);
        }
    }
}

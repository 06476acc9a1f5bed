package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Listens to the user saying a word with the system speech recogniser and reports the best
 * guess. Where the device has no recogniser, isAvailable is false and the screens offer to install
 * one instead of listening.
 */
public class SpeechRecognizerManager implements RecognitionListener {

    public interface SpeechListener {
        /** The recogniser is ready: the user may speak. */
        void onSpeechStart();

        void onSpeechEnd();

        /** The best guess, or null when nothing was recognised. */
        void onSpeechResult(String text);

        /** A SpeechRecognizer error code. */
        void onSpeechError(int code);
    }

    /** 1: free speech (single words and phrases), anything else: web-search style. */
    public int mode;
    public String language;
    public SpeechListener listener;
    public SpeechRecognizer recognizer;

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The language to recognise, as a BCP 47 tag such as "fr-FR" (or a language code).
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public boolean isAvailable(Context context) {
        return context != null && SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Starts listening; the result comes through the listener. Does nothing without a recogniser.
     */
    public void startListening(Context context) {
        if (!isAvailable(context)) {
            if (listener != null) {
                listener.onSpeechError(SpeechRecognizer.ERROR_CLIENT);
            }
            return;
        }
        stop();
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, mode == 1 ? RecognizerIntent.LANGUAGE_MODEL_FREE_FORM : RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        if (language != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognizer.startListening(intent);
    }

    public void stop() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (listener != null) {
            listener.onSpeechStart();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        if (listener != null) {
            listener.onSpeechEnd();
        }
    }

    @Override
    public void onError(int error) {
        stop();
        if (listener != null) {
            listener.onSpeechError(error);
        }
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results != null ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        stop();
        if (listener != null) {
            listener.onSpeechResult(texts != null && !texts.isEmpty() ? texts.get(0) : null);
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}

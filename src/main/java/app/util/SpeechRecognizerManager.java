package app.util;

public class SpeechRecognizerManager {
}

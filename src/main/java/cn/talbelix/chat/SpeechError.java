/*
 * Maps a SpeechRecognizer error constant to the code string used to reject the plugin's start
 * call.
 */
package cn.talbelix.chat;

import android.speech.SpeechRecognizer;

final class SpeechError {
    /**
     * Any error not listed, such as client or server errors, falls to SPEECH_UNAVAILABLE.
     */
    static String code(int error, boolean hasPermission) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "MIC_UNAVAILABLE";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "SPEECH_BUSY";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                // The same error splits by the app's own mic grant: with the grant, the
                // recognition service lacks permission.
                return hasPermission ? "SPEECH_SERVICE_PERMISSION" : "MIC_PERMISSION_DENIED";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            // No speech and no match both count as an empty result.
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "SPEECH_EMPTY";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return "SPEECH_LANGUAGE";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
                return "SPEECH_NETWORK";
            default:
                return "SPEECH_UNAVAILABLE";
        }
    }
}

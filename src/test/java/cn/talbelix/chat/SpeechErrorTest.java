/*
 * Unit checks of SpeechError.code, which turns a SpeechRecognizer error constant and a flag into
 * the string code that the page receives. The flag only changes the answer for
 * ERROR_INSUFFICIENT_PERMISSIONS.
 */
package cn.talbelix.chat;

import static org.junit.Assert.assertEquals;

import android.speech.SpeechRecognizer;

import org.junit.Test;

public class SpeechErrorTest {
    @Test
    public void mapsEachListedErrorAndTheRestToUnavailable() {
        assertEquals("MIC_UNAVAILABLE", SpeechError.code(SpeechRecognizer.ERROR_AUDIO, true));
        assertEquals("SPEECH_BUSY", SpeechError.code(SpeechRecognizer.ERROR_RECOGNIZER_BUSY, true));
        // A speech timeout and no match both mean that nothing was heard, so both give
        // SPEECH_EMPTY.
        assertEquals("SPEECH_EMPTY", SpeechError.code(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, true));
        assertEquals("SPEECH_EMPTY", SpeechError.code(SpeechRecognizer.ERROR_NO_MATCH, true));
        assertEquals("SPEECH_LANGUAGE", SpeechError.code(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, true));
        assertEquals("SPEECH_LANGUAGE", SpeechError.code(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, true));
        assertEquals("SPEECH_NETWORK", SpeechError.code(SpeechRecognizer.ERROR_NETWORK_TIMEOUT, true));
        assertEquals("SPEECH_NETWORK", SpeechError.code(SpeechRecognizer.ERROR_NETWORK, true));
        // ERROR_CLIENT is not in the list, so it stands for every other error and falls back to
        // SPEECH_UNAVAILABLE.
        assertEquals("SPEECH_UNAVAILABLE", SpeechError.code(SpeechRecognizer.ERROR_CLIENT, true));
    }

    @Test
    public void missingPermissionIsTheServicesWhenTheAppHoldsTheMic() {
        // With the flag true the app holds the mic, so the missing permission is the service's.
        // With the flag false it is the user's mic denial.
        assertEquals("SPEECH_SERVICE_PERMISSION", SpeechError.code(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, true));
        assertEquals("MIC_PERMISSION_DENIED", SpeechError.code(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, false));
    }
}

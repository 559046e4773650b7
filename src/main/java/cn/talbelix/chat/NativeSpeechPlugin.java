/*
 * Bridges Android speech recognition to a Capacitor web layer, one recognition session at a time:
 * start records and later settles its call with the text or an error code, stop ends recording
 * early, and cancel drops the session. Session state sits in fields changed only inside
 * main-handler posts and recognizer callbacks. A generation counter tags each session, so timers
 * and listener callbacks from an ended session do nothing. A start may wait on the microphone
 * permission dialog before startListening runs. While a session is live it emits "state" events,
 * and it ends through failSession, onResults or cleanupSession, each of which tears down timers
 * and the recognizer.
 */
package cn.talbelix.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "NativeSpeech",
    permissions = {@Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)}
)
public class NativeSpeechPlugin extends Plugin {
    // Every plugin method hops onto this main-looper handler, so the recognizer is created and
    // driven on the main thread and the session fields see one thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    // The start call still waiting for its outcome; non-null means a session is live. Whichever
    // path takes it first and nulls it settles it, so it is resolved or rejected once.
    private PluginCall pendingCall;
    // Single timeout runnable; scheduleTimeout replaces it, so at most one is posted at a time.
    private Runnable deadline;
    private Runnable limitTimer;
    // Caller-supplied session id that stop and cancel match against; cleanupSession nulls it.
    private String activeId;
    private String activeLocale = "zh-CN";
    // Bumped on every session change so stale callbacks can tell they are outdated.
    private int generation = 0;

    @PluginMethod
    public void start(PluginCall call) {
        // An empty id still starts a session, but emitState then sends no state events for it.
        String id = call.getString("id", "");
        String locale = call.getString("locale", "zh-CN");
        main.post(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("系统语音识别服务不可用", "SPEECH_UNAVAILABLE");
                return;
            }
            // Ends any earlier session first and rejects its call with SPEECH_CANCELLED. That also
            // bumps generation, so gen is taken afterwards.
            cleanupSession("SPEECH_CANCELLED");
            // gen tags this session. Timers and listener callbacks holding an older number ignore
            // themselves.
            final int gen = ++generation;
            pendingCall = call;
            activeId = id;
            // getString's default covers only a missing key, so a null or blank locale is mapped
            // here too; "  " becomes "zh-CN".
            activeLocale = locale == null || locale.isBlank() ? "zh-CN" : locale;
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                // The permission callback gets this same call back, which is how it checks that
                // the session is still the pending one.
                requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            } else {
                startListening(gen);
            }
        });
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        main.post(() -> {
            // A later start or cancel during the dialog replaced or cleared pendingCall, so this
            // answer belongs to a dead session.
            if (pendingCall == null || pendingCall != call) return;
            if (getPermissionState("microphone") == PermissionState.GRANTED) {
                // The current generation is still this session's, since any new start or cleanup
                // would have changed pendingCall and returned above.
                startListening(generation);
            } else {
                failSession(generation, "MIC_PERMISSION_DENIED");
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        String id = call.getString("id", "");
        main.post(() -> {
            // An empty id stops whatever session has a recognizer. A mismatched id, or no
            // recognizer yet, does nothing but resolve. The text still arrives through the
            // original start call.
            if (activeId != null && (id.isEmpty() || id.equals(activeId)) && recognizer != null) {
                recognizer.stopListening();
                enterTranscribing(generation);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id", "");
        main.post(() -> {
            // With an empty id and no live session, cleanup only bumps generation and resolves.
            if (id.isEmpty() || id.equals(activeId)) cleanupSession("SPEECH_CANCELLED");
            call.resolve();
        });
    }

    // Pausing or destroying the host ends the session and rejects its call with SPEECH_CANCELLED. The
    // mic permission dialog pauses the host too, so a start still waiting on it (no recognizer yet) stays.
    @Override protected void handleOnPause() { main.post(() -> { if (recognizer != null) cleanupSession("SPEECH_CANCELLED"); }); super.handleOnPause(); }
    // Unlike pause, destroy also ends a start that is still waiting on the permission dialog.
    @Override protected void handleOnDestroy() { main.post(() -> cleanupSession("SPEECH_CANCELLED")); super.handleOnDestroy(); }

    private void emitState(String id, String phase) {
        // State events are only sent for sessions that were given an id.
        if (id == null || id.isEmpty()) return;
        JSObject data = new JSObject();
        data.put("id", id);
        data.put("phase", phase);
        notifyListeners("state", data);
    }

    private void scheduleTimeout(int gen, long delayMs) {
        if (deadline != null) main.removeCallbacks(deadline);
        // Re-checks generation when it fires, so a deadline left from an older session cannot fail
        // a newer one.
        deadline = () -> {
            if (generation == gen && pendingCall != null) failSession(gen, "SPEECH_TIMEOUT");
        };
        main.postDelayed(deadline, delayMs);
    }

    private void enterTranscribing(int gen) {
        // Can be reached more than once per session, from stop, onEndOfSpeech and the limit timer.
        // Each call restarts the 10 s deadline from that moment.
        if (generation != gen || pendingCall == null) return;
        if (limitTimer != null) { main.removeCallbacks(limitTimer); limitTimer = null; }
        emitState(activeId, "transcribing");
        scheduleTimeout(gen, 10_000);
    }

    private void startListening(int gen) {
        if (generation != gen || pendingCall == null) return;
        try {
            // Each session gets a new recognizer, which cleanupSession cancels and destroys.
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(new RecognitionListener() {
                private boolean valid() { return generation == gen && pendingCall != null; }
                @Override public void onReadyForSpeech(Bundle params) {
                    if (!valid()) return;
                    // The 15 s deadline only covers waiting for the recognizer to get ready. Once
                    // ready it is removed, and the 120 s limit bounds the recording instead.
                    if (deadline != null) main.removeCallbacks(deadline);
                    emitState(activeId, "recording");
                    // After 120 s of recording, emits "limit" and then ends recording the same way
                    // stop does.
                    limitTimer = () -> {
                        if (!valid() || recognizer == null) return;
                        emitState(activeId, "limit");
                        recognizer.stopListening();
                        enterTranscribing(gen);
                    };
                    main.postDelayed(limitTimer, 120_000);
                }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() { if (valid()) enterTranscribing(gen); }
                @Override public void onError(int error) {
                    if (!valid()) return;
                    // Reads the app's own RECORD_AUDIO grant so SpeechError can tell a denied mic
                    // from a recognition service that lacks permission.
                    boolean hasPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    failSession(gen, SpeechError.code(error, hasPermission));
                }
                @Override public void onResults(Bundle results) {
                    if (!valid()) return;
                    ArrayList<String> matches = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // A null bundle, a missing or empty list, or a null first entry all become "".
                    // Only the first match counts, since at most one is requested.
                    String text = matches == null || matches.isEmpty() || matches.get(0) == null ? "" : matches.get(0).trim();
                    PluginCall call = pendingCall;
                    // pendingCall is detached before cleanup so this result settles the call
                    // rather than dropping it.
                    pendingCall = null;
                    cleanupSession(null);
                    if (call != null) {
                        // A blank result is rejected with the same code as the recognizer's
                        // no-match error.
                        if (text.isEmpty()) call.reject("未识别到语音内容", "SPEECH_EMPTY");
                        else { JSObject out = new JSObject(); out.put("text", text); call.resolve(out); }
                    }
                }
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            // Emitted before the recognizer is ready; onReadyForSpeech emits "recording" again.
            emitState(activeId, "recording");
            scheduleTimeout(gen, 15_000);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, activeLocale)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);
        } catch (SecurityException error) {
            failSession(gen, "MIC_PERMISSION_DENIED");
        } catch (Exception error) {
            failSession(gen, "SPEECH_UNAVAILABLE");
        }
    }

    private void failSession(int gen, String code) {
        // A stale generation means this session already ended, so the failure is dropped. The
        // message and code of the rejection are both the code string.
        if (generation != gen) return;
        PluginCall call = pendingCall;
        pendingCall = null;
        cleanupSession(null);
        if (call != null) call.reject(code, code);
    }

    private void cleanupSession(String rejectionCode) {
        // Bumped first so every timer and listener callback holding the old number turns inert.
        generation++;
        if (deadline != null) { main.removeCallbacks(deadline); deadline = null; }
        if (limitTimer != null) { main.removeCallbacks(limitTimer); limitTimer = null; }
        if (recognizer != null) {
            // cancel and destroy are guarded separately, so a throw from one still lets the other
            // run and the state reset finish.
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
        PluginCall call = pendingCall;
        pendingCall = null;
        activeId = null;
        // With a null code the pending call is dropped unsettled; callers pass null only after
        // taking pendingCall themselves.
        if (call != null && rejectionCode != null) call.reject(rejectionCode, rejectionCode);
    }
}

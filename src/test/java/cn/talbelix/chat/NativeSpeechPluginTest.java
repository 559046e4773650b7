/*
 * Robolectric tests that drive the NativeSpeech plugin through Capacitor's bridge. The launch step
 * registers a fake speech recognition service, builds MainActivity and subscribes to `state`
 * events. Each test posts page calls with send, plays recognizer callbacks through
 * ShadowSpeechRecognizer, and then runs the main looper with run. run records every fromNative
 * payload into page, and reply and phases read their answers from that list. Timers only fire when
 * advance moves the fake clock and runs the looper, so a deadline is reached only through advance.
 */
package cn.talbelix.chat;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives NativeSpeech as the page does: a message through the bridge, answered by what the WebView is handed. */
@RunWith(RobolectricTestRunner.class)
public class NativeSpeechPluginTest {
    /**
     * run strips this prefix and the closing parenthesis, leaving the JSON payload of each script.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * The fake recognition service. It is found only because setup also gives it the
     * RecognitionService intent filter, and removing it is how a test makes start reject with
     * SPEECH_UNAVAILABLE.
     */
    private static final ComponentName SERVICE = new ComponentName("com.example.speech", "com.example.speech.Service");
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private WebView webView;
    /**
     * Every payload handed to the page, in arrival order, for the whole test.
     */
    private final List<JSONObject> page = new ArrayList<>();
    /**
     * run compares scripts by identity, so a task that evaluates no new script leaves this same
     * object and adds nothing.
     */
    private String lastScript;
    /**
     * Pre-incremented in send, so callback ids run cb1, cb2 and so on, and are unique within a
     * test.
     */
    private int callbacks;
    /**
     * The callback id that every `state` event comes back under, which phases filters on.
     */
    private String stateListener;

    @Before
    public void launch() throws Exception {
        // The service is registered before the activity is built, so the recognizer already sees
        // it when the plugin starts.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(SERVICE);
        packages.addIntentFilterForService(SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = bridge.getWebView();
        // The subscription is made before any test step, so no phase is missed. It takes callback
        // id cb1.
        stateListener = send("addListener", "{eventName: 'state'}");
    }

    @Test
    public void launchRegistersNativeSpeech() {
        assertNotNull(bridge.getPlugin("NativeSpeech"));
    }

    @Test
    public void startAsksForTheMicThenResolvesTheFirstHypothesisTrimmed() throws Exception {
        // The locale is blank and the mic is not granted yet. The intent check below expects the
        // plugin to fall back to zh-CN.
        String start = send("start", "{id: 's1', locale: ' '}");
        // The grant is made before the dialog is answered, so any later permission check by the
        // plugin also passes.
        grantMic();
        answerMicRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("zh-CN", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        // Only the first hypothesis counts, with its spaces trimmed: " 你好 " resolves as "你好".
        results(" 你好 ", "你们好");
        assertText("你好", start);
        assertEquals(Arrays.asList("recording", "recording"), phases("s1"));
    }

    @Test
    public void stopEndsRecordingAndTheStartResolvesWithTheText() throws Exception {
        String start = recording("s1");
        // stop answers at once, but the start stays open until results arrive.
        String stop = send("stop", "{id: 's1'}");
        assertTrue(reply(stop).getBoolean("success"));
        assertEquals("transcribing", phases("s1").get(2));
        assertNull(reply(start));
        results("好的");
        assertText("好的", start);
    }

    @Test
    public void cancelRejectsTheStart() throws Exception {
        String start = recording("s1");
        assertTrue(reply(send("cancel", "{id: 's1'}")).getBoolean("success"));
        assertError("SPEECH_CANCELLED", start);
    }

    @Test
    public void pausingTheAppCancelsDictation() throws Exception {
        String start = recording("s1");
        // A pause after recording has begun cancels it. Compare answerMicRequest, where a pause
        // during the permission dialog does not.
        controller.pause();
        run();
        assertError("SPEECH_CANCELLED", start);
    }

    @Test
    public void stopAndCancelForAnotherSessionLeaveTheActiveOneAlone() throws Exception {
        String start = recording("s1");
        // Ids that don't match the active session still succeed, yet leave its phases and its
        // pending start untouched.
        assertTrue(reply(send("stop", "{id: 'other'}")).getBoolean("success"));
        assertTrue(reply(send("cancel", "{id: 'other'}")).getBoolean("success"));
        assertEquals(Arrays.asList("recording", "recording"), phases("s1"));
        results("还在");
        assertText("还在", start);
    }

    @Test
    public void aSecondStartCancelsTheFirst() throws Exception {
        String first = recording("s1");
        recording("s2");
        assertError("SPEECH_CANCELLED", first);
    }

    @Test
    public void deniedMicAndMissingServiceReject() throws Exception {
        String start = send("start", "{id: 's1'}");
        // The mic was never granted, so the plugin shows the request, and denying it rejects the
        // start.
        answerMicRequest(PackageManager.PERMISSION_DENIED);
        assertError("MIC_PERMISSION_DENIED", start);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(SERVICE);
        // The reply is there right after send, with no permission request answered, so the service
        // check settles this start first.
        assertError("SPEECH_UNAVAILABLE", send("start", "{id: 's2'}"));
    }

    @Test
    public void recognizerErrorsAndBlankTextReject() throws Exception {
        String start = recording("s1");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        run();
        assertError("SPEECH_NETWORK", start);
        start = recording("s2");
        results("   ");
        assertError("SPEECH_EMPTY", start);
    }

    @Test
    public void deadlinesTimeOut() throws Exception {
        grantMic();
        String start = send("start", "{id: 's1'}");
        // The recognizer is never made ready, so 15 seconds on the fake clock end the session with
        // SPEECH_TIMEOUT.
        advance(Duration.ofSeconds(15));
        assertError("SPEECH_TIMEOUT", start);
        start = recording("s2");
        // End of speech moves the session to transcribing, and 10 seconds there without results
        // time it out.
        recognizer().triggerOnEndOfSpeech();
        run();
        advance(Duration.ofSeconds(10));
        assertEquals("transcribing", phases("s2").get(2));
        assertError("SPEECH_TIMEOUT", start);
    }

    @Test
    public void recordingIsCappedAt120Seconds() throws Exception {
        String start = recording("s1");
        // At 120 seconds the plugin emits `limit` and then `transcribing`, and results that come
        // later still resolve the start.
        advance(Duration.ofSeconds(120));
        assertEquals(Arrays.asList("recording", "recording", "limit", "transcribing"), phases("s1"));
        results("说完了");
        assertText("说完了", start);
    }

    /** Starts a session with the mic granted and the recognizer ready; returns the start's callback id. */
    private String recording(String id) throws Exception {
        grantMic();
        String start = send("start", "{id: '" + id + "', locale: 'en-US'}");
        recognizer().triggerOnReadyForSpeech(new Bundle());
        run();
        return start;
    }

    /** Checks that the app asked for the mic, then answers as the system's dialog does, pausing the app while shown. */
    private void answerMicRequest(int result) {
        PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // Exactly one permission, RECORD_AUDIO, must be in the request.
        assertArrayEquals(new String[] {RECORD_AUDIO}, asked.requestedPermissions);
        // The pause and resume around the answer mimic the system dialog covering the activity.
        controller.pause();
        run();
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        controller.resume();
        run();
    }

    private static void grantMic() {
        // The grant is made on the application's shadow, so permission checks see it without a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
    }

    private ShadowSpeechRecognizer recognizer() {
        // The latest recognizer is taken each time, because a new start can create a fresh one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void results(String... texts) {
        Bundle results = new Bundle();
        // The hypotheses go into RESULTS_RECOGNITION in the order given, so the first argument is
        // the best match.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        recognizer().triggerOnResults(results);
        run();
    }

    /** Posts a page message to the bridge, waits for Capacitor's plugin thread, and returns its callback id. */
    private String send(String method, String options) throws Exception {
        String callbackId = "cb" + ++callbacks;
        // The interface that Capacitor's page-side script posts its calls to.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\": \"" + callbackId + "\", \"pluginId\": \"NativeSpeech\", \"methodName\": \""
            + method + "\", \"options\": " + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        // The task is queued on the bridge's plugin thread behind the message, so the latch opens
        // only after the call was handled. The wait is capped at 5 seconds.
        bridge.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Anything the plugin posted back to the main thread is then run, and its replies are
        // recorded.
        run();
        return callbackId;
    }

    private void advance(Duration time) throws Exception {
        // Advancing the clock makes delayed main-looper tasks due, and run then executes them.
        ShadowSystemClock.advanceBy(time);
        run();
    }

    /** Runs the main looper's due tasks one by one, keeping each script handed to the page. */
    private void run() {
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script.startsWith(FROM_NATIVE)) {
                try {
                    // For example, a script of the form fromNative({...}) yields the object {...}.
                    // A payload that fails to parse fails the test with the script text.
                    page.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                } catch (Exception e) {
                    throw new AssertionError(script, e);
                }
            }
            lastScript = script;
        }
    }

    /** The page's answer to a call, or null while there is none. */
    private JSONObject reply(String callbackId) {
        // reduce keeps the last matching message, so a later answer for the same id wins.
        return page.stream().filter(m -> callbackId.equals(m.optString("callbackId"))).reduce((a, b) -> b).orElse(null);
    }

    private void assertText(String text, String callbackId) throws Exception {
        assertEquals(text, reply(callbackId).getJSONObject("data").getString("text"));
    }

    private void assertError(String code, String callbackId) throws Exception {
        assertEquals(code, reply(callbackId).getJSONObject("error").getString("code"));
    }

    /** The `state` phases that the page's listener got for a session. */
    private List<String> phases(String id) {
        List<String> phases = new ArrayList<>();
        for (JSONObject message : page) {
            JSONObject data = message.optJSONObject("data");
            // Events are matched on both the listener's callback id and the session id, so another
            // session's phases are left out.
            if (stateListener.equals(message.optString("callbackId")) && data != null && id.equals(data.optString("id"))) {
                phases.add(data.optString("phase"));
            }
        }
        return phases;
    }
}

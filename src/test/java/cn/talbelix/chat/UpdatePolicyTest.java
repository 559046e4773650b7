/*
 * Tests UpdatePolicy.validate, which checks an update manifest JSON object field by field. It
 * returns the same object when every rule holds and otherwise throws an exception carrying a fixed
 * message for the rule that failed. Each test starts from the valid manifest() and changes one
 * field through rejects, so the expected message points at that single field's rule. The boundary
 * manifest shows the inclusive upper limits, and the rejected values sit just past them.
 */
package cn.talbelix.chat;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UpdatePolicyTest {
    /**
     * A manifest that passes every rule. Each call builds a fresh object, so the changes rejects
     * makes never carry over.
     */
    private static JSONObject manifest() throws Exception {
        return new JSONObject()
            .put("appId", "cn.talbelix.chat")
            .put("versionCode", 42)
            .put("versionName", "1.4.2")
            .put("url", "https://chat.app.example/android/releases/talbelix-1.4.2.apk")
            .put("sha256", "ab".repeat(32))
            .put("size", 1024)
            .put("minSdk", 26)
            .put("releaseNotes", new JSONArray().put("修复了语音输入"));
    }

    /**
     * Builds count notes of length characters each, for example notes(20, 1000) for the largest
     * accepted list.
     */
    private static JSONArray notes(int count, int length) {
        JSONArray notes = new JSONArray();
        for (int i = 0; i < count; i++) notes.put("字".repeat(length));
        return notes;
    }

    /** Each value of the field, put into an otherwise valid manifest, fails with the rule's message. */
    private static void rejects(String message, String field, Object... values) throws Exception {
        for (Object value : values) {
            try {
                // put replaces the field in the otherwise valid manifest, so only the rule for
                // that field can fail.
                UpdatePolicy.validate(manifest().put(field, value));
                fail(field + " " + value + " passed");
            } catch (Exception e) {
                // The field and value head the assertion message, so a failure names the input
                // that slipped through.
                assertEquals(field + " " + value, message, e.getMessage());
            }
        }
    }

    @Test
    public void aValidManifestComesBackAsTheSameObject() throws Exception {
        JSONObject manifest = manifest();
        assertSame(manifest, UpdatePolicy.validate(manifest));
        // Each value sits at its accepted edge: the largest version code, a pre-release name, an
        // explicit port 443, an upper-case hash, the maximum size, minSdk 100, and 20 notes of
        // 1000 characters.
        JSONObject limits = manifest()
            .put("versionCode", Integer.MAX_VALUE)
            .put("versionName", "10.0.1-beta.1")
            .put("url", "https://chat.app-cn.example:443/android/releases/app_1.apk")
            .put("sha256", "AB".repeat(32))
            .put("size", UpdatePolicy.MAX_APK_BYTES)
            .put("minSdk", 100)
            .put("releaseNotes", notes(20, 1000));
        assertSame(limits, UpdatePolicy.validate(limits));
    }

    @Test
    public void identityAndVersionRules() throws Exception {
        rejects("更新包应用标识不匹配", "appId", "cn.talbelix.other");
        // Integer.MAX_VALUE + 1L stays a long, so it is one past the largest accepted version
        // code.
        rejects("更新版本无效", "versionCode", 0, Integer.MAX_VALUE + 1L);
        rejects("更新版本名无效", "versionName", "1.4", "v1.4.2", "1.4.2-", "1.4.2-beta_1");
        // minSdk is accepted from 26 to 100, so 25 and 101 fall just outside.
        rejects("系统版本要求无效", "minSdk", 25, 101);
    }

    @Test
    public void urlRules() throws Exception {
        // Each address breaks one rule: the scheme, the host, the port, user info, a query, a
        // fragment, the path directory, the extension, or a doubled dot.
        rejects("更新地址不是官方安装包地址", "url",
            "http://chat.app.example/android/releases/a.apk",
            "https://chat.evil.example/android/releases/a.apk",
            "https://chat.app.example:8443/android/releases/a.apk",
            "https://user@chat.app.example/android/releases/a.apk",
            "https://chat.app.example/android/releases/a.apk?v=1",
            "https://chat.app.example/android/releases/a.apk#top",
            "https://chat.app.example/android/a.apk",
            "https://chat.app.example/android/releases/a.zip",
            "https://chat.app.example/android/releases/a..apk");
    }

    @Test
    public void packageRules() throws Exception {
        // 31 byte pairs is one short of 64 hex digits, and the 32 pairs of zz are the right length
        // but not hex.
        rejects("更新校验值无效", "sha256", "ab".repeat(31), "zz".repeat(32));
        // Size is accepted from 1 up to MAX_APK_BYTES, so 0 and one byte over both fail.
        rejects("更新包大小无效", "size", 0, UpdatePolicy.MAX_APK_BYTES + 1);
    }

    @Test
    public void releaseNotesRules() throws Exception {
        // A plain string instead of an array, and 21 notes, both fail with the shape message.
        rejects("更新说明无效", "releaseNotes", "修复", notes(21, 1));
        // A 1001-character note and a non-string element both fail with the length message rather
        // than the shape message.
        rejects("更新说明过长", "releaseNotes", notes(1, 1001), new JSONArray().put(1));
    }
}

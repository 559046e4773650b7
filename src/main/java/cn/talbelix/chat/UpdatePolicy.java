/*
 * Checks a parsed update manifest field by field and returns the same object only if every check
 * passes. A failed check throws a plain Exception with a user-facing message. A missing or wrongly
 * typed required field throws from the JSONObject getters instead. MANIFEST and ORIGIN are fixed
 * endpoints that validate itself never reads.
 */
package cn.talbelix.chat;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdatePolicy {
    static final String MANIFEST = "https://chat.app.example/android/latest.json";
    static final String ORIGIN = "https://chat.app.example";
    /**
     * 150 MiB, which is 157,286,400 bytes.
     */
    static final long MAX_APK_BYTES = 150L * 1024L * 1024L;

    static JSONObject validate(JSONObject manifest) throws Exception {
        if (!"cn.talbelix.chat".equals(manifest.getString("appId"))) {
            throw new Exception("更新包应用标识不匹配");
        }

        long versionCode = manifest.getLong("versionCode");
        // Read as a long so an out-of-range value is rejected rather than wrapping; 2147483648
        // fails.
        if (versionCode < 1 || versionCode > Integer.MAX_VALUE) {
            throw new Exception("更新版本无效");
        }

        String versionName = manifest.getString("versionName");
        // matches needs the whole string: "1.4.2" and "1.4.2-beta.1" pass, "1.4" fails.
        if (!versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[A-Za-z0-9.]+)?")) {
            throw new Exception("更新版本名无效");
        }

        URI downloadUrl = new URI(manifest.getString("url"));
        String host = downloadUrl.getHost();
        // Requires https, one of two fixed hosts, the default port or 443, and no user info, query
        // or fragment. The path must be a single .apk name under /android/releases/. The regex
        // allows inner dots, so "a..b.apk" matches and is caught by the ".." check.
        if (!"https".equals(downloadUrl.getScheme())
            || (!"chat.app.example".equals(host) && !"chat.app-cn.example".equals(host))
            || (downloadUrl.getPort() != -1 && downloadUrl.getPort() != 443)
            || downloadUrl.getRawUserInfo() != null
            || downloadUrl.getRawQuery() != null
            || downloadUrl.getRawFragment() != null
            || !downloadUrl.getRawPath().matches("/android/releases/[A-Za-z0-9_-]+[A-Za-z0-9._-]*\\.apk")
            || downloadUrl.getRawPath().contains("..")) {
            throw new Exception("更新地址不是官方安装包地址");
        }

        // Accepts 64 hex digits in either case.
        if (!manifest.getString("sha256").matches("[a-fA-F0-9]{64}")) {
            throw new Exception("更新校验值无效");
        }

        long size = manifest.getLong("size");
        if (size < 1 || size > MAX_APK_BYTES) {
            throw new Exception("更新包大小无效");
        }

        int minSdk = manifest.getInt("minSdk");
        if (minSdk < 26 || minSdk > 100) {
            throw new Exception("系统版本要求无效");
        }

        JSONArray notes = manifest.optJSONArray("releaseNotes");
        // Although optJSONArray is used, notes are required: an absent or non-array value gives
        // null and fails. An empty array passes.
        if (notes == null || notes.length() > 20) {
            throw new Exception("更新说明无效");
        }
        for (int i = 0; i < notes.length(); i++) {
            // Entries must be real strings, not numbers, of at most 1000 characters.
            if (!(notes.get(i) instanceof String) || notes.getString(i).length() > 1000) {
                throw new Exception("更新说明过长");
            }
        }

        return manifest;
    }
}

/*
 * Hosts the Capacitor bridge and registers NativeSpeechPlugin before super.onCreate builds the
 * bridge, so the page can reach it.
 */
package cn.talbelix.chat;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeSpeechPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

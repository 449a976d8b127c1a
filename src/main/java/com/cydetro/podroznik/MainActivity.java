/*
 * Hosts the Capacitor bridge, registering three plugins and running the bundle guard before
 * super.onCreate builds the bridge.
 */
package com.cydetro.podroznik;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		registerPlugin(JvNativePlugin.class);
		registerPlugin(JvBillingPlugin.class);
		registerPlugin(JvPatchPlugin.class);
		JvPatchPlugin.guard(this);   // strażnik MUSI biec przed tworzeniem mostka
		super.onCreate(savedInstanceState);
	}
}

/*
 * Registers a Capacitor plugin named JvNative that declares no methods of its own.
 */
package com.cydetro.podroznik;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "JvNative")
public class JvNativePlugin extends Plugin {
}

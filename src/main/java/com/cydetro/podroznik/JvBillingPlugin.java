/*
 * Registers a Capacitor plugin named JvBilling that declares no methods of its own.
 */
package com.cydetro.podroznik;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "JvBilling")
public class JvBillingPlugin extends Plugin {
}

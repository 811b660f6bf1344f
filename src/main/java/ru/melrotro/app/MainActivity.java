/*
 * Main Android activity; all behavior comes unchanged from Capacitor's BridgeActivity.
 */
package ru.melrotro.app;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}

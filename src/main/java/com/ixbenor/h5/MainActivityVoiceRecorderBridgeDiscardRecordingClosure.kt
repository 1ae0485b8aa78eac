/*
 * Runs the bridge's cleanupAll under its lock and returns an empty string.
 */
package com.ixbenor.h5

internal class MainActivityVoiceRecorderBridgeDiscardRecordingClosure(private val bridge: MainActivity.VoiceRecorderBridge) : () -> String {
  override fun invoke(): String {
    synchronized(bridge.bridgeLock) {
      bridge.cleanupAll()
    }
    return ""
  }
}

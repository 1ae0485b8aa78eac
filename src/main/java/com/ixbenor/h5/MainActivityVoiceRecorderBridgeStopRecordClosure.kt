/*
 * Stops and releases the active recorder under the bridge lock, ignoring errors from stop, reset
 * and release, then checks the output file exists and is non-empty. Returns "ok", "no active
 * recorder", "empty recording" after cleanup, or a 220-character error message.
 */
package com.ixbenor.h5

internal class MainActivityVoiceRecorderBridgeStopRecordClosure(private val bridge: MainActivity.VoiceRecorderBridge) : () -> String {
  override fun invoke(): String {
    synchronized(bridge.bridgeLock) {
      return try {
        val recorder = bridge.mediaRecorder ?: return "no active recorder"
        try {
          recorder.stop()
        } catch (_: Exception) {
        }
        try {
          recorder.reset()
          recorder.release()
        } catch (_: Exception) {
        }
        bridge.mediaRecorder = null
        val output = bridge.audioOutFile
        if (output == null || !output.exists() || output.length() == 0L) {
          bridge.cleanupAll()
          return "empty recording"
        }
        "ok"
      } catch (error: Exception) {
        bridge.cleanupAll()
        error.message?.take(220) ?: "native stopRecord failed"
      }
    }
  }
}

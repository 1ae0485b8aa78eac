/*
 * Under the bridge lock, reads the recording file, deletes it and clears the bridge reference,
 * returning the bytes as single-line Base64; no file or a read failure gives an empty string.
 */
package com.ixbenor.h5

import android.util.Base64

internal class MainActivityVoiceRecorderBridgeReadRecordingBase64Closure(private val bridge: MainActivity.VoiceRecorderBridge) : () -> String {
  override fun invoke(): String {
    synchronized(bridge.bridgeLock) {
      val file = bridge.audioOutFile ?: return ""
      return try {
        val data = file.readBytes()
        file.delete()
        bridge.audioOutFile = null
        Base64.encodeToString(data, Base64.NO_WRAP)
      } catch (_: Exception) {
        ""
      }
    }
  }
}

/*
 * Starts microphone capture into a new timestamped AAC-in-MPEG-4 file in the cache directory while
 * holding the bridge lock. It returns "ok" on success, a denial message when RECORD_AUDIO isn't
 * granted, or after cleanup the exception message cut to 220 characters.
 */
package com.ixbenor.h5

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File

internal class MainActivityVoiceRecorderBridgeStartRecordClosure(
  private val bridge: MainActivity.VoiceRecorderBridge,
  private val activity: MainActivity
) : () -> String {
  override fun invoke(): String {
    synchronized(bridge.bridgeLock) {
      return try {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          return "RECORD_AUDIO denied"
        }

        // cleanupAll runs before audioOutFile is replaced, so it still sees any earlier file.
        bridge.cleanupAll()
        val outputFile = File(activity.cacheDir, "h5_voice_${System.currentTimeMillis()}.m4a")
        bridge.audioOutFile = outputFile

        // API 31 and later take the Context constructor; older levels only offer the no-argument
        // one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          @Suppress("DEPRECATION")
          MediaRecorder(activity)
        } else {
          @Suppress("DEPRECATION")
          MediaRecorder()
        }
        // MediaRecorder needs this order: source, format, encoder, output path, then prepare and
        // start.
        recorder.apply {
          setAudioSource(MediaRecorder.AudioSource.MIC)
          setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
          setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
          setOutputFile(outputFile.absolutePath)
          prepare()
          start()
        }
        // Stored only once start succeeds.
        bridge.mediaRecorder = recorder
        "ok"
      } catch (error: Exception) {
        bridge.cleanupAll()
        error.message?.take(220) ?: "native startRecord failed"
      }
    }
  }
}

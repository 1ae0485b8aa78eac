// Stand-in for the microphone, a device these machines lack: a Robolectric shadow of MediaRecorder,
// built on Robolectric's ShadowMediaRecorder. On stop() it writes into the recorder's output file the
// bytes of the file named by the system property "h5.mic.input"; with none it writes nothing, as a
// microphone that heard nothing.
package com.ixbenor.h5.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
  @Implementation
  override fun stop() {
    super.stop()
    val input = System.getProperty("h5.mic.input") ?: return
    File(outputPath).writeBytes(File(input).readBytes())
  }
}

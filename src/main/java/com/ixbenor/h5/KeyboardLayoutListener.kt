/*
 * Infers soft-keyboard visibility on each global layout pass from how far the visible window frame
 * falls short of the root view's height, storing the result on MainActivity.
 */
package com.ixbenor.h5

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardLayoutListener internal constructor(
  private val rootView: View,
  private val activity: MainActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
  override fun onGlobalLayout() {
    val visibleFrame = Rect()
    rootView.getWindowVisibleDisplayFrame(visibleFrame)
    val screenHeight = rootView.height
    // E.g. root 2000 px, frame bottom 1200: 800 exceeds 300, so visible with height 800.
    val keypadHeight = screenHeight - visibleFrame.bottom
    val wasKeyboardVisible = activity.keyboardVisible
    // The keyboard counts as shown once it covers more than 15% of the root view.
    activity.keyboardVisible = keypadHeight > screenHeight * 0.15
    activity.keyboardHeight = if (activity.keyboardVisible) {
      keypadHeight
    } else {
      0
    }
    // Height changes alone, while staying visible, update keyboardHeight without notifying.
    if (wasKeyboardVisible != activity.keyboardVisible) {
      activity.notifyKeyboardState()
    }
  }
}

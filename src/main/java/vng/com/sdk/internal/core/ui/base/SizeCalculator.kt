/*
 * Turns the ScreenMetrics long and short edges into overlay sizes by orientation, using integer
 * percentages so every result is truncated toward zero.
 */
package vng.com.sdk.internal.core.ui.base

import android.content.res.Configuration
import vng.com.sdk.internal.core.helper.ScreenMetrics

/**
 * Utility for calculating adaptive overlay dimensions.
 */
object SizeCalculator {

  /**
   * Panel-style dimensions.
   */
  fun createPanelSize(orientation: Int): SizePx {
    // Example: portrait with longEdge 2000 gives h = 1000 and w = 750; landscape with shortEdge
    // 1080 gives h = 864 and w = 648. Width is always three quarters of height.
    val heightPct = when (orientation) {
      Configuration.ORIENTATION_PORTRAIT  -> 50
      Configuration.ORIENTATION_LANDSCAPE -> 80
      else                                -> 70
    }
    val edge = when (orientation) {
      Configuration.ORIENTATION_PORTRAIT  -> ScreenMetrics.longEdge()
      Configuration.ORIENTATION_LANDSCAPE -> ScreenMetrics.shortEdge()
      else                                -> ScreenMetrics.longEdge()
    }
    val h = edge * heightPct / 100
    val w = h * 3 / 4
    return SizePx(w, h)
  }

  /**
   * Popup dimensions.
   */
  fun createSizeForOrientation(orientation: Int): SizePx = when (orientation) {
    // Both branches start from 80% of shortEdge: with 1080 that is 864, giving 648 by 864 in
    // landscape and 864 by 1152 otherwise.
    Configuration.ORIENTATION_LANDSCAPE -> {
      val base = ScreenMetrics.shortEdge() * 80 / 100
      val w = base * 3 / 4
      SizePx(w, base)
    }

    else -> {
      val base = ScreenMetrics.shortEdge() * 80 / 100
      val h = base * 4 / 3
      SizePx(base, h)
    }
  }

  /**
   * Takes 90% of each edge, with the long edge across in landscape; any other orientation,
   * including undefined, gets the portrait size.
   */
  fun createDialogSize(orientation: Int): SizePx = when (orientation) {
    Configuration.ORIENTATION_LANDSCAPE -> {
      val w = ScreenMetrics.longEdge() * 90 / 100
      val h = ScreenMetrics.shortEdge() * 90 / 100
      SizePx(w, h)
    }

    Configuration.ORIENTATION_PORTRAIT -> {
      val w = ScreenMetrics.shortEdge() * 90 / 100
      val h = ScreenMetrics.longEdge() * 90 / 100
      SizePx(w, h)
    }

    else -> SizePx(
      ScreenMetrics.shortEdge() * 90 / 100,
      ScreenMetrics.longEdge() * 90 / 100,
    )
  }

  /**
   * Max height of a container based on orientation.
   */
  fun getMaxHeight(orientation: Int): Int = when (orientation) {
    // Landscape uses 40% of longEdge, others 80% of shortEdge.
    Configuration.ORIENTATION_LANDSCAPE -> ScreenMetrics.longEdge() * 40 / 100
    else -> ScreenMetrics.shortEdge() * 80 / 100
  }

  /**
   * Max width of a container based on orientation.
   */
  fun getMaxWidth(orientation: Int): Int = when (orientation) {
    Configuration.ORIENTATION_LANDSCAPE -> ScreenMetrics.longEdge() * 50 / 100
    else -> ScreenMetrics.shortEdge() * 90 / 100
  }

  data class SizePx(
    val width: Int,
    val height: Int,
  )
}

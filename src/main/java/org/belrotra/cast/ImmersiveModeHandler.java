package org.belrotra.cast;

import android.view.View;

/**
 * Full screen content with an overlay of controls that shows for a while and then hides, with the
 * system bars.
 */
public class ImmersiveModeHandler {
  private static final long HIDE_DELAY_MS = 3000;
  private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  private final View content;
  private final View overlay;
  /**
   * Kept in fields so removeCallbacks gets the same instances that were posted.
   */
  private final Runnable show = this::enable;
  private final Runnable hide = this::hide;

  public ImmersiveModeHandler(View content, View overlay) {
    this.content = content;
    this.overlay = overlay;
  }

  /**
   * Shows the overlay now and hides it again after a delay.
   */
  public void enable() {
    // Cancelling both means repeated calls restart a single 3-second hide timer instead of
    // stacking timers.
    content.removeCallbacks(show);
    content.removeCallbacks(hide);
    // Clearing the flags brings back the system bars.
    content.setSystemUiVisibility(0);
    overlay.setVisibility(View.VISIBLE);
    content.postDelayed(hide, HIDE_DELAY_MS);
  }

  public void enableAfter(long delayMs) {
    // Only a pending show is replaced; a hide already scheduled still runs.
    content.removeCallbacks(show);
    content.postDelayed(show, delayMs);
  }

  public void toggle() {
    if (overlay.getVisibility() == View.VISIBLE) {
      hide();
    } else {
      enable();
    }
  }

  private void hide() {
    content.removeCallbacks(hide);
    overlay.setVisibility(View.GONE);
    content.setSystemUiVisibility(IMMERSIVE);
  }
}

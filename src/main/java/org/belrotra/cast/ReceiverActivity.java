/*
 * Hosts the receiver fragment as the activity's whole content.
 */
package org.belrotra.cast;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The app's start: shows the receiver screen.
 */
public class ReceiverActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Adds it only on a fresh start; after recreation the fragment manager restores the existing
    // fragment, and adding again would stack a second one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, new ReceiverFragment())
          .commit();
    }
  }
}

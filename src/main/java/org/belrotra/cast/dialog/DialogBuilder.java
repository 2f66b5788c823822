/*
 * Every builder method writes into one arguments bundle attached at creation, so the fragment can
 * rebuild the dialog from its arguments after the system recreates it; the activity field is only
 * used by show(). Button settings are keyed by their DialogInterface constant, e.g. the positive
 * button (-1) stores "text-1" and "result-1". Results reach other fragments, not the caller of
 * show().
 */
package org.belrotra.cast.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.belrotra.cast.Settings;

/**
 * A message dialog built in steps. Its buttons hand the request code and their result code to
 * onActivityResult of the activity's fragments, which close it when they see fit. Its check box
 * stores its state under the preference named by its text; once that preference is true, show()
 * does nothing.
 */
public class DialogBuilder extends DialogFragment {
  private static final String TAG = "DialogBuilder";

  private FragmentActivity activity;
  private final Bundle args = new Bundle();

  public static DialogBuilder with(FragmentActivity activity) {
    DialogBuilder builder = new DialogBuilder();
    builder.activity = activity;
    // The bundle is attached now and filled afterwards; the builder methods write into this same
    // object, so no later setArguments is needed.
    builder.setArguments(builder.args);
    return builder;
  }

  public DialogBuilder message(CharSequence message) {
    args.putCharSequence("message", message);
    return this;
  }

  public DialogBuilder setRequestCode(int requestCode) {
    args.putInt("requestCode", requestCode);
    return this;
  }

  public DialogBuilder positiveButton(int text, int result) {
    return button(DialogInterface.BUTTON_POSITIVE, text, result);
  }

  public DialogBuilder neutralButton(int text, int result) {
    return button(DialogInterface.BUTTON_NEUTRAL, text, result);
  }

  public DialogBuilder checkBox(int text, int layout, int checkBoxId) {
    args.putInt("checkBox", text);
    args.putInt("checkBoxLayout", layout);
    args.putInt("checkBoxId", checkBoxId);
    return this;
  }

  public DialogBuilder setTheme(int theme) {
    args.putInt("theme", theme);
    return this;
  }

  public void show() {
    // getInt gives 0 for a missing key, so 0 means that no check box was requested.
    int checkBox = args.getInt("checkBox");
    if (checkBox != 0 && Settings.getPreferences(activity)
        .getBoolean(activity.getString(checkBox), false)) {
      return;
    }
    // The fixed tag is what the static dismiss() looks the dialog up by.
    show(activity.getSupportFragmentManager(), TAG);
  }

  public static void dismiss(FragmentManager fragmentManager) {
    DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(TAG);
    if (dialog != null) {
      dialog.dismissAllowingStateLoss();
    }
  }

  private DialogBuilder button(int which, int text, int result) {
    args.putInt("text" + which, text);
    args.putInt("result" + which, result);
    return this;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    // An unset theme is 0, which AlertDialog.Builder takes as the activity's default dialog theme.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), args.getInt("theme"))
        .setMessage(args.getCharSequence("message"));
    // A button is added only if its text resource was given; its null listener is replaced in
    // onStart.
    if (args.getInt("text" + DialogInterface.BUTTON_POSITIVE) != 0) {
      builder.setPositiveButton(args.getInt("text" + DialogInterface.BUTTON_POSITIVE), null);
    }
    if (args.getInt("text" + DialogInterface.BUTTON_NEUTRAL) != 0) {
      builder.setNeutralButton(args.getInt("text" + DialogInterface.BUTTON_NEUTRAL), null);
    }
    int checkBoxText = args.getInt("checkBox");
    if (checkBoxText != 0) {
      View view = getActivity().getLayoutInflater().inflate(args.getInt("checkBoxLayout"), null);
      CheckBox checkBox = (CheckBox) view.findViewById(args.getInt("checkBoxId"));
      checkBox.setText(checkBoxText);
      // The preference key is the check box text in the current language, the same key that show()
      // reads through activity.getString.
      String preference = getString(checkBoxText);
      checkBox.setOnCheckedChangeListener((box, checked) -> Settings.getPreferences(box.getContext())
          .edit().putBoolean(preference, checked).apply());
      builder.setView(view);
    }
    return builder.create();
  }

  /**
   * Replaces the buttons' handlers, which would close the dialog, with the result delivery.
   */
  @Override
  public void onStart() {
    super.onStart();
    AlertDialog dialog = (AlertDialog) getDialog();
    for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
      Button button = dialog.getButton(which);
      // A result that was never set reads as 0.
      int result = getArguments().getInt("result" + which);
      // getButton returns null for a button that was not added, such as a neutral button without
      // text.
      if (button != null) {
        button.setOnClickListener(v -> deliverResult(result));
      }
    }
  }

  private void deliverResult(int result) {
    int requestCode = getArguments().getInt("requestCode");
    // Every other fragment of this manager gets the result; each decides from the request code
    // whether it is meant and whether to call dismiss.
    for (Fragment fragment : getFragmentManager().getFragments()) {
      if (fragment != null && fragment != this) {
        fragment.onActivityResult(requestCode, result, null);
      }
    }
  }
}

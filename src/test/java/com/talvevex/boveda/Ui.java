/*
 * Test helpers that act on the text views of an activity's or dialog's view tree: they read the
 * shown text, click by exact label, fill dialog fields and press the positive button. Each click
 * is followed by idle, so the main looper runs what the click posted before the next check.
 */
package com.talvevex.boveda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Drives screens as a person would: reads what they show, taps by label, answers dialogs. */
final class Ui {
  /**
   * Pre-order walk, so results follow layout order; EditText and Button are included, as both
   * extend TextView.
   */
  static List<TextView> views(View view, List<TextView> out) {
    if (view instanceof TextView text) out.add(text);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
    return out;
  }

  /**
   * Returns the first EditText in that order; get() throws when the tree has none.
   */
  static EditText field(View root) {
    return (EditText) views(root, new ArrayList<>()).stream().filter(view -> view instanceof EditText).findFirst().get();
  }

  static String screen(Activity activity) {
    StringBuilder text = new StringBuilder();
    for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>())) text.append(view.getText()).append('\n');
    return text.toString();
  }

  static void tap(Activity activity, String label) {
    for (TextView view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
      if (view.getText().toString().equals(label)) { view.performClick(); idle(); return; }
    // The failure message carries the whole screen text, so a missing label shows what was there
    // instead.
    throw new AssertionError("No hay «" + label + "» en\n" + screen(activity));
  }

  /** Fills the latest dialog's fields in order and presses its positive button. */
  static void answer(String... values) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    List<EditText> fields = new ArrayList<>();
    for (TextView view : views(dialog.getWindow().getDecorView(), new ArrayList<>())) if (view instanceof EditText field) fields.add(field);
    // Extra values make get throw; fewer values leave the remaining fields as they were.
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Lets background work finish and post back to the UI thread. */
  static void await(BooleanSupplier done) {
    // Polls every 20 ms for up to 30 seconds, idling the looper each turn so work posted from
    // background threads runs; a final idle catches work finishing at the deadline.
    long end = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) { idle(); try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); } }
    idle();
    assertTrue("timed out", done.getAsBoolean());
  }
}

/*
 * Binds PrintActivity's four view fields from a root view and clears them again. The one-argument
 * constructor uses the window's decor view as that root. Each lookup is required, so a layout
 * without one of these ids fails when binding. unbind clears the fields and drops the target.
 */
package nl.zalretor;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PrintActivity_ViewBinding implements Unbinder {
  private PrintActivity target;

  @UiThread
  public PrintActivity_ViewBinding(PrintActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrintActivity_ViewBinding(PrintActivity target, View source) {
    this.target = target;

    target.spinner_printer = Utils.findRequiredViewAsType(source, R.id.spinner_printer, "field 'spinner_printer'", Spinner.class);
    target.textView_Status = Utils.findRequiredViewAsType(source, R.id.textView_Status, "field 'textView_Status'", TextView.class);
    target.printButton = Utils.findRequiredView(source, R.id.button_print, "field 'printButton'");
    target.printButtonAll = Utils.findRequiredView(source, R.id.button_print_all, "field 'printButtonAll'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PrintActivity target = this.target;
    // Because the target is dropped first, a second unbind call throws instead of clearing the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinner_printer = null;
    target.textView_Status = null;
    target.printButton = null;
    target.printButtonAll = null;
  }
}

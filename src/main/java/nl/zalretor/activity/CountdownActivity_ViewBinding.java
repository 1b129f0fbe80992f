package nl.zalretor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.zalretor.R;

/**
 * Wires textView and two buttons: btnOk calls onDisconnect and btnCancel calls onCancel.
 */
public class CountdownActivity_ViewBinding implements Unbinder {

	private CountdownActivity target;

	private View btnOkView;

	private View btnCancelView;

	@UiThread
	public CountdownActivity_ViewBinding(CountdownActivity target) {
		// Binds against the window's decor view so ids are found anywhere in the content layout.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public CountdownActivity_ViewBinding(final CountdownActivity target, View source) {
		this.target = target;

		View view;
		target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
		view = Utils.findRequiredView(source, R.id.btnOk, "method 'onDisconnect'");
		btnOkView = view;
		// The debouncing listener drops rapid repeat clicks.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onDisconnect();
			}
		});
		view = Utils.findRequiredView(source, R.id.btnCancel, "method 'onCancel'");
		btnCancelView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onCancel();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		CountdownActivity target = this.target;
		// May only be called once; a second call throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.textView = null;

		// Listeners are removed so the views stop holding a reference to the activity.
		btnOkView.setOnClickListener(null);
		btnOkView = null;
		btnCancelView.setOnClickListener(null);
		btnCancelView = null;
	}
}

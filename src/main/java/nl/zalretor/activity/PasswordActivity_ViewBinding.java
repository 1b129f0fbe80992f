package nl.zalretor.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nl.zalretor.R;

/**
 * Wires textView, editText and btnOk as fields, with btnOk calling onConnect and btnCancel calling
 * onCancel.
 */
public class PasswordActivity_ViewBinding implements Unbinder {

	private PasswordActivity target;

	private View btnOkView;

	private View btnCancelView;

	@UiThread
	public PasswordActivity_ViewBinding(PasswordActivity target) {
		// Binds against the window's decor view so ids are found anywhere in the content layout.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public PasswordActivity_ViewBinding(final PasswordActivity target, View source) {
		this.target = target;

		View view;
		target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", TextView.class);
		target.editText = Utils.findRequiredViewAsType(source, R.id.editText, "field 'editText'", EditText.class);
		// btnOk is looked up once and serves as both the field and the click target.
		view = Utils.findRequiredView(source, R.id.btnOk, "field 'btnOk' and method 'onConnect'");
		target.btnOk = Utils.castView(view, R.id.btnOk, "field 'btnOk'", Button.class);
		btnOkView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onConnect();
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
		PasswordActivity target = this.target;
		// May only be called once; a second call throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Fields are cleared before listeners are removed, so the activity holds no views
		// afterwards.
		target.textView = null;
		target.editText = null;
		target.btnOk = null;

		btnOkView.setOnClickListener(null);
		btnOkView = null;
		btnCancelView.setOnClickListener(null);
		btnCancelView = null;
	}
}

package nl.elrerex.license

import android.app.Activity
import android.os.Bundle

/**
 * A see-through screen that LicenseChecker starts to show its dialogs over the current screen:
 * extra_type 0 shows the activation dialog, 1 an alert with extra_message. It closes when the
 * dialog is done.
 */
class TransparentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transparent)
        if (intent.getIntExtra("extra_type", 0) == 1) {
            ActivationDialog.alert(this, R.string.activation, intent.getStringExtra("extra_message") ?: "",
                    Runnable { finish() }, true)
        } else {
            ActivationDialog(this, Runnable { finish() }).showDialog()
        }
    }
}

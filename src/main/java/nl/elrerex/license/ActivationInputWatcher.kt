/*
 * Enables the dialog's Activate button only while the trimmed code is exactly 8 characters long
 * and the trimmed user id is longer than 3. The watcher is attached to both fields, so editing
 * either one re-checks both.
 */
package nl.elrerex.license

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ActivationInputWatcher(private val userField: EditText, private val codeField: EditText,
                             private val alertDialog: AlertDialog?)
    : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        val userId = userField.text.toString().trim({ it <= ' ' })
        val passwd = codeField.text.toString().trim({ it <= ' ' })
        val okButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = passwd.length == 8 && userId.length > 3
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }
}

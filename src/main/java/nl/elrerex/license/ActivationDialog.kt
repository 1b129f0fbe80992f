/*
 * Shows a non-cancellable dialog that asks for a user id and activation code. It checks for a
 * network connection, then passes the values to LicenseChecker and reports the result in simple
 * alert dialogs. The Activity is held only weakly, so each step reads it again and quietly stops
 * if it is gone. On success the dialog closes and a congratulations alert appears, and its OK
 * button runs handler. Cancel finishes the activity and sends a local exit broadcast.
 * ActivationInputWatcher controls when the Activate button is enabled.
 */
package nl.elrerex.license

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * handler runs only when the user confirms the success alert that follows a result code of 0.
 */
class ActivationDialog(context: Activity, val handler: Runnable) {
    private val activityRef: WeakReference<Activity>
    private val prefs: LicenseStore

    init {
        this.activityRef = WeakReference(context)
        this.prefs = LicenseStore(context)
    }

    val activity: Activity?
        get() = activityRef.get()

    /**
     * Finishes the held activity, then sends a local "activator-exit" broadcast so receivers in
     * the same process can react. Each step is skipped if the activity reference has already been
     * cleared.
     */
    private fun exitActivity() {
        val activity = activity
        if (activity != null) {
            activity.finish()
        }
        val intent = Intent("activator-exit")
        val currentActivity = this.activity
        if (currentActivity != null) {
            LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent)
        }
    }

    /**
     * Opens the demo page in whatever app handles a VIEW intent. With no network an alert is shown
     * instead, and a failed launch is ignored.
     */
    private fun openDemoPage() {
        val activity = activity ?: return
        if (showNoNetworkAlert(activity)) {
            return
        }
        try {
            val launchIntent = Intent(Intent.ACTION_VIEW)
            launchIntent.data = Uri.parse("http://resources.activator-demo.example/demo/")
            activity.startActivity(launchIntent)
        } catch (e: Exception) {
        }
    }

    /**
     * False both when the activity is gone and when there is no connected active network.
     */
    private val isNetworkConnected: Boolean
        get() {
            val activity = activity ?: return false
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            return netInfo != null && netInfo.isConnected
        }

    /**
     * The Demo button is added only while the store reports the app as not activated. Any
     * exception from show() is swallowed, so the dialog may simply not appear.
     */
    @SuppressLint("InflateParams")
    fun showDialog() {
        val context = activity ?: return
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_activate, null)
        builder.setTitle(R.string.activation_required)
        builder.setCancelable(false).setView(layout).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.activate, null)
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener({ dialogInterface, i -> exitActivity() }))
        if (!prefs.isActivated) builder.setNeutralButton(R.string.demo, null)
        builder.setIconAttribute(android.R.attr.alertDialogIcon)
        val dialog = builder.create()
        val userEditText = layout.findViewById<EditText>(R.id.emailEdit)
        val codeEditText = layout.findViewById<EditText>(R.id.codeEdit)
        val watcher = ActivationInputWatcher(userEditText, codeEditText, dialog)
        userEditText?.addTextChangedListener(watcher)
        codeEditText?.addTextChangedListener(watcher)
        // The positive button gets its own click listener after the dialog is shown, so pressing
        // Activate no longer closes the dialog by itself. The button starts disabled until the
        // watcher enables it.
        dialog.setOnShowListener { dialogInterface ->
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = false
            positiveButton.setOnClickListener { v ->
                val userId = userEditText.text.toString().trim({ it <= ' ' })
                val activationCode = codeEditText.text.toString().trim({ it <= ' ' })
                activateButtonPressed(dialog, userId, activationCode)
            }
            val button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            button.setOnClickListener { v -> openDemoPage() }
        }
        try {
            dialog.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Returns an empty string when the activity is gone, so message building continues instead of
     * failing.
     */
    private fun getString(i: Int): String {
        val act = activity
        return act?.getString(i) ?: ""
    }

    private fun activateButtonPressed(alertDialog: AlertDialog, userId: String,
                                      activationCode: String) {
        val context = activity ?: return
        if (showNoNetworkAlert(context)) {
            return
        }
        // activate
        val checker = LicenseChecker.getInstance(context)
        // The button stays disabled while the request runs, which blocks duplicate submissions.
        // The callback enables it again for any result.
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.isEnabled = false
        checker.activate(userId, activationCode, object : LicenseChecker.ActivationHandler { override fun onResult(i: Int) {
            val yesButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            yesButton.isEnabled = true
            // Result 0 means success: the activation dialog is closed before the congratulations
            // alert opens. Every other code shows an error alert and leaves the dialog open for
            // another try.
            if (i == 0) {
                alertDialog.cancel()
                alertDialog.dismiss()
                alert(activity, R.string.congratulations,
                        prefs.appName + " " + getString(R.string.app_successfully_activated),
                        Runnable { handler.run() }, false)
            } else {
                alert(activity, R.string.activation_error, getFailureString(i), null, true)
            }
        } })
    }

    /**
     * Maps the checker's non-zero result codes to messages. An unknown code such as 7 gives the
     * unrecognized-error text followed by ": 7".
     */
    private fun getFailureString(i: Int): String {
        when (i) {
            2 -> return getString(R.string.wrong_app_name)
            3 -> return getString(R.string.userid_not_found)
            1 -> return getString(R.string.wrong_activation_code)
            4 -> return getString(R.string.no_activation_available)
            -2 -> return getString(R.string.network_unavailable)
            else -> return getString(R.string.unrecognized_error) + ": " + i
        }
    }

    /**
     * Returns true after showing the network-required alert, which tells callers to stop.
     */
    private fun showNoNetworkAlert(context: Activity): Boolean {
        if (isNetworkConnected) {
            return false
        }
        alert(context, R.string.error, context.getString(R.string.alert_network_required),
                null, true)
        return true
    }

    companion object {
        /**
         * Shows a non-cancellable alert with one OK button, and does nothing if context is null.
         * onOkRunnable, if given, runs when OK is pressed, and the error icon is shown only when
         * showErrorIcon is true.
         */
        fun alert(context: Context?, titleId: Int, message: String,
                  onOkRunnable: Runnable?, showErrorIcon: Boolean) {
            if (context == null)
                return
            val builder = AlertDialog.Builder(context)
            val listener: DialogInterface.OnClickListener?
            if (onOkRunnable != null) {
                listener = object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        onOkRunnable.run()
                    }
                }
            } else {
                listener = null
            }
            builder.setCancelable(false).setTitle(titleId).setMessage(message)
                    .setPositiveButton(R.string.ok, listener)
            if (showErrorIcon) {
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                builder.setIconAttribute(android.R.attr.alertDialogIcon)
            }
            val dialog = builder.create()
            dialog.show()
        }
    }

}

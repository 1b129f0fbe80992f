/*
 * Shows a confirm dialog in the settings screen. Confirming passes null as the printer password
 * for the currently stored printer SSID, and declining only logs the choice.
 */
package nl.zalretor.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import nl.zalretor.R;
import nl.zalretor.log.Logger;

public class ResetPasswordPreference extends DialogPreference {
    public ResetPasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.reset_password);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        // A null icon leaves the dialog with no icon.
        setDialogIcon(null);
    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        Logger.i("ResetPassword: ",positiveResult?"Confirmed":"Declined");
        if(positiveResult){
            // Without a stored SSID there is nothing to pair the password with, so nothing is
            // changed.
            String ssid = Config.getPrinterSsid(getContext());
            if(ssid != null)
                Config.setPrinterPassword(getContext(),ssid,null);
        }
    }
}

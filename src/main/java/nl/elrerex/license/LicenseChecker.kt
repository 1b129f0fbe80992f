/*
 * Checks and keeps an app license by talking to a license server through Retrofit, keeping its
 * state in LicenseStore and prompting the user through TransparentActivity. check() and activate()
 * start work on the IO dispatcher, guarded by the isRunning flag, and check() returns the stored
 * activation state at once while checkInternal runs in the background. checkInternal runs
 * checkExpiration, then isNeedRecheck, then updateInternal with retries, then checkFailedAttempts.
 * These steps read and write timestamps in the store, which the update and activate calls reset on
 * success. The server reports results in response headers, which are mapped to integer codes and
 * delivered to an ActivationHandler on the main thread.
 */
package nl.elrerex.license

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.elrerex.license.tls.HttpClientFactory
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import timber.log.Timber
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class LicenseChecker(val context: Context) {
    private val prefs: LicenseStore = LicenseStore(context)
    /**
     * Time in ms of the last failed-check alert from this instance, used to limit
     * checkFailedAttempts to one alert per ten minutes.
     */
    private var lastCheckAlert: Long = 0
    private var licenseApi: LicenseApi
    /**
     * Set while a check or activation coroutine runs, so a second one started meanwhile either
     * ends at once (check) or reports -1 (activate); it belongs to this instance only.
     */
    private var isRunning = false

    /**
     * Receives 0 when activated, -4 when the server succeeded but reported not activated, -1 when
     * another job was running, -2 when the request threw, -10 for a failure without a failurecode
     * header, and otherwise the server's failurecode.
     */
    interface ActivationHandler {
        fun onResult(result: Int)
    }

    interface RecheckHandler {
        fun recheck()
    }

    init {
        val httpClient = HttpClientFactory.create(context)
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("license.server", "https://license.vendor.example/"))
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .client(httpClient)
            .build()
        licenseApi = retrofit.create(LicenseApi::class.java)
        // Each new instance overwrites the shared companion handler, so getRecheckHandler()
        // returns one bound to the most recently built checker, and it runs check() only while
        // enabled.
        recheckHandler = object : RecheckHandler {
            override fun recheck() {
                if (enabled) {
                    check()
                }
            }
        }
    }

    /**
     * Returns true without work when disabled, and otherwise returns the activation flag as stored
     * now, so the result does not include the check it just launched.
     */
    fun check(): Boolean {
        if (!enabled) {
            return true
        }
        GlobalScope.launch(Dispatchers.IO) {
            // The flag is tested inside the coroutine, so a check started while another runs
            // simply finishes without work.
            if (isRunning) {
                return@launch
            }
            isRunning = true
            try {
                checkInternal()
            } catch (e: Throwable) {
                Timber.e(e)
            } finally {
                // Cleared in finally so that a thrown error cannot leave later checks blocked.
                isRunning = false
            }
        }
        return prefs.isActivated()
    }


    /**
     * Backdates the first failed and last successful check times so that a failing recheck is simulated.
     */
    @Suppress("unused")
    fun debugRecheckFailure() {
        // Going 29 days back for the first failure and 6 days back for the last success makes
        // isNeedRecheck true (6 ≥ 5) and lets checkFailedAttempts count 29 failed days.
        prefs.setFirstFailedLicenseCheck(System.currentTimeMillis() - 29 * ONE_DAY)
        prefs.setLastSuccessLicenseCheck(System.currentTimeMillis() - 6 * ONE_DAY)
    }

    fun activate(userId: String, activationCode: String, handler: ActivationHandler) {
        GlobalScope.launch(Dispatchers.IO) {
            if (isRunning) {
                postResult(handler, -1)
                return@launch
            }
            isRunning = true
            try {
                val result = activateInternal(userId, activationCode)
                postResult(handler, result)
            } catch (e: Throwable) {
                postResult(handler, -2)
                Timber.e(e)
            } finally {
                isRunning = false
            }
        }
    }

    // The handler touches views, so the result is delivered on the main thread.
    private fun postResult(handler: ActivationHandler, result: Int) {
        Handler(Looper.getMainLooper()).post { handler.onResult(result) }
    }

    private suspend fun checkInternal() {
        // Without stored activation, only the dialog is shown, and no expiration or server check
        // happens.
        if (!prefs.isActivated()) {
            showActivationDialog()
            return
        }

        checkExpiration()
        if (!isNeedRecheck()) {
            return
        }
        var updated = false
        // The range 0..5 gives six attempts, each after a 2 s sleep, so six failures take at least
        // 12 s. Any returned code counts as updated, even a failure code; only a thrown error
        // leads to a retry.
        for (i in 0..5) {
            try {
                Thread.sleep(2000)
                val result = updateInternal()
                updated = true
                Timber.i("checkInternal %d", result)
                break
            } catch (e: Throwable) {
                Timber.tag("checkInternal").w(e.toString().substringBefore("\n"))
            }
        }
        if (updated) {
            AlarmReceiver.scheduleAlarm(context)
        } else {
            // Only the first failure of a run is stamped, so the day count in checkFailedAttempts
            // keeps growing until a success resets the stamp to 0.
            if (prefs.getFirstFailedLicenseCheck() == 0L) {
                prefs.setFirstFailedLicenseCheck(System.currentTimeMillis())
            }
            // The alarm is scheduled after any reply and cancelled when all six attempts threw.
            AlarmReceiver.cancelAlarm(context)
        }
        // Runs after both outcomes; when the failure stamp is 0, it only logs.
        checkFailedAttempts()
    }

    /**
     * Sends the stored user, app and device details with action update and maps the headers like
     * activateInternal, but never changes the activated flag.
     */
    private suspend fun updateInternal(): Int {
        val params = HashMap<String, String>()
        params["action"] = "update"
        params["Appname"] = prefs.getAppName()
        params["Producerid"] = prefs.getProducerId().toString()
        params["Uniqueid"] = uniqueId
        params["Deviceinfo"] = deviceInfoString
        // A user id missing from the store is sent as unknown.
        params["Userid"] = prefs.getUserId() ?: "unknown"

        val response = licenseApi.checkLicense(params).await()
        // the server reports its result in the response headers
        val result = response.headers()
        // A success header of true clears the failure and popup stamps even when activated is not
        // true.
        if ("true" == result.get("success")) {
            prefs.setLastSuccessLicenseCheck(System.currentTimeMillis())
            prefs.setFirstFailedLicenseCheck(0)
            prefs.setFirstFailedPopupShown(0)
            if ("true" == result.get("activated")) {
                val expiration = result.get("expiration")
                if (expiration != null) {
                    // A non-numeric header makes toLong throw, which the retry loop counts as a
                    // failed attempt; zero or negative values leave the stored expiration
                    // unchanged.
                    val exp = expiration.toLong()
                    if (exp > 0) {
                        prefs.setExpiration(exp)
                    }
                }
                val level = result.get("level")
                if (level != null) {
                    prefs.setLicenseLevel(level.toInt())
                }
                return 0
            } else {
                return -4
            }
        } else {
            val code = result.get("failurecode")
            return if (code != null) code.toInt() else -10
        }
    }

    /**
     * Unlike updateInternal, only an activated reply stores the success time and clears the
     * failure stamps, and it also saves the given user id.
     */
    private suspend fun activateInternal(userId: String, activationCode: String): Int {
        val params = HashMap<String, String>()
        params["action"] = "activate"
        params["Appname"] = prefs.getAppName()
        params["Producerid"] = prefs.getProducerId().toString()
        params["Uniqueid"] = uniqueId
        params["Deviceinfo"] = deviceInfoString
        params["Userid"] = userId
        params["Activationcode"] = activationCode

        val response = licenseApi.checkLicense(params).await()
        val result = response.headers()
        if ("true" == result.get("success")) {
            if ("true" == result.get("activated")) {
                prefs.setActivated(true)
                prefs.setLastSuccessLicenseCheck(System.currentTimeMillis())
                prefs.setFirstFailedLicenseCheck(0)
                prefs.setFirstFailedPopupShown(0)
                prefs.setUserId(userId)
                val expiration = result.get("expiration")
                if (expiration != null) {
                    val exp = expiration.toLong()
                    if (exp > 0) {
                        prefs.setExpiration(exp)
                    }
                }
                val level = result.get("level")
                if (level != null) {
                    prefs.setLicenseLevel(level.toInt())
                }
                return 0
            } else {
                return -4
            }
        } else {
            val code = result.get("failurecode")
            return if (code != null) code.toInt() else -10
        }
    }

    private fun checkExpiration() {
        val now = System.currentTimeMillis()
        // The stored expiration is in seconds and is multiplied to ms for comparison, with 0
        // meaning none.
        val expiration = prefs.getExpiration() * 1000
        val lastCheckTime = prefs.getLastCheckTime()
        logDate(2, now)
        logDate(2, expiration)
        logDate(2, lastCheckTime)

        if (now - lastCheckTime < ONE_DAY) {
            return // only check once a day
        }
        // Stamped before the expiry test, so an expired license alerts at most once a day.
        prefs.setLastCheckTime(now)

        if (expiration != 0L && now >= expiration) {
            // For example, an expiry 22.5 days ago gives days 22, which resets activation and
            // still shows the alert, while 10 days shows only the alert.
            val days = ((now - expiration) / ONE_DAY).toInt()
            if (days >= 21) {
                resetActivation()
            }
            showAlert(R.string.activation_expired)
        }
    }

    private fun checkFailedAttempts() {
        val now = System.currentTimeMillis()
        val firstFailedCheck = prefs.getFirstFailedLicenseCheck()
        val firstFailedPopup = prefs.getFirstFailedPopupShown()

        logDate(1, now)
        logDate(1, firstFailedCheck)
        logDate(1, firstFailedPopup)

        var days: Int
        if (firstFailedCheck == 0L) {
            days = 0
        } else {
            // For example, a first failure 3.7 days ago gives days 3, while anything under one day
            // gives 0, so no alert.
            days = ((now - firstFailedCheck) / ONE_DAY).toInt()
        }

        var popupDays = 0
        if (firstFailedPopup != 0L) {
            popupDays = ((now - firstFailedPopup) / ONE_DAY).toInt()
        }

        if (days > 0) { // skip recheck state of 1st day
            // popupDays counts from the first alert stamp; at 31 days the activation is reset, and
            // the alert below may still follow.
            if (popupDays > 30) {
                resetActivation()
            }
            if (firstFailedPopup == 0L) {
                prefs.setFirstFailedPopupShown(now)
            }
            // 600000 ms is ten minutes; because lastCheckAlert is per instance and starts at 0, a
            // new instance alerts at once.
            if (System.currentTimeMillis() - lastCheckAlert > 600000L) {
                lastCheckAlert = System.currentTimeMillis()
                showAlert(R.string.activation_check_failed)
            }
        }


    }

    /**
     * LinkedHashMap keeps insertion order, so deviceInfoString lists the keys in the order they
     * are added here.
     */
    private fun createDeviceInfoMap(): LinkedHashMap<String, String> {
        val map = LinkedHashMap<String, String>()
        val res = context.resources
        val dm = res.displayMetrics
        map["androidVersion"] = "" + Build.VERSION.SDK_INT
        map["widthPixels"] = "" + dm.widthPixels
        map["heightPixels"] = "" + dm.heightPixels
        map["densityDpi"] = "" + dm.densityDpi

        // For example, 1080/400 and 1920/400 inches give sqrt(2.7² + 4.8²) ≈ 5.507, which rounds
        // via 55 to 5.5.
        val diagPixels = Math.sqrt(
            Math.pow(
                (dm.widthPixels / dm.xdpi).toDouble(),
                2.0
            ) + Math.pow((dm.heightPixels / dm.ydpi).toDouble(), 2.0)
        )
        val round = Math.round(diagPixels * 10.0).toDouble()
        map["diagInches"] = "" + round / 10

        // These are the three-letter language and country codes of the default locale.
        map["language"] = Locale.getDefault().isO3Language
        map["country"] = Locale.getDefault().isO3Country
        return map
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    private fun createUniqueId(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )
        var uniqueId: UUID = UUID.randomUUID()
        try {
            // When ANDROID_ID differs from one fixed value, a name-based UUID of it gives the same
            // id on each call. Otherwise the telephony device id is used if present. If neither
            // works, including on any thrown error, the random UUID created first is kept.
            if ("9774d56d682e549c" != androidId) {
                uniqueId = UUID.nameUUIDFromBytes(androidId.toByteArray(Charset.forName("utf8")))
            } else {
                try {
                    val deviceId =
                        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).getDeviceId()
                    if (deviceId != null) {
                        uniqueId = UUID.nameUUIDFromBytes(deviceId.toByteArray(Charset.forName("utf8")))
                    }
                } catch (_: Exception) {
                }
            }
        } catch (_: Throwable) {
        }
        return uniqueId.toString()
    }

    private val deviceInfoString: String
        /**
         * Rebuilt on each read, as in "androidVersion: 30, widthPixels: 1080, …".
         */
        private get() {
            var ret = ""
            for ((key, value) in createDeviceInfoMap()) {
                if (!ret.equals("")) {
                    ret += ", "
                }
                ret += "$key: $value"
            }
            return ret
        }

    private val uniqueId: String
        /**
         * Created once and then persisted, so later requests send the same value even if it was
         * random.
         */
        private get() {
            var uniqueId = prefs.getUniqueId()
            if (uniqueId == null) {
                uniqueId = createUniqueId()
                prefs.setUniqueId(uniqueId)
            }
            return uniqueId
        }

    private fun isNeedRecheck(): Boolean {
        val now = System.currentTimeMillis()
        val lastSuccess = prefs.getLastSuccessLicenseCheck()
        logDate(3, now)
        logDate(3, lastSuccess)
        // For example, a last success 4 days ago returns false, while a stored 0 always returns
        // true.
        return now - lastSuccess >= 5 * ONE_DAY
    }

    private fun resetActivation() {
        // Clears the store through reset() and then asks the user to activate again.
        prefs.reset()
        showActivationDialog()
    }


    private fun showActivationDialog() {
        val intent = Intent(context, TransparentActivity::class.java)
        // extra_type 0 asks TransparentActivity for the activation dialog, and 1 asks for an
        // alert.
        intent.putExtra("extra_type", 0)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivity(intent)
    }

    private fun showAlert(resId: Int) {
        val intent = Intent(context, TransparentActivity::class.java)
        intent.putExtra("extra_type", 1)
        // The message text is resolved here, so the activity receives a ready string.
        intent.putExtra("extra_message", this.context.getString(resId))
        this.context.startActivity(intent)
    }

    private fun logDate(tag: Int, millis: Long) {
        val formatter = SimpleDateFormat("dd-MM-yyyy", Locale.US)
        val date = Date(millis)
        // Tags group the log lines: 1 for failed attempts, 2 for expiration, 3 for recheck.
        Timber.d("DATE(%d): %s", tag, formatter.format(date))
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 ms.
         */
        private const val ONE_DAY = 86400000L
        private var recheckHandler: RecheckHandler? = null
        /**
         * Shared by all instances; check() and the recheck handler both do nothing while it is
         * false.
         */
        private var enabled = true


        @JvmStatic
        fun getInstance(context: Activity): LicenseChecker {
            return LicenseChecker(context)
        }

        fun getRecheckHandler(): RecheckHandler? {
            return recheckHandler
        }
    }
}

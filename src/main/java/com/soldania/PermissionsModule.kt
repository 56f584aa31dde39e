/*
 * Exposes promise-based checks and requests to React Native JavaScript for three system settings:
 * battery optimization exemption, drawing overlays, and installing packages from unknown sources.
 * Each check reads the current state from PowerManager, Settings or PackageManager and resolves a
 * boolean. Each request only launches a system settings screen and resolves whether it opened, not
 * whether the user granted anything. The overlay and install requests share openFirstAvailable,
 * which walks an ordered list of fallback intents. No state is kept between calls.
 */
package com.soldania

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PermissionsModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * JavaScript looks the module up under this string, which getName returns.
         */
        const val NAME = "PermissionsModule"
        private const val TAG = "Signage.Permissions"
    }

    override fun getName(): String = NAME

    /**
     * Both battery methods use the leanback feature as their TV test and resolve true for it
     * without asking PowerManager.
     */
    private fun isTVDevice(): Boolean {
        return reactApplicationContext.packageManager
            .hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    @ReactMethod
    fun isBatteryOptimizationDisabled(promise: Promise) {
        try {
            if (isTVDevice()) {
                Log.d(TAG, "TV device detected - battery optimization not applicable")
                promise.resolve(true)
                return
            }
            val powerManager =
                reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // True when this package is exempt from battery optimization.
            val isIgnoring = powerManager.isIgnoringBatteryOptimizations(reactApplicationContext.packageName)
            Log.d(TAG, "Battery optimization disabled: $isIgnoring")
            promise.resolve(isIgnoring)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking battery optimization: ${e.message}", e)
            promise.reject("CHECK_FAILED", "Failed to check battery optimization status", e)
        }
    }

    @ReactMethod
    fun requestDisableBatteryOptimization(promise: Promise) {
        try {
            if (isTVDevice()) {
                Log.d(TAG, "TV device detected - skipping battery optimization request")
                promise.resolve(true)
                return
            }
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${reactApplicationContext.packageName}")
                // The intent is started from the application context rather than an Activity, so
                // it needs this flag or startActivity throws.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
            Log.d(TAG, "Opened battery optimization settings")
            // Resolves as soon as the dialog launches, without waiting for the user's choice, so
            // callers must re-check with isBatteryOptimizationDisabled.
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening battery optimization settings: ${e.message}", e)
            promise.reject("REQUEST_FAILED", "Failed to open battery optimization settings", e)
        }
    }

    @ReactMethod
    fun canDrawOverlays(promise: Promise) {
        try {
            val granted =
                Settings.canDrawOverlays(reactApplicationContext)
            Log.d(TAG, "Can draw overlays: $granted")
            promise.resolve(granted)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking overlay permission: ${e.message}", e)
            promise.reject("CHECK_FAILED", "Failed to check overlay permission", e)
        }
    }

    /**
     * Opens the best available overlay settings screen and resolves whether any
     * settings activity could be launched.
     */
    @ReactMethod
    fun requestOverlayPermission(promise: Promise) {
        // Tries the most specific screen first and falls back to broader ones. Launch failures are
        // absorbed in openFirstAvailable, so this resolves false instead of rejecting.
        val launched = openFirstAvailable(
            listOf(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri()),
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()),
                Intent(Settings.ACTION_SETTINGS)
            )
        )
        promise.resolve(launched)
    }

    @ReactMethod
    fun canRequestPackageInstalls(promise: Promise) {
        try {
            // Below Android O there is no per-app install permission to query, so true is
            // resolved.
            val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactApplicationContext.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            promise.resolve(granted)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking install permission: ${e.message}", e)
            promise.reject("CHECK_FAILED", "Failed to check install permission", e)
        }
    }

    @ReactMethod
    fun requestInstallPermission(promise: Promise) {
        // Before O there is no per-app unknown-sources screen, so false (nothing launched) is
        // resolved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            promise.resolve(false)
            return
        }
        val launched = openFirstAvailable(
            listOf(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri()),
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()),
                Intent(Settings.ACTION_SETTINGS)
            )
        )
        promise.resolve(launched)
    }

    /**
     * Points the per-app settings actions at this package's own entry.
     */
    private fun packageUri(): Uri =
        Uri.parse("package:${reactApplicationContext.packageName}")

    /**
     * Starts the first intent that launches without an exception, logging and
     * skipping the ones that fail. Returns whether anything opened.
     */
    private fun openFirstAvailable(intents: List<Intent>): Boolean {
        for (intent in intents) {
            try {
                // The flag is added to the caller's intent objects, since they are started from
                // the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactApplicationContext.startActivity(intent)
                Log.d(TAG, "Opened settings: ${intent.action}")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Settings screen not available: ${intent.action} (${e.message})")
            }
        }
        // Reached only when every intent threw.
        return false
    }
}

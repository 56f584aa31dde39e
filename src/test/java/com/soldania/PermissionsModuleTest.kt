/*
 * Tests PermissionsModule's six promise-based methods under Robolectric, building the module the
 * way React Native does, through PermissionsPackage. Each test sets Android state through
 * Robolectric shadows (power manager, settings, package manager, leanback feature). It then calls
 * a method through call, which records whether the promise was resolved or rejected. For request
 * methods, assertStarted then checks the screen the module launched. onlyResolvable makes
 * unregistered screens fail to start, so the failure and fallback paths can be reached. A test
 * that needs a different context replaces module before calling anything.
 */
package com.soldania

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionsModuleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Data URI that every expected settings screen must carry: the "package:" scheme plus this
     * app's package name.
     */
    private val packageUri = Uri.parse("package:${app.packageName}")
    private lateinit var module: PermissionsModule

    @Before
    fun createThroughPackage() {
        // Runs before each test, so a module replaced by one test never leaks into the next.
        module = moduleFor(app)
    }

    /** As the app joins it: React Native asks the package for its modules and looks one up by name. */
    private fun moduleFor(context: Context): PermissionsModule =
        PermissionsPackage().createNativeModules(BridgeReactContext(context))
            .single { it.name == "PermissionsModule" } as PermissionsModule

    /** Plays JavaScript's promise: returns "resolve" with the value, or "reject" with the code. */
    private fun call(method: (PermissionsModule, Promise) -> Unit): Pair<String, Any?> {
        var outcome: Pair<String, Any?>? = null
        // Answers every Promise method by recording its name and first argument: the value for
        // resolve, the code for reject. Returning null suits Promise's void methods.
        val promise = Proxy.newProxyInstance(
            Promise::class.java.classLoader, arrayOf(Promise::class.java)
        ) { _, m, args -> outcome = m.name to args?.first(); null } as Promise
        // The outcome is read straight after, so this only works if the module settles the promise
        // before returning.
        method(module, promise)
        return outcome!!
    }

    private fun assertStarted(action: String, data: Uri?) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(data, intent.data)
        // Only the NEW_TASK bit is compared, so other flags may also be set; Android needs it to
        // start an activity from a non-Activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** Makes starts throw ActivityNotFoundException for every screen but the given ones. */
    private fun onlyResolvable(vararg intents: Intent) {
        // With checking on, a start throws unless a resolution was registered. Called with no
        // intents, every start fails.
        shadowOf(app).checkActivities(true)
        for (intent in intents) {
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" }
            }
            // Registers a resolution for exactly this intent, matching both action and data.
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
        }
    }

    /**
     * Leanback marks the device as a TV.
     */
    private fun setTV() =
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)

    @Test
    fun packageRegistersModuleUnderItsName() {
        assertEquals("PermissionsModule", module.name)
    }

    @Test
    fun isBatteryOptimizationDisabledResolvesThisPackagesExemption() {
        assertEquals("resolve" to false, call { m, p -> m.isBatteryOptimizationDisabled(p) })
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals("resolve" to true, call { m, p -> m.isBatteryOptimizationDisabled(p) })
    }

    @Test
    fun isBatteryOptimizationDisabledRejectsCheckFailedOnException() {
        // getApplicationContext returns the wrapper itself, so a lookup through the application
        // context still reaches the throwing override.
        module = moduleFor(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getSystemService(name: String): Any? =
                if (name == Context.POWER_SERVICE) throw SecurityException("denied")
                else super.getSystemService(name)
        })
        assertEquals("reject" to "CHECK_FAILED", call { m, p -> m.isBatteryOptimizationDisabled(p) })
    }

    @Test
    fun requestDisableBatteryOptimizationStartsRequestForThisPackage() {
        assertEquals("resolve" to true, call { m, p -> m.requestDisableBatteryOptimization(p) })
        assertStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
    }

    @Test
    fun requestDisableBatteryOptimizationRejectsRequestFailedWhenStartThrows() {
        onlyResolvable()
        assertEquals("reject" to "REQUEST_FAILED", call { m, p -> m.requestDisableBatteryOptimization(p) })
    }

    @Test
    fun batteryMethodsResolveTrueOnTVWithoutPowerManagerOrScreen() {
        setTV()
        assertEquals("resolve" to true, call { m, p -> m.isBatteryOptimizationDisabled(p) })
        assertEquals("resolve" to true, call { m, p -> m.requestDisableBatteryOptimization(p) })
        // Null means neither method started any screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun canDrawOverlaysResolvesSettingsAnswer() {
        assertEquals("resolve" to false, call { m, p -> m.canDrawOverlays(p) })
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("resolve" to true, call { m, p -> m.canDrawOverlays(p) })
    }

    @Test
    fun requestOverlayPermissionStartsThisPackagesOverlayScreen() {
        assertEquals("resolve" to true, call { m, p -> m.requestOverlayPermission(p) })
        assertStarted(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri)
    }

    @Test
    fun canRequestPackageInstallsResolvesPackageManagerAnswer() {
        assertEquals("resolve" to false, call { m, p -> m.canRequestPackageInstalls(p) })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("resolve" to true, call { m, p -> m.canRequestPackageInstalls(p) })
    }

    @Test
    fun requestInstallPermissionStartsThisPackagesUnknownSourcesScreen() {
        assertEquals("resolve" to true, call { m, p -> m.requestInstallPermission(p) })
        assertStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
    }

    @Test
    fun openFirstAvailableResolvesFalseWhenNoneStartsAndFallsBackToLaterScreen() {
        // With no screen resolvable, the install request starts nothing and resolves false rather
        // than rejecting.
        onlyResolvable()
        assertEquals("resolve" to false, call { m, p -> m.requestInstallPermission(p) })
        assertNull(shadowOf(app).nextStartedActivity)

        // Only the app-details screen for this package resolves, so the overlay request is
        // expected to fall back to it and resolve true.
        onlyResolvable(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        assertEquals("resolve" to true, call { m, p -> m.requestOverlayPermission(p) })
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
    }
}

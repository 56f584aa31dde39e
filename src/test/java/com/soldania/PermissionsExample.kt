/*
 * Example, not a test: plays React Native's part under Robolectric, which stands in for the
 * Android device. Run it with the README's start command; -Dmethods=a,b names the @ReactMethod
 * methods to call (all six when none are named).
 */
package com.soldania

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val module = PermissionsPackage().createNativeModules(BridgeReactContext(app))
            .first { it.name == "PermissionsModule" }
        val methods = module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }
        val names = System.getProperty("methods").orEmpty().split(",").filter { it.isNotBlank() }
            .ifEmpty { methods.map { it.name }.sorted() }
        for (name in names) {
            val promise = Proxy.newProxyInstance(
                Promise::class.java.classLoader, arrayOf(Promise::class.java)
            ) { _, m, args ->
                println("$name: ${m.name} ${args.orEmpty().take(2).joinToString(" ")}"); null
            } as Promise
            methods.first { it.name == name }.invoke(module, promise)
            val started = shadowOf(app).nextStartedActivity
            println("$name: started " + (started?.let { "${it.action} ${it.data ?: ""}" } ?: "nothing"))
        }
    }
}

/*
 * Mirrors the lightweight backend registry flag as a reactive property that other code can
 * observe. Outside backend product mode, init seeds the property from the registry. It then
 * registers a listener for the application's lifetime that pushes each change into the property,
 * and records in registryIsEnabledLifetime each lifetime during which the flag stays true. In
 * backend mode the property is forced to false, no listener is added, and
 * registryIsEnabledLifetime stays terminated. Callers read the flag through isEnabled and turn it
 * off through disableLightweightBackendEnabledRegistry.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.whenTrue
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class RiderLightweightBackendManager(
    val applicationScope: CoroutineScope
) {
    /**
     * Only this class writes the property; outside code sees it read-only through isEnabled.
     */
    private val isEnabledProp: Property<Boolean> = Property(false)

    /**
     * Starts terminated, so anything bound to it before the flag first becomes true ends at once.
     * Each time the flag turns true, whenTrue replaces it with a lifetime that ends when the flag
     * turns false or the application lifetime ends.
     */
    var registryIsEnabledLifetime: Lifetime = Lifetime.Terminated
        private set

    init {
        if (!IdeProductMode.isBackend()) {
            isEnabledProp.set(lightweightBackendRegistrySetting.asBoolean())
            // The disposable is nested in the application lifetime, so the listener is removed
            // when the application shuts down.
            lightweightBackendRegistrySetting.addListener(object : RegistryValueListener {
                override fun afterValueChanged(value: RegistryValue) {
                    // Only this key updates the property; any other key is logged as an error and
                    // ignored.
                    if (value.key == LIGHTWEIGHT_BACKEND_REGISTRY_SETTING) {
                        val isRegistryValueEnabled = value.asBoolean()
                        logger<RiderLightweightBackendManager>().info("Lightweight backend '$LIGHTWEIGHT_BACKEND_REGISTRY_SETTING' registry value changed to '$isRegistryValueEnabled'")
                        isEnabledProp.set(isRegistryValueEnabled)
                    }
                    else {
                        logger<RiderLightweightBackendManager>().error("Expected '$LIGHTWEIGHT_BACKEND_REGISTRY_SETTING' registry, but got.")
                    }
                }
            }, application.lifetime.createNestedDisposable())
            isEnabledProp.whenTrue(application.lifetime) { trueRegistryValueLifetime ->
                registryIsEnabledLifetime = trueRegistryValueLifetime
            }
        }
        else {
            isEnabledProp.set(false)
        }
    }

    /**
     * Reads the registry rather than isEnabledProp and writes only when it is true. Outside
     * backend mode the listener then sets the property to false.
     */
    fun disableLightweightBackendEnabledRegistry() {
        if (isLightweightBackendEnabled) {
            lightweightBackendRegistrySetting.setValue(false)
        }
    }

    val isEnabled: IPropertyView<Boolean>
        get() = isEnabledProp
}

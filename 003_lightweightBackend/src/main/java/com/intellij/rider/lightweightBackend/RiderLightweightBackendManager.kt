/*
 * Holds the lightweight-backend switch as a reactive property that other code can observe, and
 * keeps it in sync with the registry setting for the life of the application. When the IDE runs in
 * backend product mode the switch is pinned to false and no listener is attached. Otherwise the
 * property starts from the current registry value, a registry listener pushes later changes into
 * it, and each time it turns true the lifetime of that enabled period is stored in
 * registryIsEnabledLifetime.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.openapi.util.registry.RegistryValueListener
import com.intellij.platform.ide.productMode.IdeProductMode
import com.intellij.util.getApplication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.whenTrue

@Service(Service.Level.APP)
class RiderLightweightBackendManager {
  /**
   * Only this class writes the property; callers get the read-only view below.
   */
  private val isEnabledProp: Property<Boolean> = Property(false)
  val isEnabled: IPropertyView<Boolean>
    get() = isEnabledProp

  /**
   * Starts terminated and stays so in backend mode; after a true-to-false change it holds the
   * terminated lifetime of the last enabled period.
   */
  var registryIsEnabledLifetime: Lifetime = Lifetime.Terminated
    private set

  init {
    if (IdeProductMode.isBackend()) {
      isEnabledProp.set(false)
    }
    else {
      val registrySetting = getLightweightBackendRegistrySetting()
      isEnabledProp.set(registrySetting.asBoolean())
      // The listener's disposable is nested in the application lifetime, so it is removed when
      // that lifetime ends.
      registrySetting.addListener(object : RegistryValueListener {
        override fun afterValueChanged(value: RegistryValue) {
          // Any other key is only logged as an error and leaves the property unchanged.
          if (value.key == LIGHTWEIGHT_BACKEND_REGISTRY_SETTING) {
            val isRegistryValueEnabled = value.asBoolean()
            Logger.getInstance(RiderLightweightBackendManager::class.java)
              .info("Lightweight backend '$LIGHTWEIGHT_BACKEND_REGISTRY_SETTING' registry value changed to '$isRegistryValueEnabled'")
            isEnabledProp.set(isRegistryValueEnabled)
          }
          else {
            Logger.getInstance(RiderLightweightBackendManager::class.java)
              .error("Expected '$LIGHTWEIGHT_BACKEND_REGISTRY_SETTING' registry, but got.")
          }
        }
      }, getApplication().getLifetime().createNestedDisposable())

      // whenTrue hands over a lifetime that lives while the property stays true and terminates
      // when it turns false.
      isEnabledProp.whenTrue(getApplication().getLifetime()) { trueRegistryValueLifetime ->
        registryIsEnabledLifetime = trueRegistryValueLifetime
      }
    }
  }

}

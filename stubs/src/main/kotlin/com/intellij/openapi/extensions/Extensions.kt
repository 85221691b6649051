// Stand-in of the IDE platform: plugin descriptors and extension points. Every META-INF/plugin.xml on the
// classpath is read once; extensions are created once per application, with their no-argument constructor.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionBean(val pointName: String, val attributes: Map<String, String>) {
  val implementationClass: String? get() = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"]
}

object PluginDescriptors {
  private val extensions = ArrayList<ExtensionBean>()
  private val listeners = HashMap<String, MutableList<Pair<String, String>>>()

  init {
    val factory = DocumentBuilderFactory.newInstance()
    for (url in PluginDescriptors::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      val root = url.openStream().use { factory.newDocumentBuilder().parse(it) }.documentElement
      // Only these sections are read, so depends config files and xi:include are not followed,
      // though the platform loads them.
      for (section in root.childElements()) {
        when (section.tagName) {
          "extensions" -> {
            val ns = section.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
            section.childElements().forEach { extensions.add(ExtensionBean("$ns.${it.tagName}", it.attributeMap())) }
          }
          "applicationListeners", "projectListeners" -> section.childElements().forEach {
            listeners.getOrPut(section.tagName.removeSuffix("Listeners")) { ArrayList() }
              .add(it.getAttribute("topic") to it.getAttribute("class"))
          }
        }
      }
    }
  }

  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

  /**
   * Beans come in classpath reading order, and an order attribute is ignored, while the platform
   * sorts by it.
   */
  fun beans(pointName: String): List<ExtensionBean> = extensions.filter { it.pointName == pointName }

  /** (topic, listener class) pairs declared for "application" or "project". */
  fun listeners(area: String): List<Pair<String, String>> = listeners[area].orEmpty()

  /**
   * The implementation that overrides [serviceInterface] in [area]: `applicationService` for the application,
   * `projectService` for projects, and `applicationService` with a `client` attribute for client sessions.
   */
  fun serviceImplementation(serviceInterface: String, area: String): String? {
    val point = if (area == "project") "com.intellij.projectService" else "com.intellij.applicationService"
    // Of several matching declarations the last one read wins, whereas the platform requires
    // overrides="true" on the overriding one.
    return beans(point).lastOrNull {
      (it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"]) == serviceInterface && (area == "session") == it.attributes.containsKey("client")
    }?.attributes?.get("serviceImplementation")
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T> get() = PluginDescriptors.beans(name).map { instanceOf(it) }

  @Suppress("UNCHECKED_CAST")
  fun instanceOf(bean: ExtensionBean): T {
    val application = ApplicationManager.getApplication() as ApplicationImpl
    return synchronized(application.extensionInstances) {
      application.extensionInstances.getOrPut(bean) {
        Class.forName(bean.implementationClass!!).let { application.instantiate(it) }
      } as T
    }
  }
}

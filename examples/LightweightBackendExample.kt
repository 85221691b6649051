package examples

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.RiderLightweightBackendManager
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.jetbrains.rdclient.client.getFrontendProjectSession
import kotlin.system.exitProcess

/** Plays the host for the lightweight backend: one per open project, restarted when killed, gone with the flag. */
fun main() {
  val application = ApplicationImpl.start(unitTestMode = false)
  val host = RiderLightweightBackendHost.getInstance()
  fun readyPid(project: Project, other: Long? = null): Long? {
    val session = getFrontendProjectSession(project).appSession
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      val pid = host.getLightweightBackendPid(session)
      if (host.isLightweightBackendReady(session) && pid != other) return pid
      Thread.sleep(10)
    }
    return null
  }
  fun report(project: Project) {
    val session = getFrontendProjectSession(project).appSession
    println("${project.name}: ready=${host.isLightweightBackendReady(session)}, pid=${host.getLightweightBackendPid(session)}")
  }

  val alpha = application.openProject("Alpha")
  val beta = application.openProject("Beta")
  application.service<RiderLightweightBackendManager>() // the flag's registry listener is in place once this service is up
  lightweightBackendRegistrySetting.setValue(true)
  println("Flag on")
  listOf(alpha, beta).forEach { readyPid(it); report(it) }

  val killed = readyPid(alpha)
  application.lightweightProtocolManager.protocolHosts.single { it.project.value == alpha }.resharperProcess!!.kill()
  println("Killed ${alpha.name}'s lightweight backend (pid $killed)")
  readyPid(alpha, other = killed)
  report(alpha)

  application.closeProject(beta)
  println("Closed ${beta.name}: running lightweight backends=${application.lightweightProtocolManager.numberOfRunningLightweightBackends()}")
  lightweightBackendRegistrySetting.setValue(false)
  println("Flag off: running lightweight backends=${application.lightweightProtocolManager.numberOfRunningLightweightBackends()}")
  application.dispose()
  exitProcess(0)
}

package lightweightBackend

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import org.junit.jupiter.api.Assertions.assertTrue

/** Waits up to 10 s for [condition] (a throwing one counts as false), then asserts it, with [what] as the message. */
internal fun await(what: String, condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!runCatching(condition).getOrDefault(false) && System.currentTimeMillis() < deadline) Thread.sleep(10)
  assertTrue(condition(), what)
}

internal fun <T> edt(action: () -> T): T = invokeAndWaitIfNeeded(action)

/*
 * Holds logging helpers that add the current stack trace at trace level, and extension properties
 * that read a lightweight solution lifetime definition from a client app session's user data.
 */
@file:JvmName("RiderLightweightBackendHostKt")

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.getThrowableText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.jetbrains.annotations.NonNls

internal val lightweightSolutionLifetimeDefinitionKey = Key<LifetimeDefinition?>("LightweightBackendSolutionLifetimeKey")

/**
 * In this inline lambda form the message is built only when trace is enabled, and nothing is
 * logged otherwise.
 */
internal inline fun Logger.logWithTraceIfEnabled(@NonNls msg: () -> String) {
  if (isTraceEnabled) {
    trace(msg() + System.lineSeparator() + Throwable().getThrowableText())
  }
}

// Without trace enabled the message still goes to the info level, only without the stack trace
internal fun Logger.logWithTraceIfEnabled(@NonNls msg: String) {
  if (isTraceEnabled) {
    trace(msg + System.lineSeparator() + Throwable().getThrowableText())
  }
  else {
    info(msg + System.lineSeparator())
  }
}

val ClientAppSession.lightweightSolutionLifetimeDefinition: LifetimeDefinition?
  get() = getUserData(lightweightSolutionLifetimeDefinitionKey)

/**
 * Null when the session stores no lifetime definition.
 */
val ClientAppSession.lightweightSolutionLifetime: Lifetime?
  get() = lightweightSolutionLifetimeDefinition?.lifetime

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime

private val logger = Logger.getInstance(RiderLightweightBackendHost::class.java)

// lifetime of the lightweight backend solution, stored in the app session's user data
internal val lightweightSolutionLifetimeKey = Key<Lifetime>("LightweightBackendSolutionLifetimeKey")

/**
 * Null until a lifetime is stored under lightweightSolutionLifetimeKey in this session's user
 * data.
 */
val ClientAppSession.lightweightSolutionLifetime: Lifetime?
  get() = getUserData(lightweightSolutionLifetimeKey)

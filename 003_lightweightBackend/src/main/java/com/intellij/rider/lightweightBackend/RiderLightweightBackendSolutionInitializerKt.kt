/*
 * Shared package logger, named after the solution initializer class.
 */
@file:JvmName("RiderLightweightBackendSolutionInitializerKt")

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(RiderLightweightBackendSolutionInitializer::class.java)

/*
 * Package-wide logger, named after the retry count holder class, used by its lookups.
 */
@file:JvmName("LightweightBackendRetryCountHolderKt")

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(LightweightBackendRetryCountHolder::class.java)

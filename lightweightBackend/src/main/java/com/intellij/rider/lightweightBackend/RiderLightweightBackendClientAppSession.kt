/*
 * Marks a client app session as belonging to a lightweight backend.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession

interface RiderLightweightBackendClientAppSession : ClientAppSession

/*
 * Implements the lightweight backend session by reusing the frontend app session built from a
 * client id, application and protocol. The launcher checks for this interface type after attaching
 * a solution.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rdclient.client.FrontendAppSessionImpl

class RiderLightweightBackendClientAppSessionImpl(clientId: ClientId,
                                                  application: ApplicationImpl,
                                                  protocol: IProtocol) :
  FrontendAppSessionImpl(clientId, application, protocol), RiderLightweightBackendClientAppSession

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.components.Service
import com.jetbrains.rdclient.protocol.PermittedModalitiesImpl

/**
 * The modalities in which the lightweight backend's protocol queue may run: one application-wide
 * instance, shared by every lightweight backend dispatcher.
 */
@Service(Service.Level.APP)
class RiderLightweightBackendPermittedModalitiesImpl : PermittedModalitiesImpl()

// Stand-in of the .NET frontend: the protocol scheduler seen as the frontend's dispatcher.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdclient.protocol.RdDispatcher

val IScheduler.asRdDispatcher: RdDispatcher get() = this as RdDispatcher

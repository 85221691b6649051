// Stand-in of the protocol's generated model through which a backend's loggers report.
package com.jetbrains.ide.model.loggers

import com.jetbrains.rd.framework.base.RdExtBase

class LoggerModel : RdExtBase()

// Stand-in of the host's reactive protocol library (rd): base of root extension models.
package com.jetbrains.rd.framework.base

abstract class RdExtBase

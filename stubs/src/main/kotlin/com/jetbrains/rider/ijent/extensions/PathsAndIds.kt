// Stand-in of the .NET frontend: paths as protocol models.
package com.jetbrains.rider.ijent.extensions

import com.jetbrains.rd.ide.model.RdPath
import java.nio.file.Path

fun Path.toRd(): RdPath = RdPath(toString())

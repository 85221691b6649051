// Stand-in of the .NET frontend platform: base of services that live as long as their container.
package com.jetbrains.rd.platform.util.idea

abstract class LifetimedService

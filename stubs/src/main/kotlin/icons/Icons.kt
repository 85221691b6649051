// Stand-in of the IDE platform's spell checker icons: blank.
package icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object SpellcheckerIcons {
  val Spellcheck: Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }
}

/* Stand-in for the file manager library's settings store, which FileListActivity reads. */
package filesettings

import java.io.File

class Setting<T>(var value: T) {
    fun putValue(value: T) {
        this.value = value
    }
}

object FileSettings {
    /** Show hidden files. */
    val booleanSetting = Setting(true)
    /** List order. */
    val primarySetting = Setting<Comparator<File>>(compareBy { it.lastModified() })
    /** Folders first. */
    val secondarySetting = Setting(false)
}

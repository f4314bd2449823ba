/* Stand-in for the file manager library's list presets: by name, folders first. */
package filepreset

import java.io.File

object FilePreset {
    val primary: Comparator<File> = compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
    const val secondary = true
}

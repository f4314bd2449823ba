/*
 * Both resolvers go through one helper that reads a single attribute into a TypedArray and
 * recycles it afterwards.
 */
package theme

import android.content.Context
import android.content.res.TypedArray

/** Reads attributes from the context's theme; an unset attribute gives false or 0. */
object ThemeAttributes {
    fun resolveBoolean(attr: Int, context: Context) = resolve(attr, context) { it.getBoolean(0, false) }

    fun resolveColor(attr: Int, context: Context) = resolve(attr, context) { it.getColor(0, 0) }

    private inline fun <T> resolve(attr: Int, context: Context, read: (TypedArray) -> T): T {
        val values = context.theme.obtainStyledAttributes(intArrayOf(attr))
        try {
            return read(values)
        } finally {
            // Recycling sits in finally, so the array is released even when the read throws.
            values.recycle()
        }
    }
}

/*
 * Resolves a color resource id through ContextCompat for the given context.
 */
package res

import android.content.Context
import androidx.core.content.ContextCompat

object ColorResources {
    fun getColor(id: Int, context: Context) = ContextCompat.getColor(context, id)
}

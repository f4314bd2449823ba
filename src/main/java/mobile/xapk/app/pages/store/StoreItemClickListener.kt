package mobile.xapk.app.pages.store

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import mobile.xapk.app.pages.store.model.AppItem

/** Opens the tapped entry's page in the store app. */
class StoreItemClickListener(private val fragment: Fragment) : (AppItem) -> Unit {
    override fun invoke(item: AppItem) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.packageName)))
    }
}

package apps

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendavo.xapkinstaller.MainActivity
import com.fendavo.xapkinstaller.R
import com.fendavo.xapkinstaller.fragment.apps.AllAppsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadAppsTask(val fragment: AllAppsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val pm = fragment.requireContext().packageManager
        // System apps cannot be uninstalled, so only the user's apps are listed, by name.
        val rows = pm.getInstalledApplications(0)
            .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { it.loadLabel(pm).toString() to it.packageName }
            .sortedBy { it.first.lowercase() }
        withContext(Dispatchers.Main) {
            fragment.binding.progressBar.visibility = View.GONE
            fragment.binding.recyclerView.adapter = AppsAdapter(rows)
        }
    }
}

/**
 * Rows of a name and a package name whose button uninstalls the package; BackupFilesFragment
 * reuses it with file names and paths and without the button.
 */
class AppsAdapter(val rows: List<Pair<String, String>>, val uninstall: Boolean = true) :
    RecyclerView.Adapter<AppsAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.row_title)
        val subtitle: TextView = view.findViewById(R.id.row_subtitle)
        val button: Button = view.findViewById(R.id.btn_uninstall)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.row_app, parent, false))

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.title.text = rows[position].first
        holder.subtitle.text = rows[position].second
        if (uninstall) holder.button.setOnClickListener(UninstallClickListener(rows[position].second))
        else holder.button.visibility = View.GONE
    }
}

class UninstallClickListener(val packageName: String) : View.OnClickListener {
    override fun onClick(v: View) {
        // MainActivity is singleTop, so the status reaches its onNewIntent, which reloads the list.
        val intent = Intent(v.context, MainActivity::class.java).setAction("com.xapk.installer.SESSION_UNINSTALLED")
        // Mutable, because the installer adds EXTRA_STATUS to it.
        val pending = PendingIntent.getActivity(
            v.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        v.context.packageManager.packageInstaller.uninstall(packageName, pending.intentSender)
    }
}

package installer

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.fendavo.xapkinstaller.MainActivity
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.zeroturnaround.zip.NameMapper
import org.zeroturnaround.zip.ZipException

/** Installs what an xapk unpacked to; [source] is the archive's path. May throw ZipException. */
abstract class ApkInstaller(val source: String) {
    abstract fun install(activity: MainActivity, source: String)
}

class XapkInstaller {
    // One thread, so that sessions are written one after another
    val executor: Executor = Executors.newSingleThreadExecutor()
}

interface InstallListener {
    fun onExtracted(installMode: String, apkList: ArrayList<String>)
    fun onError()
}

private fun apksIn(dir: File) = dir.listFiles { f -> f.isFile && f.name.endsWith(".apk") }.orEmpty().sorted()

/** One apk: it goes the plain apk way, through installFromFile. */
class SingleApkInstaller(private val outPath: File, path: String) : ApkInstaller(path) {
    override fun install(activity: MainActivity, source: String) {
        activity.installFromFile(apksIn(outPath).firstOrNull() ?: throw ZipException("No apk in $source"))
    }
}

/** Base and split apks: the listener gets them all for one session. */
class MultipleApkInstaller(path: String, private val outPath: File, private val listener: InstallListener?) :
    ApkInstaller(path) {
    override fun install(activity: MainActivity, source: String) {
        val apkList = ArrayList(apksIn(outPath).map { it.path })
        listener?.onExtracted(if (apkList.isEmpty()) "" else "split", apkList)
    }
}

/** Writes all apks into one session; its status comes back to MainActivity.onNewIntent. */
class InstallApksTask(
    private val apkList: ArrayList<String>,
    installer: XapkInstaller, // whose executor runs this task
    private val activity: MainActivity,
    private val requestCode: Int
) : Runnable {
    override fun run() {
        try {
            val packageInstaller = activity.packageManager.packageInstaller
            val id = packageInstaller.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            )
            packageInstaller.openSession(id).use { session ->
                for (apk in apkList.map(::File)) {
                    session.openWrite(apk.name, 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) } }
                }
                val intent = Intent(activity, MainActivity::class.java).setAction("com.xapk.installer.SESSION_INSTALLED")
                // Mutable, so that the installer can add its status extras
                session.commit(
                    PendingIntent.getActivity(
                        activity, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    ).intentSender
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.installListener.onError()
        }
    }
}

/** Keeps only Android/obb/<package>/... entries, named relative to the obb root. */
class ObbNameMapper : NameMapper {
    override fun map(name: String): String? = if (name.startsWith(PREFIX)) name.substring(PREFIX.length) else null

    private companion object {
        const val PREFIX = "Android/obb/"
    }
}

/** Tells ROM families apart by maker; a family's first entry is the name getRom() reports. */
object RomUtils {
    val PRIMARY_ROM = arrayOf("xiaomi", "redmi", "poco")
    val SECONDARY_ROM = arrayOf("huawei", "honor")

    class RomInfo(val name: String)

    fun getRom(): RomInfo {
        val maker = Build.MANUFACTURER.lowercase()
        return RomInfo(listOf(PRIMARY_ROM, SECONDARY_ROM).firstOrNull { maker in it }?.get(0) ?: maker)
    }
}

object FileUtils {
    fun isFileExists(path: String?) = path != null && File(path).exists()

    fun isSpace(s: String?) = s.isNullOrBlank()

    fun createOrExistsDir(path: String?) = path != null && File(path).let { if (it.exists()) it.isDirectory else it.mkdirs() }
}

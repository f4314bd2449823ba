/* Stand-in for the file manager library's file list: FileState's folder, listed as FileSettings say. */
package me.zhanghai.android.files.filelist

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import filesettings.FileSettings
import filestate.FileState
import java.io.File

/**
 * Lists FileState folder names; hidden files only if allowed, folders first if set.
 */
class FileListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val files = FileState.liveData.value?.listFiles().orEmpty()
            .filter { FileSettings.booleanSetting.value || !it.isHidden }
            .sortedWith(compareBy<File> { FileSettings.secondarySetting.value && it.isFile }
                .then(FileSettings.primarySetting.value))
        setContentView(TextView(this).apply { text = files.joinToString("\n") { it.name } })
    }
}

/* Stand-in for the file manager library's shared list state: the folder FileListActivity opens. */
package filestate

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import java.io.File

object FileState {
    val liveData = MutableLiveData<File>()
}

object FileStateDefaults {
    fun current(): File = Environment.getExternalStorageDirectory()
}

/*
 * Builds an alert with only an OK button, titled with the archive's file name. It lists the names
 * of entries ending in .apk or .obb, one per line. The path comes from the ARG_FILE argument,
 * which openFilePreview sets.
 */
package com.fendavo.xapkinstaller.fragment.xapk

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import java.util.zip.ZipFile

/** Shows the apk and obb entries an xapk archive holds. */
class XapkPreviewDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the argument is missing, so the fragment must be created with ARG_FILE
        // set.
        val file = File(requireArguments().getString(ARG_FILE)!!)
        // An unreadable archive shows an empty list.
        val names = runCatching {
            ZipFile(file).use { zip ->
                zip.entries().toList().map { it.name }.filter { it.endsWith(".apk") || it.endsWith(".obb") }
            }
        }.getOrDefault(emptyList())
        return AlertDialog.Builder(requireContext())
            .setTitle(file.name)
            .setMessage(names.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        const val ARG_FILE = "file"
    }
}

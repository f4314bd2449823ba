/*
 * Stand-in for the file manager library's MimeType (a MIME type string wrapper), which no registry
 * serves.
 */
package me.zhanghai.android.files.file

class MimeType(val value: String) {
    companion object {
        const val XAPK = "application/xapk-package-archive"
        const val APK = "application/vnd.android.package-archive"
    }
}

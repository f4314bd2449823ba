/*
 * Stand-in for the file manager library's MimeType (a MIME type string wrapper), which no registry
 * serves. c is the xapk type and d the apk type.
 */
package me.zhanghai.android.files.file

class MimeType(val value: String) {
    companion object {
        const val c = "application/xapk-package-archive"
        const val d = "application/vnd.android.package-archive"
    }
}

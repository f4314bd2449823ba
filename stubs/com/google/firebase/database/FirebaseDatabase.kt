// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which no
// registry serves and which needs a cloud project: writes stay in memory, readable through values.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    /** Everything written, by path. */
    val values = LinkedHashMap<String, Any?>()

    fun getReference(path: String) = DatabaseReference(this, path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

class DatabaseReference(private val database: FirebaseDatabase, val key: String) {
    fun setValue(value: Any?) {
        database.values[key] = value
    }
}

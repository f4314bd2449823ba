package mobile.xapk.app.pages.store.model

/** imageUrl is kept with the entry but not loaded: the list shows name and description. */
class AppItem(val name: String, val description: String, val imageUrl: String, val packageName: String)

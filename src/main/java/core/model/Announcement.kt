package core.model

/** A message from the backend that the app shows once in a dialog. */
data class Announcement(val title: String? = null, val message: String? = null)

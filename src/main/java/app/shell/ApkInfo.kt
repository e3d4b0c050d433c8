package app.shell

data class ApkInfo(val code: Int, val name: String, val url: String, val notes: String, val force: Boolean)

package app.shell

// start() 中提前刷新配置的协程体：直接返回 refreshConfig() 的结果。
internal suspend fun MainActivity.refreshEarly(): Boolean = refreshConfig()

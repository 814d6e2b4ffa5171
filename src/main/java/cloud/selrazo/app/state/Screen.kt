package cloud.selrazo.app.state

/**
 * A full-screen screen layered over the workspace.
 */
enum class Screen { Reader, Profile, Settings, History, Guide }

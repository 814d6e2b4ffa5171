package cloud.selrazo.app.ui

/** Where the app is in its launch: splash → intro → sign in → workspace. */
internal enum class Launch { Splash, Tour, Auth, Workspace }

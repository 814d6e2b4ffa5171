package cloud.selrazo.app.data

object Config {
    const val BASE_URL = "https://accounts.library.example"
    /**
     * Every API path shares BASE_URL. The system property "library.api" points the app at
     * another server (the stand-in in stubs/ for runs and tests).
     */
    val API: String get() = System.getProperty("library.api") ?: "$BASE_URL/api/v1"

    /** معرّف التطبيق لدى الخادم. */
    const val CLIENT_ID = "your-client-id"

    /** حجم الصفحة. */
    const val PAGE = 50
}

package cloud.selrazo.app.data

object Config {
    const val BASE_URL = "https://accounts.library.example"
    /**
     * Every API path shares BASE_URL, so changing it moves both constants.
     */
    const val API = "$BASE_URL/api/v1"

    /** معرّف التطبيق لدى الخادم. */
    const val CLIENT_ID = "your-client-id"

    /** حجم الصفحة. */
    const val PAGE = 50
}

package cloud.selrazo.app.data

import org.json.JSONObject

/** حدث واحد باسمه وبياناته. */
data class AskEvent(val name: String, val data: JSONObject)

/*
 * Contract for storing, checking and clearing auth tokens and the current user.
 */
package cloud.selrazo.app.data

interface TokenStore {
    val accessToken: String?
    val refreshToken: String?
    fun accessValid(): Boolean
    fun save(tokens: Tokens)
    fun clear()
    var user: User?
}

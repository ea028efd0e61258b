/*
 * Holds an OAuth token reply; expiry is measured from when the object is constructed.
 */
package app.http

import com.fasterxml.jackson.annotation.JsonProperty

data class OAuthTokenResponse(
    @JsonProperty("access_token")
    val accessToken: String,

    @JsonProperty("expires_in")
    val expiresIn: Long,

    @JsonProperty("token_type")
    val tokenType: String
) {
    // Calculate expiry time based on when token was created
    private val expiresAt: Long = System.currentTimeMillis() + (expiresIn * 1000)

    val millisUntilExpiry: Long
        get() = expiresAt - System.currentTimeMillis()

    /**
     * True once under one second remains; with expires_in 3600 the countdown starts at 3,600,000
     * ms.
     */
    @get:JvmName("isExpiringSoon")
    val isExpiringSoon: Boolean
        get() = millisUntilExpiry < 1000
}

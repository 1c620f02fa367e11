/*
 * Holds a JPush earnings message's type and content, both defaulting to empty strings, and checks
 * for the user-earning type.
 */
package com.dradabex.hnhm.push

/** 极光推送的到账消息载荷。 */
data class JPushEarningPayload(
    val type: String = "",
    val content: String = "",
) {
    /**
     * Trimmed and upper-cased, so " user_earning " also matches.
     */
    val isUserEarning: Boolean
        get() = type.trim().uppercase() == TYPE_USER_EARNING

    companion object {
        const val TYPE_USER_EARNING = "USER_EARNING"
    }
}

package com.valmelor.gamesdk.plugin.base

/**
 * The realname_auth answer is parsed by constant name, as in "VERIFIED", so renaming a constant
 * breaks parsing.
 */
enum class RealnameAuthState { UNVERIFIED, PROCESSING, VERIFIED }

/**
 * The logged-in player. realnameAlertGrade says how hard an unverified player is reminded: 1 once
 * a day, 2 always, 3 always and without skipping.
 */
data class UserProfile(
    var realnameAuthState: RealnameAuthState = RealnameAuthState.UNVERIFIED,
    val realnameAlertGrade: Int = 0,
) {
    /**
     * Only VERIFIED counts. PROCESSING is still unverified.
     */
    val isRealnameAuth: Boolean get() = realnameAuthState == RealnameAuthState.VERIFIED
}

/**
 * What the host hands the plug-ins: it sets userProfileOrNull when the player logs in.
 */
object PluginCache {

    var userProfileOrNull: UserProfile? = null

    /**
     * Throws when no player is logged in. Use userProfileOrNull where that can happen.
     */
    val userProfile: UserProfile get() = userProfileOrNull!!
}

/**
 * Null when no player is logged in.
 */
val userRealnameAuthState: RealnameAuthState? get() = PluginCache.userProfileOrNull?.realnameAuthState

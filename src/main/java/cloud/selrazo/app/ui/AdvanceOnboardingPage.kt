package cloud.selrazo.app.ui

import androidx.compose.foundation.pager.PagerState

/**
 * Moves the onboarding pager on to the next page, animated.
 */
internal suspend fun advanceOnboardingPage(pager: PagerState) {
    // This suspends until the scroll animation finishes.
    pager.animateScrollToPage(pager.currentPage + 1)
}

/*
 * Checks that a first launch, signed out and with the tour unseen, shows the splash title and
 * then, past the splash, the same text the profile's tour row leads to.
 */
package cloud.selrazo.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Both flags are set before the activity starts, order 0 running first.
     */
    @get:Rule(order = 0) val device = Device(signedIn = false, tourSeen = false)
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    @Test
    fun activityStartsOnTheSplash() {
        ui.onNodeWithText("مكتبة البحث والقراءة").assertExists()
        ui.pastSplash()
        ui.waitForText("ابحث في المكتبة كلّها")
    }
}

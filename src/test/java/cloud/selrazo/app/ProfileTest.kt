/*
 * Exercises the profile under Robolectric: editing name and country, the rows leading to settings,
 * history, guide and tour, and the theme and reading font size. Each test reaches the profile
 * through the top-bar button. restart clears the activity's ViewModelStore and recreates the
 * activity, so anything checked afterwards must come from what was saved rather than from the
 * model in memory.
 */
package cloud.selrazo.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile, reached from the top bar, and the settings behind it. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule(order = 0) val device = Device()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Every test begins on the profile.
     */
    @Before fun open() { ui.pastSplash(); profile() }

    private fun profile() {
        // The profile button shows only while a tab is showing, so waiting for it also waits for
        // the tabs to load.
        ui.waitUntil(10_000) { ui.onAllNodesWithContentDescription("الملف الشخصي").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("الملف الشخصي").performClick()
        ui.waitForText("ملفي الشخصي")
    }

    /** A cold restart: the model goes with the old process, the activity starts again from what the device kept. */
    private fun restart() {
        // Clearing the store first makes the recreated activity get a new view model instead of
        // the one retained across recreation.
        ui.runOnUiThread { ui.activity.viewModelStore.clear() }
        ui.activityRule.scenario.recreate()
        ui.pastSplash()
        profile()
    }

    private fun tap(text: String) = ui.onNodeWithText(text).performClick()

    /** Taps a row of the profile's list, scrolled into view first. */
    private fun row(text: String) {
        // The list is scrolled by index until a node with the text is found, since lower rows may
        // be off screen.
        ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        tap(text)
    }

    @Test
    fun theAccountIsShownAndNameAndCountryAreSaved() {
        ui.waitForText(device.email)
        ui.waitForText("سارة")
        // The name field is found by its label and cleared first, so the new name replaces the old
        // one.
        val name = ui.onNode(hasSetTextAction() and hasText("الاسم المعروض"))
        name.performTextClearance()
        name.performTextInput("ليلى")
        // ⌄ opens the country list.
        ui.waitForText("⌄")
        tap("⌄")
        tap("ألمانيا")
        tap("حفظ التغييرات")
        // The saved notice must show before restart, or the restart could check values not yet
        // saved.
        ui.waitForText("حُفظت التغييرات.")
        restart()
        ui.waitForText("ليلى")
        // After the restart the country is checked on its own field.
        ui.onNode(hasSetTextAction() and hasText("الدولة")).assert(hasText("ألمانيا"))
    }

    @Test
    fun theProfileLeadsToSettingsHistoryGuideAndTheTour() {
        // Each row opens a pushed screen, and back returns to the profile before the next row.
        row("المظهر"); ui.waitForText("حجم خط القراءة")
        ui.onNodeWithContentDescription("رجوع").performClick()
        row("سجل البحث"); ui.waitForText("لا شيء في السجل بعد.")
        ui.onNodeWithContentDescription("رجوع").performClick()
        row("دليل البحث"); ui.waitForText("منهجُ البحث في الأرشيف")
        ui.onNodeWithContentDescription("رجوع").performClick()
        row("الجولة التعريفية"); ui.waitForText("ابحث في المكتبة كلّها")
    }

    @Test
    fun themeAndReadingFontSizeAreKeptOnTheDevice() {
        row("المظهر")
        // The top-bar icon names the theme a tap would switch to: the dark theme shows the light
        // icon, and the light theme the dark one.
        tap("داكن")
        ui.onNodeWithContentDescription("المظهر الفاتح").assertExists()
        tap("فاتح · سمة المخطوط")
        ui.onNodeWithContentDescription("المظهر الداكن").assertExists()
        tap("حسب إعداد الهاتف")
        ui.onNodeWithText("حسب إعداد الهاتف").assertIsSelected()
        tap("داكن")
        // Two steps down reach 80% and disable the button, so each step is 10 points from a start
        // of 100%.
        repeat(2) { ui.onNodeWithContentDescription("تصغير الخط").performClick() }
        ui.onNodeWithText("٨٠٪").assertExists()
        ui.onNodeWithContentDescription("تصغير الخط").assertIsNotEnabled()
        // Twelve steps of 10 take 80% to 200%, the top, where the button is disabled.
        repeat(12) { ui.onNodeWithContentDescription("تكبير الخط").performClick() }
        ui.onNodeWithText("٢٠٠٪").assertExists()
        ui.onNodeWithContentDescription("تكبير الخط").assertIsNotEnabled()
        // Seven steps down leave 130%, which must survive the restart along with the dark theme.
        repeat(7) { ui.onNodeWithContentDescription("تصغير الخط").performClick() }
        restart()
        row("المظهر")
        ui.onNodeWithText("١٣٠٪").assertExists()
        ui.onNodeWithText("داكن").assertIsSelected()
        ui.onNodeWithContentDescription("المظهر الفاتح").assertExists()
    }
}

/*
 * Draws the launch flow: a timed splash animation, a paged first-run tour, and a one-time "what's
 * new" dialog, all reading from and reporting back to AppViewModel. The splash derives every
 * element's progress from one 0-to-1 timeline value, so all its parts stay in step. The tour's
 * pages pair text with a DrawScope lambda that is passed straight to a Canvas. Private DrawScope
 * helpers paint those illustrations using only proportions of the canvas size, so they scale to
 * any square. One private colour palette is shared by the splash and all the illustrations.
 */
package cloud.selrazo.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.Api
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.state.AppViewModel
import kotlinx.coroutines.launch

/**
 * Palette shared by the splash screen and every tour illustration below.
 */
private val Navy = Color(0xFF0E2F38)
private val NavyDeep = Color(0xFF081D24)
private val Gold = Color(0xFFC9A24B)
private val Paper = Color(0xFFF7F1E6)
private val Ink = Color(0xFF2B2117)
private val PaperLine = Color(0xFFE3D5BB)
private val Highlight = Color(0xFFFBEEC4)

/**
 * The art lambda runs with the receiver of the page's Canvas, so it draws in that canvas's own
 * size.
 */
private class TourPage(
    val title: String,
    val body: String,
    val art: DrawScope.() -> Unit,
)

/**
 * List order is pager order; the list size sets both the pager's page count and the number of
 * indicator dots.
 */
private val PAGES = listOf(
    TourPage(
        "ابحث في المكتبة كلّها",
        "كلمة أو عبارة أو شرط (AND، OR، -كلمة): النتائج نفسها التي يعطيها برنامج سطح المكتب والموقع، بالمجلدات نفسها.",
        { artSearch() },
    ),
    TourPage(
        "اقرأ، وحدّد ما تريد",
        "حدّد أي جزء من النص بإصبعك فتظهر «نسخ» و«حفظ». ما تحفظه يذهب إلى حسابك، لا إلى الهاتف وحده.",
        { artReader() },
    ),
    TourPage(
        "اسأل المساعد",
        "يحلّل سؤالك ويبحث بعدة طرق معاً، ثم يجيب من الوثائق فقط، مع رقم المصدر بعد كل معلومة: اضغطه ليفتح موضعه في القارئ.",
        { artAssistant() },
    ),
    TourPage(
        "حساب واحد في كل مكان",
        "محفوظاتك ومحادثاتك في حسابك: البرنامج والموقع وهذا التطبيق يرونها معاً، بالحساب نفسه.",
        { artAccount() },
    ),
)

/**
 * Each entry is rendered as its own Text line in WhatsNewDialog.
 */
private val WHATS_NEW = listOf(
    "شاشة افتتاحية بشعار المكتبة عند كل فتح.",
    "جولة تعريفية في أول فتح، وتبقى متاحة من «ملفي الشخصي».",
    "هذه البطاقة: ما الجديد، مرة واحدة بعد كل تحديث.",
)

@Composable
fun SplashScreen(model: AppViewModel) {
    // The timeline runs from 0 to 1 over SPLASH_MILLIS with linear easing; LaunchedEffect(Unit)
    // starts it once when the splash enters composition.
    val timeline = remember { Animatable(0f) }
    LaunchedEffect(Unit) { timeline.animateTo(1f, tween(AppViewModel.SPLASH_MILLIS.toInt(), easing = LinearEasing)) }
    // Reading value here makes the splash recompose on every animation frame.
    val t = timeline.value
    // Each element animates during its own slice of the shared timeline.
    val ringDraw = ((t - 0.04f) / 0.30f).coerceIn(0f, 1f)
    // The dot grows from t = 0.30 to 0.42, e.g. t = 0.36 gives (0.06 / 0.12) = 0.5; the ring runs
    // 0.04 to 0.34 and the wordmark 0.40 to 0.55.
    val dotLand = ((t - 0.30f) / 0.12f).coerceIn(0f, 1f)
    val wordmark = ((t - 0.40f) / 0.15f).coerceIn(0f, 1f)
    // Before 0.45 and after 0.80 the text depends only on time; in between, a null user is checked
    // before status, so with no user the status is ignored.
    val message = when {
        t < 0.45f -> "جارٍ تهيئة التطبيق…"
        t < 0.80f -> when {
            model.user == null -> "جارٍ التحضير لتسجيل الدخول…"
            model.status != null -> "اتصلنا بالمكتبة."
            else -> "جارٍ الاتصال بالمكتبة…"
        }
        else -> "كل شيء جاهز."
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Navy),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(horizontal = 32.dp),
        ) {
            Canvas(modifier = Modifier.size(150.dp)) {
                // With d = 300 px the stroke is 31.5 px and inset 15.75 + 18 = 33.75 px, so the
                // whole round-capped stroke stays inside the canvas with a margin.
                val d = minOf(size.width, size.height)
                val stroke = d * 0.105f
                val inset = stroke / 2f + d * 0.06f
                // The arc sweeps at most 290°, leaving a 70° gap at its fullest.
                drawArc(
                    Paper,
                    startAngle = -55f,
                    sweepAngle = 290f * ringDraw,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - inset * 2f, size.height - inset * 2f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // The dot's radius grows from 0 to 11% of the canvas side as dotLand goes from 0
                // to 1.
                drawCircle(Gold, radius = d * 0.11f * dotLand, center = center)
            }
            Spacer(Modifier.height(26.dp))
            // The title fades in and scales from 0.92 to 1.0 with the same wordmark progress.
            Text(
                "نهج الولاية",
                color = Paper,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.alpha(wordmark).scale(0.92f + 0.08f * wordmark),
            )
            Text(
                "مكتبة البحث والقراءة",
                color = Gold,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.alpha(wordmark),
            )
            Spacer(Modifier.height(44.dp))
            Text(
                message,
                color = Paper.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.alpha(wordmark),
            )
            Spacer(Modifier.height(12.dp))
            // The track fades in with the wordmark, while the fill's width follows the raw
            // timeline and reaches full width as the animation ends.
            Box(
                Modifier.width(180.dp).height(4.dp).clip(CircleShape)
                    .background(Paper.copy(alpha = 0.18f)).alpha(wordmark),
            ) {
                Box(Modifier.fillMaxWidth(t).height(4.dp).background(Gold, CircleShape))
            }
        }
        // Aligned to the bottom of the outer Box, outside the centred Column; systemBarsPadding
        // keeps it clear of the system bars.
        Text(
            "الإصدار ${arNum(Api.APP_VERSION)}",
            color = Paper.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.align(Alignment.BottomCenter).systemBarsPadding().padding(bottom = 24.dp),
        )
    }
}

@Composable
fun OnboardingScreen(model: AppViewModel) {
    val pager = rememberPagerState(pageCount = { PAGES.size })
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from the pager's current page, and drives the Skip button
    // and the main button's label and action.
    val last = pager.currentPage == PAGES.lastIndex
    // While the tour is shown, system back ends the tour instead of stepping back through pages.
    BackHandler { model.finishTour() }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background).systemBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                BrandMark(32)
                Spacer(Modifier.width(8.dp))
                Text("نهج الولاية", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.weight(1f))
            // Skip is hidden on the last page, where the main button already finishes the tour.
            if (!last) TextButton(onClick = { model.finishTour() }) { Text("تخطّي") }
        }
        // weight(1f) gives the pager all height left over after the header, dots and button.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            val page = PAGES[index]
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A square art area; the 24 dp padding shrinks the canvas so illustrations sit
                // inset from the rounded edges.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(24.dp),
                ) {
                    Canvas(Modifier.fillMaxSize(), onDraw = page.art)
                }
                Spacer(Modifier.height(24.dp))
                Text(page.title, style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                Text(page.body, style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
        ) {
            PAGES.indices.forEach { i ->
                val current = i == pager.currentPage
                // The current page's dot is drawn wider (22 dp vs 8 dp) rather than in a different
                // shape.
                Box(
                    Modifier.padding(horizontal = 4.dp).height(8.dp)
                        .width(if (current) 22.dp else 8.dp)
                        .background(
                            if (current) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant,
                            CircleShape,
                        ),
                )
            }
        }
        Box(Modifier.padding(horizontal = 24.dp).padding(bottom = 20.dp)) {
            Button(
                onClick = { if (last) model.finishTour() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = fieldShape,
            ) { Text(if (last) "ابدأ" else "التالي") }
        }
    }
}

@Composable
fun WhatsNewDialog(model: AppViewModel) {
    // Tapping outside, pressing back and the confirm button all call dismissWhatsNew, so every way
    // of closing counts as dismissal.
    AlertDialog(
        onDismissRequest = model::dismissWhatsNew,
        confirmButton = { TextButton(onClick = model::dismissWhatsNew) { Text("حسناً") } },
        title = { Text("ما الجديد") },
        text = { Column { WHATS_NEW.forEach { Text(it) } } },
    )
}

private fun DrawScope.paperSheet(left: Float, top: Float, width: Float, height: Float, corner: Float) {
    // The shadow is drawn first, offset right by a quarter and down by half the corner radius, so
    // the sheet drawn next covers all but that edge.
    drawRoundRect(
        Color(0x22000000),
        topLeft = Offset(left + corner * 0.25f, top + corner * 0.5f),
        size = Size(width, height), cornerRadius = CornerRadius(corner),
    )
    drawRoundRect(Paper, Offset(left, top), Size(width, height), CornerRadius(corner))
    // The outline's stroke width is 12% of the corner radius.
    drawRoundRect(
        PaperLine, Offset(left, top), Size(width, height), CornerRadius(corner),
        style = Stroke(corner * 0.12f),
    )
}

// Lines are right-aligned, like right-to-left text.
private fun DrawScope.textLines(left: Float, top: Float, width: Float, gap: Float,
                                lengths: List<Float>, highlightIndex: Int = -1) {
    // Bar thickness is 42% of the line gap, leaving space between rows.
    val thick = gap * 0.42f
    lengths.forEachIndexed { i, fraction ->
        val y = top + i * gap
        // The highlight band is painted before the bar so it lies behind it; it spans the full
        // width and extends 0.4 × thick above and below the bar. The default of -1 never matches
        // an index, so no line is highlighted.
        if (i == highlightIndex) {
            drawRoundRect(Highlight, Offset(left, y - thick * 0.4f), Size(width, thick * 1.8f),
                cornerRadius = CornerRadius(thick))
        }
        // Each fraction is a share of the width anchored at the right edge: width 100 and fraction
        // 0.7 start the bar at left + 30 with length 70.
        drawRoundRect(
            if (i == highlightIndex) Color(0xFF6B4D12) else Color(0xFF9C8E77),
            Offset(left + width * (1 - fraction), y), Size(width * fraction, thick),
            cornerRadius = CornerRadius(thick / 2),
        )
    }
}

private fun DrawScope.artSearch() {
    val w = size.width; val h = size.height
    paperSheet(w * 0.12f, h * 0.10f, w * 0.76f, h * 0.80f, w * 0.05f)
    // Index 2 marks the third line as highlighted.
    textLines(w * 0.22f, h * 0.24f, w * 0.56f, h * 0.11f, listOf(0.90f, 0.70f, 1.00f, 0.60f, 0.85f), 2)
    val glass = Offset(w * 0.30f, h * 0.47f)
    val radius = w * 0.13f
    drawCircle(Navy.copy(alpha = 0.10f), radius * 0.92f, glass)
    drawCircle(Navy, radius, glass, style = Stroke(w * 0.035f))
    // The handle runs down-left at 45° from 0.72 to 1.45 radii along each axis; 0.72 × √2 ≈ 1.02
    // radii, so it starts just outside the lens ring.
    drawLine(Navy, Offset(glass.x - radius * 0.72f, glass.y + radius * 0.72f),
        Offset(glass.x - radius * 1.45f, glass.y + radius * 1.45f), strokeWidth = w * 0.045f,
        cap = StrokeCap.Round)
    drawCircle(Gold, w * 0.035f, Offset(glass.x + radius * 0.35f, glass.y - radius * 0.35f))
}

private fun DrawScope.artReader() {
    val w = size.width; val h = size.height
    paperSheet(w * 0.10f, h * 0.06f, w * 0.80f, h * 0.88f, w * 0.05f)
    textLines(w * 0.20f, h * 0.20f, w * 0.60f, h * 0.10f, listOf(0.95f, 0.80f, 1.00f, 0.90f, 0.70f, 0.85f), 2)
    // Derived from textLines' arguments below: top 0.20h plus two gaps of 0.10h lands on the third
    // (highlighted) line, plus a small offset.
    val selectTop = h * 0.20f + 2 * h * 0.10f + h * 0.02f
    val selectHeight = h * 0.05f
    // The handles sit at x = 0.20w and 0.80w, the left and right ends of the 0.60w-wide text
    // block.
    drawCircle(Gold, w * 0.03f, Offset(w * 0.80f, selectTop + selectHeight))
    drawCircle(Gold, w * 0.03f, Offset(w * 0.20f, selectTop + selectHeight))
    // The pill spans y 0.27h to 0.355h; its two dots at 0.312h sit near its vertical middle and at
    // x 0.42w and 0.58w, symmetric about its centre at 0.50w.
    drawRoundRect(Navy, Offset(w * 0.34f, h * 0.27f), Size(w * 0.32f, h * 0.085f), CornerRadius(h * 0.03f))
    drawCircle(Paper, w * 0.018f, Offset(w * 0.42f, h * 0.312f))
    drawCircle(Gold, w * 0.018f, Offset(w * 0.58f, h * 0.312f))
}

private fun DrawScope.artAssistant() {
    val w = size.width; val h = size.height
    drawRoundRect(Highlight, Offset(w * 0.30f, h * 0.10f), Size(w * 0.60f, h * 0.22f),
        CornerRadius(w * 0.06f))
    textLines(w * 0.36f, h * 0.17f, w * 0.48f, h * 0.08f, listOf(1.00f, 0.55f))
    // The card's shadow is drawn by hand like paperSheet, offset by 0.01w and 0.01h.
    drawRoundRect(Color(0x22000000), Offset(w * 0.11f, h * 0.41f), Size(w * 0.70f, h * 0.46f),
        CornerRadius(w * 0.06f))
    drawRoundRect(Paper, Offset(w * 0.10f, h * 0.40f), Size(w * 0.70f, h * 0.46f),
        CornerRadius(w * 0.06f))
    drawRoundRect(PaperLine, Offset(w * 0.10f, h * 0.40f), Size(w * 0.70f, h * 0.46f),
        CornerRadius(w * 0.06f), style = Stroke(w * 0.006f))
    textLines(w * 0.16f, h * 0.48f, w * 0.58f, h * 0.085f, listOf(0.92f, 1.00f, 0.75f, 0.60f))
    // The markers line up with answer lines: the first y, 0.48h + 0.085h = 0.565h, is line index
    // 1, and 0.48h + 3 × 0.085h = 0.735h is index 3.
    drawCircle(Navy, w * 0.035f, Offset(w * 0.20f, h * 0.565f))
    drawCircle(Gold, w * 0.014f, Offset(w * 0.20f, h * 0.565f))
    drawCircle(Navy, w * 0.035f, Offset(w * 0.24f, h * 0.735f))
    drawCircle(Gold, w * 0.014f, Offset(w * 0.24f, h * 0.735f))
    // A ringed gold disc overlapping the card's top-right corner.
    drawCircle(Gold, w * 0.05f, Offset(w * 0.86f, h * 0.44f))
    drawCircle(Navy, w * 0.05f, Offset(w * 0.86f, h * 0.44f), style = Stroke(w * 0.012f))
}

private fun DrawScope.artAccount() {
    val w = size.width; val h = size.height
    val key = Offset(w * 0.42f, h * 0.80f)
    val head = w * 0.10f
    // Both lines end at key, so the circle drawn over key later hides their ends.
    drawLine(Gold, Offset(w * 0.33f, h * 0.56f), key,
        strokeWidth = w * 0.012f, cap = StrokeCap.Round)
    drawLine(Gold, Offset(w * 0.78f, h * 0.72f), key,
        strokeWidth = w * 0.012f, cap = StrokeCap.Round)
    // The frame, inner panel and base bar on the left are layered in order; the panel is inset
    // 0.03w/0.03h from the frame.
    drawRoundRect(Navy, Offset(w * 0.08f, h * 0.22f), Size(w * 0.50f, h * 0.34f), CornerRadius(w * 0.02f))
    drawRoundRect(Paper, Offset(w * 0.11f, h * 0.25f), Size(w * 0.44f, h * 0.28f), CornerRadius(w * 0.01f))
    drawRoundRect(Navy, Offset(w * 0.03f, h * 0.56f), Size(w * 0.60f, h * 0.035f), CornerRadius(w * 0.015f))
    textLines(w * 0.16f, h * 0.31f, w * 0.34f, h * 0.06f, listOf(0.80f, 1.00f, 0.60f))
    // The right-hand frame and its inset panel, with its own text lines drawn on top.
    drawRoundRect(Navy, Offset(w * 0.66f, h * 0.30f), Size(w * 0.24f, h * 0.44f), CornerRadius(w * 0.04f))
    drawRoundRect(Paper, Offset(w * 0.685f, h * 0.335f), Size(w * 0.21f, h * 0.37f), CornerRadius(w * 0.025f))
    textLines(w * 0.715f, h * 0.40f, w * 0.15f, h * 0.06f, listOf(0.90f, 0.60f, 1.00f, 0.70f))
    // The circle is filled before its outline so the lines beneath are hidden inside it.
    drawCircle(Paper, head, key)
    drawCircle(Navy, head, key, style = Stroke(w * 0.014f))
    drawLine(Navy, Offset(key.x - head, key.y), Offset(key.x + head, key.y), strokeWidth = w * 0.012f)
    // Both arcs use one bounding box 0.9 × head wide and 2 × head tall centred on key; the 90°
    // start draws the left half and the -90° start the right half, together forming a vertical
    // ellipse.
    drawArc(Navy, startAngle = 90f, sweepAngle = 180f, useCenter = false,
        topLeft = Offset(key.x - head * 0.45f, key.y - head), size = Size(head * 0.9f, head * 2f),
        style = Stroke(w * 0.012f))
    drawArc(Navy, startAngle = -90f, sweepAngle = 180f, useCenter = false,
        topLeft = Offset(key.x - head * 0.45f, key.y - head), size = Size(head * 0.9f, head * 2f),
        style = Stroke(w * 0.012f))
    // The gold dot is drawn last so it sits over the centre of every shape beneath.
    drawCircle(Gold, w * 0.040f, key)
}

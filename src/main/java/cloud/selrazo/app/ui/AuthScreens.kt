/*
 * Renders every sign-in, sign-up and password-reset step from one composable driven by the model's
 * authStep. Each step picks a heading, a subtitle and a set of fields, and its buttons and
 * keyboard actions call the matching model method. Typed text lives in local Compose state, while
 * busy, error, notice, email and signup data are read from the model on each recomposition. A step
 * change clears the code, the passwords and the local error, and the system back button returns to
 * Login from any other step. The private field composables clean input on every edit by trimming,
 * filtering digits and capping length.
 */
package cloud.selrazo.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import cloud.selrazo.app.data.arNum
import cloud.selrazo.app.state.AppViewModel
import cloud.selrazo.app.state.AuthStep

// الدول تُقدَّم كاقتراح؛ يمكن كتابة أي دولة أخرى يدوياً في الحقل.
val COUNTRIES = listOf(
    "إيران", "أفغانستان", "ألمانيا", "الولايات المتحدة", "الإمارات العربية المتحدة",
    "المملكة المتحدة", "تركيا", "كندا", "أستراليا", "فرنسا",
    "هولندا", "السويد", "النرويج", "الدنمارك", "فنلندا", "سويسرا",
    "النمسا", "إيطاليا", "إسبانيا", "البرتغال", "بلجيكا", "أيرلندا",
    "بولندا", "التشيك", "المجر", "رومانيا", "بلغاريا", "اليونان",
    "روسيا", "أوكرانيا", "أرمينيا", "أذربيجان", "جورجيا",
    "العراق", "سوريا", "لبنان", "الأردن", "فلسطين", "السعودية",
    "قطر", "البحرين", "الكويت", "عُمان", "اليمن",
    "باكستان", "الهند", "بنغلاديش", "الصين", "اليابان", "كوريا الجنوبية",
    "إندونيسيا", "ماليزيا", "سنغافورة", "تايلاند", "الفلبين", "فيتنام",
    "البرازيل", "المكسيك", "الأرجنتين", "تشيلي", "كولومبيا",
    "جنوب أفريقيا", "مصر", "المغرب", "تونس", "الجزائر",
    "أخرى",
)

/**
 * شاشة الدخول والتسجيل. كل تدفق مقسَّم إلى «خطوات»، وزر الرجوع يعيد إلى
 * شاشة الدخول من أي خطوة أخرى.
 */
@Composable
fun AuthScreen(model: AppViewModel) {
    // Captured for openInBrowser, which needs a Context to start an activity.
    val context = LocalContext.current
    val step = model.authStep
    // Seeded from model.authEmail only on first composition. rememberSaveable keeps typed text
    // when the activity is recreated, and later model values arrive only through the step effect
    // below.
    var email by rememberSaveable { mutableStateOf(model.authEmail) }
    // Both password fields use plain remember, so unlike the saveable fields they are empty again
    // after the activity is recreated.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var country by rememberSaveable { mutableStateOf("") }
    // A validation message produced on this screen. While it is set, it replaces model.authError
    // in the display.
    var localError by rememberSaveable { mutableStateOf<String?>(null) }

    // عند تغيّر الخطوة ننظّف الحقول والخطأ، ونأخذ البريد الإلكتروني من
    // النموذج إن لم يكن فارغاً.
    var shownStep by rememberSaveable { mutableStateOf(step) }
    // Keyed on step, so it runs on first composition and on every later step change. Because
    // shownStep is saveable, after recreation it already equals step, and the restored code, name
    // and email are not wiped.
    LaunchedEffect(step) {
        if (step != shownStep) {
            shownStep = step
            localError = null
            code = ""
            password = ""
            confirm = ""
            // A blank model email leaves whatever the user typed in place. A non-blank one
            // overwrites it.
            if (model.authEmail.isNotBlank()) email = model.authEmail
        }
    }
    // زر الرجوع في الأندرويد يعيد إلى شاشة الدخول من أي خطوة أخرى.
    BackHandler(enabled = step != AuthStep.Login) {
        // The handler is enabled only off the Login step. On Login, back presses pass to the next
        // handler in the back stack.
        model.showAuth(AuthStep.Login)
    }

    // startActivity throws when no app can handle the URL (ActivityNotFoundException). runCatching
    // turns that into false instead of a crash. browserSignIn receives this function, and the
    // retry button below ignores its result.
    val openInBrowser: (String) -> Boolean = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))); true }
            .getOrDefault(false)
    }

    // The local message wins over the model's error. A server error stays hidden until localError
    // is cleared by a passing press or a step change.
    val error = localError ?: model.authError
    val busy = model.authBusy

    // التمرير يُبقي كل الحقول في المتناول حين تظهر لوحة المفاتيح.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Caps the form at 460 dp wide, and the outer column centres it horizontally on wide
        // screens.
        Column(
            modifier = Modifier.widthIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // العنوان والوصف يتغيران مع كل خطوة.
            val (heading, subtitle) = when (step) {
                AuthStep.Login -> "مرحباً بعودتك" to
                    "حساب واحد لبرنامج سطح المكتب والموقع وهذا التطبيق؛ ملفاتك المحفوظة معك أينما دخلت."
                AuthStep.SignupEmail -> "مساحة جديدة لبحثك" to
                    "اكتب بريدك الإلكتروني لنرسل إليه رمز التحقق."
                // When signup is null, the address shows empty and the validity falls back to 15
                // minutes. The number is passed through arNum before display.
                AuthStep.SignupCode -> "تحقّق من بريدك" to
                    "أرسلنا رمزاً من ستة أرقام إلى ${model.signup?.email ?: ""}، صالحاً ${arNum(model.signup?.expiresMinutes ?: 15)} دقيقة. " +
                    "إن لم تجده في «البريد الوارد» فافتح مجلد «الرسائل غير المرغوب فيها» (Spam)."
                AuthStep.SignupDetails -> "أكمل إنشاء حسابك" to
                    "اختر اسماً يظهر في حسابك وكلمة مرور."
                AuthStep.ForgotEmail -> "استعد الوصول إلى حسابك" to
                    "اكتب بريد حسابك لنرسل إليه رمزاً لتغيير كلمة المرور."
                AuthStep.ForgotReset -> "كلمة مرور جديدة" to
                    "اكتب الرمز الذي وصل إلى ${model.authEmail} ثم كلمة المرور الجديدة. " +
                    "إن لم تجده في «البريد الوارد» فافتح مجلد «الرسائل غير المرغوب فيها» (Spam)."
                AuthStep.Browser -> "أكمل الدخول في المتصفح" to
                    "فتحنا صفحة الحساب في المتصفح. سجّل الدخول هناك (بحساب Google أو بالبريد) ثم عُد إلى التطبيق؛ سيُفتح حسابك هنا تلقائياً."
            }
            // Brand mark, heading and subtitle are shown the same way on every step.
            BrandMark(64)
            Text(heading, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The notice and the error each appear only when non-null, and both can show at once.
            model.authNotice?.let { Notice(it) }
            error?.let { Notice(it, isError = true) }

            when (step) {
                AuthStep.Login -> {
                    EmailField(email, { email = it }, ImeAction.Next)
                    PasswordField(password, { password = it }, "كلمة المرور", ImeAction.Done) {
                        // The keyboard Done action does not respect the button's enabled flag, so
                        // it repeats the same non-blank email and non-empty password check before
                        // calling login.
                        if (email.isNotBlank() && password.isNotEmpty()) model.login(email, password)
                    }
                    // The button stays disabled until both fields have content. An empty email or
                    // password never reaches login.
                    PrimaryAction("دخول", enabled = email.isNotBlank() && password.isNotEmpty(), busy = busy) {
                        model.login(email, password)
                    }
                    // This is the only button on the Login step disabled while busy. It hands
                    // openInBrowser to browserSignIn.
                    OutlinedButton(
                        onClick = { model.browserSignIn(openInBrowser) },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = fieldShape,
                    ) { Text("المتابعة بحساب Google") }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = { model.showAuth(AuthStep.SignupEmail) }) { Text("إنشاء حساب جديد") }
                        // Unlike the sign-up link, this passes the current email along with the
                        // step.
                        TextButton(onClick = { model.showAuth(AuthStep.ForgotEmail, email) }) { Text("نسيت كلمة المرور؟") }
                    }
                }

                AuthStep.SignupEmail -> {
                    EmailField(email, { email = it }, ImeAction.Done) {
                        // The same non-blank guard as the button below, since Done bypasses the
                        // enabled flag.
                        if (email.isNotBlank()) model.signupStart(email)
                    }
                    PrimaryAction("أرسل رمز التحقق", enabled = email.isNotBlank(), busy = busy) {
                        model.signupStart(email)
                    }
                    TextButton(onClick = { model.showAuth(AuthStep.Login) }) { Text("لديّ حساب بالفعل") }
                }

                AuthStep.SignupCode -> {
                    // Done submits only when exactly six digits are present, matching the button's
                    // rule. CodeField already stops input beyond six digits.
                    CodeField(code, { code = it }) { if (code.length == 6) model.signupVerify(code) }
                    PrimaryAction("تحقّق", enabled = code.length == 6, busy = busy) { model.signupVerify(code) }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Resend is disabled while busy. Changing the email returns to
                        // SignupEmail, where the step effect clears the code.
                        TextButton(onClick = { model.signupResend() }, enabled = !busy) { Text("أرسل الرمز مجدداً") }
                        TextButton(onClick = { model.showAuth(AuthStep.SignupEmail) }) { Text("تغيير البريد") }
                    }
                }

                AuthStep.SignupDetails -> {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { if (it.length <= 80) name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("الاسم المعروض") },
                        shape = fieldShape,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    )
                    // Country is optional here. Nothing below checks it, so an empty or free-text
                    // value is passed on as is.
                    CountryField(country, { country = it }, COUNTRIES)
                    PasswordField(password, { password = it }, "كلمة المرور (٨ أحرف على الأقل)", ImeAction.Next)
                    PasswordField(confirm, { confirm = it }, "تأكيد كلمة المرور", ImeAction.Done)
                    // The button only needs a trimmed name of at least two characters and a
                    // non-empty password. Password length and the match with confirm are checked
                    // on press.
                    PrimaryAction(
                        "إنشاء الحساب",
                        enabled = name.trim().length >= 2 && password.isNotEmpty(),
                        busy = busy,
                    ) {
                        // The checks run in order, so a short password reports the length error
                        // even when confirm also differs. For example, password "abc" with confirm
                        // "xyz" gives the 8-character message. A passing press sets localError
                        // back to null.
                        localError = when {
                            password.length < 8 -> "يجب ألا تقل كلمة المرور عن ٨ أحرف."
                            password != confirm -> "كلمتا المرور غير متطابقتين."
                            else -> null
                        }
                        // signupComplete is called only when both checks pass. The name goes
                        // through as typed, including any surrounding spaces.
                        if (localError == null) model.signupComplete(name, country, password)
                    }
                    TextButton(onClick = { model.showAuth(AuthStep.Login) }) { Text("لديّ حساب بالفعل") }
                }

                AuthStep.ForgotEmail -> {
                    EmailField(email, { email = it }, ImeAction.Done) {
                        if (email.isNotBlank()) model.forgotStart(email)
                    }
                    PrimaryAction("أرسل الرمز", enabled = email.isNotBlank(), busy = busy) {
                        model.forgotStart(email)
                    }
                    TextButton(onClick = { model.showAuth(AuthStep.Login) }) { Text("رجوع لتسجيل الدخول") }
                }

                AuthStep.ForgotReset -> {
                    // No onDone is given, so the keyboard Done key does nothing on this step, and
                    // submission goes only through the button.
                    CodeField(code, { code = it })
                    PasswordField(password, { password = it }, "كلمة المرور الجديدة", ImeAction.Next)
                    PasswordField(confirm, { confirm = it }, "تأكيد كلمة المرور", ImeAction.Done)
                    PrimaryAction(
                        "غيّر كلمة المرور",
                        enabled = code.length == 6 && password.isNotEmpty(),
                        busy = busy,
                    ) {
                        // The same two checks and the same order as in sign-up. For example, a
                        // 10-character password with a different confirm yields the mismatch
                        // message.
                        localError = when {
                            password.length < 8 -> "يجب ألا تقل كلمة المرور عن ٨ أحرف."
                            password != confirm -> "كلمتا المرور غير متطابقتين."
                            else -> null
                        }
                        // Only the code and the new password go to the model. The email is
                        // whatever the model already holds from forgotStart.
                        if (localError == null) model.forgotComplete(code, password)
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This returns to the email step rather than resending directly. The step
                        // effect clears the code and passwords there, and the email field is
                        // refilled from model.authEmail when that is non-blank.
                        TextButton(onClick = { model.showAuth(AuthStep.ForgotEmail) }) { Text("أرسل الرمز مجدداً") }
                        TextButton(onClick = { model.showAuth(AuthStep.Login) }) { Text("رجوع لتسجيل الدخول") }
                    }
                }

                AuthStep.Browser -> {
                    // The spinner and text are static and shown for as long as the step is
                    // Browser. This screen itself does not check whether sign-in has finished.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                        Text("بانتظار إتمام الدخول…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // إعادة فتح صفحة الدخول في المتصفح بيد المستخدم.
                    model.deviceFlow?.let { flow ->
                        OutlinedButton(
                            onClick = { openInBrowser(flow.url) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            shape = fieldShape,
                        ) { Text("الفتح في المتصفح مرة أخرى") }
                    }
                    // Cancel calls showAuth(Login), the same call the system back button makes.
                    TextButton(onClick = { model.showAuth(AuthStep.Login) }) { Text("إلغاء") }
                }
            }

            // The footer sits below every step's controls, inside the width-capped column.
            Spacer(Modifier.height(8.dp))
            Text("نهج الولاية", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Single-line email input shared by the Login, SignupEmail and ForgotEmail steps. onDone defaults
 * to a no-op.
 */
@Composable
private fun EmailField(
    value: String,
    onChange: (String) -> Unit,
    action: ImeAction,
    onDone: () -> Unit = {},
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.trim()) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("البريد الإلكتروني") },
        singleLine = true,
        shape = fieldShape,
        // الواجهة عربية والعناوين لاتينية، فنفرض اتجاه النص من اليسار.
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            textDirection = TextDirection.Ltr, textAlign = TextAlign.Left),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = action,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * Six-digit code input used by SignupCode, and by ForgotReset without onDone.
 */
@Composable
private fun CodeField(
    value: String,
    onChange: (String) -> Unit,
    onDone: () -> Unit = {},
) {
    // Each edit keeps only ASCII digits 0 to 9 and then the first six of them, so "12a34567"
    // becomes "123456". Arabic-Indic digits are removed like any other non-digit character.
    OutlinedTextField(
        value = value,
        onValueChange = { text -> onChange(text.filter { it in '0'..'9' }.take(6)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("رمز التحقق (٦ أرقام)") },
        singleLine = true,
        shape = fieldShape,
        textStyle = MaterialTheme.typography.headlineSmall.copy(
            textDirection = TextDirection.Ltr, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * Masked password input with a text toggle that reveals it. It is public, so other screens can
 * reuse it.
 */
@Composable
fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    action: ImeAction,
    onDone: () -> Unit = {},
) {
    // Each field instance has its own visibility flag, and the flag survives recreation. On the
    // sign-up step, showing the password does not reveal the confirm field.
    var visible by rememberSaveable { mutableStateOf(false) }
    // An edit longer than 128 characters is rejected whole, so an over-long paste leaves the
    // previous value unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 128) onChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        shape = fieldShape,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The button label names the action it performs: it reads the hide label while the
                // text is visible and the show label while masked.
                Text(if (visible) "إخفاء" else "إظهار")
            }
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = action,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * حقل الدولة: يُكتب يدوياً، أو تُختار الدولة من قائمة الاقتراحات في نافذة.
 */
@Composable
fun CountryField(value: String, onChange: (String) -> Unit, countries: List<String>) {
    // The dialog's open state is saveable, so a list left open reopens after recreation.
    var open by rememberSaveable { mutableStateOf(false) }
    // Typed text is capped at 100 characters by rejecting the whole edit, the same approach the
    // name and password fields use.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 100) onChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("الدولة") },
        singleLine = true,
        shape = fieldShape,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        trailingIcon = {
            if (countries.isNotEmpty()) {
                // The dropdown button appears only when there are suggestions. With an empty list,
                // the field is plain free text.
                IconButton(onClick = { open = true }) {
                    Text("⌄", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    )
    if (open) {
        // Tapping outside the dialog and the close button both just set open to false, leaving the
        // field value unchanged.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("إغلاق") } },
            title = { Text("الدولة") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Items render lazily, and the list is limited to 420 dp tall so long lists
                    // scroll inside the dialog.
                    items(countries) { item ->
                        Text(
                            item,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Picking an item replaces the typed text entirely and skips
                                    // the 100-character check used for typing, then closes the
                                    // dialog.
                                    onChange(item)
                                    open = false
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }
}

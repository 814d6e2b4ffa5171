/*
 * Fixed Arabic noun lists for count labels, each holding four forms in the slot order given on the
 * object.
 */
package cloud.selrazo.app.data

/** Arabic noun forms for counts: singular, dual, plural, accusative singular. */
object Forms {
    /**
     * Any new list should supply all four forms in this same slot order.
     */
    val FILE = listOf("ملف واحد", "ملفان", "ملفات", "ملفاً")
    val TEXT = listOf("نص واحد", "نصّان", "نصوص", "نصاً")
    val PASSAGE = listOf("مقطع واحد", "مقطعان", "مقاطع", "مقطعاً")
    val SAVED = listOf("نص محفوظ واحد", "نصّان محفوظان", "نصوص محفوظة", "نصّاً محفوظاً")
    val WORD = listOf("كلمة واحدة", "كلمتان", "كلمات", "كلمة")
    val MINUTE = listOf("دقيقة واحدة", "دقيقتان", "دقائق", "دقيقة")
    val FOLDER = listOf("مجلد واحد", "مجلدان", "مجلدات", "مجلداً")
    val RESULT = listOf("موضع واحد", "موضعان", "مواضع", "موضعاً")
    val QUESTION = listOf("سؤال واحد", "سؤالان", "أسئلة", "سؤالاً")
}

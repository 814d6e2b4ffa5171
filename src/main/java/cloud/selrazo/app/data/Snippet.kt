package cloud.selrazo.app.data

/** قطعة بمحيطها: موضعها في نصّ الوثيقة، ونصّها، وموضع التطابق فيها (-1 إن لم يوجد). */
data class Snippet(
    val offset: Int,
    val text: String,
    val match: Int,
)

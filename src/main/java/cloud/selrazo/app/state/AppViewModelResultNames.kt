package cloud.selrazo.app.state

/**
 * يجلب الأسماء المطابقة للاستعلام المُرسَل داخل مجلد النطاق مع استثناء
 * الأسماء المستبعدة، ثم يسلّمها نصاً واحداً بسطر لكلّ اسم.
 */
internal suspend fun AppViewModel.resultNames(done: (String) -> Unit) {
    val list = api.searchNames(submitted, scopeFolder, excluded.toList())
    // One name per line; an empty result list yields an empty string.
    done(list.joinToString("\n"))
}

package app.session

/**
 * Data-class equality compares all four fields, logos included.
 */
data class Channel(
    val name: String,
    val streamUrl: String,
    val logoResId: Int = 0,   // 0 = sin logo propio; se busca por nombre
    val logoUrl: String? = null // Si está presente, se carga por URL. Tiene prioridad sobre logoResId.
)

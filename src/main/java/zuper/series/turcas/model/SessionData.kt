/*
 * Like Session, but reference is nullable and defaults to null, and isMain defaults to false.
 */
package zuper.series.turcas.model

data class SessionData(
    val type: String,
    val content: String,
    val reference: String? = null,
    val name: String = "",
    val isMain: Boolean = false
)

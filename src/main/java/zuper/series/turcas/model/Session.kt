/*
 * An immutable pair of type and content with a reference that callers may omit.
 */
package zuper.series.turcas.model

data class Session(
    val type: String,
    val content: String,
    val reference: String = ""
)

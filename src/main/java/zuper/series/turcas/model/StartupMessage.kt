/*
 * A startup message value; showDontShowAgain, enabled and active all default to true.
 */
package zuper.series.turcas.model

data class StartupMessage(
    val id: Int,
    val title: String,
    val message: String,
    val showDontShowAgain: Boolean = true,
    val enabled: Boolean = true,
    val active: Boolean = true
)

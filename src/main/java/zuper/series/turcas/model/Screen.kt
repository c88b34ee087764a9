/*
 * A closed set of screen states, so a when over Screen can cover every case without an else
 * branch.
 */
package zuper.series.turcas.model

// ══════════════════════════════════════════════════════════════════════
// States
// ══════════════════════════════════════════════════════════════════════

sealed class Screen {
    object Loading : Screen()
    object Main    : Screen()
    object Loaded  : Screen()
    data class Error(val message: String) : Screen()
}

/*
 * One sidebar entry held as three plain strings, all required, with no defaults.
 */
package zuper.series.turcas.model

data class SidebarItem(
    val title   : String,
    val type    : String,
    val content : String
)

/*
 * Holds one menu entry as an immutable value; position defaults to 0 and isActive to true when
 * omitted.
 */
package zuper.series.turcas.model

data class MenuItem(
    val id: Int,
    val type: MenuType,
    val name: String,
    val imageUrl: String,
    val actionType: ActionType,
    val actionValue: String,
    val position: Int = 0,
    val isActive: Boolean = true
) {
    enum class MenuType {
        LOGO, ICON
    }
    
    enum class ActionType {
        URL,
        REFERENCE,
        FUNCTION,
        EXTERNAL
    }
}

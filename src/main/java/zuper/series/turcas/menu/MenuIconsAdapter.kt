/*
 * Renders menu items as icons in a RecyclerView, loads each image with Glide and forwards taps to
 * onItemClick. Binding depends on two pieces of state: the items list, which updateItems replaces,
 * and an unread flag. The flag controls a dot shown only on the item whose actionValue is
 * "notifications". Both setters call notifyDataSetChanged, so every visible row is rebound on
 * either change.
 */
package zuper.series.turcas.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import zuper.series.turcas.R
import zuper.series.turcas.model.MenuItem

class MenuIconsAdapter(
    private val context: Context,
    private var items: List<MenuItem> = emptyList(),
    private val onItemClick: (MenuItem) -> Unit
) : RecyclerView.Adapter<MenuIconsAdapter.ViewHolder>() {

    private var hasUnreadNotifications = false

    fun updateItems(newItems: List<MenuItem>) {
        // The new list reference is kept as is and is not copied.
        items = newItems
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.findViewById(R.id.menuIcon)
        val notificationDot: View = view.findViewById(R.id.notificationDot)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.menu_icon_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        
        // Cargar el icono usando Glide
        Glide.with(context)
            .load(item.imageUrl)
            .error(R.drawable.ic_menu_error)
            .into(holder.iconView)
        
        // Mostrar indicador de notificaciones solo para el ícono de notificaciones
        if (item.actionValue == "notifications") {
            // Both branches set visibility explicitly because holders are recycled. Otherwise a
            // dot left visible by an earlier binding could appear on the wrong row.
            holder.notificationDot.visibility = if (hasUnreadNotifications) View.VISIBLE else View.GONE
        } else {
            holder.notificationDot.visibility = View.GONE
        }
        
        // Configurar el evento click
        holder.itemView.setOnClickListener {
            // The lambda captures this binding's item, so a reused holder reports the item it was
            // most recently bound to.
            onItemClick(item)
        }
        
        // Descripción para accesibilidad
        holder.iconView.contentDescription = when (item.type) {
            MenuItem.MenuType.LOGO -> "Logo de la aplicación"
            // An icon item with a null name falls back to a generic label.
            MenuItem.MenuType.ICON -> item.name ?: "Icono de menú"
            else -> "Elemento de menú"
        }
    }

    override fun getItemCount() = items.size

    fun setHasUnreadNotifications(hasUnread: Boolean) {
        // Every row is rebound, even though only the notifications item reads this flag.
        hasUnreadNotifications = hasUnread
        notifyDataSetChanged()
    }
}

/*
 * Drives the app's top menu bar and its navigation drawer. setupMenu stores the views and installs
 * the icon adapter at once. It then loads menu and sidebar items from MenuService in two
 * independent coroutines and posts the results to the UI thread. refreshMenus reloads both lists
 * with the flag true and passes them to setupMenuIcons and setupSidebar, which update an existing
 * adapter or build one when the recycler is known. The view and adapter fields are shared state,
 * so setupMenu must run before a refresh can create adapters.
 */
package zuper.series.turcas.menu

import android.app.Activity
import android.util.Log
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zuper.series.turcas.model.MenuItem
import zuper.series.turcas.model.MenuItem.MenuType
import zuper.series.turcas.model.SidebarItem
import zuper.series.turcas.utils.LogUtils

/**
 * Gestor de menús y sidebar para la aplicación
 */
class MenuManager(
    private val activity: Activity,
    private val coroutineScope: CoroutineScope,
    private val menuService: MenuService,
    private val drawerLayout: DrawerLayout,
    private val onMenuItemClicked: (MenuItem) -> Unit,
    private val onSidebarItemClicked: (SidebarItem) -> Unit
) {
    /**
     * Both recycler references stay null until setupMenu runs, and the refresh helpers skip
     * adapter creation while they are null.
     */
    private var menuIconsRecycler: RecyclerView? = null
    /**
     * Built synchronously in setupMenu, so setHasUnreadNotifications has a target even before any
     * items arrive.
     */
    private var menuIconsAdapter: MenuIconsAdapter? = null
    
    private var sidebarRecyclerView: RecyclerView? = null
    /**
     * Stays null until the first sidebar load succeeds, because this adapter is only constructed
     * once data exists.
     */
    private var sidebarAdapter: SidebarAdapter? = null
    
    private var menuLogo: ImageView? = null
    
    /**
     * Inicializa el menú y el sidebar
     */
    fun setupMenu(menuRecycler: RecyclerView, logoImageView: ImageView, sidebarRecycler: RecyclerView) {
        this.menuIconsRecycler = menuRecycler
        this.sidebarRecyclerView = sidebarRecycler
        this.menuLogo = logoImageView
        
        // Configurar RecyclerView de iconos
        menuIconsAdapter = MenuIconsAdapter(activity) { menuItem ->
            onMenuItemClicked(menuItem)
        }
        
        menuRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false).apply {
            // Aligning items to the end (right side)
            stackFromEnd = true
        }
        menuRecycler.adapter = menuIconsAdapter
        
        // Cargar datos desde el servicio
        coroutineScope.launch {
            try {
                // Any exception here or below is only logged, which leaves the icon adapter with
                // whatever items it already holds.
                val menuItems = menuService.getMenuItems()
                
                // Configurar logo
                val logoItem = menuItems.firstOrNull { it.type == MenuType.LOGO }
                // Only the first LOGO item is used. If there is none, the logo image is never
                // loaded and gets no click listener.
                logoItem?.let { item ->
                    activity.runOnUiThread {
                        // Glide's into() and the listener touch the view, so they are posted to
                        // the UI thread.
                        Glide.with(activity)
                            .load(item.imageUrl)
                            .into(logoImageView)
                        logoImageView.setOnClickListener { onMenuItemClicked(item) }
                    }
                }
                
                // Configurar iconos
                val iconItems = menuItems.filter { it.type == MenuType.ICON }
                // Only ICON items reach the adapter, and other types are dropped. An empty list is
                // still passed to updateItems.
                activity.runOnUiThread {
                    menuIconsAdapter?.updateItems(iconItems)
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "Error cargando menú", e)
            }
        }
        
        // Configurar sidebar
        coroutineScope.launch {
            try {
                // This runs in its own coroutine, so a failed menu load does not block the
                // sidebar, and the two loads may finish in either order.
                val sidebarItems = menuService.getSidebarItems()
                activity.runOnUiThread {
                    // Each setupMenu call replaces the sidebar adapter. Clicks close the drawer
                    // after the callback runs.
                    sidebarAdapter = SidebarAdapter(activity, sidebarItems) { item ->
                        onSidebarItemClicked(item)
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                    sidebarRecycler.layoutManager = LinearLayoutManager(activity)
                    sidebarRecycler.adapter = sidebarAdapter
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "Error cargando sidebar", e)
            }
        }
    }
    
    /**
     * Before setupMenu this does nothing, because the adapter is null.
     */
    fun setHasUnreadNotifications(hasUnread: Boolean) {
        menuIconsAdapter?.setHasUnreadNotifications(hasUnread)
    }
    
    /**
     * Abre la barra lateral
     */
    fun showSidebar() {
        drawerLayout.openDrawer(GravityCompat.START)
    }
    
    /**
     * Refresca los menús y la sidebar desde el servicio
     */
    fun refreshMenus() {
        coroutineScope.launch {
            try {
                Log.d(TAG, "Recargando menús y sidebar...")
                
                // Recargar menús desde el servidor (sin red, el servicio devuelve los locales)
                val menus = menuService.getMenuItems(true)
                // An empty result keeps the previously shown icons instead of clearing them.
                if (menus.isNotEmpty()) {
                    // Only ICON items are refreshed, so the logo keeps its earlier image and
                    // listener.
                    setupMenuIcons(menus.filter { it.type == MenuType.ICON })
                    Log.d(TAG, "Menús recargados: ${menus.size} items")
                } else {
                    Log.w(TAG, "No se encontraron menús para recargar")
                }
                
                // Recargar sidebar desde el servidor
                val sidebarItems = menuService.getSidebarItems(true)
                if (sidebarItems.isNotEmpty()) {
                    setupSidebar(sidebarItems)
                    Log.d(TAG, "Sidebar recargada: ${sidebarItems.size} items")
                } else {
                    Log.w(TAG, "No se encontraron items de sidebar para recargar")
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error recargando menús", e)
            }
        }
    }
    
    /**
     * Configura los iconos del menú
     */
    private fun setupMenuIcons(menuItems: List<MenuItem>) {
        activity.runOnUiThread {
            try {
                // Verificar si el adaptador existe, si no, crearlo
                if (menuIconsAdapter != null) {
                    // After setupMenu this branch is the one taken, since setupMenu always creates
                    // the icon adapter.
                    menuIconsAdapter?.updateItems(menuItems)
                } else if (menuIconsRecycler != null) {
                    menuIconsAdapter = MenuIconsAdapter(activity, menuItems) { menuItem ->
                        onMenuItemClicked(menuItem)
                    }
                    menuIconsRecycler?.adapter = menuIconsAdapter
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error configurando iconos de menú", e)
            }
        }
    }
    
    /**
     * Configura los items de la sidebar
     */
    private fun setupSidebar(sidebarItems: List<SidebarItem>) {
        activity.runOnUiThread {
            try {
                // Verificar si el adaptador existe, si no, crearlo
                if (sidebarAdapter != null) {
                    // An empty list never reaches this branch, because refreshMenus filters it out
                    // first.
                    sidebarAdapter?.updateItems(sidebarItems)
                } else if (sidebarRecyclerView != null) {
                    // Clicks on this adapter only forward the item to onSidebarItemClicked and
                    // leave the drawer state unchanged.
                    sidebarAdapter = SidebarAdapter(activity, sidebarItems) { sidebarItem ->
                        onSidebarItemClicked(sidebarItem)
                    }
                    sidebarRecyclerView?.adapter = sidebarAdapter
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error configurando sidebar", e)
            }
        }
    }
    
    companion object {
        private const val TAG = "MenuManager"
    }
}

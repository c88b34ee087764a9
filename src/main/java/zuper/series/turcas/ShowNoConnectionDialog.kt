/*
 * Shows a no-connection alert and returns it, first closing any visible loading dialog.
 */
package zuper.series.turcas

import androidx.appcompat.app.AlertDialog

internal fun MainActivity.showNoConnectionDialog(): AlertDialog {
    if (loadingDialog.isShowing) {
        loadingDialog.dismiss()
    }

    return AlertDialog.Builder(this)
        .setTitle("Sin conexión")
        .setMessage("No hay conexión a internet. Conéctese a internet e intente nuevamente.")
        .setPositiveButton("Aceptar", null)
        .show()
}

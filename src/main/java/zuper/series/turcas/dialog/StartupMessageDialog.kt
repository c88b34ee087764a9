/*
 * Shows a startup message in a non-cancelable alert dialog built from the dialog_startup_message
 * layout, then reports whether the "don't show again" box was ticked. show() stores the dialog so
 * that dismiss() can close it later.
 */
package zuper.series.turcas.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import zuper.series.turcas.R
import zuper.series.turcas.model.StartupMessage

class StartupMessageDialog(
    private val context: Context,
    private val message: StartupMessage,
    private val onDismiss: (Boolean) -> Unit
) {
    /**
     * Null until show() runs. A second show() overwrites the reference to the earlier dialog.
     */
    private var dialog: AlertDialog? = null

    fun show() {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_startup_message, null)
        
        val titleText = view.findViewById<TextView>(R.id.titleText)
        val messageText = view.findViewById<TextView>(R.id.messageText)
        val dontShowAgainCheckbox = view.findViewById<CheckBox>(R.id.dontShowAgainCheckbox)

        // Configurar el contenido del mensaje
        if (!message.title.isNullOrEmpty()) {
            titleText.text = message.title
            titleText.visibility = View.VISIBLE
        } else {
            // GONE removes the title's layout space, so a null or empty title leaves no blank gap.
            titleText.visibility = View.GONE
        }
        
        messageText.text = message.message
        // The checkbox is read only when Aceptar is pressed, so its state at that moment is what
        // onDismiss receives.
        dontShowAgainCheckbox.visibility = if (message.showDontShowAgain) View.VISIBLE else View.GONE

        // Construir el diálogo
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton("Aceptar") { _, _ ->
                onDismiss(dontShowAgainCheckbox.isChecked)
            }
            .setCancelable(false)
            .create()

        // Because the dialog is not cancelable, back presses and outside taps do not close it, so
        // the user can only leave through Aceptar.
        dialog?.show()
    }

    fun dismiss() {
        // Closing here does not call onDismiss, and nothing happens if show() never ran.
        dialog?.dismiss()
    }
}

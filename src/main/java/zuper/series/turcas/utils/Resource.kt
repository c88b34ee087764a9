package zuper.series.turcas.utils

/**
 * Clase para manejar estados de recursos de forma consistente
 */
sealed class Resource<out T> {
    data class Success<T>(val data: T) : Resource<T>()
    /**
     * Error and Loading are typed Nothing, so covariance lets them stand for any Resource<T>.
     */
    data class Error(val message: String, val exception: Exception? = null) : Resource<Nothing>()
    object Loading : Resource<Nothing>()

    /**
     * Verifica si el recurso está en estado Success
     */
    val isSuccess: Boolean get() = this is Success

    /**
     * Obtiene los datos del recurso si es Success o null en caso contrario
     */
    val dataOrNull: T? get() = (this as? Success)?.data

    /**
     * Maneja el recurso con callbacks para cada estado
     */
    fun handle(
        onSuccess: (T) -> Unit,
        onError: (String) -> Unit,
        onLoading: () -> Unit = {}
    ) {
        // Exhaustive over the sealed subclasses. onError receives only the message; the exception
        // is not passed on.
        when (this) {
            is Success -> onSuccess(data)
            is Error -> onError(message)
            is Loading -> onLoading()
        }
    }
}

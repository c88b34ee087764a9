package zuper.series.turcas

import androidx.lifecycle.Observer

internal class ObserverAdapter<T>(
    private val function: (T) -> Unit
) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    // Adapters wrapping the same function count as the same observer.
    override fun equals(other: Any?): Boolean =
        other is ObserverAdapter<*> && function == other.function

    /**
     * Matches equals, so equal adapters hash alike in observer sets.
     */
    override fun hashCode(): Int = function.hashCode()
}

package okio

import kotlinx.serialization.internal.`ClassValueCache$initClassValue$1`
import kotlinx.serialization.internal.`ClassValueParametrizedCache$initClassValue$1`

// Delegates to ClassValue.get for the given class
object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
  /**
   * Overloads are chosen at compile time by the cache's type, so both share one name.
   */
  @JvmStatic
  fun m(o: `ClassValueCache$initClassValue$1`, c: Class<*>): Any? {
    return o.get(c)
  }

  @JvmStatic
  fun m(o: `ClassValueParametrizedCache$initClassValue$1`, c: Class<*>): Any? {
    return o.get(c)
  }
}

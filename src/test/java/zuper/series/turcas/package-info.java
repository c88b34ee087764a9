/**
 * Conscrypt off: the dashboard stand-in and the app's HTTPS client use the JDK's TLS, whose curves
 * Conscrypt does not all know.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package zuper.series.turcas;

import org.robolectric.annotation.ConscryptMode;

/* Stand-in for the location services' connection result (not served here): a failed connection. */
package com.google.android.gms.common;

/**
 * Empty here, unlike the library's result, which carries an error code.
 */
public class ConnectionResult {
}

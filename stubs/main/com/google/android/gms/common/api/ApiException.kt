// Stand-in for Play services' ApiException, as the sign-in stand-in throws it.
package com.google.android.gms.common.api

/**
 * Built from a bare status code, unlike Play services, whose ApiException takes a Status.
 */
class ApiException(val statusCode: Int) : Exception("status $statusCode")

/*
 * Stand-in for Google Play services' result (see com.google.android.gms.common.ConnectionResult).
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}

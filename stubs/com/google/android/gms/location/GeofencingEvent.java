/*
 * Stand-in for Google Play services' GeofencingEvent. The geofencing SDK only looks this class up by name to learn
 * that the Play services location library is present.
 */
package com.google.android.gms.location;

public class GeofencingEvent {
}

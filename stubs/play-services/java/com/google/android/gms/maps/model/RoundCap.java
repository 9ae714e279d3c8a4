// Stand-in for Google Play services on machines without it.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}

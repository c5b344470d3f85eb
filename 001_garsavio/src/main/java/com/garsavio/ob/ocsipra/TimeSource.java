/*
 * Declares a current-time reading and a test of an expiry value.
 */
package com.garsavio.ob.ocsipra;

interface TimeSource {

    public boolean isExpired(long expires);

    public long currentTime();
}

// Stand-in for Baidu's trace SDK (not served here): a gathered point, made from one device fix.
package com.baidu.trace.api.track;

import android.location.Location;

public class TrackPoint {
    private final Location location;

    public TrackPoint(Location fix) {
        this.location = fix;
    }

    public Location getLocation() {
        return location;
    }

    /** The fix's time, in seconds. */
    public long getLocTime() {
        return location.getTime() / 1000;
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    public float getDirection() {
        return location.getBearing();
    }
}

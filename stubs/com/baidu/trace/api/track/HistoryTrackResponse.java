// Stand-in for Baidu's trace SDK (not served here): the points found by a history query and their distance.
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseResponse;

import java.util.List;

public class HistoryTrackResponse extends BaseResponse {
    private final List<TrackPoint> trackPoints;
    private final double distance;

    public HistoryTrackResponse(int status, String message, List<TrackPoint> trackPoints, double distance) {
        super(status, message);
        this.trackPoints = trackPoints;
        this.distance = distance;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    /** Metres along the points, in time order. */
    public double getDistance() {
        return distance;
    }
}

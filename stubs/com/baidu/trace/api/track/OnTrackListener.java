// Stand-in for Baidu's trace SDK (not served here): the listener of track queries; a caller overrides what it asks.
package com.baidu.trace.api.track;

public abstract class OnTrackListener {
    public void onHistoryTrackCallback(HistoryTrackResponse response) {
    }

    public void onLatestPointCallback(LatestPointResponse response) {
    }
}

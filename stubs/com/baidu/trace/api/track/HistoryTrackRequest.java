// Stand-in for Baidu's trace SDK (not served here): a query for an entity's points in a time range.
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseRequest;
import com.baidu.trace.model.SortType;

public class HistoryTrackRequest extends BaseRequest {
    private long startTime;
    private long endTime;
    private boolean processed;

    public HistoryTrackRequest(int tag, long serviceId, String entityName) {
        super(tag, serviceId, entityName);
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** Kept only: the stand-in binds no point to a road. */
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /** Ascending is the only order there is, and the one the answer has. */
    public void setSortType(SortType sortType) {
    }
}

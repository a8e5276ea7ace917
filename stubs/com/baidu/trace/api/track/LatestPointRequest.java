// Stand-in for Baidu's trace SDK (not served here): a query for an entity's newest point.
package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseRequest;

public class LatestPointRequest extends BaseRequest {
    public LatestPointRequest(int tag, long serviceId, String entityName) {
        super(tag, serviceId, entityName);
    }
}

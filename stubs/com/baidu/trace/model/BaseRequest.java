// Stand-in for Baidu's trace SDK (not served here): what every query names, its service and entity.
package com.baidu.trace.model;

public class BaseRequest {
    private final long serviceId;
    private final String entityName;

    public BaseRequest(int tag, long serviceId, String entityName) {
        this.serviceId = serviceId;
        this.entityName = entityName;
    }

    public long getServiceId() {
        return serviceId;
    }

    public String getEntityName() {
        return entityName;
    }
}

// Stand-in for Baidu's trace SDK (not served here): the service and entity that a client traces.
package com.baidu.trace;

public class Trace {
    private long serviceId;
    private String entityName;

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}

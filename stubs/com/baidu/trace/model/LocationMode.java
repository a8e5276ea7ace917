// Stand-in for Baidu's trace SDK (not served here): the location modes that the module names.
package com.baidu.trace.model;

public enum LocationMode {
    High_Accuracy
}

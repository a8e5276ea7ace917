// Stand-in for Baidu's trace SDK (not served here): the sort orders that the module names.
package com.baidu.trace.model;

public enum SortType {
    asc
}

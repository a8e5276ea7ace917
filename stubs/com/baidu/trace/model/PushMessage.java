// Stand-in for Baidu's trace SDK (not served here): a server push message; the stand-in sends none.
package com.baidu.trace.model;

public class PushMessage {
}

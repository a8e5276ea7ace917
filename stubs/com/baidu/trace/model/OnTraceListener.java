// Stand-in for Baidu's trace SDK (not served here): the listener of the trace service and gathering.
package com.baidu.trace.model;

public interface OnTraceListener {
    void onStartTraceCallback(int status, String message);

    void onStopTraceCallback(int status, String message);

    void onStartGatherCallback(int status, String message);

    void onStopGatherCallback(int status, String message);

    void onPushCallback(byte messageNo, PushMessage message);

    void onTraceDataUploadCallBack(int status, String message, int dataNum, int errorNum);

    void onInitBOSCallback(int status, String message);

    void onBindServiceCallback(int status, String message);
}

// Stand-in for Baidu's trace SDK (not served here): the status (0 for success) and message of an answer.
package com.baidu.trace.model;

public class BaseResponse {
    private final int status;
    private final String message;

    public BaseResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}

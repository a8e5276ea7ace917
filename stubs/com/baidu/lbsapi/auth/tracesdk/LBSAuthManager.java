// Stand-in for Baidu's sign-in manager of the trace SDK: it only keeps the key it is given.
package com.baidu.lbsapi.auth.tracesdk;

import android.content.Context;

public class LBSAuthManager {
    private static final LBSAuthManager INSTANCE = new LBSAuthManager();
    private String key;

    public static LBSAuthManager getInstance(Context context) {
        return INSTANCE;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

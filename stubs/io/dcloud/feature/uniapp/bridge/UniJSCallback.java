// Stand-in for the uni-app runtime's callback: carries a module's answer back to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}

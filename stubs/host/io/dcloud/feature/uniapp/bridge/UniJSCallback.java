// Stand-in for the uni-app runtime's UniJSCallback (the runtime is a host program not served here).
package io.dcloud.feature.uniapp.bridge;

/** Hands a module method's result back to the JS caller. */
public interface UniJSCallback {
    void invoke(Object data);
}

// Stand-in for the uni-app runtime's instance that modules hold (the runtime is a host program not served here).
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/** The runtime instance: gives modules their Context and carries global events to the JS side. */
public class UniSDKInstance {

    /** Whatever listens for global events on the runtime's side. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final GlobalEventListener listener;

    public UniSDKInstance(Context context, GlobalEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public void fireGlobalEventCallback(String eventName, Map params) {
        listener.onGlobalEvent(eventName, params);
    }
}

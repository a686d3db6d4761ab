// Stand-in for the uni-app runtime's UniModule base class (the runtime is a host program not served here).
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base of a native module: the runtime hands it its instance and destroys it at the end. */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** Called by the runtime when it destroys the module. */
    public void destroy() {
    }
}

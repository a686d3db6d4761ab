// The uni-app runtime's part, and no more: it loads the modules that dcloud_uniplugins.json
// registers, hands them the runtime instance, calls their @UniJSMethod methods as JS would, and
// keeps each reply and global event.
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UniAppHost {

    /** Replies {"reply": "module.method", "data": …} and events {"event": name, "data": …}, in order. */
    public final List<JSONObject> log = new ArrayList<>();
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    public UniAppHost(Context context) throws Exception {
        JSONObject config;
        try (InputStream in = context.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        UniSDKInstance instance = new UniSDKInstance(context, (name, params) -> record("event", name, params));
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if ("module".equals(plugin.getString("type"))) {
                    UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = instance;
                    modules.put(plugin.getString("name"), module);
                }
            }
        }
    }

    /** Calls a module's JS method with its options (JSON text), then lets the main looper run. */
    public void call(String module, String method, String options) throws Exception {
        UniModule target = modules.get(module);
        if (target == null) {
            throw new IllegalArgumentException("no module registered as " + module);
        }
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                UniJSCallback callback = data -> record("reply", module + "." + method, data);
                m.invoke(target, JSON.parseObject(options), callback);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException(module + " has no JS method " + method);
    }

    /** Runs what the main looper has due now. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets that much time pass on the main looper. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The runtime destroys its modules. */
    public void destroy() {
        for (UniModule module : modules.values()) {
            module.destroy();
        }
        idle();
    }

    /** The data of the newest reply, or null before any. */
    public JSONObject lastReply() {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).containsKey("reply")) {
                return log.get(i).getJSONObject("data");
            }
        }
        return null;
    }

    private void record(String kind, String name, Object data) {
        JSONObject line = new JSONObject(true);
        line.put(kind, name);
        line.put("data", data);
        log.add(line);
    }
}

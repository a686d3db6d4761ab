package com.cyviren.plcpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.cyviren.plcpush.oppo.OppoPushBridge;
import com.heytap.msp.push.HeytapPushManager;

import examples.UniAppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {

    private static final String KEYS = "{\"oppoAppKey\":\"op_3f9c2a7e51\",\"oppoAppSecret\":\"op_b81d6e02\"}";

    private UniAppHost host;

    @Before
    public void setUp() throws Exception {
        // OPPO's SDK and the bridge keep their state in statics, which outlive a test.
        ReflectionHelpers.setStaticField(OppoPushBridge.class, "started", false);
        ReflectionHelpers.setStaticField(HeytapPushManager.class, "registerId", null);
        host = new UniAppHost(RuntimeEnvironment.getApplication());
    }

    private static void phone(String brand, String maker, String model) {
        ShadowBuild.setBrand(brand);
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(model);
    }

    private JSONObject call(String method, String options) throws Exception {
        host.call("plc-push", method, options);
        return host.lastReply();
    }

    private List<String> tokens() {
        List<String> found = new ArrayList<>();
        for (JSONObject line : host.log) {
            if ("onPushEvent".equals(line.get("event"))) {
                JSONObject detail = line.getJSONObject("data").getJSONObject("detail");
                assertEquals("token", detail.getString("event"));
                found.add(detail.getString("pushToken"));
            }
        }
        return found;
    }

    @Test
    public void initializeOnOppoRegistersWithoutOpPrefixAndFiresToken() throws Exception {
        phone("OPPO", "OPPO", "PDEM10");
        JSONObject data = call("initialize", KEYS).getJSONObject("data");
        assertEquals("oppo", data.getString("vendor"));
        assertTrue(data.getBooleanValue("sdkWired"));

        Context context = RuntimeEnvironment.getApplication();
        String[] expected = new String[1];
        HeytapPushManager.register(context, "3f9c2a7e51", "b81d6e02", (code, id) -> expected[0] = id);
        assertEquals(expected[0], tokens().get(0));
    }

    @Test
    public void initializeWithoutKeysSaysSo() throws Exception {
        phone("OPPO", "OPPO", "PDEM10");
        JSONObject data = call("initialize", "{\"oppoAppKey\":\"op_3f9c2a7e51\"}").getJSONObject("data");
        assertTrue(data.getString("message").contains("oppoAppSecret"));
        host.advance(2000);
        assertTrue(tokens().isEmpty());
        assertEquals(1001, call("getToken", "{}").getIntValue("code"));
    }

    @Test
    public void initializeOnOtherVendorsHasNoBridge() throws Exception {
        phone("Redmi", "Xiaomi", "22101316C");
        JSONObject data = call("initialize", "{}").getJSONObject("data");
        assertEquals("xiaomi", data.getString("vendor"));
        assertFalse(data.getBooleanValue("sdkWired"));
        assertEquals(1001, call("getToken", "{}").getIntValue("code"));
    }

    @Test
    public void getTokenCodesBeforeInitializeAndForUnknownVendor() throws Exception {
        assertEquals(1000, call("getToken", "{}").getIntValue("code"));
        phone("Acme", "Acme", "A1");
        assertEquals("", call("initialize", "{}").getJSONObject("data").getString("vendor"));
        assertEquals(1002, call("getToken", "{}").getIntValue("code"));
    }

    @Test
    public void getTokenAnswersTheCachedId() throws Exception {
        phone("OPPO", "OPPO", "PDEM10");
        call("initialize", KEYS);
        String token = tokens().get(0);
        ReflectionHelpers.setStaticField(HeytapPushManager.class, "registerId", null);
        JSONObject data = call("getToken", "{}").getJSONObject("data");
        assertEquals(token, data.getString("pushToken"));
        assertEquals("oppo", data.getString("vendor"));
    }

    @Test
    public void requestPermissionRepliesOk() throws Exception {
        JSONObject r = call("requestPermission", "{}");
        assertTrue(r.getBooleanValue("success"));
        assertEquals("ok", r.getString("message"));
    }

    @Test
    public void vendorRouterMatchesOverBrandMakerAndModel() {
        String[][] cases = {
            {"HONOR", "HUAWEI", "ANY-AN00", "honor"},
            {"HUAWEI", "HUAWEI", "NOH-AN00", "huawei"},
            {"Acme", "Acme", "Redmi Note 12", "xiaomi"},
            {"realme", "realme", "RMX3700", "oppo"},
            {"OnePlus", "OnePlus", "PHB110", "oppo"},
            {"iQOO", "vivo", "V2243A", "vivo"},
            {"iqoo", "Acme", "I2011", "vivo"},
            {"Acme", "Acme", "A1", ""},
        };
        for (String[] c : cases) {
            phone(c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[2], c[3], VendorRouter.resolveVendor());
        }
    }
}

// Stand-in for WeChat sign-in's callback activity base (a sign-in service, not rebuilt here).
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

/** WeChat launches its callback activity; this plain stand-in only lets it start. */
public abstract class AbsWXCallbackActivity extends Activity {
}

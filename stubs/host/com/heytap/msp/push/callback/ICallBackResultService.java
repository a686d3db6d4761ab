// Stand-in for OPPO push SDK's register callback (OPPO's push SDK is not served here).
package com.heytap.msp.push.callback;

/** Receives the outcome of a push registration. */
public interface ICallBackResultService {
    void onRegister(int responseCode, String registerId);
}

package com.valtavo.logic.core.aidl;

/** What ProxyService reports to the app side (ProxyServiceManager) about its VPN session. */
interface IProxyServiceCallback {
    /** A deal with the VPN engine succeeded; status "connect" or "disconnect", jsonStr the link info JSON. */
    void onDealSucceed(String status, String jsonStr);

    /** A deal with the VPN engine failed; jsonStr is the error JSON {"code":N,"message":"...","data":{...}}. */
    void onDealFailed(String status, String jsonStr);

    /** The service state changed: 0 idle, or a VPNStatus code. */
    void onStateChanged(int newState, boolean isNotSupportCountry);

    /** The tunnel and engine started (isUpdate: a reconfiguration of a running session). */
    void onStartProxyResult(boolean isUpdate, boolean isSucceed, String linkInfo, String errorMsg);

    /** Bytes sent and received in this session so far. */
    void onVPNTrafficUpdated(long upload, long download);

    /** Seconds left before the session times out. */
    void onVPNTimerLeftChanged(long timerLeft);
}

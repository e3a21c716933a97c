package com.valtavo.logic.core.aidl;

import com.valtavo.logic.core.aidl.IProxyServiceCallback;

/** The binder of ProxyService, the app's VpnService. */
interface IProxyService {
    /** 0 while idle, else a VPNStatus code. */
    int getState();

    /** The VPNStartConfig JSON of the running session, or null. */
    String getVpnStartConfig();

    boolean isBoost();

    void start(String startStyle, boolean isSmartMode, String serverConfig, String protocol, String countryCode,
            String extraInfo, boolean isBoost, boolean isUpdate);

    /** Stops the session; style is a VPNActionStopStyle value. */
    void stop(String style);

    void updateAccount(String gid, String rid);

    /** The link info JSON of the connected session, or null. */
    String getLinkInfo();

    void addServiceAliveLimitInSeconds(long seconds);

    long getServiceAliveLimitInSeconds();

    void setADShowingNumber(int number);

    void setLogLevel(long level);

    void registerCallback(IProxyServiceCallback callback);

    void unregisterCallback(IProxyServiceCallback callback);
}

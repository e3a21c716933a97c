/*
 * Packs one VPN status snapshot into an event of type ON_VPN_STATUS_CHANGED with an empty message,
 * with the details held in its fields. The constructor and setServiceState both turn a null
 * service state into a fresh ServiceState, so getServiceState never returns null. from makes a
 * copy with a separate ServiceState, and equals and hashCode compare every field except the log
 * tag.
 */
package app.vpn.model.event;

import com.valtavo.logic.core.bean.VPNStatus;
import com.valtavo.logic.core.bean.VPNStatusForLogic;

import java.util.Objects;

/**
 * Snapshot of the VPN status, posted on every change. Java so that a nullable service state can be
 * assigned from Kotlin; a null service state is replaced by a fresh, not started one.
 */
public class ProxyEvent extends VpnEvent {
    private final String logTag;
    private final VPNStatus status;
    /**
     * lastStatus and serviceState are the only fields with setters; changing either one changes
     * the result of equals and hashCode.
     */
    private VPNStatus lastStatus;
    private final int retryNum;
    private final boolean isBoost;
    private final VPNStatusForLogic statusForLogic;
    private ServiceState serviceState;
    private final String selectedCountryCode;
    private final String serverCountryName;
    private final String serverCountryCode;
    private final boolean isGlobalMode;

    /**
     * References other than serviceState are stored exactly as passed, null included; no other
     * argument is checked.
     */
    public ProxyEvent(String logTag, VPNStatus status, VPNStatus lastStatus, int retryNum, boolean isBoost,
                      VPNStatusForLogic statusForLogic, ServiceState serviceState, String selectedCountryCode,
                      String serverCountryName, String serverCountryCode, boolean isGlobalMode) {
        super(VpnEventType.ON_VPN_STATUS_CHANGED, "");
        this.logTag = logTag;
        this.status = status;
        this.lastStatus = lastStatus;
        this.retryNum = retryNum;
        this.isBoost = isBoost;
        this.statusForLogic = statusForLogic;
        this.serviceState = serviceState == null ? new ServiceState() : serviceState;
        this.selectedCountryCode = selectedCountryCode;
        this.serverCountryName = serverCountryName;
        this.serverCountryCode = serverCountryCode;
        this.isGlobalMode = isGlobalMode;
    }

    /** A copy of [info], with its own service state. */
    public static ProxyEvent from(ProxyEvent info) {
        // The copy gets a new ServiceState holding the same isStarted value, so setting isStarted
        // on the copy leaves the original untouched. Every other field is shared by reference.
        return new ProxyEvent(info.logTag, info.status, info.lastStatus, info.retryNum, info.isBoost,
                info.statusForLogic, new ServiceState(info.serviceState.isStarted()), info.selectedCountryCode,
                info.serverCountryName, info.serverCountryCode, info.isGlobalMode);
    }

    public String getLogTag() {
        return logTag;
    }

    public VPNStatus getStatus() {
        return status;
    }

    public VPNStatus getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(VPNStatus lastStatus) {
        this.lastStatus = lastStatus;
    }

    public int getRetryNum() {
        return retryNum;
    }

    public boolean isBoost() {
        return isBoost;
    }

    public VPNStatusForLogic getStatusForLogic() {
        return statusForLogic;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState == null ? new ServiceState() : serviceState;
    }

    public String getSelectedCountryCode() {
        return selectedCountryCode;
    }

    public String getServerCountryName() {
        return serverCountryName;
    }

    public String getServerCountryCode() {
        return serverCountryCode;
    }

    public boolean isGlobalMode() {
        return isGlobalMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProxyEvent)) return false;
        ProxyEvent that = (ProxyEvent) o;
        // logTag is left out, so two snapshots that differ only in their log tag are equal. Status
        // values are compared by reference, and the ServiceState and strings by equals; because
        // ServiceState is a data class, its equals compares the isStarted flag.
        return retryNum == that.retryNum
                && isBoost == that.isBoost
                && isGlobalMode == that.isGlobalMode
                && status == that.status
                && lastStatus == that.lastStatus
                && statusForLogic == that.statusForLogic
                && Objects.equals(serviceState, that.serviceState)
                && Objects.equals(selectedCountryCode, that.selectedCountryCode)
                && Objects.equals(serverCountryName, that.serverCountryName)
                && Objects.equals(serverCountryCode, that.serverCountryCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal events always have equal hash
        // codes.
        return Objects.hash(status, lastStatus, retryNum, isBoost, statusForLogic, serviceState,
                selectedCountryCode, serverCountryName, serverCountryCode, isGlobalMode);
    }

    @Override
    public String toString() {
        // Unlike equals, toString includes logTag.
        return "ProxyEvent{logTag=" + logTag + ", status=" + status + ", lastStatus=" + lastStatus
                + ", retryNum=" + retryNum + ", isBoost=" + isBoost + ", statusForLogic=" + statusForLogic
                + ", serviceState=" + serviceState + ", selectedCountryCode=" + selectedCountryCode
                + ", serverCountryName=" + serverCountryName + ", serverCountryCode=" + serverCountryCode
                + ", isGlobalMode=" + isGlobalMode + "}";
    }
}

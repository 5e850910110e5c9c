/*
 * Models a RAB device that carries a UUID, an SSID, an authentication method and a hardware
 * descriptor. The UUID constructor derives the numeric item id from the UUID, builds a fresh
 * descriptor and marks it NOT_CONFIGURED. The status helpers read that descriptor's remote status.
 * getChanges extends the parent's change map with the descriptor's changes and with SSID and
 * authentication fields compared against a snapshot.
 */
package com.alvafen.domain;

import com.alvafen.app.changes.ChangesObservable;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import java.util.Map;
import java.util.UUID;

public class Rab extends Item implements HardwareDescriptorable {

    protected byte[] ssidBytes;

    public enum AuthenticationMethod {
        /**
         * getChanges sends the ordinal as auth_method (UNDEFINED is 0 through WPA2 at 4), so
         * reordering or inserting constants changes the reported values.
         */
        UNDEFINED, OPEN, WEP, WPA, WPA2
    };

    protected UUID uuid;
    @Expose
    protected String ssid;
    @Expose
    protected AuthenticationMethod authenticationMethod;
    @Expose
    protected HardwareDescriptor hardwareDescriptor = new HardwareDescriptor();

    public Rab(long rabId) {
        super(rabId);
        // Clears the inherited picture id so Rab items start without one.
        pictureID = null;
    }

    public Rab(UUID uuid, int vendor, int productID, String macAddr, Product product) {
        // The id is the UUID's low 64 bits cast to int, which keeps only the lowest 32 bits as a
        // signed value, so different UUIDs can share an id and the id may be negative.
        this((int)uuid.getLeastSignificantBits());
        this.uuid = uuid;
        createHardwareDescriptor(vendor, productID, macAddr);
        // Must follow createHardwareDescriptor, because that call replaces the descriptor object
        // and a status set before it would be lost.
        getHardwareDescriptor().setRemoteStatus(RemoteStatus.NOT_CONFIGURED);
    }

    @Override
    protected String makeDefaultName() {
        return "Rab #" + getAviId();
    }

    @Override
    public Map<String, Object> getChanges(ChangesObservable observable) {
        Map<String, Object> map = super.getChanges(observable);

        if (null == observable) {
            return map;
        }

        // Throws ClassCastException if the snapshot is not a Rab.
        Rab rab = (Rab) observable;
        map.putAll(getHardwareDescriptor().getChanges());
        // SSID is reported only when set and different from the snapshot, so clearing it to null
        // reports nothing.
        if ((null != getSsid()) && (!getSsid().equals(rab.getSsid()))) {
            map.put("ssid", getSsid());
        }
        // Unlike ssid, the authentication method is sent whenever it is non-null, even if
        // unchanged.
        if (null != getAuthenticationMethod()) {
            map.put("auth_method", getAuthenticationMethod().ordinal());
        }

        return map;
    }

    @Override
    public Tag getTypeTag() {
        return Tag.RAB;
    }

    @Override
    public boolean canUseAsBridge() {
        return false;
    }

    /**
     * @return the ssid
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * @param ssid
     *        the ssid to set
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * @return the authenticationMethod
     */
    public AuthenticationMethod getAuthenticationMethod() {
        return authenticationMethod;
    }

    /**
     * @param authenticationMethod
     *        the authenticationMethod to set
     */
    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    @Override
    public HardwareDescriptor getHardwareDescriptor() {
        return this.hardwareDescriptor;
    }

    @Override
    public boolean isHardwareDescriptorable() {
        return true;
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddr) {
        createHardwareDescriptor(vendor, productID, macAddr, null, null, null);
    }

    @Override
    public void createHardwareDescriptor(int vendor, int productID, String macAddr, String[] firmVersions,
            MeshStatus meshStatus, MandatoryOta mandatoryOta) {
        // Replaces the whole descriptor rather than updating it, so whatever the old descriptor
        // held, including its remote status, is discarded.
        this.hardwareDescriptor = new HardwareDescriptor(vendor, productID, macAddr, firmVersions, meshStatus,
                mandatoryOta);

    }

    public boolean isConfigured() {
        final RemoteStatus remoteStatus = getHardwareDescriptor().getRemoteStatus();
        // NOT_CONFIGURED, which the UUID constructor sets, and any other status yield false; a
        // null status also yields false because equals is called on the constants.
        return (RemoteStatus.ONLINE.equals(remoteStatus)) || (RemoteStatus.OFFLINE.equals(remoteStatus)) || (RemoteStatus.UPDATING.equals(remoteStatus));
    }

    public boolean isOnline() {
        final RemoteStatus remoteStatus = getHardwareDescriptor().getRemoteStatus();
        // UPDATING counts as online, so isOnline and isOffline are both false for any status other
        // than ONLINE, UPDATING and OFFLINE.
        return (RemoteStatus.ONLINE.equals(remoteStatus)) || (RemoteStatus.UPDATING.equals(remoteStatus));
    }

    public boolean isOffline() {
        return RemoteStatus.OFFLINE.equals(getHardwareDescriptor().getRemoteStatus());
    }

    public boolean hasSSIDConfigured() {
        // Both null and an empty string count as not configured.
        return !Strings.isNullOrEmpty(getSsid());
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public void setSsidBytes(byte[] ssidBytes) {
        this.ssidBytes = ssidBytes;
    }

}

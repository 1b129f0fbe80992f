package jp.co.fenrovex.bsd.ad.sdk.core.cache;

/**
 * Describes a device by type, status and name.
 */

public final class DeviceInfo {

    // describes the device type
    public final int deviceType;

    // describes the actual status of the device
    public final int deviceStatus;

    // provides device name
    public final String deviceName;

    /**
     * Creates an instance and fills only required properties.
     *
     * @param type device type
     */
    public DeviceInfo(final int type) {
        // Status defaults to 0 and name to null. All fields are final, so an instance never
        // changes after construction.
        this(type, 0);
    }

    /**
     * Creates an instance and fills only required properties.
     *
     * @param type device type
     * @param status device status
     */
    public DeviceInfo(final int type, final int status) {
        // Name defaults to null.
        this(type, status, null);
    }

    /**
     * Creates an instance and allows setting all the fields at once.
     *
     * @param type device type
     * @param status device status
     * @param name device name
     */
    public DeviceInfo(final int type, final int status, final String name) {

        // properties
        deviceType = type;
        deviceStatus = status;
        deviceName = name;
    }

}

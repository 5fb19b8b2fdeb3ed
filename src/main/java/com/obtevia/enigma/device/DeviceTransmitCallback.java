package com.obtevia.enigma.device;

/**
 * Hears how a job with the engine unit ends: completed, not matching (verify), errored, its
 * progress, or a unit in a mode the app does not drive.
 */
public interface DeviceTransmitCallback {
    public void onCompleted(AbstractDeviceTransmit transmit);

    public void onInCompleted(AbstractDeviceTransmit transmit);

    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error);

    public void onStatus(AbstractDeviceTransmit transmit, int status);

    public void onIgnoreMode(AbstractDeviceTransmit transmit);

    public void onShutdown(AbstractDeviceTransmit transmit, boolean isErrored);
}

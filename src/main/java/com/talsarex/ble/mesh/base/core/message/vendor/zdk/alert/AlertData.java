package com.talsarex.ble.mesh.base.core.message.vendor.zdk.alert;

/**
 * The alert lamp's state. A null field was never set, nor read from a status.
 */
public class AlertData {
    public Integer mode;
    public Integer onoff;
    public int[] commonModes;
}

package com.lanmenex.smartlife.blemesh.model;

import com.talsarex.ble.mesh.base.core.message.vendor.zdk.alert.AlertData;
import com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar.RadarParam;

/**
 * One node of the mesh, or a group that is controlled as one.
 */
public class NodeInfo {
    public int meshAddress;
    public String macAddress;
    /** The product id (PidConfig.devPid). */
    public String meshType;
    public int mode;
    /** 0-100 */
    public int lum;
    /** 0-100 */
    public int temp;
    public RadarParam radarParam = new RadarParam();
    public AlertData alertData = new AlertData();
    private int onOff;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }
}

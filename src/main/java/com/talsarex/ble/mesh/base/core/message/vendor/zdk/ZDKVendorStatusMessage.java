package com.talsarex.ble.mesh.base.core.message.vendor.zdk;

/**
 * The ZDK lamps' vendor status. Its class name is the type of the events that carry it; its params
 * are laid out as ZDKVendorModeSet writes them.
 */
public class ZDKVendorStatusMessage {
    public static final int OPCODE = ZDKVendorModeSet.vendorOpcode(ZDKVendorModeSet.OPCODE_STATUS);
    public static final int CMD_TYPE_INDEX = 2;
    public static final int CMD_ID_INDEX = 3;
    public static final int PAYLOAD_INDEX = 4;
}

/*
 * Reads an alert lamp's vendor status params, laid out as ZDKVendorModeSet writes them, into
 * AlertData. Only the field that the status's cmdId names is set, and the rest keep their values.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.zdk.alert;

import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage;

public class DataParse {

    /**
     * Reads an alert status into alertData: on/off, mode, or the common modes.
     */
    public static void parserParams(AlertData alertData, byte[] params) {
        int payload = ZDKVendorStatusMessage.PAYLOAD_INDEX;
        // Needs at least one payload byte and the alert cmdType. Anything else, including a null
        // argument, leaves alertData untouched.
        if (alertData == null || params == null || params.length <= payload
                || params[ZDKVendorStatusMessage.CMD_TYPE_INDEX] != AlertVendorCommand.alertCmdType) {
            return;
        }
        switch (params[ZDKVendorStatusMessage.CMD_ID_INDEX]) {
            case AlertVendorCommand.onOffCmdId:
                alertData.onoff = params[payload] & 0xff;
                break;
            case AlertVendorCommand.modeCmdId:
                alertData.mode = params[payload] & 0xff;
                break;
            case AlertVendorCommand.commonModeCmdId:
                // Each byte after PAYLOAD_INDEX becomes one mode, read as 0..255. Params of length
                // 7 give three modes.
                int[] modes = new int[params.length - payload];
                for (int i = 0; i < modes.length; i++) {
                    modes[i] = params[payload + i] & 0xff;
                }
                alertData.commonModes = modes;
                break;
            default:
        }
    }
}

/*
 * Holds a radar lamp's settings and fills them from vendor status params. parserParams checks the
 * cmdType, looks up the cmdId's minimum payload length in PAYLOAD_LENGTHS, and reads that cmdId's
 * fields in order from a little-endian view of the payload. Fields that the cmdId does not carry
 * keep their values.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.zdk.radar;

import com.talsarex.ble.mesh.base.core.message.vendor.zdk.ZDKVendorStatusMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The radar lamp's settings. A null field was never set, nor read from a status.
 */
public class RadarParam {
    public Integer mode;
    public Integer brightness;
    /**
     * Set only by the state status, together with brightness; lightModelTemp is a separate field.
     */
    public Integer temp;
    public Integer inductionOnOff;
    public Integer strengthValue;
    public Integer lightLevel;
    public Integer lightModel;
    /**
     * lightTime and smallLightTime are set by an allSetting status, or one of them by a
     * lightModelAndTime status.
     */
    public Integer lightTime;
    public Integer smallLightTime;
    public Integer smallLightLevel;
    public Integer lightModelOnOff;
    public Integer lightModelTemp;
    public Integer allLightBright;

    /** The payload length of each cmdId, by its value. */
    private static final int[] PAYLOAD_LENGTHS = {3, 13, 1, 1, 2, 1, 1, 1, 3, 1, 1, 1};

    /**
     * Reads a radar status into radarParam: the fields that its cmdId carries.
     */
    public static void parserParams(RadarParam radarParam, byte[] params) {
        // Four bytes reach cmdType and cmdId. An empty payload passes this check but stops at the
        // length check below, since every entry is at least 1.
        if (radarParam == null || params == null || params.length < ZDKVendorStatusMessage.PAYLOAD_INDEX
                || params[ZDKVendorStatusMessage.CMD_TYPE_INDEX] != RadarVendorCommand.radarCmdType) {
            return;
        }
        byte cmdId = params[ZDKVendorStatusMessage.CMD_ID_INDEX];
        // The view starts at the payload, so reads begin after cmdId. Little-endian means payload
        // 64 20 03 for the state status gives brightness 100 and temp 800.
        ByteBuffer p = ByteBuffer.wrap(params, ZDKVendorStatusMessage.PAYLOAD_INDEX,
                params.length - ZDKVendorStatusMessage.PAYLOAD_INDEX).order(ByteOrder.LITTLE_ENDIAN);
        // A cmdId of 0x80 or above is negative as a byte and is rejected before indexing. A
        // payload shorter than the cmdId needs changes nothing; extra bytes are ignored.
        if (cmdId < 0 || cmdId >= PAYLOAD_LENGTHS.length || p.remaining() < PAYLOAD_LENGTHS[cmdId]) {
            return;
        }
        switch (cmdId) {
            case RadarVendorCommand.stateCmdId:
                radarParam.brightness = u8(p);
                radarParam.temp = u16(p);
                break;
            case RadarVendorCommand.allSettingCmdId:
                radarParam.inductionOnOff = u8(p);
                radarParam.strengthValue = u8(p);
                radarParam.lightLevel = u8(p);
                radarParam.lightModel = u8(p);
                radarParam.lightTime = u16(p);
                radarParam.smallLightTime = u16(p);
                radarParam.smallLightLevel = u8(p);
                radarParam.lightModelOnOff = u8(p);
                radarParam.lightModelTemp = u16(p);
                radarParam.allLightBright = u8(p);
                break;
            case RadarVendorCommand.modeCmdId:
                radarParam.mode = u8(p);
                break;
            case RadarVendorCommand.inductionOnOffCmdId:
                radarParam.inductionOnOff = u8(p);
                break;
            case RadarVendorCommand.inductionTempCmdId:
                radarParam.lightModelTemp = u16(p);
                break;
            case RadarVendorCommand.lightBrightCmdId:
                radarParam.allLightBright = u8(p);
                break;
            case RadarVendorCommand.strengthLevelCmdId:
                radarParam.strengthValue = u8(p);
                break;
            case RadarVendorCommand.lightLevelCmdId:
                radarParam.lightLevel = u8(p);
                break;
            case RadarVendorCommand.lightModelAndTimeCmdId:
                // A first byte of 0 sets lightTime, and any other value sets smallLightTime.
                if (u8(p) == 0) {
                    radarParam.lightTime = u16(p);
                } else {
                    radarParam.smallLightTime = u16(p);
                }
                break;
            case RadarVendorCommand.lightModelCmdId:
                radarParam.lightModel = u8(p);
                break;
            case RadarVendorCommand.smallLightLevelCmdId:
                radarParam.smallLightLevel = u8(p);
                break;
            case RadarVendorCommand.lightOnOffCmdId:
                radarParam.lightModelOnOff = u8(p);
                break;
            default:
        }
    }

    private static int u8(ByteBuffer p) {
        // Masking gives 0..255, so byte FF reads as 255 rather than -1.
        return p.get() & 0xff;
    }

    private static int u16(ByteBuffer p) {
        // Masking gives 0..65535, so bytes FF FF read as 65535.
        return p.getShort() & 0xffff;
    }
}

/*
 * Stand-in for the mesh stack (provisioning, network and transport layers, proxy), which no served
 * package provides. It logs each access message instead of sending it over a proxy, hands each
 * notification that a node sends to the handler set on it, and runs a GATT OTA by writing the
 * image in packets ('M', index little-endian, 16 bytes of image) over the product's GATT link.
 */
package com.talsarex.ble.mesh;

import android.os.Handler;
import android.os.Looper;

import com.talsarex.ble.gatt.manager.BleMultipleManager;
import com.talsarex.ble.mesh.base.core.message.MeshMessage;
import com.talsarex.ble.mesh.base.core.message.NotificationMessage;
import com.talsarex.ble.mesh.base.entity.ConnectionFilter;
import com.talsarex.ble.mesh.base.foundation.parameter.GattOtaParameters;
import com.talsarex.ble.mesh.base.util.Arrays;
import com.talsarex.ble.mode.ProductDevice;
import com.talsarex.ble.utils.MeshLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MeshService {
    public static final byte OTA_TAG = 0x4D;
    private static final int OTA_PACKET_SIZE = 16;
    private static final MeshService INSTANCE = new MeshService();

    /** Every message handed to sendMeshMessage, in order. */
    public final List<MeshMessage> sentMessages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Consumer<NotificationMessage> notificationHandler;
    private OtaCallBack otaCallBack;
    private Runnable otaRun;

    public static MeshService getInstance() {
        return INSTANCE;
    }

    public void sendMeshMessage(MeshMessage message) {
        sentMessages.add(message);
        MeshLogger.INSTANCE.e(String.format("mesh message -> dst %04X opcode %X params %s immediate %b",
                message.getDestinationAddress(), message.getOpcode(),
                Arrays.INSTANCE.bytesToHexString(message.getParams()), message.isImmediate()));
    }

    public void setNotificationHandler(Consumer<NotificationMessage> notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    /** Plays a node at src sending a message to the app. */
    public void onNodeNotification(int src, int opcode, byte[] params) {
        if (notificationHandler != null) {
            notificationHandler.accept(new NotificationMessage(src, opcode, params));
        }
    }

    public void setOtaCallBack(OtaCallBack otaCallBack) {
        this.otaCallBack = otaCallBack;
    }

    public void startGattOta(GattOtaParameters parameters) {
        ConnectionFilter filter = parameters.getFilter();
        ProductDevice product = filter.getType() == 1
                ? BleMultipleManager.getInstance().getConnectedProductByMacDeviceId(filter.getTarget()) : null;
        OtaCallBack callBack = otaCallBack;
        if (product == null) {
            MeshLogger.INSTANCE.e("gatt ota: no connected device " + filter.getTarget());
            callBack.otaResult(false);
            return;
        }
        byte[] firmware = parameters.getFirmware();
        int total = (firmware.length + OTA_PACKET_SIZE - 1) / OTA_PACKET_SIZE;
        otaRun = new Runnable() {
            private int index;

            @Override
            public void run() {
                if (otaRun != this) {
                    return;
                }
                int from = index * OTA_PACKET_SIZE;
                int length = Math.min(OTA_PACKET_SIZE, firmware.length - from);
                product.getBleManager().writeData(ByteBuffer.allocate(3 + length).order(ByteOrder.LITTLE_ENDIAN)
                        .put(OTA_TAG).putShort((short) index).put(firmware, from, length).array());
                index++;
                callBack.otaMeshProgress(0, index * 100 / total);
                if (index >= total) {
                    otaRun = null;
                    callBack.otaResult(true);
                } else {
                    handler.post(this);
                }
            }
        };
        handler.post(otaRun);
    }

    public void stopGattOta() {
        if (otaRun != null) {
            otaRun = null;
            otaCallBack.otaResult(false);
        }
    }
}

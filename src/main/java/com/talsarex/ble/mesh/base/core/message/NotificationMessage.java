/*
 * Carries one mesh notification: source address, opcode and parameter bytes, in final fields set
 * by the constructor. BleMeshManager reads the opcode to decide whether to forward it.
 */
package com.talsarex.ble.mesh.base.core.message;

/**
 * What the mesh delivers from a node.
 */
public class NotificationMessage {
    private final int src;
    private final int opcode;
    private final byte[] params;

    public NotificationMessage(int src, int opcode, byte[] params) {
        this.src = src;
        this.opcode = opcode;
        this.params = params;
    }

    public int getSrc() {
        return src;
    }

    public int getOpcode() {
        return opcode;
    }

    public byte[] getParams() {
        return params;
    }
}

package com.talsarex.ble.mesh.base.core.message;

/**
 * A mesh access message: opcode, parameters and destination address.
 */
public class MeshMessage {
    protected int opcode;
    protected byte[] params;
    protected int destinationAddress;
    /** Handed to the mesh stack with the message. */
    protected boolean immediate;

    public int getOpcode() {
        return opcode;
    }

    public byte[] getParams() {
        return params;
    }

    public int getDestinationAddress() {
        return destinationAddress;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }
}

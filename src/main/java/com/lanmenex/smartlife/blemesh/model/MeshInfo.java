/*
 * Holds the mesh's node list and finds a node by MAC, ignoring case. Nodes without a MAC are
 * skipped, and null means no match.
 */
package com.lanmenex.smartlife.blemesh.model;

import java.util.ArrayList;
import java.util.List;

public class MeshInfo {
    public List<NodeInfo> nodes = new ArrayList<>();

    public NodeInfo getDeviceByMacAddress(String macAddress) {
        for (NodeInfo node : nodes) {
            if (node.macAddress != null && node.macAddress.equalsIgnoreCase(macAddress)) {
                return node;
            }
        }
        return null;
    }
}

/*
 * A MeshMessage subtype that declares nothing of its own, so it holds only the inherited fields
 * and accessors.
 */
package com.talsarex.ble.mesh.base.core.message.vendor.light;

import com.talsarex.ble.mesh.base.core.message.MeshMessage;

public class SceneVendorModeSet extends MeshMessage {
}

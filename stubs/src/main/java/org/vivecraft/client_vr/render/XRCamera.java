package org.vivecraft.client_vr.render;

import net.minecraft.client.Camera;

/** Stand-in for Vivecraft's VR camera. */
public class XRCamera extends Camera {
}

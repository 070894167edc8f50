package org.vivecraft.client_vr.render;

/** Stand-in for Vivecraft's render passes. */
public enum RenderPass {
    CENTER
}

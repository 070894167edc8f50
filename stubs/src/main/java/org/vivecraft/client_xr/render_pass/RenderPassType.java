package org.vivecraft.client_xr.render_pass;

/** Stand-in for Vivecraft's render pass type; the host sets the one being rendered. */
public enum RenderPassType {
    VANILLA,
    WORLD_ONLY;

    public static RenderPassType current = VANILLA;

    public static boolean isVanilla() {
        return current == VANILLA;
    }
}

package org.vivecraft.api.data;

/** Stand-in for Vivecraft's full-body tracking modes. */
public enum FBTMode {
    ARMS_ONLY,
    ARMS_LEGS,
    WITH_JOINTS
}

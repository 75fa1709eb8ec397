package com.mirevik.zxing.camera.open;

/**
 * Represents the direction a camera faces relative to device's screen.
 */
public enum CameraFacing {

    /**
     * BACK is declared first, so its ordinal() is 0 and FRONT's is 1.
     */
    BACK, // Facing away from the user
    FRONT // The opposite

}

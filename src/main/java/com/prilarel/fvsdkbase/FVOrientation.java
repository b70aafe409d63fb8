/*
 * Two screen orientations: portrait and landscape.
 */
package com.prilarel.fvsdkbase;

public enum FVOrientation {
    PORTRAIT,
    LANDSCAPE
}

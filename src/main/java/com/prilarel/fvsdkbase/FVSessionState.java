package com.prilarel.fvsdkbase;

/**
 * The state of an FVSession. It is stored by name, so the names must stay.
 */
public enum FVSessionState {
    CREATED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}

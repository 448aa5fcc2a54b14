package com.cmcm.orion.adsdk;

/**
 * Stands in for the ad SDK's error value (not in the tree): a code and an optional message.
 */
public class InternalAdError {

    public static final InternalAdError UNKNOWN_ERROR = new InternalAdError(-1, null);

    private final int errorCode;
    private final String message;

    private InternalAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public InternalAdError withMessage(String message) {
        return new InternalAdError(errorCode, message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + message;
    }
}

/*
 * Lifecycle of one font download with a fixed int for storage; fromValue maps a stored int back,
 * so the values must stay unique.
 */
package com.cymelia.fantasyfont.fonts.e;

/**
 * Stored as its value (DownloadStateConverter). The states before a finished download have values
 * below FINISHED.
 */
public enum DownloadState {
    /**
     * Renumbering breaks records already stored under the old numbers.
     */
    WAITING(0), STARTED(1), STOPPED(2), FINISHED(3), ERROR(4);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value reads as WAITING.
     */
    public static DownloadState fromValue(int value) {
        for (DownloadState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // Example: fromValue(7) or fromValue(-1) gives WAITING, so the download shows as not
        // begun.
        return WAITING;
    }
}

// Stand-in for Meta Audience Network's AdError: the error a stand-in ad reports.
package com.facebook.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}

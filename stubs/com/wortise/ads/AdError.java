// Stand-in for the Wortise ads SDK: why an ad did not load.
package com.wortise.ads;

public final class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

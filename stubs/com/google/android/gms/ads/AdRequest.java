/*
 * Stand-in for Google's ad request, which no registry reached here serves. It carries nothing:
 * the stand-in ad views only need to be handed one.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

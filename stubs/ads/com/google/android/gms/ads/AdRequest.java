// Stand-in for the ads SDK's AdRequest (no targeting; built only to be passed along).
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest() {
    }

    public static class Builder {
        /**
         * Sets no targeting and holds no options, unlike the SDK's request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

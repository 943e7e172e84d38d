/* Stand-in for the ads library's request; no registry here serves the library in a form that runs. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

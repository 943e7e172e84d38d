/* Stand-in for the ads library's banner size; no registry here serves the library in a form that runs. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}

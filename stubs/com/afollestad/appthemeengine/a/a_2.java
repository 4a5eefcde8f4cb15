// Stand-in for the unserved App Theme Engine library: the activity-theme customizer interface
// (obfuscated name). ATEActivity applies b() as the activity theme when it is not 0.
package com.afollestad.appthemeengine.a;

public interface a_2 {
    /** The activity theme style resource, or 0 for none. */
    int b();
}

// Stand-in for the unserved App Theme Engine library: Config is the real name of the class the
// obfuscated code calls `e`; both names reach the same static readers.
package com.afollestad.appthemeengine;

public class Config extends e {
}

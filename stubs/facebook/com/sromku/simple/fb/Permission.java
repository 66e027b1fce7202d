/* Stand-in for the simple-fb library (Facebook sign-in), which is not served: not the real library. */
package com.sromku.simple.fb;

public enum Permission {
    EMAIL
}

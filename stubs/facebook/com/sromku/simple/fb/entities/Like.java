/* Stand-in for the simple-fb library (Facebook sign-in), which is not served: not the real library. */
package com.sromku.simple.fb.entities;

public class Like {
    public static class Builder {
        public Like build() {
            return new Like();
        }
    }
}

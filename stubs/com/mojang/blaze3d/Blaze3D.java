/* Stand-in for the game's platform helper; opening a link only prints it. */
package com.mojang.blaze3d;

import java.net.URI;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        System.out.println("[browser] open " + uri);
    }
}

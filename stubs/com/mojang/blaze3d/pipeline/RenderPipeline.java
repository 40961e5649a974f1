/* Stand-in for the game's render pipeline handle; the stand-in draws no pixels. */
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}

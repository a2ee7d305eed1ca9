// Stand-in for blaze3d's RenderCall: a piece of work queued for the render thread.
package com.mojang.blaze3d.systems;

@FunctionalInterface
public interface RenderCall {
    void execute();
}

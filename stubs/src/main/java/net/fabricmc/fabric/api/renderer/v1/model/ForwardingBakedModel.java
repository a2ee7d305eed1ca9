// Stand-in for Fabric API's ForwardingBakedModel: a model that wraps another and hands every call to it.
package net.fabricmc.fabric.api.renderer.v1.model;

import net.minecraft.class_1087;

public abstract class ForwardingBakedModel implements class_1087 {
    protected class_1087 wrapped;

    public class_1087 getWrappedModel() {
        return wrapped;
    }

    @Override
    public boolean method_4712() {
        return wrapped.method_4712();
    }

    @Override
    public net.minecraft.class_809 method_4709() {
        return wrapped.method_4709();
    }
}

// Stand-in for Minecraft's LivingEntityRenderer (class_922): a living entity's model plus its feature layers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected final M model;
    protected final List<class_3887<T, M>> features = new ArrayList<>();

    protected class_922(M model) {
        this.model = model;
    }

    @Override
    public M method_4038() {
        return model;
    }

}

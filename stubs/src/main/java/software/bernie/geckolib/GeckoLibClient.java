// Stand-in for GeckoLib's client mod start: loads the models and animations of every client resource reload.
package software.bernie.geckolib;

import java.util.concurrent.CompletableFuture;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3694;
import software.bernie.geckolib.cache.GeckoLibCache;

public final class GeckoLibClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return class_2960.method_60655("geckolib", "models");
            }

            @Override
            public void method_14491(class_3300 manager) {
                // Here the whole reload runs and is awaited on the calling thread through a
                // pass-through barrier, unlike GeckoLib's own listener, which uses the reload's
                // real barrier and executors.
                GeckoLibCache.reload(new class_3302.class_4045() {
                    @Override
                    public <T> CompletableFuture<T> method_18352(T preparedObject) {
                        return CompletableFuture.completedFuture(preparedObject);
                    }
                }, manager, class_3694.field_16280, class_3694.field_16280, Runnable::run, Runnable::run).join();
            }
        });
    }
}

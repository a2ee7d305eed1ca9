// Stand-in for Fabric Loader's Knot class loader: the starts load the game and the mods through it, and it
// passes every class through the real Mixin transformer (see MixinServiceKnot), as Knot does. Mixin's
// ignoreRequired option is set, so a mixin whose target class, method or field the stand-ins lack is left
// unapplied with a warning instead of stopping the start.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class KnotClassLoader extends URLClassLoader {
    /** The loader of this start, which the Mixin service reads classes and resources from. */
    static KnotClassLoader instance;

    private IMixinTransformer transformer;

    private KnotClassLoader(URL[] urls) {
        super(urls, ClassLoader.getPlatformClassLoader());
    }

    /** Runs the start's main again inside a Knot loader, unless it already runs in one; true when it did. */
    public static boolean relaunch(Class<?> main, String[] args) throws Exception {
        if (main.getClassLoader() instanceof KnotClassLoader) return false;
        launch(main.getName(), args);
        return true;
    }

    /** Runs {@code main} of the class inside a Knot loader over this process's class path. */
    private static void launch(String mainClass, String[] args) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        instance = new KnotClassLoader(urls.toArray(URL[]::new));
        System.setProperty("mixin.env.ignoreRequired", "true");
        MixinBootstrap.init();
        for (URL mod : Collections.list(instance.getResources("fabric.mod.json"))) {
            try (Reader in = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                if (!json.has("mixins")) continue;
                for (JsonElement config : json.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        boolean client = mainClass.startsWith("net.minecraft.client.");
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instance.transformer = MixinServiceKnot.transformer();
        MixinExtrasBootstrap.init();
        Thread.currentThread().setContextClassLoader(instance);
        instance.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** The loader itself, Mixin and MixinExtras are shared with the class path it was started from. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("net.fabricmc.loader.impl.launch.knot.") || name.startsWith("org.spongepowered.")
                || name.startsWith("com.llamalad7.mixinextras.")) {
            return KnotClassLoader.class.getClassLoader().loadClass(name);
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}

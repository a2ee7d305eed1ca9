// Stand-in for Minecraft's MinecraftClient (class_310): the client's state, its screen, and one
// tick and one frame at a time as the client start calls them. A frame draws the HUD and the
// screen into recording DrawContexts, which the start prints on request.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_310 implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static class_310 instance;
    /** IS_SYSTEM_MAC */
    public static final boolean field_1703 = false;

    /** runDirectory */
    public final File field_1697;
    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** currentScreen */
    public class_437 field_1755;
    /** options */
    public final class_315 field_1690 = new class_315();
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041();
    private final class_276 framebuffer = new class_6367(window.method_4489(), window.method_4506(), true, field_1703);
    private final class_4599 bufferBuilders = new class_4599();
    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    private final class_4184 camera = field_1773.method_19418();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> chat = new ArrayList<>();
    private class_634 networkHandler;
    private Thread thread;
    private float tickDelta;
    /** What the last frame drew: the HUD and the screen. */
    public class_332 lastHud, lastScreen;
    /** Where the mouse is, in scaled screen pixels. */
    public double mouseX, mouseY;

    private final class_1144 soundManager = new class_1144();
    private final class_374 toastManager = new class_374();
    private final class_3304 resourceManager = new class_3304(class_3264.field_14188);
    private final class_1060 textureManager = new class_1060(resourceManager);
    private final class_1066 serverResourcePackLoader = new class_1066(this);
    private final class_3283 resourcePackManager;
    /** session: an offline session unless the start sets another */
    public class_320 field_1726 = class_320.offline("Player");

    public class_310(Path runDir) {
        this.field_1697 = runDir.toFile();
        instance = this;
        thread = Thread.currentThread();
        resourcePackManager = new class_3283(new class_1065(), new class_3279(method_1479()));
        resourcePackManager.method_14445();
        method_1521();
    }

    /** getSoundManager */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getToastManager */
    public class_374 method_1566() {
        return toastManager;
    }

    /** getResourcePackManager */
    public class_3283 method_1520() {
        return resourcePackManager;
    }

    /** getResourceManager */
    public class_3300 method_1478() {
        return resourceManager;
    }

    /** getServerResourcePackProvider */
    public class_1066 method_1516() {
        return serverResourcePackLoader;
    }

    /** getSession */
    public class_320 method_1548() {
        return field_1726;
    }

    /** getOverlay: none, since a resource reload here finishes at once */
    public class_4071 method_18506() {
        return null;
    }

    /** reloadResources: the enabled packs (bottom first), then the accepted server packs on top */
    public CompletableFuture<Void> method_1521() {
        List<class_3262> packs = new ArrayList<>(resourcePackManager.openEnabled());
        packs.addAll(serverResourcePackLoader.openAccepted());
        return resourceManager.reload(packs);
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    private final class_340 debugHud = new class_340();
    private final class_355 playerListHud = new class_355(this);

    /** worldRenderer */
    public final class_761 field_1769 = new class_761();

    /** getCurrentFps: one frame a tick */
    public int method_47599() {
        return 20;
    }

    /** getDebugHud */
    public class_340 method_53526() {
        return debugHud;
    }

    /** getFramebuffer */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    private final class_918 itemRenderer = new class_918();

    /** getItemRenderer */
    public class_918 method_1480() {
        return itemRenderer;
    }

    /** getBufferBuilders */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** isDemo: never a demo here */
    public boolean method_1530() {
        return false;
    }

    /** getNetworkHandler */
    public class_634 method_1562() {
        return networkHandler;
    }

    public void setNetworkHandler(class_634 handler) {
        this.networkHandler = handler;
    }

    /** getResourcePackDir */
    public Path method_1479() {
        return field_1697.toPath().resolve("resourcepacks");
    }

    /** isPaused: a single-player pause never happens here */
    public boolean method_1493() {
        return false;
    }

    /** getRenderTickCounter */
    public class_9779 method_60646() {
        return ignoreFreeze -> tickDelta;
    }

    /** setScreen */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** submit */
    public CompletableFuture<Void> method_18858(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        tasks.add(() -> {
            task.run();
            done.complete(null);
        });
        return done;
    }

    /** A chat line or an action-bar message, printed by the start as the player would read it. */
    public void showMessage(class_2561 message, boolean overlay) {
        String line = (overlay ? "[ACTION BAR] " : "[CHAT] ") + message.getString();
        chat.add(line);
        LOGGER.info(line);
    }

    /** One client tick: queued tasks, the screen, the keys, the world, and END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (networkHandler != null) {
            for (class_2535.Frame frame : networkHandler.connection().receive()) networkHandler.handle(frame);
        }
        if (field_1755 != null) field_1755.method_25393();
        // handleInputEvents: the inventory key opens the player's inventory.
        while (field_1690.field_1822.method_1436()) {
            if (field_1724 != null) method_1507(new class_490(field_1724));
        }
        if (field_1687 != null) field_1687.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the world render stage and the HUD (when in a world), then the screen with its after-render listeners. */
    public void render(float delta) {
        tickDelta = delta;
        if (field_1687 != null) {
            WorldRenderEvents.AFTER_TRANSLUCENT.invoker().afterTranslucent(new WorldRenderContext() {
                @Override
                public class_4184 camera() {
                    return camera;
                }

                @Override
                public class_9779 tickCounter() {
                    return method_60646();
                }
            });
            lastHud = new class_332(this, new class_4597.class_4598());
            // The tab list while its key is held, then the mods' HUD, as the game's HUD draws them.
            if (field_1690.field_1907.method_1434()) {
                playerListHud.method_1919(lastHud, window.method_4486(), field_1687.method_8428(), null);
            }
            HudRenderCallback.EVENT.invoker().onHudRender(lastHud, method_60646());
        }
        if (field_1755 != null) {
            class_437 screen = field_1755;
            lastScreen = new class_332(this, new class_4597.class_4598());
            screen.method_25394(lastScreen, (int) mouseX, (int) mouseY, delta);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, lastScreen, (int) mouseX, (int) mouseY, delta);
        } else {
            lastScreen = null;
        }
    }
}

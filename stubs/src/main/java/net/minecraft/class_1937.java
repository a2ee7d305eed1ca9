// Stand-in for Minecraft's World (class_1937): its entities, time and scoreboard.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class class_1937 {
    /** isClient */
    public final boolean field_9236;
    protected final List<class_1297> entities = new ArrayList<>();
    /**
     * Nothing in this stub advances the time; it stays at whatever a subclass sets, unlike the
     * game, where the world time grows each tick.
     */
    protected long time;

    protected class_1937(boolean client) {
        this.field_9236 = client;
    }

    /** getServer */
    public abstract net.minecraft.server.MinecraftServer method_8503();

    /** getScoreboard */
    public abstract class_269 method_8428();

    /** getTime */
    public long method_8510() {
        return time;
    }

    public void addEntity(class_1297 entity) {
        entities.add(entity);
    }

    public void removeEntity(class_1297 entity) {
        entities.remove(entity);
    }

    /** getPlayerByUuid */
    public class_1657 method_18470(java.util.UUID uuid) {
        for (class_1297 e : entities) {
            if (e instanceof class_1657 player && player.method_5667().equals(uuid)) return player;
        }
        return null;
    }

    /** getEntityById */
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) {
            if (e.method_5628() == id) return e;
        }
        return null;
    }

    /** playSound(x, y, z, sound, category, volume, pitch, useDistance): a client world plays it */
    public void method_8486(double x, double y, double z, class_3414 sound, class_3419 category, float volume,
                            float pitch, boolean useDistance) {
    }

    /** addParticle: nothing is drawn */
    public void method_8406(class_2394 effect, double x, double y, double z, double vx, double vy, double vz) {
    }

    /** getOtherEntities */
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && box.method_994(e.method_5829()) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** getEntitiesByClass */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e) && box.method_994(e.method_5829()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }
}

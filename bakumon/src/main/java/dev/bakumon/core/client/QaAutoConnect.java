/*
 * When a class_442 screen finishes init and config/bakumon-core/qa-connect.txt exists, reads the
 * trimmed "host:port" address and deletes the file, so it fires once per file. If
 * class_639.method_36224 accepts the address, it schedules class_412.method_36877 with the parsed
 * address and a new class_642 labelled "QA".
 */
package dev.bakumon.core.client;

import dev.bakumon.core.BakumonCore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_412;
import net.minecraft.class_442;
import net.minecraft.class_639;
import net.minecraft.class_642;

/** 클라 QA 전용: 타이틀 화면이 열릴 때 config/bakumon-core/qa-connect.txt가 있으면
 *  그 파일을 지우고, 적힌 "host:port"로 접속을 시작한다.
 *
 *  파일이 있을 때만 발동한다.
 */
public final class QaAutoConnect {

    private QaAutoConnect() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof class_442)) {
                return;
            }
            Path file = FabricLoader.getInstance().getConfigDir().resolve("bakumon-core").resolve("qa-connect.txt");
            if (!Files.isRegularFile(file)) {
                return;
            }
            try {
                String address = Files.readString(file, StandardCharsets.UTF_8).trim();
                // The file is deleted before validation, so an empty or invalid address does not
                // trigger again the next time the screen opens.
                Files.delete(file);
                // 주소가 비었거나 잘못됐으면 아무것도 하지 않는다.
                if (address.isEmpty() || !class_639.method_36224(address)) {
                    return;
                }
                BakumonCore.LOGGER.info("QA: joining {} (qa-connect.txt).", address);
                // client.execute defers the connect to the client's executor instead of running it
                // inside the init callback.
                client.execute(() -> class_412.method_36877(screen, client,
                    class_639.method_2950(address), new class_642("QA", address, class_642.class_8678.field_45611),
                    false, null));
            } catch (Exception error) {
                // If reading or deleting fails, the error is logged; an undeleted file is tried
                // again the next time the screen opens.
                BakumonCore.LOGGER.warn("QA: qa-connect.txt failed: {}", error.toString());
            }
        });
    }
}

// Stand-in for Minecraft's ScreenshotRecorder (class_318): saves the framebuffer as a PNG under
// <game dir>/screenshots. Nothing is ever drawn here, so the picture is blank at the framebuffer's size.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

public class class_318 {
    /** saveScreenshot */
    public static void method_22690(File gameDirectory, String fileName, class_276 framebuffer,
            Consumer<class_2561> messageReceiver) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = new File(dir, fileName != null ? fileName
                : LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss")) + ".png");
        try (class_1011 image = new class_1011(framebuffer.field_1482, framebuffer.field_1481, false)) {
            image.writeTo(file);
            messageReceiver.accept(class_2561.method_43469("screenshot.success", class_2561.method_43470(file.getName())));
        } catch (IOException e) {
            messageReceiver.accept(class_2561.method_43469("screenshot.failure", e.getMessage()));
        }
    }
}

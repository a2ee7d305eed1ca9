package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;

/** Anchored HUD overlay that docks a UiScreen at the right edge of the screen. */
public final class UiOverlay {
   /**
    * null means no overlay; render() reads it once so a dismissal during the frame is safe.
    */
   private static UiScreen host;

   private static String id = "";

   private static String anchor = "right";

   private static long shownAt;

   private static boolean xDown;

   private static boolean backDown;

   private UiOverlay() {}

   // Dismiss the overlay on a fresh X or Backspace press while no screen is open.
   public static void register() {
      HudRenderCallback.EVENT.register((context, tickCounter) -> render(context));
      ClientTickEvents.END_CLIENT_TICK.register(client -> {
         if (host != null) {
            long window = client.method_22683().method_4490();
            boolean x = class_3675.method_15987(window, 88);
            boolean back = class_3675.method_15987(window, 259);
            // Only a key that goes from up to down counts. Holding a key that was already down
            // when show() ran does nothing.
            if (client.field_1755 == null && (x && !xDown || back && !backDown)) {
               host = null;
            }

            xDown = x;
            backDown = back;
         }
      });
   }

   // Replace any previous overlay with the given document.
   static void show(JsonObject doc) {
      // This mutates the caller's object: the UiScreen never sees "sounds".
      doc.remove("sounds");
      host = new UiScreen(doc);
      id = doc.has("id") ? doc.get("id").getAsString() : "";
      anchor = doc.has("anchor") ? doc.get("anchor").getAsString() : "right";
      shownAt = System.currentTimeMillis();
      // Preserve keys already held so dismissal requires a fresh key press.
      class_310 client = class_310.method_1551();
      long window = client.method_22683().method_4490();
      xDown = class_3675.method_15987(window, 88);
      backDown = class_3675.method_15987(window, 259);
   }

   // A missing or empty id closes whatever overlay is currently shown.
   static void close(String screen) {
      // A different id leaves the current overlay in place.
      if (host != null && (screen == null || screen.isEmpty() || screen.equals(id))) {
         host = null;
      }
   }

   // Size overlays on the real framebuffer first, then convert to the smaller UI scale.
   private static void render(class_332 context) {
      UiScreen shown = host;
      class_310 client = class_310.method_1551();
      if (shown != null && !client.field_1690.field_1842) {
         int sw = context.method_51421();
         int sh = context.method_51443();
         int[] canvas = shown.canvas();
         boolean bottom = anchor.equals("bottom-right");
         int availW = (int)(sw * 0.34);
         int availH = (int)(sh * 0.3);
         // Prefer a whole-pixel framebuffer scale, even when the GUI scale is fractional.
         double gui = client.method_22683().method_4495();
         // Example: availW 200, gui 2, canvas width 120 gives 400/120 = 3.33, so k is 3 and f is
         // 1.5. Each canvas pixel then covers exactly 3 framebuffer pixels. When k < 1 the fit is
         // fractional.
         int k = (int)Math.floor(Math.min(availW * gui / canvas[0], availH * gui / canvas[1]));
         float f = k >= 1 ? (float)(k / gui) : (float)Math.min((double)availW / canvas[0], (double)availH / canvas[1]);
         int w = (int)Math.ceil(canvas[0] * f);
         int h = (int)Math.ceil(canvas[1] * f);
         float t = Math.min(1.0F, (System.currentTimeMillis() - shownAt) / 260.0F);
         float ease = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
         // Slides in from the right over 260 ms. At t=0 the x offset is w+12, which puts the panel
         // 4 pixels past the right edge.
         int x = sw - w - 8 + Math.round((1.0F - ease) * (w + 12));
         // "bottom-right" sits 26 pixels above the bottom; any other anchor sits at 26% of the
         // screen height.
         int y = bottom ? sh - h - 26 : (int)(sh * 0.26);
         // Lift the scaled panel above other HUD layers.
         context.method_51448().method_22903();
         context.method_51448().method_46416(0.0F, 0.0F, 200.0F);
         shown.renderDocked(context, x, y, w, h);
         context.method_51448().method_22909();
      }
   }
}

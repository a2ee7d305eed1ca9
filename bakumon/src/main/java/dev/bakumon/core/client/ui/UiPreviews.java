package dev.bakumon.core.client.ui;

import com.google.gson.JsonObject;

import net.minecraft.class_332;

/** Pokemon preview helpers for screens outside the UI document system. */
public final class UiPreviews {
   private UiPreviews() {
   }

   // Render a dedicated Pokemon preview with a stable yaw.
   public static void pokemon(class_332 context, String props, float x0, float y0, float x1, float y1, float yaw) {
      JsonObject spec = new JsonObject();
      spec.addProperty("kind", "pokemon");
      spec.addProperty("pokemon", props);
      // "yaw" is fixed at 20, while the caller's yaw goes in separately. zoom() builds the same
      // kind and pokemon keys but without "yaw".
      spec.addProperty("yaw", 20);
      UiEntities.draw(context, spec, x0, y0, x1, y1, yaw, false);
   }

   // Forward mouse-wheel zoom to the preview matching these properties.
   public static void zoom(String props, double wheel) {
      JsonObject spec = new JsonObject();
      spec.addProperty("kind", "pokemon");
      spec.addProperty("pokemon", props);
      UiEntities.zoom(spec, wheel);
   }
}

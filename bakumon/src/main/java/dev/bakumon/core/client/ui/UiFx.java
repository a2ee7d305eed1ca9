/*
 * Draws three animated item presentations: a horizontal case-opening reel, independent vertical
 * slot columns and a full-screen hero reveal. The entry points reel, slots and hero are called
 * every frame with a UiNode. On the first call each one records the start time in n.fxStart, and
 * it derives progress from wall-clock time after that, so the node keeps one timeline across
 * frames. Reel and slots parse their item lists once into n.fxCache, then call finish, which fires
 * the node's "done" action a single time. Hero instead registers a clickable continue button with
 * UiScreen.hit. Shared helpers parse and blend ARGB colours and draw glows, borders, rays and
 * sparkles.
 */
package dev.bakumon.core.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_7833;

/** Animated, item-only presentations: reel, slots and the epic hero reveal. */
final class UiFx {
   private UiFx() {
   }

   /**
    * One reel or slot item: the stack to draw, the ARGB tint used for backgrounds, glows and
    * borders, and whether the border uses the RAINBOW palette instead of the tint.
    */
   record Entry(class_1799 stack, int color, boolean rainbow) {
   }

   // Parse item entries, skipping anything that is not a JSON object.
   static List<Entry> entries(JsonArray array) {
      List<Entry> out = new ArrayList<>();
      // A null array gives an empty list, and reel then draws nothing.
      if (array == null) {
         return out;
      }
      for (JsonElement e : array) {
         if (!e.isJsonObject()) {
            continue;
         }
         JsonObject o = e.getAsJsonObject();
         // A missing "color" key takes the fixed fallback, and a missing "rainbow" key counts as
         // false.
         out.add(
            new Entry(
               UiNode.item(o.get("item")),
               color(o.has("color") ? o.get("color").getAsString() : null, -3618606),
               o.has("rainbow") && o.get("rainbow").getAsBoolean()
            )
         );
      }
      return out;
   }

   // Parse #RRGGBB or #AARRGGBB, falling back on missing or malformed input.
   static int color(String hex, int fallback) {
      // Only strings starting with '#' are parsed, so a bare "FF0000" also falls back.
      if (hex == null || !hex.startsWith("#")) {
         return fallback;
      }
      try {
         long v = Long.parseLong(hex.substring(1), 16);
         // More than seven characters means eight hex digits with alpha, kept as given. "#FF0000"
         // is seven characters, so an opaque alpha byte is ORed in.
         return hex.length() > 7 ? (int)v : -16777216 | (int)v;
      } catch (NumberFormatException bad) {
         return fallback;
      }
   }

   // Keep color helpers local and dependency-free.
   static int alpha(int argb, int a) {
      // Clamps the alpha to 0..255 and replaces only the top byte, so alpha(c, 300) and alpha(c,
      // 255) give the same result.
      return Math.max(0, Math.min(255, a)) << 24 | argb & 16777215;
   }

   // Keep color helpers local and dependency-free.
   static int mix(int a, int b, float t) {
      // Linear interpolation per channel: t = 0 yields a's colour and t = 1 yields b's. The input
      // alphas are ignored and the result is always opaque, so mix(c, -1, 0.5F) lands halfway
      // between c and white.
      int r = (int)((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
      int g = (int)((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
      int bl = (int)((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
      return -16777216 | r << 16 | g << 8 | bl;
   }

   // Render an item centred at (cx, cy), scaled to the given size.
   private static void item(class_332 c, class_1799 stack, float cx, float cy, float size) {
      if (stack.method_7960()) {
         return;
      }
      // The item renderer draws a 16-pixel square from the origin. The pose is moved to the
      // top-left of the target box at depth 50 so the item sits above the flat fills.
      c.method_51448().method_22903();
      c.method_51448().method_46416(cx - size / 2.0F, cy - size / 2.0F, 50.0F);
      // Scaling by size / 16 makes the 16-pixel item fill the box; size 32 doubles it.
      c.method_51448().method_22905(size / 16.0F, size / 16.0F, 1.0F);
      c.method_51427(stack, 0, 0);
      c.method_51448().method_22909();
   }

   // Soft square glow built from stacked translucent fills.
   private static void glow(class_332 c, float cx, float cy, float r, int color, int strength) {
      // Six squares run from the full radius down to one sixth of it. Square k gets alpha strength
      // / (k + 1), so with strength 120 the outer square adds 17 and the smallest adds 60, and the
      // overlaps brighten toward the centre.
      for (int k = 6; k >= 1; k--) {
         float rr = r * k / 6.0F;
         c.method_25294((int)(cx - rr), (int)(cy - rr), (int)(cx + rr), (int)(cy + rr), alpha(color, strength / (k + 1)));
      }
   }

   private static final int[] RAINBOW = new int[]{-37266, -14246, -8198536, -10174721, -3636481};

   // Render a plain outline, or a rainbow ring using a small, fixed palette.
   private static void border(class_332 c, int x, int y, int w, int h, int color, boolean rainbow, int width) {
      if (!rainbow) {
         // Each extra unit of width adds an outline inset by one more pixel on every side.
         for (int k = 0; k < width; k++) {
            c.method_49601(x + k, y + k, w - k * 2, h - k * 2, color);
         }
      } else {
         // Top and bottom edges are split into one segment per palette colour. The last segment
         // stretches to x + w to absorb the remainder: with w = 52, seg is 10 and the last segment
         // spans x + 40 to x + 52. Math.max keeps seg at least 1 for very narrow boxes.
         int seg = Math.max(1, w / RAINBOW.length);

         for (int i = 0; i < RAINBOW.length; i++) {
            int sx = x + i * seg;
            int ex = i == RAINBOW.length - 1 ? x + w : sx + seg;
            c.method_25294(sx, y, ex, y + width, RAINBOW[i]);
            c.method_25294(sx, y + h - width, ex, y + h, RAINBOW[i]);
         }

         // The left and right edges are split the same way using the height.
         seg = Math.max(1, h / RAINBOW.length);

         for (int i = 0; i < RAINBOW.length; i++) {
            int sy = y + i * seg;
            int ey = i == RAINBOW.length - 1 ? y + h : sy + seg;
            c.method_25294(x, sy, x + width, ey, RAINBOW[i]);
            c.method_25294(x + w - width, sy, x + w, ey, RAINBOW[i]);
         }
      }
   }

   // Render radial rays evenly spaced around the centre, offset by the caller's spin.
   private static void rays(class_332 c, float cx, float cy, float length, int count, float spinDeg, int[] colors, int a) {
      for (int i = 0; i < count; i++) {
         // Each ray gets its own push and pop so the rotations do not accumulate from one ray to
         // the next.
         c.method_51448().method_22903();
         c.method_51448().method_46416(cx, cy, 0.0F);
         c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(spinDeg + i * 360.0F / count));
         int col = colors[i % colors.length];
         // Each ray is a six-pixel-thick bar running outward from the centre, with a two-pixel
         // white core at half the alpha. Colours cycle through the array by ray index.
         c.method_25294(0, -3, (int)length, 3, alpha(col, a));
         c.method_25294(0, -1, (int)length, 1, alpha(16777215, a / 2));
         c.method_51448().method_22909();
      }
   }

   // Twinkling sparkle glyphs at pseudo-random but stable positions.
   private static void sparkles(class_332 c, UiScreen s, int x, int y, int w, int h, int color, int count, long now) {
      for (int i = 0; i < count; i++) {
         // The seed depends only on i, so every sparkle keeps the same position from frame to
         // frame.
         long seed = i * 2654435761L;
         // The low three decimal digits of the seed pick the x fraction, and the next three digits
         // pick the y fraction.
         int sx = x + (int)(Math.abs(seed % 1000L) / 1000.0F * w);
         int sy = y + (int)(Math.abs(seed / 1000L % 1000L) / 1000.0F * h);
         // Each sparkle repeats every 600 ms, offset by 0.37 of a cycle per index so they do not
         // blink together.
         double phase = (now / 600.0 + i * 0.37) % 1.0;
         // A sparkle is visible only during the first 60% of its cycle, with alpha following half
         // a sine wave; phase 0.3 gives the peak alpha of 255.
         if (!(phase > 0.6)) {
            int a = (int)(255.0 * Math.sin(phase / 0.6 * Math.PI));
            UiNode.small(c, s, class_2561.method_43470("✦"), sx, sy, alpha(mix(color, -1, 0.5F), a));
         }
      }
   }

   // Repeat decorative marquee bulbs using a stable interval based on width.
   static void bulbs(class_332 c, int x, int y, int w, int h, long now) {
      // There are at least six bulbs, otherwise one per 12 pixels of width.
      int n = Math.max(6, w / 12);
      // Shift flips every 140 ms, so neighbouring bulbs swap on and off. The top and bottom rows
      // use opposite colours.
      int shift = (int)(now / 140L % 2L);

      for (int k = 0; k < n; k++) {
         // The bulbs are spread evenly from x + 6 to x + w - 6; Math.max guards against dividing
         // by zero.
         int bx = x + 6 + k * (w - 12) / Math.max(1, n - 1);
         boolean on = (k + shift) % 2 == 0;
         c.method_25294(bx - 1, y + 3, bx + 2, y + 6, on ? -9096 : -10861016);
         c.method_25294(bx - 1, y + h - 6, bx + 2, y + h - 3, on ? -10861016 : -9096);
      }
   }

   // Play a fixed sound reference from local resources.
   private static void sound(class_3414 event, float pitch, float volume) {
      // Builds a sound instance with the given pitch and volume and plays it through the client's
      // sound manager. Since this runs on the render path, callers gate it to avoid replaying it
      // every frame.
      class_310.method_1551().method_1483().method_4873(class_1109.method_4757(event, pitch, volume));
   }

   // Animate a horizontal case-opening reel.
   static void reel(UiNode n, class_332 c, UiScreen s) {
      long now = System.currentTimeMillis();
      // A zero start time means the animation has not begun, so the first rendered frame starts
      // the clock.
      if (n.fxStart == 0L) {
         n.fxStart = now;
      }

      if (n.fxCache == null) {
         n.fxCache = entries(n.p.getAsJsonArray("items"));
      }

      List<Entry> items = (List<Entry>)n.fxCache;
      // An empty list draws nothing and never reaches finish, so the done action does not fire.
      if (!items.isEmpty()) {
         int x = n.x;
         int y = n.y;
         int w = n.w;
         int h = n.h;
         // The target is clamped to a valid index and defaults to the last item; with 30 items, a
         // target of 45 becomes 29.
         int target = Math.max(0, Math.min(items.size() - 1, n.i("target", items.size() - 1)));
         // The duration is at least one second and defaults to 6500 ms.
         float ms = Math.max(1000.0F, n.num("ms", 6500.0F));
         float t = Math.min(1.0F, (now - n.fxStart) / ms);
         // Quartic ease-out: at t = 0.5 the reel has covered 1 - 0.0625 = 93.75% of its travel.
         float e = 1.0F - (float)Math.pow(1.0F - t, 4.0);
         // An explicit positive "tile" wins, otherwise h - 30 is used, and either is capped at h -
         // 26. For h = 100 the tile is 70, the gap 10 and the step 80.
         int tile = Math.min(h - 26, (int)(n.num("tile", 0.0F) > 0.0F ? n.num("tile", 0.0F) : h - 30));
         int gap = Math.max(4, tile / 7);
         int step = tile + gap;
         float land = n.num("land", 0.0F);
         // "land" shifts the stop point by a fraction of a step, so the winner can rest
         // off-centre. With target 29, land 0.3 and step 80, travel is 2344 pixels.
         float travel = (target + land) * step;
         float pos = e * travel;
         // This is the derivative of the easing curve times travel / ms, giving pixels per
         // millisecond; it feeds the speed streaks and is zero once the reel has stopped.
         float speed = t >= 1.0F ? 0.0F : (float)(4.0 * Math.pow(1.0F - t, 3.0) * travel / ms);
         int cx = x + w / 2;
         int cy = y + h / 2;
         c.method_25294(x, y, x + w, y + h, -267514860);
         c.method_25296(x + 2, cy - tile / 2 - 8, x + w - 2, cy + tile / 2 + 8, -15067610, -16119280);
         UiClip.push(c, x + 2, y + 2, x + w - 2, y + h - 2);
         Entry win = items.get(target);
         // Rays fade in over the last 30% of the timeline, rising to alpha 70 at the end.
         if (t > 0.7F) {
            float k = (t - 0.7F) / 0.3F;
            rays(c, cx, cy, w * 0.6F, 18, now / 40.0F % 360.0F, new int[]{win.color(), -1}, (int)(70.0F * k));
         }

         // This is the first index that can be on screen, minus one as a margin; indices are laid
         // out left to right, so the loop breaks past the right edge.
         int first = Math.max(0, (int)((pos - w / 2.0F) / step) - 1);

         for (int i = first; i < items.size(); i++) {
            // Tile i's left edge sits at centre minus half a tile plus i steps minus the scrolled
            // distance. When t reaches 1, the target tile is centred apart from the land offset.
            float tx = cx - tile / 2.0F + i * step - pos;
            if (tx > x + w) {
               break;
            }

            if (tx + tile < x) {
               continue;
            }

            Entry it = items.get(i);
            boolean under = Math.abs(tx + tile / 2.0F - cx) < tile / 2.0F;
            // After the stop only the target is lit. In the final 15% of the timeline, whichever
            // tile is under the pointer lights up and all the others are darkened.
            boolean lit = t >= 1.0F ? i == target : t > 0.85F && under;
            int bg = mix(-15724524, it.color(), lit ? 0.42F : 0.22F);
            c.method_25296((int)tx, cy - tile / 2, (int)tx + tile, cy + tile / 2, bg, -15856110);
            if (lit) {
               glow(c, tx + tile / 2.0F, cy, tile * 0.7F, it.color(), 120);
            }

            item(c, it.stack(), tx + tile / 2.0F, cy - 2, tile * 0.62F);
            border(c, (int)tx, cy - tile / 2, tile, tile, it.color(), it.rainbow(), lit ? 2 : 1);
            if (!lit && t > 0.85F) {
               c.method_25294((int)tx, cy - tile / 2, (int)tx + tile, cy + tile / 2, 1879048192);
            }
         }

         // Streaks appear above 0.25 px/ms, about 30 per unit of speed and at most 40.
         if (speed > 0.25F) {
            int lines = (int)Math.min(40.0F, speed * 30.0F);

            for (int i = 0; i < lines; i++) {
               long seed = i * 2246822519L + 11L;
               int ly = cy - tile / 2 + (int)(Math.abs(seed % 1000L) / 1000.0F * tile);
               int len = 20 + (int)(Math.abs(seed % 97L) * speed);
               // Adding w before the second modulo keeps the wrapped x non-negative, so streaks
               // scroll leftward and re-enter on the right.
               int lx = x + (int)((Math.abs(seed % 1913L) - now * speed * 0.9) % w + w) % w;
               c.method_25294(lx, ly, Math.min(x + w, lx + len), ly + 1, 1627389951);
            }
         }

         if (t >= 1.0F) {
            sparkles(c, s, cx - tile, cy - tile / 2 - 10, tile * 2, tile + 20, win.color(), 14, now);
         }

         // The clip is popped first so the edge fades, pointer and bulbs draw over the reel
         // border.
         UiClip.pop(c);

         for (int k = 0; k < 40; k++) {
            // Forty one-pixel columns darken inward from each edge, with alpha falling from 220
            // along a 1.6 power curve.
            int a = (int)(220.0 * Math.pow(1.0F - k / 40.0F, 1.6));
            c.method_25294(x + 2 + k, y + 2, x + 3 + k, y + h - 2, alpha(920596, a));
            c.method_25294(x + w - 3 - k, y + 2, x + w - 2 - k, y + h - 2, alpha(920596, a));
         }

         c.method_25294(cx - 1, cy - tile / 2 - 10, cx + 1, cy + tile / 2 + 10, -1);

         // Two small triangles narrow by one pixel per row, pointing at the centre line from above
         // and below.
         for (int k = 0; k < 6; k++) {
            c.method_25294(cx - 6 + k, cy - tile / 2 - 16 + k, cx + 6 - k, cy - tile / 2 - 15 + k, -6516);
            c.method_25294(cx - 6 + k, cy + tile / 2 + 15 - k, cx + 6 - k, cy + tile / 2 + 16 - k, -6516);
         }

         bulbs(c, x, y, w, h, now);
         // Passed counts the tiles whose centres have crossed the pointer. Each change plays one
         // tick, with pitch rising from 0.8 to 1.8 as the easing value grows. fxTick on the node
         // stops the same tile from ticking twice.
         int passed = (int)Math.floor((pos + tile / 2.0F) / step);
         if (passed != n.fxTick && t < 1.0F) {
            n.fxTick = passed;
            sound(class_3417.field_15204.comp_349(), 0.8F + e * 1.0F, 0.5F);
         }

         finish(n, s, now, ms);
      }
   }

   // Animate independent slot columns.
   static void slots(UiNode n, class_332 c, UiScreen s) {
      long now = System.currentTimeMillis();
      if (n.fxStart == 0L) {
         n.fxStart = now;
      }

      // Each column is stored as an Object[] of entries, target, duration and a one-element tick
      // holder; the casts below depend on this order. The initial -999 makes the first frame tick.
      if (n.fxCache == null) {
         List<Object[]> cols = new ArrayList<>();

         for (JsonElement e : n.p.getAsJsonArray("columns")) {
            JsonObject o = e.getAsJsonObject();
            cols.add(
               new Object[]{
                  entries(o.getAsJsonArray("items")), o.get("target").getAsInt(), o.get("ms").getAsFloat(), new int[]{-999}
               }
            );
         }

         n.fxCache = cols;
      }

      List<Object[]> cols = (List<Object[]>)n.fxCache;
      int x = n.x;
      int y = n.y;
      int w = n.w;
      int h = n.h;
      int count = cols.size();
      int gap = 6;
      // With w = 200 and three columns, each column is (200 - 12) / 3 = 62 pixels wide, and the
      // tile is the smaller of 52 and h - 20.
      int colw = (w - gap * (count - 1)) / Math.max(1, count);
      int tile = Math.min(colw - 10, h - 20);
      int step = tile + 8;
      // The longest column duration decides when finish fires.
      float longest = 0.0F;

      for (int ci = 0; ci < count; ci++) {
         Object[] col = cols.get(ci);
         List<Entry> items = (List<Entry>)col[0];
         int target = (Integer)col[1];
         float ms = (Float)col[2];
         longest = Math.max(longest, ms);
         float t = Math.min(1.0F, (now - n.fxStart) / ms);
         // Cubic ease-out, with no land offset, so each target stops exactly centred.
         float e = 1.0F - (float)Math.pow(1.0F - t, 3.0);
         float pos = e * target * step;
         int colx = x + ci * (colw + gap);
         int cy = y + h / 2;
         c.method_25296(colx, y, colx + colw, y + h, -460545, -3618601);
         UiClip.push(c, colx, y, colx + colw, y + h);
         int first = Math.max(0, (int)((pos - h / 2.0F) / step) - 1);

         for (int i = first; i < items.size(); i++) {
            float ty = cy - tile / 2.0F + i * step - pos;
            if (ty > y + h) {
               break;
            }

            if (ty + tile < y) {
               continue;
            }

            Entry it = items.get(i);
            // Only this column's target is highlighted, and only after this column's own duration
            // ends, so columns land one by one.
            boolean landed = t >= 1.0F && i == target;
            if (landed) {
               glow(c, colx + colw / 2.0F, ty + tile / 2.0F, tile * 0.6F, it.color(), 110);
            }

            item(c, it.stack(), colx + colw / 2.0F, ty + tile / 2.0F, tile * 0.8F);
            if (landed) {
               border(c, colx + (colw - tile) / 2, (int)ty, tile, tile, it.color(), it.rainbow(), 2);
            }
         }

         // Twenty-four rows fade the top and bottom of each column inside its clip.
         for (int k = 0; k < 24; k++) {
            int a = (int)(170.0F * (1.0F - k / 24.0F));
            c.method_25294(colx, y + k, colx + colw, y + k + 1, alpha(1313310, a));
            c.method_25294(colx, y + h - k - 1, colx + colw, y + h - k, alpha(1313310, a));
         }

         UiClip.pop(c);
         int[] tick = (int[])col[3];
         int passed = (int)Math.floor((pos + tile / 2.0F) / step);
         // While a column runs, each change in passed plays a tick, pitched higher for later
         // columns and as the column slows. On landing, MIN_VALUE marks the land sound as played
         // so it sounds once, and no ticks follow.
         if (passed == tick[0] || t >= 1.0F) {
            if (t >= 1.0F && tick[0] != Integer.MIN_VALUE) {
               tick[0] = Integer.MIN_VALUE;
               sound(class_3417.field_14793.comp_349(), 1.0F + ci * 0.25F, 0.8F);
            }
         } else {
            tick[0] = passed;
            sound(class_3417.field_15204.comp_349(), 1.0F + ci * 0.15F + e * 0.5F, 0.35F);
         }
      }

      // The pay line crosses every column and reaches six pixels past both sides.
      c.method_25294(x - 6, y + h / 2 - 1, x + w + 6, y + h / 2 + 1, -47526);
      finish(n, s, now, longest);
   }

   // Fire the node's "done" action once, shortly after the animation ends.
   private static void finish(UiNode n, UiScreen s, long now, float ms) {
      // The action fires 700 ms after the duration ends, and fxDone keeps it from firing again on
      // later frames.
      if (!n.fxDone && now - n.fxStart > ms + 700.0F) {
         n.fxDone = true;
         s.act(n.str("action", ""), "done");
      }
   }

   // Show a one-shot celebratory hero effect and provide a manual continue path.
   static void hero(UiNode n, class_332 c, UiScreen s, double mx, double my) {
      long now = System.currentTimeMillis();
      // The reveal sound plays only on the first frame.
      if (n.fxStart == 0L) {
         n.fxStart = now;
         sound(class_3417.field_15195, 1.0F, 1.0F);
      }

      // The hero covers the screen's whole root area rather than the node's own bounds.
      int x = s.rootX();
      int y = s.rootY();
      int w = s.rootW();
      int h = s.rootH();
      int col = color(n.str("color", "#BE78FF"), -4294401);
      boolean rainbow = n.bool("rainbow", false);
      // Grow-in progress runs from 0 to 1 over 450 ms.
      float in = Math.min(1.0F, (now - n.fxStart) / 450.0F);
      c.method_25294(x, y, x + w, y + h, mix(-16251378, col, 0.25F));
      UiClip.push(c, x, y, x + w, y + h);
      float cx = x + w / 2.0F;
      float cy = y + h * 0.43F;
      // Twenty-eight rays turn one degree every 60 ms, using either the rainbow palette or the
      // colour paired with a lighter tint.
      rays(c, cx, cy, Math.max(w, h), 28, now / 60.0F % 360.0F, rainbow ? RAINBOW : new int[]{col, mix(col, -1, 0.5F)}, 80);

      for (int i = 0; i < 50; i++) {
         long seed = i * 2654435761L + 7L;
         int ly = y + (int)(Math.abs(seed % 1000L) / 1000.0F * h);
         int len = 30 + (int)Math.abs(seed % 120L);
         // Streaks drift right at 0.25 px per ms and wrap over w + len, so each one re-enters
         // fully off the left edge.
         int lx = x + (int)((Math.abs(seed % 2011L) + now * 0.25) % (w + len)) - len;
         c.method_25294(lx, ly, lx + len, ly + 1, 1358954495);
      }

      glow(c, cx, cy, h * 0.42F, col, 150);
      sparkles(c, s, x + 20, y + 10, w - 40, h - 60, col, 40, now);
      // The item grows from 60% to 100% of 0.42 h along a quarter sine.
      float size = h * 0.42F * (0.6F + 0.4F * (float)Math.sin(in * Math.PI / 2.0));
      c.method_51448().method_22903();
      // Translating to the centre, rotating, then translating back tilts the item five degrees
      // about its own centre while item() keeps absolute coordinates.
      c.method_51448().method_46416(cx, cy, 60.0F);
      c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-5.0F));
      c.method_51448().method_46416(-cx, -cy, 0.0F);
      item(c, UiNode.item(n.p.get("item")), cx, cy, size);
      c.method_51448().method_22909();
      float by = y + h * 0.72F;
      c.method_51448().method_22903();
      c.method_51448().method_46416(cx, by, 100.0F);
      c.method_51448().method_22907(class_7833.field_40718.rotationDegrees(-1.6F));
      // The banner extends a full width on both sides of its centre, so its tilted ends always
      // reach past the clip.
      int half = w;
      c.method_25294(-half, -22, half, 22, alpha(mix(-16119792, col, 0.55F), 235));
      c.method_25294(-half, -25, half, -22, col);
      c.method_25294(-half, 22, half, 25, col);
      class_2561 title = class_2561.method_43470(n.str("title", "EPIC PULL!"));
      float ts = 2.2F;
      // The measured width is multiplied by the text scale so the title can be centred before
      // scaling; it is drawn twice, a dark copy offset by one unit behind the tinted one.
      int tw = (int)(s.tr().method_27525(title) * ts);
      c.method_51448().method_22903();
      c.method_51448().method_46416(-tw / 2.0F, -16.0F, 0.0F);
      c.method_51448().method_22905(ts, ts, 1.0F);
      c.method_51439(s.tr(), title, 1, 1, -15463906, false);
      c.method_51439(s.tr(), title, 0, 0, mix(col, -1, 0.35F), false);
      c.method_51448().method_22909();
      class_2561 sub = class_2561.method_43470(n.str("subtitle", ""));
      int sw = s.tr().method_27525(sub);
      c.method_51439(s.tr(), sub, -sw / 2, 8, -1, true);
      // This pops the banner pose pushed before the tilt; the title pose was already popped.
      c.method_51448().method_22909();
      UiClip.pop(c);
      String label = n.str("button", "Continue");
      int bw = 120;
      int bh = 18;
      int bx = (int)cx - bw / 2;
      int bty = y + h - bh - 8;
      // The hover test uses half-open bounds that match the filled button rectangle.
      boolean over = mx >= bx && mx < bx + bw && my >= bty && my < bty + bh;
      UiNode.fillRect(c, bx, bty, bw, bh, over ? -12934042 : -13726889, -8399734);
      class_2561 bl = class_2561.method_43470(label);
      c.method_51439(s.tr(), bl, (int)cx - s.tr().method_27525(bl) / 2, bty + 5, -1, true);
      // The hit area is registered every frame and sends the node's action with "continue" when
      // clicked.
      s.hit(bx, bty, bw, bh, n.str("action", ""), "continue");
   }
}

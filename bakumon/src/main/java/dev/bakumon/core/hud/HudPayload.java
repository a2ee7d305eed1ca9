/*
 * Carries one HUD snapshot from server to client as a custom payload. CODEC is written by hand:
 * the encoder writes the eight record fields in declaration order, and the decoder reads them back
 * in that order straight into the constructor. ID names the payload type, and method_56479 returns
 * it.
 */
package dev.bakumon.core.hud;

import dev.bakumon.core.BakumonCore;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** One HUD snapshot — from there the client builds its own display-text. */
public record HudPayload(
	String serverName,
	int playerCount,
	String name,
	String rank,
	String team,
	long cobbledollars,
	Optional<Long> bakuGems,
	String serverIp
) implements class_8710 {

	public static final class_8710.class_9154<HudPayload> ID =
			new class_8710.class_9154<>(BakumonCore.id("hud"));

	// Explicit codec: the components are written and read in declaration order.
	private static final class_9139<ByteBuf, String> TEXT =
			class_9135.method_56364(128);

	/**
	 * The encoder and decoder must list the fields in the same order. The two int and long fields
	 * are easy to keep apart, but swapping two of the five strings would still decode, with the
	 * values silently misassigned.
	 */
	public static final class_9139<class_9129, HudPayload> CODEC =
			class_9139.method_56438(
					(hud, buf) -> {
						// Every String field goes through TEXT, built with the limit 128.
						TEXT.encode(buf, hud.serverName());
						class_9135.field_48550.encode(buf, hud.playerCount());
						TEXT.encode(buf, hud.name());
						TEXT.encode(buf, hud.rank());
						TEXT.encode(buf, hud.team());
						class_9135.field_48551.encode(buf, hud.cobbledollars());
						// bakuGems goes through an Optional wrapper around the long codec, so an
						// empty Optional is written and read back as empty.
						class_9135.method_56382(class_9135.field_48551)
								.encode(buf, hud.bakuGems());
						TEXT.encode(buf, hud.serverIp());
					},
					buf -> new HudPayload(
							TEXT.decode(buf),
							class_9135.field_48550.decode(buf),
							TEXT.decode(buf),
							TEXT.decode(buf),
							TEXT.decode(buf),
							class_9135.field_48551.decode(buf),
							class_9135.method_56382(class_9135.field_48551)
									.decode(buf),
							TEXT.decode(buf)));

	@Override
	public class_8710.class_9154<HudPayload> method_56479() {
		return ID;
	}
}

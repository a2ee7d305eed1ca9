/*
 * Singleton holding only the newest HUD payload, overwritten by update() and emptied by clear().
 */
package dev.bakumon.core.hud;

/**
 * 現在のHUDペイロードを保持する単一のスロット。
 *
 * <p>保持しているのは最新のペイロードだけで、更新されるたびに置き換えられる。
 * {@link HudData#clear()} で空になるとHUDは描画されない。
 */
public final class HudData {

	private static final HudData INSTANCE = new HudData();

	/**
	 * Volatile, so a write on one thread is seen by readers on another.
	 */
	private volatile HudPayload current;

	private HudData() {
	}

	public static HudData get() {
		return INSTANCE;
	}

	/** 最後に受信したペイロード、またはまだ何も受信していなければ {@code null}。 */
	public HudPayload current() {
		return current;
	}

	void update(HudPayload payload) {
		this.current = payload;
	}

	public void clear() {
		this.current = null;
	}
}

// Stand-in for PlayerAnimator's IAnimation: a layer of a player's animation stack, ticked with the client.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();

    void tick();
}

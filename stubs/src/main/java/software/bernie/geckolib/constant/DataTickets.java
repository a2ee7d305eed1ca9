// Stand-in for GeckoLib's DataTickets: the data keys the project uses.
package software.bernie.geckolib.constant;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public final class DataTickets {
    /** The animatable's tick, which the animations are timed by. */
    public static final DataTicket<Double> TICK = new DataTicket<>("tick", Double.class);

    private DataTickets() {
    }
}

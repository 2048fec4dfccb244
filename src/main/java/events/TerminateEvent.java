package events;

/** Posted by the score dialog: nextHand true goes on to the next hand, false closes the game. */
public class TerminateEvent {
    public final boolean nextHand;

    public TerminateEvent(boolean nextHand) {
        this.nextHand = nextHand;
    }
}

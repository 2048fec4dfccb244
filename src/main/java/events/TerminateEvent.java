package events;

/** Posted by the score dialog: closeAll true goes on to the next hand, false closes the game. */
public class TerminateEvent {
    public final boolean closeAll;

    public TerminateEvent(boolean closeAll) {
        this.closeAll = closeAll;
    }
}

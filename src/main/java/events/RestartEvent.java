package events;

/** Posted when a game screen closes to start the next hand: isServer tells in which role. */
public class RestartEvent {
    public final boolean isServer;

    public RestartEvent(boolean isServer) {
        this.isServer = isServer;
    }
}

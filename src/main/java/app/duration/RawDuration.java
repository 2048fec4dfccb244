package app.duration;

/**
 * A duration held as its raw long: the value shifted left one bit, the unit in the lowest bit.
 */
final class RawDuration {
    private RawDuration() {
    }

    static long fromRaw(long raw) {
        return raw;
    }
}

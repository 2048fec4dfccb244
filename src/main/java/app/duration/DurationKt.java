package app.duration;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

// Raw values keep the unit in the lowest bit: 0 for nanoseconds, 1 for milliseconds.
public final class DurationKt {
    /**
     * Shifts r left one bit and stores the unit flag i in the freed lowest bit. r must lie within
     * ±(2^62−1).
     */
    private static final long durationFromRawInt(long r, int i) {
        return RawDuration.fromRaw((r << 1) + i);
    }

    public static final long durationOfLongUnit(long j, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        DurationUnit nanoseconds = DurationUnit.NANOSECONDS;
        // Largest magnitude in the caller's unit that still fits as nanoseconds. Beyond it the
        // value is stored as milliseconds, clamped to 2^62−1 so the left shift cannot overflow.
        long limit = UnitConverter.convertTime(4611686018426999999L, nanoseconds, durationUnit);
        if (new LongRange(-limit, limit).contains(j)) {
            return rawFromNanosValue(UnitConverter.convertTime(j, durationUnit, nanoseconds));
        }
        return rawFromOddValue(RangesKt.coerceIn(UnitConverter.convertDuration(j, durationUnit, DurationUnit.MILLISECONDS), -4611686018427387903L, 4611686018427387903L));
    }

    private static final long rawFromNanosValue(long j) {
        return RawDuration.fromRaw(j << 1);
    }

    private static final long rawFromOddValue(long j) {
        return RawDuration.fromRaw((j << 1) + 1);
    }

    public static final long rawRawDuration(long r, int i) {
        return durationFromRawInt(r, i);
    }

    private static final long millisToNanos(long j) {
        return j * 1000000;
    }

    private static final long nanosToMillis(long j) {
        return j / 1000000;
    }

    /**
     * 4611686018426 ms is 4611686018426000000 ns, still under the nanosecond bound. Anything
     * larger stays in milliseconds.
     */
    private static final long ofMillisClamped(long j) {
        return new LongRange(-4611686018426L, 4611686018426L).contains(j) ? rawFromNanosValue(millisToNanos(j)) : rawFromOddValue(RangesKt.coerceIn(j, -4611686018427387903L, 4611686018427387903L));
    }

    private static final long ofNanosClamped(long j) {
        // Out-of-range nanoseconds become milliseconds. No clamp is needed because Long.MAX_VALUE
        // / 1000000 is far below 2^62.
        return new LongRange(-4611686018426999999L, 4611686018426999999L).contains(j) ? rawFromNanosValue(j) : rawFromOddValue(nanosToMillis(j));
    }

    public static final long durationOfUnit(int i, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        // An int of seconds is at most about 2.1e18 ns, under the nanosecond bound, so units up to
        // SECONDS convert directly. Larger units go through the range check.
        return durationUnit.compareTo(DurationUnit.SECONDS) <= 0 ? rawFromNanosValue(UnitConverter.convertTime(i, durationUnit, DurationUnit.NANOSECONDS)) : durationOfLongUnit(i, durationUnit);
    }

    /**
     * No range check: j must lie within ±(2^62−1).
     */
    public static final long ofMillisUnchecked(long j) {
        return rawFromOddValue(j);
    }

    public static final long ofMillis(long j) {
        return ofMillisClamped(j);
    }

    public static final long ofNanosUnchecked(long j) {
        return rawFromNanosValue(j);
    }

    public static final long ofNanos(long j) {
        return ofNanosClamped(j);
    }

    public static final long millisToNanosValue(long j) {
        return millisToNanos(j);
    }

    public static final long nanosToMillisValue(long j) {
        return nanosToMillis(j);
    }
}

/*
 * Packs a duration and its unit into one long, as the class comment describes. Values that fit
 * within ±4611686018426999999 ns are stored in nanosecond form. Larger values are stored in
 * millisecond form, clamped to ±(2^62−1). The checked entry points choose the form this way, while
 * the Unchecked ones encode the value exactly as given.
 */
package app.duration;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;
import kotlin.time.DurationUnit;

// Raw values keep the unit in the lowest bit: 0 for nanoseconds, 1 for milliseconds.
public final class DurationKt {
    /**
     * Shifts value left one bit and stores unitFlag in the freed lowest bit. value must lie within
     * ±(2^62−1).
     */
    private static final long durationFromRawInt(long value, int unitFlag) {
        return RawDuration.fromRaw((value << 1) + unitFlag);
    }

    /**
     * The nanosecond limit is converted into the caller's unit to choose the form. For SECONDS the
     * limit truncates to 4611686018 s, so 4000000000 s is stored as nanos. 5000000000 s instead
     * becomes 5000000000000 ms and is clamped only if still outside ±(2^62−1).
     */
    public static final long durationOfLongUnit(long value, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        DurationUnit nanoseconds = DurationUnit.NANOSECONDS;
        long limit = UnitConverter.convertTime(4611686018426999999L, nanoseconds, durationUnit);
        if (new LongRange(-limit, limit).contains(value)) {
            return rawFromNanosValue(UnitConverter.convertTime(value, durationUnit, nanoseconds));
        }
        // On overflow the millisecond conversion saturates at Long.MIN_VALUE or Long.MAX_VALUE,
        // and coerceIn then pulls that back to the encodable bound.
        return rawFromMillisValue(RangesKt.coerceIn(UnitConverter.convertDuration(value, durationUnit, DurationUnit.MILLISECONDS), -4611686018427387903L, 4611686018427387903L));
    }

    private static final long rawFromNanosValue(long nanos) {
        return RawDuration.fromRaw(nanos << 1);
    }

    private static final long rawFromMillisValue(long millis) {
        return RawDuration.fromRaw((millis << 1) + 1);
    }

    public static final long rawRawDuration(long value, int unitFlag) {
        return durationFromRawInt(value, unitFlag);
    }

    private static final long millisToNanos(long millis) {
        return millis * 1000000;
    }

    private static final long nanosToMillis(long nanos) {
        return nanos / 1000000;
    }

    private static final long ofMillisClamped(long millis) {
        // 4611686018426 ms times 1000000 is 4611686018426000000 ns, just inside the nanosecond
        // limit, so this is the widest millisecond range that converts without leaving it.
        return new LongRange(-4611686018426L, 4611686018426L).contains(millis) ? rawFromNanosValue(millisToNanos(millis)) : rawFromMillisValue(RangesKt.coerceIn(millis, -4611686018427387903L, 4611686018427387903L));
    }

    private static final long ofNanosClamped(long nanos) {
        // Out-of-range nanos lose sub-millisecond precision. For example, Long.MAX_VALUE nanos
        // becomes 9223372036854 ms, well inside the millisecond bound.
        return new LongRange(-4611686018426999999L, 4611686018426999999L).contains(nanos) ? rawFromNanosValue(nanos) : rawFromMillisValue(nanosToMillis(nanos));
    }

    public static final long durationOfUnit(int value, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        // Units up to SECONDS in enum order always fit in nanoseconds for an int: 2147483647 s is
        // about 2.1e18 ns, below the limit, so no range check is needed.
        return durationUnit.compareTo(DurationUnit.SECONDS) <= 0 ? rawFromNanosValue(UnitConverter.convertTime(value, durationUnit, DurationUnit.NANOSECONDS)) : durationOfLongUnit(value, durationUnit);
    }

    /**
     * No range check: millis must lie within ±(2^62−1).
     */
    public static final long ofMillisUnchecked(long millis) {
        return rawFromMillisValue(millis);
    }

    public static final long ofMillis(long millis) {
        return ofMillisClamped(millis);
    }

    public static final long ofNanosUnchecked(long nanos) {
        return rawFromNanosValue(nanos);
    }

    public static final long ofNanos(long nanos) {
        return ofNanosClamped(nanos);
    }

    public static final long millisToNanosValue(long millis) {
        return millisToNanos(millis);
    }

    public static final long nanosToMillisValue(long nanos) {
        return nanosToMillis(nanos);
    }
}

/*
 * Checks a packed duration encoding in which the lowest bit of a long gives the unit, 0 for
 * nanoseconds and 1 for milliseconds, and the remaining bits hold the count. The nanos and millis
 * helpers build the expected raw longs. The tests cover unit conversion, which unit a value is
 * stored in according to its size, clamping of millisecond counts to plus or minus Long.MAX_VALUE
 * / 2, and rejection of null units.
 */
package app.duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import kotlin.time.DurationUnit;
import org.junit.Test;

public class DurationKtTest {
    /**
     * Long.MAX_VALUE / 2 is 2^62 - 1, the largest millisecond count whose packed form (value << 1)
     * + 1 still fits in a long.
     */
    private static final long MAX_MILLIS = Long.MAX_VALUE / 2;

    private static long nanos(long value) {
        // Packed nanosecond value: shifted left one bit so the unit bit is 0, e.g. 5 becomes 10.
        return value << 1;
    }

    private static long millis(long value) {
        // Packed millisecond value: shifted left with the unit bit set to 1, e.g. 5 becomes 11.
        return (value << 1) + 1;
    }

    @Test
    public void theUnitSitsInTheLowestBit() {
        assertEquals(11, DurationKt.rawRawDuration(5, 1));
        assertEquals(11, DurationKt.ofMillisUnchecked(5));
        assertEquals(10, DurationKt.ofNanosUnchecked(5));
        assertEquals(5_000_000, DurationKt.millisToNanosValue(5));
        // Conversion to milliseconds truncates: 5_999_999 ns is 5.999999 ms and comes back as 5.
        assertEquals(5, DurationKt.nanosToMillisValue(5_999_999));
        assertEquals(2000, UnitConverter.convertTime(2, DurationUnit.SECONDS, DurationUnit.MILLISECONDS));
        // Truncation applies here too: 2999 ms gives 2 s, not 3.
        assertEquals(2, UnitConverter.convertDuration(2999, DurationUnit.MILLISECONDS, DurationUnit.SECONDS));
    }

    @Test
    public void valuesWithinTheNanosecondRangeAreKeptInNanoseconds() {
        // This count still stays in nanoseconds; the next test's count, one nanosecond more, is
        // already stored as milliseconds.
        assertEquals(nanos(4_611_686_018_426_999_999L), DurationKt.ofNanos(4_611_686_018_426_999_999L));
        assertEquals(nanos(4_611_686_018_426_000_000L), DurationKt.ofMillis(4_611_686_018_426L));
        assertEquals(nanos(-3_000_000_000L), DurationKt.durationOfUnit(-3, DurationUnit.SECONDS));
        // 53375 days is the last whole day under the nanosecond bound
        assertEquals(nanos(53_375L * 86_400_000_000_000L), DurationKt.durationOfUnit(53_375, DurationUnit.DAYS));
    }

    @Test
    public void valuesBeyondItAreKeptInMillisecondsClampedTo2Pow62() {
        // The count is past the nanosecond range, so it is stored as 4_611_686_018_427 whole
        // milliseconds.
        assertEquals(millis(4_611_686_018_427L), DurationKt.ofNanos(4_611_686_018_427_000_000L));
        assertEquals(millis(4_611_686_018_427L), DurationKt.ofMillis(4_611_686_018_427L));
        assertEquals(millis(MAX_MILLIS), DurationKt.ofMillis(Long.MAX_VALUE));
        // 53376 days is past the nanosecond range, so the expected count is 53_376 × 86_400_000
        // milliseconds.
        assertEquals(millis(53_376L * 86_400_000L), DurationKt.durationOfUnit(53_376, DurationUnit.DAYS));
        // Long.MIN_VALUE hours cannot be held by any long count, so the result clamps to the
        // negative bound.
        assertEquals(millis(-MAX_MILLIS), DurationKt.durationOfLongUnit(Long.MIN_VALUE, DurationUnit.HOURS));
    }

    @Test
    public void nullUnitsAreRefused() {
        assertThrows(NullPointerException.class, () -> DurationKt.durationOfUnit(1, null));
        assertThrows(NullPointerException.class, () -> DurationKt.durationOfLongUnit(1, null));
        assertThrows(NullPointerException.class, () -> UnitConverter.convertTime(1, null, DurationUnit.SECONDS));
        assertThrows(NullPointerException.class, () -> UnitConverter.convertDuration(1, DurationUnit.SECONDS, null));
    }
}

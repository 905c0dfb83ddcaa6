/*
 * Exercises the static event functions of AdvFormat by building WAEvent instances with chosen
 * data, before and metadata arrays and checking what each function leaves in them. The fixtures
 * JODA and ZONED hold the same instant in two date libraries, so formatting and null defaulting
 * can be compared across both. One test captures standard output by swapping System.out around the
 * call. Another drives the MakeList aggregate through its inc, dec and get calls in order.
 */
package com.taldadex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webaction.proc.events.WAEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * The event functions of AdvFormat, called as the server calls them.
 */
class AdvFormatTest {

    /**
     * Same UTC instant as ZONED, so a pattern both libraries accept gives the same text for either
     * slot.
     */
    private static final DateTime JODA = new DateTime(2026, 12, 17, 9, 30, DateTimeZone.UTC);
    private static final ZonedDateTime ZONED = ZonedDateTime.parse("2026-12-17T09:30:00Z");

    /**
     * Sets the three public fields directly; any of them may be null, which lets tests pass events
     * without data, before or metadata.
     */
    private static WAEvent event(Object[] data, Object[] before, Map<String, Object> metadata) {
        WAEvent event = new WAEvent();
        event.data = data;
        event.before = before;
        event.metadata = metadata;
        return event;
    }

    @Test
    void printAllTypesPrintsTheClassOfEachDataAndBeforeElement() {
        // Keeps the real stream so the finally block can restore it even if PrintAllTypes throws;
        // otherwise later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            AdvFormat.PrintAllTypes(event(new Object[] {"id", null, 7L}, new Object[] {JODA}, null));
        } finally {
            System.setOut(out);
        }
        // The null at data index 1 prints nothing, yet the next element keeps its index 2 in the
        // label; line separators are turned into \n so the expected text holds on any platform.
        assertEquals("Data Element 0java.lang.String\nData Element 2java.lang.Long\nBefore Element 0org.joda.time.DateTime\n",
            printed.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
    }

    @Test
    void formatAllDatesFormatsJodaAndJavaTimeInDataAndBefore() {
        // Both date kinds are converted in data and in before, while the plain string "x" stays as
        // it is.
        WAEvent event = AdvFormat.FormatAllDates(event(new Object[] {JODA, ZONED, "x"}, new Object[] {ZONED, JODA}, null), "yyyy-MM-dd HH:mm");
        assertArrayEquals(new Object[] {"2026-12-17 09:30", "2026-12-17 09:30", "x"}, event.data);
        assertArrayEquals(new Object[] {"2026-12-17 09:30", "2026-12-17 09:30"}, event.before);
    }

    /**
     * Joda takes the century letter C and java.time rejects it: the Joda slot is converted, the
     * java.time slot stays a date, and nothing is thrown.
     */
    @Test
    void formatAllDatesStopsAtAPatternTheFormatterRejects() {
        WAEvent event = AdvFormat.FormatAllDates(event(new Object[] {JODA, ZONED}, null, null), "yyyy C");
        assertArrayEquals(new Object[] {"2026 20", ZONED}, event.data);
    }

    @Test
    void byteAToStringConvertsDataAndLeavesBefore() {
        byte[] bytes = "payload".getBytes(StandardCharsets.UTF_8);
        // The int[] is not a byte array, so it stays; only data is converted, and before keeps its
        // byte array.
        WAEvent event = AdvFormat.ByteAToString(event(new Object[] {bytes, new int[] {1}}, new Object[] {bytes}, null));
        assertEquals("payload", event.data[0]);
        assertArrayEquals(new int[] {1}, (int[]) event.data[1]);
        // assertSame proves the before element is the very same array object, not a converted or
        // copied one.
        assertSame(bytes, event.before[0]);
    }

    @Test
    void lowercaseTableNameAndAMissingTableName() {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("TableName", "SALES.ORDERS");
        // The whole value is lowercased, including the part before the dot.
        assertEquals("sales.orders", AdvFormat.LowercaseTableName(event(null, null, metadata)).metadata.get("TableName"));

        Map<String, Object> noTable = new HashMap<>();
        noTable.put("OperationName", "INSERT");
        // Without a TableName key the metadata comes back with the same entries and no key added.
        assertEquals(Map.of("OperationName", "INSERT"), AdvFormat.LowercaseTableName(event(null, null, noTable)).metadata);
    }

    /**
     * A null slot takes its type from the same column of the other image; the except-date variant
     * leaves dates null; a given numeric default is used, and 0 without one.
     */
    @Test
    void nullDefaultsTakeTheTypeFromTheOtherImage() {
        // Each null takes a default of the type in the other image's column: data[0] gets "" from
        // the String "old", data[1] a DateTime parsed from the given text from JODA, before[2] a
        // ZonedDateTime from ZONED, before[3] 0L from 7L.
        WAEvent all = AdvFormat.GiveAllNullsDefaults(event(new Object[] {null, null, ZONED, 7L}, new Object[] {"old", JODA, null, null}, null),
            "2026-12-17T09:30:00.000+00:00");
        assertEquals("", all.data[0]);
        // Compared by milliseconds, because Joda DateTime equality also compares zone and
        // chronology, not only the instant.
        assertEquals(JODA.getMillis(), ((DateTime) all.data[1]).getMillis());
        // isEqual compares the instant and ignores the zone ID the parsed value carries.
        assertTrue(ZONED.isEqual((ZonedDateTime) all.before[2]));
        assertEquals(0L, all.before[3]);

        // data[0] takes the string default "n/a", data[1] stays null because its column holds a
        // date, and data[2] takes Integer 0 from before[2].
        WAEvent exceptDate = AdvFormat.GiveAllNullsDefaultsExceptDate(event(new Object[] {null, null, null}, new Object[] {"old", JODA, 3}, null), "n/a");
        assertArrayEquals(new Object[] {"n/a", null, 0}, exceptDate.data);

        // The default 5 takes the numeric type of the other image's column: 5L beside a Long, 5.0
        // beside a Double and 5.0f beside a Float; slots that are not null are left alone.
        WAEvent given = AdvFormat.GiveNumericDefault(event(new Object[] {null, null, 1.5f}, new Object[] {1L, 2.5, null}, null), 5);
        assertArrayEquals(new Object[] {5L, 5.0, 1.5f}, given.data);
        assertArrayEquals(new Object[] {1L, 2.5, 5.0f}, given.before);
        // Without a given default, an Integer column gets 0.
        assertArrayEquals(new Object[] {0}, AdvFormat.GiveNumericDefault(event(new Object[] {null}, new Object[] {3}, null)).data);
    }

    /**
     * After three incs and a dec the window holds the last two events, and a second call gives
     * them once, not again beside the first call's.
     */
    @Test
    void makeListWindowAfterIncAndDec() {
        AdvFormat.MakeList window = new AdvFormat.MakeList();
        for (String id : new String[] {"a", "b", "c"}) {
            window.incAggValue(event(new Object[] {id}, null, null));
        }
        // A dec with a null event drops the oldest entry, so "a" leaves the window and "b" and "c"
        // stay.
        window.decAggValue(null);

        // Compared as sets because the test fixes which events are in the window, not their order.
        assertEquals(Set.of("b", "c"), ids(window.getAggValue()));
        List<WAEvent> again = window.getAggValue();
        // A size of 2 on the second call shows that entries are not piled onto those of the first
        // call.
        assertEquals(2, again.size());
        assertEquals(Set.of("b", "c"), ids(again));
    }

    /**
     * Takes the first data element of each event, the ID the window test put there.
     */
    private static Set<Object> ids(List<WAEvent> events) {
        return events.stream().map(e -> e.data[0]).collect(Collectors.toSet());
    }

    @Test
    void aNullEventComesBackNull() {
        // Every function returns null for a null event instead of throwing.
        assertNull(AdvFormat.PrintAllTypes(null));
        assertNull(AdvFormat.FormatAllDates(null, "yyyy"));
        assertNull(AdvFormat.ByteAToString(null));
        assertNull(AdvFormat.LowercaseTableName(null));
        assertNull(AdvFormat.GiveAllNullsDefaults(null));
        assertNull(AdvFormat.GiveAllNullsDefaultsExceptDate(null));
        assertNull(AdvFormat.GiveNumericDefault(null));
    }
}

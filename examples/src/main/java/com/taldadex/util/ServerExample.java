/*
 * Runs the AdvFormat and Hasher functions from main on sample events and prints what they return,
 * with no server running. Every call gets a new event from event(), so a function that changes its
 * argument does not affect the next call. The window part feeds three events into one MakeList,
 * calls decAggValue with null and reads the aggregate twice. The last part runs both compile
 * callbacks, each with a new Stmt and one shared Compiler, and prints the uuid each keeps.
 */
package com.taldadex.util;

import com.webaction.proc.events.WAEvent;
import com.webaction.runtime.compiler.Compiler;
import com.webaction.runtime.compiler.stmts.Stmt;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Plays the streaming server's part for AdvFormat and Hasher: builds a few events, calls each
 * function on them as the server would, drives the window aggregate and hands statements to the
 * compile callbacks.
 */
public class ServerExample {

    public static void main(String[] args) throws Exception {
        System.out.println("--- Event functions ---");
        System.out.println(text(AdvFormat.PrintAllTypes(event("Order-1"))));
        System.out.println("FormatAllDates: " + text(AdvFormat.FormatAllDates(event("Order-1"), "yyyy-MM-dd HH:mm")));
        System.out.println("ByteAToString: " + text(AdvFormat.ByteAToString(event("Order-1"))));
        // Only the metadata map is printed, because the table name lives there and not in data.
        System.out.println("LowercaseTableName: " + AdvFormat.LowercaseTableName(event("Order-1")).metadata);
        System.out.println("GiveAllNullsDefaults: " + text(AdvFormat.GiveAllNullsDefaults(event("Order-1"))));
        System.out.println("GiveAllNullsDefaultsExceptDate: " + text(AdvFormat.GiveAllNullsDefaultsExceptDate(event("Order-1"))));
        System.out.println("GiveNumericDefault: " + text(AdvFormat.GiveNumericDefault(event("Order-1"))));
        System.out.println("Hasher.getHashCode: " + Hasher.getHashCode(event("Order-1")));
        // Hashes the same event with an extra string argument, printed next to the one-argument
        // hash for comparison.
        System.out.println("Hasher.getHashCode with \"shop\": " + Hasher.getHashCode(event("Order-1"), "shop"));

        System.out.println("--- RunParallelWindowEvents aggregate ---");
        AdvFormat.MakeList window = new AdvFormat.MakeList();
        window.incAggValue(event("Order-1"));
        window.incAggValue(event("Order-2"));
        window.incAggValue(event("Order-3"));
        // decAggValue is given null, not an event.
        window.decAggValue(null);
        // names sorts the first fields, so the printed order does not depend on the order the
        // aggregate keeps.
        System.out.println("Window: " + names(window.getAggValue()));
        System.out.println("Window again: " + names(window.getAggValue()));

        System.out.println("--- Compile callbacks ---");
        Compiler compiler = new Compiler();
        AdvFormat.CallBackExecutor advFormatCallback = new AdvFormat.CallBackExecutor();
        advFormatCallback.execute(new Stmt(), compiler);
        System.out.println("AdvFormat callback UUID: " + advFormatCallback.uuid);
        Hasher.CallBackExecutor hasherCallback = new Hasher.CallBackExecutor();
        hasherCallback.execute(new Stmt(), compiler);
        System.out.println("Hasher callback UUID: " + hasherCallback.uuid);
    }

    /**
     * An event with a String, a Joda DateTime, a ZonedDateTime, a byte[], a Long and a null; its
     * before image has nulls where data has values, and a Long where data has the null.
     */
    private static WAEvent event(String id) {
        // Index 5 is null in data but 7L in before, while indexes 2 to 4 are the reverse, so the
        // null-handling functions meet both cases.
        WAEvent event = new WAEvent();
        event.data = new Object[] {id, new DateTime(2026, 12, 17, 9, 30), ZonedDateTime.parse("2026-12-17T09:30:00Z"),
            ("payload of " + id).getBytes(StandardCharsets.UTF_8), 42L, null};
        event.before = new Object[] {id, new DateTime(2026, 12, 16, 8, 0), null, null, null, 7L};
        event.metadata = new HashMap<>();
        // This is the only metadata key; its value is upper case and has a schema part.
        event.metadata.put("TableName", "SALES.ORDERS");
        return event;
    }

    private static String text(WAEvent event) {
        // deepToString prints the byte[] element by element rather than as an array identity.
        return "data=" + Arrays.deepToString(event.data) + " before=" + Arrays.deepToString(event.before);
    }

    private static List<Object> names(List<WAEvent> events) {
        // With the ids Order-1 to Order-3, the string sort gives numeric order; from Order-10 on
        // it would not, since Order-10 sorts before Order-2.
        return events.stream().map(event -> event.data[0]).sorted().collect(java.util.stream.Collectors.toList());
    }
}

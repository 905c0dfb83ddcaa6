/*
 * Checks Hasher.getHashCode against an MD5 digest computed here over the text it should hash: the
 * optional prefix, then the string form of each data element in order, with null written as
 * "null". A null event gives empty text, and an event whose data is null throws.
 */
package com.taldadex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.webaction.proc.events.WAEvent;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/**
 * Hasher.getHashCode, called as the server calls it.
 */
class HasherTest {

    /**
     * %032x prints the digest as lowercase hex padded to 32 digits, so digests starting with zero
     * bytes keep their full width; signum 1 keeps the BigInteger positive.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    void hashOfTheAppendedTextAndTheDataElements() throws Exception {
        WAEvent event = new WAEvent();
        event.data = new Object[] {"order", 42L, null};

        // The prefix "shop" comes first, then "order", "42" and "null", joined with no separator.
        assertEquals(md5("shoporder42null"), Hasher.getHashCode(event, "shop"));
        assertEquals(md5("order42null"), Hasher.getHashCode(event));
    }

    @Test
    void aNullEventGivesEmptyTextAndNullDataThrows() {
        assertEquals("", Hasher.getHashCode(null));
        // A new WAEvent has null data, and hashing it with a prefix throws instead of returning
        // text.
        assertThrows(NullPointerException.class, () -> Hasher.getHashCode(new WAEvent(), "shop"));
    }
}

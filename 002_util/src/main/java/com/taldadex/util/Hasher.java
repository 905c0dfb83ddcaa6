package com.taldadex.util;

import com.webaction.proc.events.WAEvent;
import com.webaction.runtime.compiler.custom.Nondeterministic;
import com.webaction.runtime.compiler.stmts.Stmt;
import com.webaction.uuid.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Taldadex extension provides functionality for generating a hash code for a streaming event via the MD5 algorithm
 */
public class Hasher {
    private static Logger logger = LogManager.getLogger();

    /**
     * This function takes an additional argument "append" to pass in addition to the streaming
     * event in order for write additional values before generating a hash code for the given event
     *
     * @param event an incoming event on the stream (required)
     * @param additionalAppend pass in anything as a string that you wish to append in
     *        front of the event object before generating the hash code (optional)
     * @return a hashcode of from the data array of the incoming WAEvent via MD5,
     *         or an empty string if the event is null
     */
    @Nondeterministic
    public static String getHashCode(WAEvent event, String additionalAppend) {
        String appendedDataValue;

        if (event != null) {
            appendedDataValue = additionalAppend;
            try {
                // A null data array throws NullPointerException here, which is logged and
                // rethrown.
                Object[] dataPart = event.data;
                // Elements are appended by their string form with no separator; a null
                // additionalAppend or null element contributes the text "null".
                for (int i=0; i<dataPart.length; i++) { appendedDataValue += dataPart[i]; }
                // Returns 32 lowercase hex characters.
                return DigestUtils.md5Hex(appendedDataValue);
            } catch (Exception e) {
                logger.error("Error with generating MD5 hash code {} with the event {}", e, event);
                // Rethrown after logging, so callers still see the original exception.
                throw e;
            }
        }
        else {
            // A null event yields an empty string rather than a hash.
            return "";
        }
    }

    /**
     * Same function as getHashCode(WAEvent event, String append) but without the ability to pass in the additional String value.
     * @param event an incoming event on the stream (required)
     * @return a hashcode of from the data array of the incoming WAEvent via MD5
     */
    @Nondeterministic
    public static String getHashCode(WAEvent event) {
        return getHashCode(event, "");
    }

    /**
     * Callback that keeps the UUID returned by compiling a statement.
     */
    static class CallBackExecutor implements com.webaction.runtime.compiler.Compiler.ExecutionCallback {
        UUID uuid;

        public void execute(Stmt stmt, com.webaction.runtime.compiler.Compiler compiler) throws Exception {
            // Each call overwrites the previous UUID, keeping only the last compiled statement's.
            uuid = (UUID) compiler.compileStmt(stmt);

        }
    }
}

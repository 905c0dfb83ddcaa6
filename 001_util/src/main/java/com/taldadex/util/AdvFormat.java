/*
 * Static helpers that rewrite a WAEvent in place and hand back the same instance. Most of them
 * walk the data array and, when present, the before array, and convert or fill each slot according
 * to its runtime class. The null-default helpers take a null slot's type from the same column of
 * the other image, and their short overloads delegate with an empty string or null. Each event
 * helper catches and logs any exception and still returns the event, which may then be only partly
 * changed. MakeList gathers window events and runs runtokenize over them on a thread pool, and
 * CallBackExecutor keeps the UUID a compiler returns for a statement.
 */
package com.taldadex.util;

import com.webaction.proc.events.WAEvent;
import com.webaction.runtime.compiler.custom.AggHandlerDesc;
import com.webaction.runtime.compiler.custom.Nondeterministic;
import com.webaction.runtime.compiler.stmts.Stmt;
import com.webaction.uuid.UUID;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAccessor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Declared abstract, which lets it carry the bodiless RunParallelWindowEvents; every method is
 * static and is called without an instance.
 */
public abstract class AdvFormat
{

    /**
     * With no argument, log4j2 names the logger after the calling class, AdvFormat here.
     */
    private static Logger logger = LogManager.getLogger();

    /**
     * Prints one stdout line per non-null slot with the index glued straight to the class name,
     * e.g. slot 0 holding a String prints "Data Element 0java.lang.String". Null slots are
     * skipped, so the printed indexes can have gaps. The event itself is not modified.
     */
    @Nondeterministic
    public static WAEvent PrintAllTypes(
            WAEvent event) {

        try {
            if(event==null)
            {
            }
            else {
                // data is read without a null check, so a null data array throws here and the
                // catch below logs it.
                for (int i = 0; i < event.data.length; i++) {
                    if (event.data[i] != null)
                        System.out.println("Data Element " + String.valueOf(i) + event.data[i].getClass().getName());
                }

                if(event.before!=null) {
                    for (int i = 0; i < event.before.length; i++) {
                        if (event.before[i] != null)
                            System.out.println("Before Element " + String.valueOf(i) + event.before[i].getClass().getName());
                    }
                }
            }

        } catch (Exception ex) {
            // The stack trace goes to stderr, while the log gets only the exception's toString,
            // without the trace.
            ex.printStackTrace();
            logger.error(ex.toString());
        }
        return event;
    }



    /**
     * Replaces Joda DateTime and ZonedDateTime slots in both images with strings built from
     * dateFormat and leaves other types alone. Afterwards those columns hold String, so a later
     * null-default call types them as strings. An invalid pattern throws at the first date slot,
     * and the catch leaves any slots converted before it as strings.
     */
    @Nondeterministic
    public static WAEvent FormatAllDates(
            WAEvent event,
            String dateFormat) {
        try {
            if(event==null)
            {
            }
            else {
                for (int i = 0; i < event.data.length; i++) {
                    if (event.data[i] != null){
                        if (event.data[i] instanceof org.joda.time.DateTime) {
                            org.joda.time.DateTime inputDateTime =(org.joda.time.DateTime) event.data[i];
                            // The formatter is rebuilt from the same pattern for every matching
                            // slot.
                            DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormat);
                            String formattedDateTime = formatter.print(inputDateTime);
                            event.data[i]=formattedDateTime;
                        }
                        else if (event.data[i] instanceof ZonedDateTime) {
                            // ZonedDateTime values go through java.time's formatter in
                            // formatDateTime rather than Joda's, using the same pattern string.
                            ZonedDateTime mydt= ZonedDateTime.parse(event.data[i].toString());
                            String formattedDateTime = formatDateTime(mydt, dateFormat);
                            event.data[i]=formattedDateTime;
                        }
                        else if (event.data[i] instanceof org.joda.time.DateTime) {
                            org.joda.time.DateTime jodaDateTime =(org.joda.time.DateTime) event.data[i];
                            DateTimeFormatter jodaFormatter = DateTimeFormat.forPattern(dateFormat);
                            String formattedJodaDateTime = jodaFormatter.print(jodaDateTime);
                            event.data[i]=formattedJodaDateTime;
                        }
                    }


                }

                if(event.before!=null) {
                    for (int i = 0; i < event.before.length; i++) {
                        if (event.before[i] != null) {
                            if (event.before[i] instanceof org.joda.time.DateTime) {
                                org.joda.time.DateTime inputDateTime =(org.joda.time.DateTime) event.before[i];
                                DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormat);
                                String formattedDateTime = formatter.print(inputDateTime);
                                event.before[i]=formattedDateTime;
                            }
                            else if (event.before[i] instanceof ZonedDateTime) {
                                ZonedDateTime mydt= ZonedDateTime.parse(event.before[i].toString());
                                String formattedDateTime = formatDateTime(mydt, dateFormat);
                                event.before[i]=formattedDateTime;
                            }
                            else if (event.before[i] instanceof org.joda.time.DateTime) {
                                org.joda.time.DateTime jodaDateTime =(org.joda.time.DateTime) event.before[i];
                                DateTimeFormatter jodaFormatter = DateTimeFormat.forPattern(dateFormat);
                                String formattedJodaDateTime = jodaFormatter.print(jodaDateTime);
                                event.before[i]=formattedJodaDateTime;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.toString());
        }
        return event;
    }

    /**
     * Accepts any TemporalAccessor. A pattern asking for a field the value lacks throws at format
     * time, and the caller's catch handles that.
     */
    private static String formatDateTime(TemporalAccessor dateTime, String pattern) {
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern(pattern);
        return formatter.format(dateTime);
    }


    /**
     * Only the data image is converted, so byte arrays in before stay as they are. new
     * String(byte[]) decodes with the JVM's default charset, so the same bytes can give different
     * text on differently configured JVMs.
     */
    @Nondeterministic
    public static WAEvent ByteAToString(
            WAEvent event) {
        try {
            if(event==null)
            {
            }
            else {
                for (int i = 0; i < event.data.length; i++) {
                    if (event.data[i] != null
                            && event.data[i].getClass().isArray()
                            &&
                            event.data[i].getClass().getComponentType() == byte.class
                    ) {
                        byte[] ba = (byte[]) event.data[i];
                        String returnVal = new String(ba);
                        event.data[i]=returnVal;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.toString());
        }
        return event;
    }


/**
 * Lowercases the "TableName" metadata entry, e.g. "DBO.ORDERS" becomes "dbo.orders", using the
 * default locale's rules. A missing key gives null from get and throws, which the catch logs,
 * leaving the event unchanged. An empty name is left as it is.
 */
@Nondeterministic
    public static WAEvent LowercaseTableName(
            WAEvent event) {
    try {
        if(event==null){

        }
        else{
            if(event.metadata.get("TableName").toString().isEmpty()){

            }
            else {
                event.metadata.replace("TableName",event.metadata.get("TableName").toString().toLowerCase());

            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();
        logger.error(ex.toString());
    }
        return event;
    }



    /**
     * All defaults are created once, at class initialisation. The date defaults therefore hold the
     * moment the class loaded, not the moment of filling, so every event filled during the JVM's
     * life gets the same instant.
     */
    private static final org.joda.time.DateTime defaultDateTime = new org.joda.time.DateTime();
    private static final ZonedDateTime defaultZonedDateTime = ZonedDateTime.now();
    private static final org.joda.time.DateTime defaultJodaDateTime = new org.joda.time.DateTime();
    /**
     * Primitive defaults autobox when stored into Object[] (0L becomes Long, 0 becomes Integer, 0
     * as byte becomes Byte), so a filled slot's class equals the class its branch matched.
     */
    private static final long defaultLong = 0L;
    private static final String defaultString = "";
    private static final org.joda.time.LocalDate defaultLocalDate = org.joda.time.LocalDate.now();
    private static final double defaultDouble = 0.0;
    private static final int defaultInt = 0;
    private static final float defaultFloat = 0.0F;
    private static final byte defaultByte = 0;



    /**
     * Expects three-digit milliseconds and an offset with a colon, such as +02:00. On mismatch it
     * logs and returns the class-load default instead of throwing, so a bad dateDefault quietly
     * fills Joda slots with that instant.
     */
    private static org.joda.time.DateTime parseJodaDateTime(String dateString) {
        org.joda.time.format.DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
        try {
            return formatter.parseDateTime(dateString);
        } catch (IllegalArgumentException e) {
            logger.error("Error parsing Joda DateTime: " + e.getMessage());
            return defaultJodaDateTime;
        }
    }

    /**
     * Same layout as the Joda parser, but XXX also accepts Z for a zero offset. Nothing is caught
     * here, so a bad string throws into the caller's catch, which stops the filling of the rest of
     * the event.
     */
    private static ZonedDateTime parseZonedDateTime(String dateString) {
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return ZonedDateTime.parse(dateString, formatter);
    }

    /**
     * A null slot carries no type of its own, so the defaults take it from the same column of the
     * other image (before for a data slot, data for a before slot). Null where that image has no
     * value there, and the slot is then left null.
     */
    private static Class<?> typeOf(Object[] otherImage, int i) {
        return (otherImage != null && i < otherImage.length && otherImage[i] != null) ? otherImage[i].getClass() : null;
    }
    /**
     * Worked case: data = [null, "a"] and before = [7L, null]. data[0] takes Long from before[0]
     * and becomes 0L, and before[1] takes String from data[1] and becomes "". A column null in
     * both images stays null, and so does any type without a branch, such as Boolean or Short. An
     * empty dateDefault uses the class-load instants, anything else is parsed per slot, and a null
     * dateDefault throws only when a date slot needs filling.
     */
    @Nondeterministic
    public static WAEvent GiveAllNullsDefaults(
            WAEvent event,
            String dateDefault) {

        try {
            if(event==null)
            {
            }
            else {
                for (int i = 0; i < event.data.length; i++) {
                    // The branches compare exact classes with ==, so a value whose class is not
                    // listed falls through every branch and its slot stays null.
                    Class<?> dataType = (event.data[i] != null) ? event.data[i].getClass() : typeOf(event.before, i);

                    if (event.data[i] == null) {
                        if (dataType == org.joda.time.DateTime.class) {
                            event.data[i] = dateDefault.isEmpty() ? defaultDateTime : parseJodaDateTime(dateDefault);
                        } else if (dataType == ZonedDateTime.class) {
                            event.data[i] = dateDefault.isEmpty() ? defaultZonedDateTime : parseZonedDateTime(dateDefault);
                        }else if (dataType == Long.class){
                            event.data[i] = defaultLong;
                        } else if (dataType == String.class){
                            event.data[i] = defaultString;
                        } else if (dataType == org.joda.time.LocalDate.class){
                            event.data[i] = defaultLocalDate;
                        } else if (dataType == Double.class){
                            event.data[i] = defaultDouble;
                        } else if (dataType == Integer.class){
                            event.data[i] = defaultInt;
                        } else if (dataType == Float.class){
                            event.data[i] = defaultFloat;
                        } else if (dataType == Byte.class){
                            event.data[i] = defaultByte;
                        }
                    }
                }
                // A null before array is allowed; the data image has already been filled by then
                // either way.
                if(event.before!=null) {
                    for (int i = 0; i < event.before.length; i++) {
                        Class<?> beforeType = (event.before[i] != null) ? event.before[i].getClass() : typeOf(event.data, i);

                        if (event.before[i] == null) {
                            if (beforeType == org.joda.time.DateTime.class) {
                                event.before[i] = dateDefault.isEmpty() ? defaultDateTime : parseJodaDateTime(dateDefault);
                            } else if (beforeType == ZonedDateTime.class) {
                                event.before[i] = dateDefault.isEmpty() ? defaultZonedDateTime : parseZonedDateTime(dateDefault);
                            }else if (beforeType == Long.class){
                                event.before[i] = defaultLong;
                            } else if (beforeType == String.class){
                                event.before[i] = defaultString;
                            } else if (beforeType == org.joda.time.LocalDate.class){
                                event.before[i] = defaultLocalDate;
                            } else if (beforeType == Double.class){
                                event.before[i] = defaultDouble;
                            } else if (beforeType == Integer.class){
                                event.before[i] = defaultInt;
                            } else if (beforeType == Float.class){
                                event.before[i] = defaultFloat;
                            } else if (beforeType == Byte.class){
                                event.before[i] = defaultByte;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.toString());
        }
        return event;
    }




    @Nondeterministic
    public static WAEvent GiveAllNullsDefaults(
            WAEvent event) {
        // The empty string selects the class-load date defaults rather than parsing.
        return GiveAllNullsDefaults(event, "");
    }





    /**
     * Date, ZonedDateTime and LocalDate columns are never filled and stay null. The parameter
     * defaultString hides the static field of the same name, so String slots receive the caller's
     * value. For example, "N/A" fills missing text columns with "N/A" and Long columns with 0L.
     */
    @Nondeterministic
    public static WAEvent GiveAllNullsDefaultsExceptDate(
            WAEvent event,
            String defaultString) {
        try {
            if(event==null)
            {
            }
            else {
                for (int i = 0; i < event.data.length; i++) {
                    Class<?> dataType = (event.data[i] != null) ? event.data[i].getClass() : typeOf(event.before, i);

                    if (event.data[i] == null) {
                        if (dataType == Long.class){
                            event.data[i] = defaultLong;
                        } else if (dataType == String.class){
                            event.data[i] = defaultString;
                        } else if (dataType == Double.class){
                            event.data[i] = defaultDouble;
                        } else if (dataType == Integer.class){
                            event.data[i] = defaultInt;
                        } else if (dataType == Float.class){
                            event.data[i] = defaultFloat;
                        } else if (dataType == Byte.class){
                            event.data[i] = defaultByte;
                        }
                    }
                }
                if(event.before!=null) {
                    for (int i = 0; i < event.before.length; i++) {
                        Class<?> beforeType = (event.before[i] != null) ? event.before[i].getClass() : typeOf(event.data, i);
                        if (event.before[i] == null) {

                            if (beforeType == Long.class){
                                event.before[i] = defaultLong;
                            } else if (beforeType == String.class){
                                event.before[i] = defaultString;
                            } else if (beforeType == Double.class){
                                event.before[i] = defaultDouble;
                            } else if (beforeType == Integer.class){
                                event.before[i] = defaultInt;
                            } else if (beforeType == Float.class){
                                event.before[i] = defaultFloat;
                            } else if (beforeType == Byte.class){
                                event.before[i] = defaultByte;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.toString());
        }
        return event;
    }




    @Nondeterministic
    public static WAEvent GiveAllNullsDefaultsExceptDate(
            WAEvent event) {
        // Passing "" makes String slots empty strings, matching the static default.
        return GiveAllNullsDefaultsExceptDate(event, "");
    }



    @Nondeterministic
    public static WAEvent GiveNumericDefault(
            WAEvent event
    ) {
        // A null default makes the two-argument version use the zero constants.
        return GiveNumericDefault(event, null);
    }


    /**
     * Fills only Long, Double, Integer and Float slots; String, Byte and date slots stay null.
     * With providedDefaultInteger 7, a Long column gets 7L, a Double 7.0, an Integer 7 and a Float
     * 7.0f. The conversion goes through the Integer's decimal string, which every one of these
     * parsers accepts.
     */
    @Nondeterministic
    public static WAEvent GiveNumericDefault(
            WAEvent event,
            Integer providedDefaultInteger) {

        // Decided once, so each slot picks between the caller's number and the zero constant
        // without re-testing for null.
        Boolean providedInt = providedDefaultInteger != null;

        try {
            if(event==null)
            {
            }
            else {
                for (int i = 0; i < event.data.length; i++) {
                    Class<?> dataType = (event.data[i] != null) ? event.data[i].getClass() : typeOf(event.before, i);
                    if (event.data[i] == null) {
                        if (dataType == Long.class){
                            event.data[i] = providedInt ? Long.parseLong(providedDefaultInteger.toString()) : defaultLong;
                        } else if (dataType == Double.class){
                            event.data[i] =  providedInt ? Double.parseDouble(providedDefaultInteger.toString()) : defaultDouble;
                        } else if (dataType == Integer.class){
                            event.data[i] =  providedInt ? providedDefaultInteger.intValue() : defaultInt;
                        } else if (dataType == Float.class){
                            event.data[i] =  providedInt ? Float.parseFloat(providedDefaultInteger.toString()) : defaultFloat;
                        }
                    }
                }
                if(event.before!=null) {
                    for (int i = 0; i < event.before.length; i++) {
                        Class<?> beforeType = (event.before[i] != null) ? event.before[i].getClass() : typeOf(event.data, i);
                        if (event.before[i] == null) {

                            if (beforeType == Long.class){
                                event.before[i] = providedInt ? Long.parseLong(providedDefaultInteger.toString()) : defaultLong;
                            } else if (beforeType == Double.class){
                                event.before[i] =  providedInt ? Double.parseDouble(providedDefaultInteger.toString()) : defaultDouble;
                            } else if (beforeType == Integer.class){
                                event.before[i] =  providedInt ? providedDefaultInteger.intValue() : defaultInt;
                            } else if (beforeType == Float.class){
                                event.before[i] =  providedInt ? Float.parseFloat(providedDefaultInteger.toString()) : defaultFloat;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error(ex.toString());
        }
        return event;
    }

    /**
     * Has no body of its own. The annotation names MakeList as its handler, and MakeList holds the
     * window state and produces the list.
     */
    @AggHandlerDesc(handler = MakeList.class)
    public abstract List<WAEvent>
    RunParallelWindowEvents(WAEvent event);

    /**
     * lst holds the window's events in arrival order, and results holds the output of the most
     * recent getAggValue.
     */
    public static class MakeList {
        private final LinkedList<WAEvent> lst = new LinkedList<>();
        private final LinkedList<WAEvent> results = new LinkedList<>();

        /**
         * Each call builds a fresh 50-thread pool, submits one runtokenize task per window event
         * and waits for all of them. Results arrive in completion order, not window order. The
         * results field itself is returned, so the next call clears the list an earlier caller
         * still holds. An empty window yields an empty list.
         */
        public List<WAEvent> getAggValue() {
            results.clear();
            int nthreads = 50;
            ExecutorService executor = Executors.newFixedThreadPool(nthreads);


            int numRun = 0;
            for(WAEvent event:lst){
                executor.submit(()-> {
                    WAEvent result = runtokenize(event);
                    // results is a plain LinkedList and many pool threads add to it at once, so
                    // every add goes through this lock.
                    synchronized (results) {
                        results.add(result);
                    }
                });
                ++numRun;

                // The count is of tasks submitted, not finished, and the timestamp is appended
                // with no separator.
                System.out.println("Parallel tokenize: "+numRun+DateTime.now());
            }

            // shutdown lets queued tasks finish while refusing new ones. Without it,
            // awaitTermination would never see the pool terminate, and with a Long.MAX_VALUE
            // timeout it would in effect block forever.
            executor.shutdown();
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                // Re-setting the interrupt flag before wrapping lets code further up the stack
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Executor interrupted", e);
            }

            return results;

        }

        public void incAggValue(WAEvent arg) {
            lst.addLast(arg);
        }

        /**
         * Removes the oldest event whatever arg is, which matches the window only if events expire
         * in the order they were added. On an empty list removeFirst throws
         * NoSuchElementException.
         */
        public void decAggValue(WAEvent arg) {
            lst.removeFirst();
        }
    }


    /**
     * Called concurrently from up to 50 pool threads, so anything added here must tolerate
     * parallel calls. It returns the same instance it receives.
     */
    public static WAEvent runtokenize(WAEvent event){
        // placeholder for tokenization: logs and passes the event through
        System.out.println("Ran tokenize: "+DateTime.now());
        return event;
    }





    /**
     * A compiler execution callback that compiles the statement it is given and keeps the result.
     * A result that is not a UUID makes the cast throw out of execute. Each call overwrites uuid,
     * so it holds only the last statement's id.
     */
    static class CallBackExecutor implements com.webaction.runtime.compiler.Compiler.ExecutionCallback {

        UUID uuid;

        public void execute(Stmt stmt, com.webaction.runtime.compiler.Compiler compiler) throws Exception {
            uuid = (UUID) compiler.compileStmt(stmt);
        }

    }
}

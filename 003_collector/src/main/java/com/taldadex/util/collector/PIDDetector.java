package com.taldadex.util.collector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the JVM of the running Taldadex server among this machine's processes.
 */
public class PIDDetector {

    private static final Logger logger = LogManager.getLogger();

    /**
     * The server's main class, as it stands on the server JVM's command line.
     */
    private static final String SERVER_MAIN_CLASS = "com.webaction.runtime.Server";

    /**
     * Returns the PID of the running JVM whose command line names the server's main class. The
     * JVMs are listed with jps, which names each by its main class however long its command line.
     *
     * @return the server's PID, or null if no server runs
     */
    public static Integer findTaldadexServerPID() {
        Integer pid = null;
        try {
            Process process = new ProcessBuilder("jps", "-l").redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    if (pid == null && parts.length == 2 && parts[1].equals(SERVER_MAIN_CLASS)) {
                        pid = Integer.valueOf(parts[0]);
                    }
                }
            }
            process.waitFor();
        } catch (Exception e) {
            logger.debug("Failed to list the running JVMs with jps", e);
        }
        logger.debug("Taldadex server PID: {}", pid);
        return pid;
    }

    /**
     * Checks whether a process with this PID is running.
     */
    public static boolean processExists(int pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }
}

package com.elteren.csb.career;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs stubs/csb/CsbServer on a free port over a data file that the test writes, and points
 * csb.server at it until closed.
 */
public class CsbStandIn implements AutoCloseable {

    public final Path data;
    private final Process process;

    public CsbStandIn(String... jobs) throws Exception {
        data = Files.createTempFile("jobs", ".tsv");
        write(jobs);
        // Runs the stub source file with the current JVM. Port 0 lets the server choose a free
        // port.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "stubs/csb/CsbServer.java", data.toString(), "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server's first line arrives. The port is taken from the text after that
        // line's last space.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        System.setProperty("csb.server", "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1));
    }

    public void write(String... jobs) throws IOException {
        // Replaces the whole file: a header line, then one job per line, ending with a newline.
        Files.write(data, ("header\n" + String.join("\n", jobs) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One job in one language: each field not given in tagValues (pairs of a JobDetailTag and its
     * value) is value(tag, number, languageType), and the duties have two lines.
     */
    public static String job(int languageType, String table, String number, Object... tagValues) {
        String[] fields = new String[JobDetailTag.values().length];
        for (JobDetailTag tag : JobDetailTag.values())
            fields[tag.ordinal()] = value(tag, number, languageType);
        fields[JobDetailTag.JobNumber.ordinal()] = number;
        // This is a literal backslash and n, so the job stays on one line of the file.
        fields[JobDetailTag.Duties.ordinal()] += "\\nsecond line";
        // tagValues must alternate a JobDetailTag and a String. An odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tagValues.length; i += 2)
            fields[((JobDetailTag) tagValues[i]).ordinal()] = (String) tagValues[i + 1];
        // Columns are language type, table, academic requirement, then every field in JobDetailTag
        // order.
        return languageType + "\t" + table + "\tAcademic " + number + "\t" + String.join("\t", fields);
    }

    /** Drops every job that the app's shared DataManager holds. */
    public static void clearJobs() {
        DataManager.dm = new DataManager();
    }

    public static String value(JobDetailTag tag, String number, int languageType) {
        return tag + " " + number + " " + languageType;
    }

    @Override
    public void close() {
        // Clearing csb.server keeps later code from picking up this stopped server's address.
        process.destroy();
        System.clearProperty("csb.server");
    }
}

package com.elteren.csb.career;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {

    @Test
    public void printsEveryJobOfBothListsWithItsDetail() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        try (CsbStandIn standIn = new CsbStandIn(
                CsbStandIn.job(1, "cs", "1001", JobDetailTag.JobTitle, "書記", JobDetailTag.Salary, "$20,000"),
                CsbStandIn.job(1, "ncs", "2001", JobDetailTag.JobTitle, "助理", JobDetailTag.Salary, "$15,000"),
                CsbStandIn.job(2, "cs", "1002", JobDetailTag.JobTitle, "Clerk", JobDetailTag.Salary, "$20,000"))) {
            System.setOut(new PrintStream(out, true, "UTF-8"));
            Main.main(new String[0]);
        } finally {
            // Restored in finally so a failing run does not leave later tests writing into the
            // capture.
            System.setOut(stdout);
        }
        String printed = out.toString("UTF-8");
        assertTrue(printed, printed.contains("TChinese,1001,Department 1001 1,書記,$20,000,Academic 1001,AdvertisingDate 1001 1"));
        assertTrue(printed, printed.contains("JobInfoDetail: 1001,Department 1001 1,Division 1001 1,書記"));
        assertTrue(printed, printed.contains("JobInfoDetail: 2001,Department 2001 1,Division 2001 1,助理"));
        // 1002 is served only in English, and no output may mention it.
        assertTrue(printed, !printed.contains("1002"));
    }
}

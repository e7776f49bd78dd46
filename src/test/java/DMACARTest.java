/*
 * Tests DMACAR end to end by starting it as a child JVM in a fresh temporary folder laid out with
 * its art.ini and log folders, then checking its console output and log file. Setup opens the ART
 * database from the url in stubs/art.ini and the CDR database from the DSNName that ART's
 * Tbl_CCM_Database holds for "CDR". Each test seeds or alters tables through these connections,
 * calls run, and reads the results from the fields dir and out, which the last run leaves behind.
 * The three data tables are emptied before and after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DMACAR as ./run does: a child java DMACAR in a folder laid out with its art.ini, against
 * the stand-in databases of stubs/start-db. The child's time zone is pinned to UTC so that the
 * epoch seconds below fall on the expected days on any machine. The tests empty the three data
 * tables before and after each run.
 */
public class DMACARTest {

    /**
     * Windows-style paths are resolved under the run folder, so on other systems "C:" becomes an
     * ordinary folder name there.
     */
    static final String INI = "C:/Ciscowebs/art/art.ini";
    static final String LOG = "C:/Program Files/Cisco/Trace/DMA/CAR/DMACAR_logs.txt";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Connection art;
    Connection cdr;
    /** stubs/art.ini, as ./run copies it into the run folder. */
    String ini;
    File dir;
    String out;

    @Before
    public void connect() throws Exception {
        ini = read(new File("stubs/art.ini"));
        // The substring runs from just after the first "\nurl=" to the end of the text, so this
        // holds only while url is the last key in the file; trim drops the final newline.
        art = DriverManager.getConnection(ini.substring(ini.indexOf("\nurl=") + 5).trim());
        cdr = DriverManager.getConnection(cdrUrl());
        // Clearing first keeps rows left by an earlier run out of the counts.
        clear();
    }

    @After
    public void disconnect() throws Exception {
        clear();
        art.close();
        cdr.close();
    }

    @Test
    public void runReportsCountsAndDaysOfEachTable() throws Exception {
        insert(art, "insert into Tbl_Billing_Data values (?)",
                java.sql.Date.valueOf("2024-02-29"), java.sql.Date.valueOf("2026-03-10"), java.sql.Date.valueOf("2025-06-15"));
        // 1767225599 is 2025-12-31T23:59:59Z, one second before 2026, so the expected 20251231
        // holds only because the child runs in UTC; 1735689600 is 2025-01-01T00:00:00Z.
        insert(art, "insert into Tbl_Billing_Error values (?)", 1767225599L, 1735689600L);
        // In UTC these are 2024-01-01, 2023-11-14, 2025-07-01 and 2024-02-29, so the oldest is
        // 20231114 and the latest 20250701.
        insert(cdr, "insert into CallDetailRecord values (?)", 1704067200L, 1700000000L, 1751328000L, 1709251199L);

        run(ini);

        String log = read(new File(dir, LOG));
        for (String line : new String[] {
                "No of records in Tbl_Billing_Data:3",
                "No of records in Tbl_Billing_Error:2",
                "No of records in callDetailRecord:4",
                "Latest record in Tbl_Billing_Data(yyyyMMdd):20260310",
                "Latest record in Tbl_Billing_Error(yyyyMMdd):20251231",
                "Latest record in CallDetailRecord(yyyyMMdd):20250701",
                "Oldest record in Tbl_Billing_Data(yyyyMMdd):20240229",
                "Oldest record in Tbl_Billing_Error(yyyyMMdd):20250101",
                "Oldest record in CallDetailRecord(yyyyMMdd):20231114"}) {
            assertTrue(line, out.contains(line + "\n"));
            // In the log each reported line sits after three spaces, following whatever prefix
            // precedes them.
            assertTrue(line, log.contains("   " + line + "\n"));
        }
        String[] lines = log.split("\n");
        // split drops trailing empty strings, so this expects exactly one non-empty line after the
        // success line.
        assertTrue(lines[lines.length - 2].endsWith("   CAR migration executed successfully"));
    }

    @Test
    public void emptyTablesGiveNoRecordsLines() throws Exception {
        run(ini);
        for (String table : new String[] {"Tbl_Billing_Data", "Tbl_Billing_Error", "CallDetailRecord"}) {
            assertTrue(out.contains("Latest record in " + table + "(yyyyMMdd):No records in " + table + "\n"));
            assertTrue(out.contains("Oldest record in " + table + "(yyyyMMdd):No records in " + table + "\n"));
        }
    }

    @Test
    public void iniByteAboveAsciiStaysItsCharacter() throws Exception {
        // art.ini holds \u00e9 as the one byte 0xE9. The URL puts schema \u00e9 first on the search
        // path, and its Tbl_Billing_Data has one row, so a misread \u00e9 shows as a count of 0.
        try (Statement s = art.createStatement()) {
            s.executeUpdate("create schema \"\u00e9\" create view Tbl_Billing_Data as select current_date as Orig_date");
            try {
                // Inserting into the query after "art?" adds the schema to the existing URL
                // parameters; this needs the URL to contain "art?".
                run(ini.replace("art?", "art?currentSchema=\u00e9,public&"));
                // The view yields one row of current_date, while public's table was emptied, so 1
                // proves the schema name was matched.
                assertTrue(out, out.contains("No of records in Tbl_Billing_Data:1\n"));
            } finally {
                s.executeUpdate("drop schema \"\u00e9\" cascade");
            }
        }
    }

    @Test
    public void brokenArtIniEndsInExceptionBeforeTheReport() throws Exception {
        String noUrl = ini.replaceAll("\nurl=[^\n]*", "");
        // Key missing, section twice, key twice: each check in getValue.
        for (String broken : new String[] {noUrl, ini + "[artdatabase]\n", ini + "url=x\n"}) {
            run(broken);
            // Output is compared whole, and stderr is merged into it, so any extra text or stack
            // trace fails this.
            assertEquals("Exception\n", out);
            assertTrue(read(new File(dir, LOG)).contains("   Exception in getValue method\n"));
        }
    }

    @Test
    public void cdrUrlComesFromTheCdrRowAlone() throws Exception {
        String url = cdrUrl();
        try (PreparedStatement put = art.prepareStatement("insert into Tbl_CCM_Database values (?, ?)");
                PreparedStatement del = art.prepareStatement("delete from Tbl_CCM_Database where CCM_Db_Name = ?")) {
            try {
                // Another database's row, read after the CDR row, is not taken for it.
                put.setString(1, "ART");
                put.setString(2, "jdbc:postgresql://localhost/nosuchdb");
                put.executeUpdate();
                run(ini);
                // The ART row points at a database that does not exist, so a count of 0 from the
                // emptied table shows the CDR row's URL was used.
                assertTrue(out, out.contains("No of records in callDetailRecord:0\n"));
                // Without a CDR row the run ends in DMACAR's catch.
                del.setString(1, "CDR");
                del.executeUpdate();
                run(ini);
                assertEquals("Exception\n", out);
                assertTrue(read(new File(dir, LOG)).contains("   Exception in DMACAR method\n"));
            } finally {
                // Restores the table however the test ends: both rows go, then CDR returns with
                // the URL saved before the test changed anything.
                del.setString(1, "ART");
                del.executeUpdate();
                del.setString(1, "CDR");
                del.executeUpdate();
                put.setString(1, "CDR");
                put.setString(2, url);
                put.executeUpdate();
            }
        }
    }

    @Test
    public void secondRunStartsAFreshLog() throws Exception {
        run(ini);
        // Reusing the same folder leaves the first log in place, so a single start marker shows
        // the second run replaced it rather than appending.
        runIn(dir);
        String log = read(new File(dir, LOG));
        assertEquals(log.indexOf("CAR Migration started..."), log.lastIndexOf("CAR Migration started..."));
    }

    /**
     * Lays out a new folder with this art.ini, written one byte a character as a Windows
     * editor saves it, and the parents of the log folder, and runs there.
     */
    void run(String ini) throws Exception {
        dir = tmp.newFolder();
        new File(dir, INI).getParentFile().mkdirs();
        // Creates folders only down to the one above the log's own folder.
        new File(dir, LOG).getParentFile().getParentFile().mkdirs();
        Files.write(new File(dir, INI).toPath(), ini.getBytes(StandardCharsets.ISO_8859_1));
        runIn(dir);
    }

    void runIn(File folder) throws Exception {
        String target = new File("target").getAbsolutePath();
        // The classpath uses ':' as separator and the "*" wildcard to take every jar in
        // target/dependency.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.timezone=UTC",
                "-cp", target + "/classes:" + target + "/dependency/*", "DMACAR")
                .directory(folder).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 is required even in the failing cases; the output becomes the failure
        // message.
        assertEquals(out, 0, p.waitFor());
    }

    String cdrUrl() throws Exception {
        try (PreparedStatement ps = art.prepareStatement("select DSNName from Tbl_CCM_Database where CCM_Db_Name = ?")) {
            ps.setString(1, "CDR");
            ResultSet rs = ps.executeQuery();
            // Assumes the CDR row exists; without it getString fails, not returning null.
            rs.next();
            return rs.getString(1);
        }
    }

    void clear() throws Exception {
        try (Statement a = art.createStatement(); Statement c = cdr.createStatement()) {
            a.executeUpdate("delete from Tbl_Billing_Data");
            a.executeUpdate("delete from Tbl_Billing_Error");
            c.executeUpdate("delete from CallDetailRecord");
        }
    }

    /**
     * One statement is reused with parameter 1 rebound per value, giving one single-column row per
     * value.
     */
    static void insert(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object value : values) {
                ps.setObject(1, value);
                ps.executeUpdate();
            }
        }
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

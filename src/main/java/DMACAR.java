/*
 * Gathers row counts and newest and oldest record dates from two databases, a billing store and a
 * call detail record store, and reports them to the console and to a log file that starts empty on
 * each run. Class loading opens the log writer that every method shares. main then calls DMACAR,
 * which gets the first database's driver class and JDBC URL from an INI file through getValue,
 * connects, reads the second database's URL from a table in the first, and runs count, max and min
 * queries. Results come back as a string array with fixed slots, which main reports beside fixed
 * migration-rate text. Failures are logged, the writer is closed and the JVM exits.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds only static state and methods; the static block must succeed before main runs, because
 * every log call writes through pw.
 */
class DMACAR {

    /**
     * Absolute path of the INI file parsed by getValue; DMACAR takes the first database's driver
     * and URL from it.
     */
    static final File CONFIG_SETTINGS_FILE = new File("C:" + File.separator + "Ciscowebs" + File.separator + "art" + File.separator + "art.ini");
    /**
     * Shared log writer opened in the static block; its auto-flush fires only on println, printf
     * and format, so both writeCARLogs overloads, which use write, flush by hand after each entry.
     */
    static PrintWriter pw;
    static File logFile;
    static File dir;

    static {                         // defining a static initialization block

        // Any failure while preparing the log ends the JVM here, before main can run.
        try {

            // check if the directory "CAR" is present in the specified path

            dir = new File("C:" + File.separator + "Program Files" + File.separator + "Cisco" + File.separator + "Trace" + File.separator + "DMA" + File.separator + "CAR");
            if (dir.isDirectory()) {
               	logFile = new File("C:" + File.separator + "Program Files" + File.separator + "Cisco" + File.separator + "Trace" + File.separator + "DMA" + File.separator + "CAR" + File.separator + "DMACAR_logs.txt");
                // An old log is deleted first, and the stream below is opened in append mode, so
                // each run's entries start in an empty file; the new File object points at the
                // same path again.
                if (logFile.exists()) {
                    logFile.delete();
                    logFile = new File("C:" + File.separator + "Program Files" + File.separator + "Cisco" + File.separator + "Trace" + File.separator + "DMA" + File.separator + "CAR" + File.separator + "DMACAR_logs.txt");
                }else{
                    logFile = new File("C:" + File.separator + "Program Files" + File.separator + "Cisco" + File.separator + "Trace" + File.separator + "DMA" + File.separator + "CAR" + File.separator + "DMACAR_logs.txt");
                }
            } else {
                  //creating directory
                  dir.mkdir();
                  // mkdir creates only the last directory level, so the Trace and DMA parents must
                  // already exist; if they do not, opening the stream below throws and the catch
                  // ends the program.
                  logFile=new File("C:" + File.separator + "Program Files" + File.separator + "Cisco" + File.separator + "Trace" + File.separator + "DMA" + File.separator + "CAR" + File.separator + "DMACAR_logs.txt");
            }
            // PrintWriter instance
            pw = new PrintWriter(new FileOutputStream(logFile, true), true);

        } catch (Exception e) {
            // pw is still null when the stream constructor threw, so the close is skipped; the
            // exit status is 0 here just as on normal completion.
            System.out.println("Exception");

            if (pw != null) {
                pw.close();
            }
            System.exit(0);
        }
    }

    // main method

    public static void main(String[] args) {
        // Any exception inside DMACAR ends the JVM there, so the reporting below runs only after
        // all its queries succeeded.
        try {
            // calling writeCARLogs method

            writeCARLogs("CAR Migration started...");
            writeCARLogs("=======================");
            // Slots 0 to 2 hold row counts, 3 to 5 latest dates and 6 to 8 oldest dates for
            // Tbl_Billing_Data, Tbl_Billing_Error and callDetailRecord in that order; a date slot
            // holds a "No records in ..." message instead when that table's count is 0.
            String[] arr = DMACAR();
            writeCARLogs("DMACAR method returned all the CAR info");
            // static information
            
	    String[] migrationinfo = new String[3];
            // Fixed text, not read from any database: two rate estimates and purge instructions
            // reported next to the measured values.
            migrationinfo[0]="250k/hr";
            migrationinfo[1]="1 million/hr";
            migrationinfo[2]="For deleting the unwanted records please purge ART database. ART database can be purged by logging in to art and accessing System -> Database-> Manual Purge page.Please select the table name in the manual purge followed by date for purging. After selecting the same click on Purge Records to purge the database";
            writeCARLogs("Following values are returned from DMACAR method");
            writeCARLogs("No of records in Tbl_Billing_Data:"+arr[0]);
            writeCARLogs("No of records in Tbl_Billing_Error:"+arr[1]);
            writeCARLogs("No of records in callDetailRecord:"+arr[2]);
            writeCARLogs("Latest record in Tbl_Billing_Data(yyyyMMdd):"+arr[3]);
            writeCARLogs("Latest record in Tbl_Billing_Error(yyyyMMdd):"+arr[4]);
            writeCARLogs("Latest record in CallDetailRecord(yyyyMMdd):"+arr[5]);
            writeCARLogs("Oldest record in Tbl_Billing_Data(yyyyMMdd):"+arr[6]);
            writeCARLogs("Oldest record in Tbl_Billing_Error(yyyyMMdd):"+arr[7]);
            writeCARLogs("Oldest record in CallDetailRecord(yyyyMMdd):"+arr[8]);
            writeCARLogs("Approximate tbl_billing_data table migration rate:"+migrationinfo[0]);
            writeCARLogs("Approximate tbl_billing_error table migration rate:"+migrationinfo[1]);
            writeCARLogs("Instructions/links for user on how to purge the CAR database:"+migrationinfo[2]);
            
            // The console receives the same twelve lines as the log, in the same order but without
            // timestamps.
            System.out.println("No of records in Tbl_Billing_Data:"+arr[0]);
            System.out.println("No of records in Tbl_Billing_Error:"+arr[1]);
            System.out.println("No of records in callDetailRecord:"+arr[2]);
            System.out.println("Latest record in Tbl_Billing_Data(yyyyMMdd):"+arr[3]);
            System.out.println("Latest record in Tbl_Billing_Error(yyyyMMdd):"+arr[4]);
            System.out.println("Latest record in CallDetailRecord(yyyyMMdd):"+arr[5]);
            System.out.println("Oldest record in Tbl_Billing_Data(yyyyMMdd):"+arr[6]);
            System.out.println("Oldest record in Tbl_Billing_Error(yyyyMMdd):"+arr[7]);
            System.out.println("Oldest record in CallDetailRecord(yyyyMMdd):"+arr[8]);
            System.out.println("Approximate tbl_billing_data table migration rate:"+migrationinfo[0]);
            System.out.println("Approximate tbl_billing_error table migration rate:"+migrationinfo[1]);
            System.out.println("Instructions/links for user on how to purge the CAR database:"+migrationinfo[2]);
           
            writeCARLogs("CAR migration executed successfully");
            writeCARLogs("=====================================");
           
            // Closing the writer ends logging; no log call follows it on the success path.
            if(pw!=null) {
                pw.close();
            }
        } catch (Exception e) {
            System.out.println("Exception");
            // Only failures raised in main itself land here, since DMACAR and getValue catch their
            // own exceptions and exit.
            writeCARLogs("Exception in main method");
            writeCARLogs(e);
            if(pw!=null) {
                pw.close();
            }
            System.exit(0);
        }
    }


    // writeCARLogs method with one argument of Exception type
    public static void writeCARLogs(Exception e) {
        // Writes a timestamp line and then the full stack trace onto the same writer, so an
        // exception entry spans several lines.
        try {
            // calendar instance
            Calendar cal = Calendar.getInstance();
            // Date.toString renders the current local time in the pattern EEE MMM dd HH:mm:ss zzz
            // yyyy.
            Date d=cal.getTime();
            pw.write(d.toString()+"   "+System.getProperty("line.separator"));
            e.printStackTrace(pw);
            pw.flush();
        }catch (Exception excep) {
            // A failure while logging cannot itself be logged, so only the console word remains
            // before the writer is closed and the JVM exits.
            System.out.println("Exception");
            if(pw!=null) {
                pw.close();
            }
            System.exit(0);
        }
    }

    // writeCARLogs method with one argument of String type
    public static void writeCARLogs(String message) {
        try {
            // calendar instance
            Calendar cal = Calendar.getInstance();
            Date d=cal.getTime();
            // Each entry is one line: timestamp, three spaces, the message and the platform line
            // separator.
            pw.write(d.toString()+"   "+message+System.getProperty("line.separator"));
            pw.flush();
        }catch (Exception e) {
            System.out.println("Exception");
            if(pw!=null) {
                pw.close();
            }
            System.exit(0);
        }
    }

    /**
     * Returns the trimmed value of a key in a section of the INI file. The section header must
     * appear exactly once in the file, and the key exactly once within that section, at the start
     * of a line written as key= with no space before the equals sign. Otherwise the lookup fails
     * and the JVM exits rather than throwing to the caller. Example: section artdatabase, key url
     * and the line "url=jdbc:x\r" give "jdbc:x".
     */
    public static String getValue(String argstrSection, String argstrKey) throws Exception {

        writeCARLogs("Inside getValue method :");

        // Declaring required local variables
        FileInputStream objFileStream = null; // Used to read a file to byte stream
        String strFileContent = null; //String to store content of the "ART.ini" file to aString
        String strSectionContent = null; // To store content of the section as a String
        String strValue = null; //To return value to the requested key
        int intStartIndex = 0;
        int intEndIndex = 0;
        int intCounter = 0;



        try {

            // Opening "ART.ini" file
            // The file is stored in C:\Ciscowebs\art (see CONFIG_SETTINGS_FILE)

            objFileStream = new FileInputStream(CONFIG_SETTINGS_FILE);
            writeCARLogs("art.ini file found");
            // Storing content of the ART.ini file in byte Array

            byte[] abyContent = new byte[objFileStream.available()];
            objFileStream.read(abyContent);
            objFileStream.close();

            // Converting byte array to String

            char[] achrContent = new char[abyContent.length];

            // Each byte becomes one char, read unsigned so that a byte such as 0xE9 stays U+00E9.
            for (intCounter = 0; intCounter < abyContent.length; intCounter++) {
                achrContent[intCounter] = (char) (abyContent[intCounter] & 0xFF);
            }

            strFileContent = new String(achrContent);
            // Extracting the required section Info
            writeCARLogs("checking the contents of art.ini file");

            // Searching for the String "[Section]" in the content of the "ART.ini" file

            intStartIndex = strFileContent.indexOf("[" + argstrSection.trim() + "]");

            // Throwing exception if the section is not found

            if (intStartIndex == -1) {
                // Any exception in this try, including these bare ones, goes to the catch below,
                // which logs it and exits.
                throw new Exception();
            }
            // Throwing exception if the section is repeated

            if (strFileContent.indexOf("[" + argstrSection.trim() + "]", intStartIndex + 1) != -1) {
                // Searching again from one past the first match finds any later copy of the same
                // header anywhere in the file.
                throw new Exception();
            }
            // Extracting the section content from the content String

            intEndIndex = strFileContent.indexOf("\n[", intStartIndex);

            // A section ends just before the next newline followed by '['; the last section in the
            // file runs to the end of the content.
            if (intEndIndex == -1) {
                strSectionContent = strFileContent.substring(intStartIndex);
            } else {
                strSectionContent = strFileContent.substring(intStartIndex, intEndIndex);
            }

            // Searching for the requested key's data

            intStartIndex = strSectionContent.indexOf("\n" + argstrKey.trim() + "=");

            // Throwing exception if the key is not found in the section

            if (intStartIndex == -1) {
                // Matching newline + key + "=" means the key must begin its own line; a longer key
                // ending in the same text, such as xurl when url is asked for, does not match.
                throw new Exception();
            }
            // Throwing exception if the key is repeated

            if (strSectionContent.indexOf("\n" + argstrKey.trim() + "=", intStartIndex + 1) != -1) {
                // Only repeats inside this section count; the same key under another section is
                // ignored.
                throw new Exception();
            }
            // Extracting the required key's value

            intEndIndex = strSectionContent.indexOf("\n", intStartIndex + 1);

            // The value line runs from the key's leading newline to the next newline, or to the
            // section's end when the key is its last line; the slice still begins with that
            // newline.
            if (intEndIndex == -1) {
                strValue = strSectionContent.substring(intStartIndex);
            } else {
                strValue = strSectionContent.substring(intStartIndex, intEndIndex);
            }

            // Cutting after the first '=' keeps any later equals signs in the value; "url=a=b"
            // yields "a=b".
            intStartIndex = strValue.indexOf("=");
            // Returning required section value

            strValue = strValue.substring(intStartIndex + 1);
            writeCARLogs("value of requested section : "+strValue);
        } catch (Exception e) {
            System.out.println("Exception");
            // The exception is handled here rather than passed to the caller: it is logged with
            // its stack trace, the writer is closed and the JVM exits.
            writeCARLogs("Exception in getValue method");
            writeCARLogs(e);
            if(pw!=null) {
                pw.close();
            }
            System.exit(0);
        }// end of try catch Block

        // trim drops spaces after the equals sign and the carriage return left by CRLF line
        // endings, so "url= jdbc:x\r" returns "jdbc:x".
        if (strValue != null) {
            return (strValue.trim());
        } else {
            return (strValue);
        }
    }
    
    /* DMACAR method */
    public static String[] DMACAR() {
        // Connects first to the database named in the INI file, reads the CDR database's URL from
        // its Tbl_CCM_Database table, then runs the billing queries on the first connection and
        // the call detail queries on the second.
        writeCARLogs("Inside DMACAR method");
        // queries to get the info needed
        String sqlCountBillingData = "select count(*) from Tbl_Billing_Data";
        String sqlCountBillingError = "select count(*) from Tbl_Billing_Error";
        String sqlCountCdr = "select count(*) from callDetailRecord";
        String sqlMaxBillingData = "select max(Orig_date) from Tbl_Billing_Data";
        String sqlMaxBillingError = "select max(Orig_date) from Tbl_Billing_Error";
        String sqlMaxCdr = "select max(datetimeorigination) from CallDetailRecord";
        String sqlMinBillingData = "select min(Orig_date) from Tbl_Billing_Data";
        String sqlMinBillingError = "select min(Orig_date) from Tbl_Billing_Error";
        String sqlMinCdr = "select min(datetimeorigination) from callDetailRecord";
        // Source of the second connection's URL: the DSNName column of the row whose CCM_Db_Name
        // is CDR.
        String sqlCdrDsn="select CCM_Db_Name,DSNName from Tbl_CCM_Database";
        // Only indices 0 to 8 are assigned below, grouped by table as described in main.
        String[] DMAStringArray = new String[10];
        Date dt=null;
        int i=0;
        long l=0;
        String value=null;
        SimpleDateFormat sdf=null;
        // keys read from the art.ini file
        String database = "artdatabase";
        String url = "url";
        String artDriver = "driver";
        String Driver_art=null;
        String Dsn_art=null;
        String Dsn_cdr=null;
        
        ResultSet rs=null;
        
        try {
            try {
                writeCARLogs("Trying to get driver and dsn for art database");
                // Both values come back trimmed, and getValue exits on its own if either is
                // missing.
                Driver_art=getValue(database,artDriver);
                Dsn_art=getValue(database,url);
                writeCARLogs("Following values are got from getValue mehtod");
                writeCARLogs("Driver_art: "+Driver_art);
                writeCARLogs("Dsn_art: "+Dsn_art);
            }catch(Exception e) {
                System.out.println("Exception");
                writeCARLogs("Exception in getValue method");
                writeCARLogs(e);
                if(pw!=null) {
                    pw.close();
                }
                System.exit(0);
            }
            if(Driver_art!=null && Dsn_art!=null) {
                writeCARLogs("driver and dsn for art database are not null");
                // loading the driver
                Class.forName(Driver_art);
                writeCARLogs("driver for art database loaded");
                // establishing a connection
                Connection conn_art = DriverManager.getConnection(Dsn_art);
                writeCARLogs("connection established with art database");
                // stmt_art is statemnt obj
                Statement stmt_art = conn_art.createStatement();
                writeCARLogs("Retrieving dsn for CDR database");
                ResultSet rs1 = stmt_art.executeQuery(sqlCdrDsn);
                // Every row is scanned and the comparison is case-sensitive; if several rows are
                // named CDR the last one read wins, and a null CCM_Db_Name throws here and ends
                // the run.
                while(rs1.next()) {
                    if (rs1.getString("CCM_Db_Name").equals("CDR")) {
                        Dsn_cdr = rs1.getString("DSNName");
                    }
                }
                writeCARLogs("dsn for CDR database is:"+Dsn_cdr);
                // Dsn_cdr stays null when no row matched, and the connection attempt then fails
                // into the catch below.
                Connection conn_cdr = DriverManager.getConnection(Dsn_cdr);
                writeCARLogs("connection established with CDR database");
                Statement stmt_cdr = conn_cdr.createStatement();
                // retrieves the information
                rs=stmt_art.executeQuery(sqlCountBillingData);
                while(rs.next()) {
                    i = rs.getInt(1);
                    value=String.valueOf(i);
                    // A count query yields one row; the int is kept as text and parsed again below
                    // to decide whether the date queries run.
                    DMAStringArray[0]=value;
                }
                writeCARLogs("No. of records in Tbl_Billing_Data: "+DMAStringArray[0]);
                // With a count of 0 the max and min queries are skipped and the date slots get a
                // readable message instead, since there is no date to format.
                if(Integer.parseInt(DMAStringArray[0])!=0) {
                    rs=stmt_art.executeQuery(sqlMaxBillingData);
                    while(rs.next()) {
                        // Orig_date in this table is read as an SQL date and formatted as yyyyMMdd
                        // in the JVM's default time zone.
                        dt = rs.getDate(1);
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value=sdf.format(dt);
                        DMAStringArray[3]=value;
                    }
                    writeCARLogs("Latest record in Tbl_Billing_Data: "+DMAStringArray[3]);
                    rs=stmt_art.executeQuery(sqlMinBillingData);
                    while(rs.next()) {
                        dt = rs.getDate(1);
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value=sdf.format(dt);
                        DMAStringArray[6]=value;
                    }
                    writeCARLogs("Oldest record in Tbl_Billing_Data: "+DMAStringArray[6]);
                }else {
                    writeCARLogs("There are no records in Tbl_Billing_Data");
                    DMAStringArray[3]="No records in Tbl_Billing_Data";
                    DMAStringArray[6]="No records in Tbl_Billing_Data";
                }
                rs=stmt_art.executeQuery(sqlCountBillingError);
                while(rs.next()) {
                    i = rs.getInt(1);
                    value=String.valueOf(i);
                    DMAStringArray[1]=value;
                }
                writeCARLogs("No. of records in Tbl_Billing_Error: "+DMAStringArray[1]);
                if(Integer.parseInt(DMAStringArray[1])!=0) {
                    rs=stmt_art.executeQuery(sqlMaxBillingError);
                    while(rs.next()) {
                        // Here Orig_date is read as whole seconds since the epoch and scaled to
                        // milliseconds for Date; 86400 becomes 86,400,000 ms, one day past the
                        // epoch, formatted in the default time zone.
                        l = rs.getLong(1)*1000L;
                        dt=new Date(l);
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value=sdf.format(dt);
                        DMAStringArray[4]=value;
                    }
                    writeCARLogs("Latest record in Tbl_Billing_Error: "+DMAStringArray[4]);
                    rs=stmt_art.executeQuery(sqlMinBillingError);
                    while(rs.next()) {
                        l = rs.getLong(1)*1000L;
                        dt=new Date(l);
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value=sdf.format(dt);
                        DMAStringArray[7]=value;
                    }
                    writeCARLogs("Oldest record in Tbl_Billing_Error: "+DMAStringArray[7]);
                }else {
                    writeCARLogs("There are no records in Tbl_Billing_Error");
                    DMAStringArray[4]="No records in Tbl_Billing_Error";
                    DMAStringArray[7]="No records in Tbl_Billing_Error";
                }
                // The call detail queries go through the second connection's statement.
                rs=stmt_cdr.executeQuery(sqlCountCdr);
                while(rs.next()) {
                    i = rs.getInt(1);
                    value=String.valueOf(i);
                    DMAStringArray[2]=value;
                }
                writeCARLogs("No. of records in CallDetailRecord: "+DMAStringArray[2]);
                if(Integer.parseInt(DMAStringArray[2])!=0) {
                    rs=stmt_cdr.executeQuery(sqlMaxCdr);
                    while(rs.next()) {
                        // Same seconds-to-milliseconds conversion as for Tbl_Billing_Error,
                        // applied to datetimeorigination.
                        l = rs.getLong(1)*1000L;
                        dt=new Date(l);
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value=sdf.format(dt);
                        DMAStringArray[5]=value;
                    }
                    writeCARLogs("Latest record in CallDetailRecord: "+DMAStringArray[5]);
                    rs=stmt_cdr.executeQuery(sqlMinCdr);
                    while(rs.next()) {
                        l = rs.getLong(1)*1000L;
                        dt=new Date(l);
                        sdf = new SimpleDateFormat("yyyyMMdd");
                        value=sdf.format(dt);
                        DMAStringArray[8]=value;
                    }
                    writeCARLogs("Oldest record in CallDetailRecord: "+DMAStringArray[8]);
                }else {
                    writeCARLogs("There are no records in CallDetailRecord");
                    DMAStringArray[5]="No records in CallDetailRecord";
                    DMAStringArray[8]="No records in CallDetailRecord";
                }
                // Closes the last result set, both statements, then both connections; this runs
                // only on the success path, since every failure exits first.
                rs.close();
                stmt_art.close();
                stmt_cdr.close();
                conn_art.close();
                conn_cdr.close();
                writeCARLogs("Closed all the connections");
            }else {
                // Reached when getValue yields a null driver or URL; the failure is logged and the
                // JVM exits.
                System.out.println("Exception");
                writeCARLogs("Exception in DMACAR method");
                writeCARLogs("art driver or art dsn is null");
                if(pw!=null) {
                    pw.close();
                }
                System.exit(0);
            }
        }catch(Exception e) {
            // Catches failures from driver loading, connecting, querying and count parsing; the
            // process exits with status 0, as on every failure path here.
            System.out.println("Exception");
            writeCARLogs("Exception in DMACAR method");
            writeCARLogs(e);
            if(pw!=null) {
                pw.close();
            }
            System.exit(0);
        }
        // Reached only when every query has succeeded.
        writeCARLogs("DMAStringArray returned");
        return DMAStringArray;
    } // end of DMACAR method
}

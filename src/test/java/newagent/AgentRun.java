package newagent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Starts this test JVM's agent as Agent.main does, in the working folder (target/test-run),
// against the stub file named by AGENT_STUB, with the discovery group on loopback.
class AgentRun
{
    /**
     * Serial numbers of the two controller lines in STUB; tests match reply fields against them.
     */
    static final int SN1 = 1234567, SN2 = 7654321;
    static final String STUB =
        "controller 1234567 pass1 RAID-A EonStor-A16F\n" +
        "controller 7654321 pass2 RAID-B EonStor-A12U\n" +
        "event 1234567 1 Power supply 1 OK\n" +
        "event 1234567 3 Drive failure on channel 0\n" +
        "event 7654321 2 Fan 2 slow\n" +
        "device 0 0 1 0 0x0C IFT A16F-R1\n" +
        "device 0 0 2 0 0 SEAGATE ST336\n" +
        "device 0 1 0 0 5 PIONEER DVD-106\n" +
        "hba 2000000000000001 QLogic Q123 QLA2340 FC-HBA qla-node 1.0 8.00 1.43 3.21 1077 qla2300\n" +
        "port 2000000000000001 2100000000000001 1000000000000001 010200 NPort Online Class3 port-0 sg0 2Gbit 2Gbit 2048\n" +
        "port 2000000000000001 2100000000000002 1000000000000001 010300 NPort Linkdown Class3 port-1 sg1 2Gbit 1Gbit 2048\n" +
        "vdsevent 10 2\n";
    /**
     * Always written first; the ini text given to start or prepare is appended after it, so its
     * keys follow AGENT_AUTOLISTENIP.
     */
    static final String INI = "#Agent Configuration Table\nAGENT_AUTOLISTENIP=239.255.0.1\n";
    /**
     * Read when the class loads: if AGENT_STUB is unset, new File(null) throws and every test
     * using AgentRun fails to initialise.
     */
    static final File stub = new File(System.getenv("AGENT_STUB"));

    static void start(String stubText, String ini) throws Exception
    {
        prepare(stubText, ini);
        Agent.main(new String[0]);
    }

    // a clean working folder with this stub file and cfg/agent.ini
    static void prepare(String stubText, String ini) throws IOException
    {
        // Emptied so logs, data files and settings from an earlier agent run do not carry over
        // into this one.
        String[] dirs = {"cfg", "log", "dat", "vds"};
        for(int i = 0; i < dirs.length; i++)
            delete(new File(dirs[i]));
        new File("cfg").mkdirs();
        write(stub, stubText, false);
        write(new File("cfg", "agent.ini"), INI + ini, false);
    }

    // the tray and VDS branches: os.name names Windows, and the JDK's fonts come from the run folder's file
    static void windows(String osName) throws IOException
    {
        // Must run before start, so the agent sees these properties when it starts.
        System.setProperty("sun.awt.fontconfig", new File("../dist/fontconfig.properties").getCanonicalPath());
        System.setProperty("os.name", osName);
    }

    static void write(File f, String text, boolean append) throws IOException
    {
        // Tests pass append true to add events to the stub of an agent that is already running.
        FileWriter w = new FileWriter(f, append);
        w.write(text);
        w.close();
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; for a plain or missing
     * file, listFiles gives null and only the delete runs.
     */
    static void delete(File f)
    {
        File[] files = f.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }
}

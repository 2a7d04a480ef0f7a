/*
 * Runs the agent as a separate JVM in a fresh copy of the distribution and watches it end. start
 * empties run, copies the jar, native libraries and support files from ../dist, writes the stub
 * text and agent.ini, and launches the command there with output captured in out.txt and err.txt.
 * waitFor polls those files, kill drops the stop file, and stop force-kills whatever process the
 * test left running.
 */
package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

// The programs that end the process: shutdown by file (with the system log and the debug
// log), ResetShutdown 1, AgentService and the tray's Exit, each run from a copy of the
// run folder (target/dist) as the README starts it; there also ResetShutdown 2 without IFTSYSLOG.
public class ShutdownTest
{
    static File run = new File("run");
    Process proc;
    /**
     * Read by start when it writes stub.txt; JUnit makes a new instance per test, so only the test
     * that changes it before calling start gets other events.
     */
    String stubText = AgentRun.STUB;

    Process start(String program) throws Exception
    {
        return start(new String[] {"java", "-cp", "NewAgent.jar", program}, "");
    }

    Process start(String[] command, String ini) throws Exception
    {
        // Cleared first so that files a previous test's process left, such as the stop file or
        // logs, can't satisfy this test's checks.
        AgentRun.delete(run);
        run.mkdirs();
        String[] files = {"NewAgent.jar", "libIFTNRC.so", "libIFTHBAAPI.so", "libIFTSYSLOG.so", "libVdsRaid.so",
                          "agent.ico", "fontconfig.properties"};
        for(int i = 0; i < files.length; i++)
            Files.copy(new File("../dist", files[i]).toPath(), new File(run, files[i]).toPath());
        AgentRun.write(new File(run, "stub.txt"), stubText, false);
        new File(run, "cfg").mkdirs();
        AgentRun.write(new File(run, "cfg/agent.ini"), AgentRun.INI + ini, false);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(run).redirectOutput(new File(run, "out.txt")).redirectError(new File(run, "err.txt"));
        pb.environment().put("AGENT_STUB", "stub.txt");
        pb.environment().put("LD_LIBRARY_PATH", ".");
        // Canonical because the child runs inside run, where the relative path would point
        // elsewhere; commands looked up by name resolve in stubs first.
        pb.environment().put("PATH", new File("../../stubs").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
        // Kept in proc so stop can end the process even when an assertion fails first.
        return proc = pb.start();
    }

    static void waitFor(String file, String text) throws Exception
    {
        File f = new File(run, file);
        String s = "";
        // Up to 100 tries 200 ms apart, about 20 s; a file not yet created makes readAllBytes
        // throw and fails the test at once.
        for(int i = 0; i < 100 && !s.contains(text); i++)
        {
            Thread.sleep(200);
            s = new String(Files.readAllBytes(f.toPath()));
        }
        assertTrue(file + " says " + text, s.contains(text));
    }

    static void kill() throws Exception
    {
        // The first test checks that this file is gone once the process has ended.
        AgentRun.write(new File(run, ".1"), "kill yourself\n", false);
    }

    @After
    public void stop()
    {
        proc.destroyForcibly();
    }

    @Test
    public void killedByFileAfterLoggingEvents() throws Exception
    {
        // with ENABLE_LOG the agent's own output goes to agent-log.txt
        start(new String[] {"java", "-cp", "NewAgent.jar", "newagent.Agent"}, "ENABLE_LOG=true\n");
        // each new event goes to the system log, which shows on standard error
        waitFor("err.txt", "(SN:12D687) Drive failure on channel 0 (Primary)");
        waitFor("err.txt", "(SN:74CBB1) Fan 2 slow (Primary)");
        kill();
        // waitFor with a timeout gives false if the process is still running after 15 s.
        assertTrue(proc.waitFor(15, TimeUnit.SECONDS));
        waitFor("cfg/agent.ini", "AGENT_EVTREG_KEY=RAID Agent Log");
        assertTrue(!new File(run, ".1").exists());
        waitFor("agent-log.txt", "total number of controllers: 2");
        assertTrue(!new String(Files.readAllBytes(new File(run, "out.txt").toPath())).contains("total number"));
    }

    @Test
    public void resetShutdownOneExits() throws Exception
    {
        start("newagent.Agent");
        Client c = Client.connect(58632);
        c.login(4);
        c.status(104, ProtocolTest.text(1, "root", 1, 8));
        assertEquals(350, c.status(97, Client.data(2, new long[] {0, 1, 2})));
        assertTrue(proc.waitFor(15, TimeUnit.SECONDS));
        waitFor("out.txt", "Agent Exit!");
    }

    @Test
    public void resetWithoutTheSystemLogLibrary() throws Exception
    {
        // exec replaces the shell with the JVM, so proc and its forced kill reach the agent
        // itself, started after the library was removed.
        start(new String[] {"sh", "-c", "rm libIFTSYSLOG.so; exec java -cp NewAgent.jar newagent.Agent"}, "");
        Client c = Client.connect(58632);
        c.login(4);
        c.status(104, ProtocolTest.text(1, "root", 1, 8));
        assertEquals(350, c.status(97, Client.data(2, new long[] {0, 2, 2})));
        waitFor("out.txt", "Agent Reset!");
        assertEquals(350, Client.status(Client.connect(58632).login(4)));
    }

    @Test
    public void agentServiceRunsTheAgentThroughJavaw() throws Exception
    {
        // enough events that the agent's system-log lines on standard error fill a pipe
        StringBuffer events = new StringBuffer(AgentRun.STUB);
        for(int i = 0; i < 1200; i++)
            events.append("event 7654321 2 Fan check " + i + "\n");
        stubText = events.toString();
        start("newagent.AgentService");
        waitFor("out.txt", "total number of controllers: 2");
        waitFor("out.txt", "Start check service");
        File log = new File(run, "log/" + AgentRun.SN2 + ".log");
        // Polls up to 30 s for 1201 records of 160 bytes, 1200 of them the events added above.
        for(int i = 0; i < 150 && log.length() < 1201 * 160; i++)
            Thread.sleep(200);
        assertEquals(1201 * 160, log.length());
        // Under AgentService the last added event's system-log line, with its prefix, appears in
        // out.txt on a line of its own.
        waitFor("out.txt", "\nRAID Agent Log: (SN:74CBB1) Fan check 1199 (Primary)\n");
        kill();
        assertTrue(proc.waitFor(15, TimeUnit.SECONDS));
        waitFor("out.txt", "Agent Exit!");
    }

    @Test
    public void trayExit() throws Exception
    {
        // GuiTest.main starts the agent and its tray in a process of its own and chooses Exit
        start(new String[] {"java", "-Dos.name=windows xp", "-Dsun.awt.fontconfig=fontconfig.properties", "-Djava.library.path=.",
                            "-cp", System.getProperty("java.class.path"), "newagent.GuiTest"}, "");
        assertTrue(proc.waitFor(30, TimeUnit.SECONDS));
        waitFor("out.txt", "Agent Exit!");
    }
}

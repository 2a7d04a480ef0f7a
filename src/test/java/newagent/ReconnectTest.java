package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// A controller that goes away is reported down, and is opened again when it is back.
public class ReconnectTest
{
    /**
     * Only the first controller's line, so writing this makes the second controller vanish from
     * the scan.
     */
    static final String WITHOUT_B = "controller 1234567 pass1 RAID-A EonStor-A16F\n";

    @BeforeClass
    public static void start() throws Exception
    {
        // A short pull period keeps the wait for the down report short.
        AgentRun.start(AgentRun.STUB, "AGENT_DEFAULTEVTPULLTIME=1\n");
    }

    int alive(Client c) throws Exception
    {
        // Command 10's reply holds the count of live controllers as 4 bytes at offset 48: 2 with
        // both up.
        return Tool.getInt(c.call(10, new byte[0]), 48, 4);
    }

    @Test
    public void controllerDownAndReopened() throws Exception
    {
        Client gui = new Client(58632);
        gui.login(4);
        assertEquals(2, alive(gui));
        AgentRun.write(AgentRun.stub, WITHOUT_B, false);
        byte[] down = gui.reply(114);
        assertEquals(AgentRun.SN2, Tool.getInt(down, 40, 4));
        assertEquals(6, down[44]);
        assertEquals(1, alive(gui));
        // the scan thread opens it again within its 30 s
        AgentRun.write(AgentRun.stub, AgentRun.STUB, false);
        // Polls for up to 90 × 500 ms = 45 s, longer than the 30 s scan.
        for(int i = 0; i < 90 && alive(gui) < 2; i++)
            Thread.sleep(500);
        assertEquals(2, alive(gui));
        assertTrue(Agent.evtMgr[1].isAlive());
        // a pass-through retries a failed handle once
        AgentRun.write(AgentRun.stub, WITHOUT_B, false);
        gui.reply(114);
        byte[] cmd = ProtocolTest.passThrough(AgentRun.SN2, 7);
        // 362 while the controller is gone; once it is back, the retry gives 350.
        assertEquals(362, gui.status(4, cmd));
        AgentRun.write(AgentRun.stub, AgentRun.STUB, false);
        assertEquals(350, gui.status(4, cmd));
        assertEquals(2, alive(gui));
        gui.close();
    }
}

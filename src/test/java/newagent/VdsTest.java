package newagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// VDS on Windows Server 2003 (platform 'x').
public class VdsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Must come before prepare, so the agent takes the Windows Server 2003 platform.
        AgentRun.windows("windows 2003");
        AgentRun.prepare(AgentRun.STUB, "");
        // The same three old records as StartupTest, record 1 corrupt, in the file VDS reads.
        StartupTest.oldLog(new File("vds", "evt.log"));
        Agent.main(new String[0]);
    }

    @Test
    public void vdsClientGetsPassThroughAndEvents() throws Exception
    {
        Client c = new Client(58632);
        c.login(7);
        assertEquals(350, c.status(133, new byte[0]));
        assertEquals(350, c.status(8, new byte[0]));
        // device id 0 and an op above 0x90 go to VDS, which starts its notifications
        byte[] cmd = Client.data(16, new long[] {10, 0x91, 2, 12, 0x0BADCAFE, 4});
        byte[] answer = c.call(4, cmd);
        assertEquals(350, Client.status(answer));
        // Bytes 8 to 15 of the command come back at offset 40 of the answer.
        assertArrayEquals(Tool.getByte(cmd, 8, 8), Tool.getByte(answer, 40, 8));
        // after the log's records 0 and 2 (1 was dropped at load)
        assertEquals(4, Tool.getInt(c.reply(52), 44, 4));
        // GetEvent from the dropped index, from 2 and from the new one: each record from there on
        for(int from = 1; from <= 3; from++)
        {
            byte[] events = c.call(9, Client.data(8, new long[] {4, from, 4}));
            int last = events.length - 4 - 152;
            // From 3 only the new event is sent; from 1 or 2, record 2 comes first.
            assertEquals(from == 3 ? 48 : 48 + 152, last);
            assertEquals(10, Tool.getInt(events, last + 24, 8));
            assertEquals(2, Tool.getInt(events, last + 24 + 8, 4));
        }
        // Records 0, 2 and the new one: 3 × 160 = 480 bytes.
        assertEquals(3 * 160, new File("vds", "evt.log").length());
        c.close();
    }
}

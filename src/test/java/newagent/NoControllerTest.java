/*
 * Starts the agent on a stub with one device line and no controller, and checks that it still logs
 * clients in, reports no controllers while listing the host device, and answers a discovery query
 * with its own eight-byte record.
 */
package newagent;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// Start-up and discovery with no controller: the agent still serves, and answers discovery for itself.
public class NoControllerTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        AgentRun.start("device 0 0 1 0 0 SEAGATE ST336\n", "");
    }

    @Test
    public void servesWithoutControllers() throws Exception
    {
        assertEquals(0, Agent.numOfController);
        Client c = new Client(58632);
        assertEquals(350, Client.status(c.login(4)));
        // Op 10 gives 0 controllers at 48, while op 129 still lists the stub's one device.
        assertEquals(0, Tool.getInt(c.call(10, new byte[0]), 48, 4));
        assertEquals(1, Tool.getInt(c.call(129, new byte[0]), 40, 2));
        c.close();
    }

    @Test
    public void discoveryAnswersWithTheAgentRecord() throws Exception
    {
        MulticastSocket so = DiscoveryTest.joined();
        DiscoveryTest.query(so, DiscoveryTest.QUERY);
        for(;;)
        {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            so.receive(p);
            if(p.getData()[2] == 0)
                continue;   // our own query
            assertEquals(8, p.getLength());
            assertEquals(0x0100007F, Tool.getInt(p.getData(), 2, 4));
            assertEquals(58632, Tool.getInt(p.getData(), 6, 2));
            break;
        }
        so.close();
    }
}

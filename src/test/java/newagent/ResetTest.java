/*
 * Asks for a reset over the protocol after moving the agent to another port, then checks that the
 * agent serves again there: a fresh connection, the saved agent.ini and a discovery answer all
 * show port 58642.
 */
package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// ResetShutdown 2 re-initialises the agent, which then serves with the saved settings.
public class ResetTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        AgentRun.start(AgentRun.STUB, "");
    }

    @Test
    public void resetServesAgainWithTheSavedSettings() throws Exception
    {
        Client c = new Client(58632), monitor = new Client(58632);
        c.login(3);
        monitor.login(5);
        // Refused with 370 until the call 104 with root below; after it the same request gives
        // 350.
        assertEquals(370, c.status(97, Client.data(2, new long[] {0, 2, 2})));
        c.status(104, ProtocolTest.text(1, "root", 1, 8));
        assertEquals(350, c.status(99, Client.data(2, new long[] {0, 58642, 2})));
        assertEquals(348, c.status(97, Client.data(2, new long[] {0, 3, 2})));
        assertEquals(350, c.status(97, Client.data(2, new long[] {0, 2, 2})));
        // The second client is told of the reset with mode 2 in the two bytes at offset 40.
        assertEquals(2, Tool.getInt(monitor.reply(113), 40, 2));
        Client again = Client.connect(58642);
        assertTrue(new String(Files.readAllBytes(new File("cfg", "agent.ini").toPath())).contains("AGENT_DEFAULTPORT=58642"));
        assertEquals(350, Client.status(again.login(4)));
        assertEquals(2, Tool.getInt(again.call(10, new byte[0]), 48, 4));
        // the discovery sockets were closed and bound again
        DatagramSocket so = new DatagramSocket(58641);
        so.setSoTimeout(10000);
        so.send(new DatagramPacket(DiscoveryTest.QUERY, 8, InetAddress.getByName("127.0.0.1"), 58640));
        // The answer to the discovery query carries the new port in the two bytes at offset 10.
        assertEquals(58642, Tool.getInt(DiscoveryTest.receive(so), 10, 2));
        so.close();
        again.close();
    }
}

/*
 * Starts the agent once on the stub with two controllers and checks its discovery answers on
 * loopback. A multicast or plain UDP query gets one record per controller, which the tests expect
 * in stub order, skipping the echoed eight-byte query. The HBA query instead makes the agent open
 * a TCP connection to a local listener and stream host, HBA and port records, which the test reads
 * field by field.
 */
package newagent;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// Auto-discovery on loopback; the agent's own TLS listener is moved off 58630,
// where the HBA query connects back.
public class DiscoveryTest
{
    static final byte[] QUERY = {(byte)0xfa, (byte)0xae, 0, 0, 127, 0, 0, 1};

    @BeforeClass
    public static void start() throws Exception
    {
        AgentRun.start(AgentRun.STUB, "AGENT_SSL_DEFAULTPORT=58650\n");
    }

    static MulticastSocket joined() throws IOException
    {
        // Binding the discovery port itself means this socket gets both its own query and the
        // agent's answers sent to the group.
        MulticastSocket so = new MulticastSocket(58631);
        so.setInterface(InetAddress.getByName("127.0.0.1"));
        // The group is the AGENT_AUTOLISTENIP value from AgentRun.INI; the interface set on the
        // line before keeps the traffic on loopback.
        so.joinGroup(InetAddress.getByName("239.255.0.1"));
        // A missing answer then ends in SocketTimeoutException after 10 s rather than a hung test.
        so.setSoTimeout(10000);
        return so;
    }

    static void query(MulticastSocket so, byte[] query) throws IOException
    {
        so.send(new DatagramPacket(query, query.length, InetAddress.getByName("239.255.0.1"), 58631));
    }

    // the next datagram other than a query
    static byte[] receive(DatagramSocket so) throws IOException
    {
        for(;;)
        {
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            so.receive(p);
            // Queries are eight bytes or fewer, so anything longer is an answer; only the received
            // bytes are copied out of the 512-byte buffer.
            if(p.getLength() > 8)
                return Tool.getByte(p.getData(), 0, p.getLength());
        }
    }

    // a device record: query address, agent address and port, serial number, name, model
    static void checkDevice(byte[] r, int serial, String name, String model)
    {
        assertEquals(0xAEFA, Tool.getInt(r, 0, 2));
        // Both the echoed query address and the agent's address read as 0x0100007F, which is 127,
        // 0, 0, 1 taken little-endian by Tool.getInt.
        assertEquals(0x0100007F, Tool.getInt(r, 2, 4));
        assertEquals(0x0100007F, Tool.getInt(r, 6, 4));
        assertEquals(58632, Tool.getInt(r, 10, 2));
        assertEquals(serial, Tool.getInt(r, 12, 4));
        // Byte 20 is the name length and the name follows at 21; the model's length byte comes
        // right after the name. For RAID-A: 6 at 20, the name in 21..26, 12 at 27, the model from
        // 28.
        assertEquals(name, new String(r, 21, r[20]));
        assertEquals(model, new String(r, 22 + r[20], r[21 + r[20]]));
    }

    @Test
    public void multicastQuery() throws Exception
    {
        MulticastSocket so = joined();
        query(so, QUERY);
        checkDevice(receive(so), AgentRun.SN1, "RAID-A", "EonStor-A16F");
        checkDevice(receive(so), AgentRun.SN2, "RAID-B", "EonStor-A12U");
        so.close();
    }

    @Test
    public void udpQuery() throws Exception
    {
        // Sends from 58641 to the agent's UDP listener on 58640 and waits for the answers on this
        // same socket.
        DatagramSocket so = new DatagramSocket(58641);
        so.setSoTimeout(10000);
        so.send(new DatagramPacket(QUERY, 8, InetAddress.getByName("127.0.0.1"), 58640));
        checkDevice(receive(so), AgentRun.SN1, "RAID-A", "EonStor-A16F");
        checkDevice(receive(so), AgentRun.SN2, "RAID-B", "EonStor-A12U");
        so.close();
    }

    static String string(DataInputStream in) throws IOException
    {
        // A two-byte little-endian length, then that many bytes; for example 0x06, 0x00 and then
        // QLogic.
        byte[] b = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
        in.readFully(b);
        return new String(b);
    }

    static byte[] bytes(DataInputStream in, int n) throws IOException
    {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    @Test
    public void hbaQueryConnectsBack() throws Exception
    {
        // The listener must be open before the query goes out, since the agent connects back to it
        // right away.
        ServerSocket gui = new ServerSocket(58630);
        gui.setSoTimeout(10000);
        MulticastSocket so = joined();
        query(so, new byte[] {(byte)0xfa, (byte)0xae, 1, 0});
        Socket back = gui.accept();
        DataInputStream in = new DataInputStream(back.getInputStream());
        // The ninth byte of each record header is its kind: 0 host, 1 HBA, 2 port. These headers
        // are 9, 10 and 11 bytes long.
        byte[] head = bytes(in, 9);
        assertEquals(0, head[8]);
        assertEquals(Agent.hostname, string(in));
        // 1 and 2 match the stub's one hba line and two port lines.
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        head = bytes(in, 10);
        assertEquals(1, head[8]);
        assertEquals("QLogic", string(in));
        assertEquals("Q123", string(in));
        assertEquals("QLA2340", string(in));
        assertEquals("FC-HBA", string(in));
        // 0x20 is the first byte of the stub's 2000000000000001.
        assertEquals(0x20, bytes(in, 8)[0]);
        // The seven remaining HBA strings, from qla-node to qla2300 in the stub, are read
        // unchecked so that the port records line up.
        for(int i = 0; i < 7; i++)
            string(in);
        for(int port = 0; port < 2; port++)
        {
            head = bytes(in, 11);
            assertEquals(2, head[8]);
            assertEquals(port, head[10]);
            // The sixteen bytes end in 01 for port-0 and 02 for port-1, the last bytes of the
            // stub's 2100000000000001 and 2100000000000002.
            assertEquals(port + 1, bytes(in, 16)[15]);
            assertEquals(port == 0 ? "010200" : "010300", string(in));
            string(in);
            assertEquals(port == 0 ? "Online" : "Linkdown", string(in));
            string(in);
            // Unchecked fields are still read in full; a misread length would show up as
            // EOFException or as a wrong value further on.
            bytes(in, 64);
            assertEquals("port-" + port, string(in));
            for(int i = 0; i < 4; i++)
                string(in);
            // 0x10 is the first byte of the stub's 1000000000000001, the third field of both port
            // lines.
            assertEquals(0x10, bytes(in, 8)[0]);
        }
        back.close();
        gui.close();
        so.close();
    }
}

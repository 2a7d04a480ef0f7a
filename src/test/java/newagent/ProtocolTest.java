/*
 * Starts the agent on the shared stub and drives its client ops through one or two Client sessions
 * per test, checking the status codes (350 on success) and the reply layouts. The tests cover
 * session rules, the controller list, locks and passwords, relayed controller commands, agent
 * settings, files under dat, host devices and folders, and a TLS session. They share the one
 * agent, so a test that changes a setting or a password sets back what the others rely on, such as
 * the agent password root.
 */
package newagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// The client ops of ClientHandler over TCP and TLS.
public class ProtocolTest
{
    static final int SN1 = AgentRun.SN1, SN2 = AgentRun.SN2;

    @BeforeClass
    public static void start() throws Exception
    {
        AgentRun.start(AgentRun.STUB, "");
    }

    @Test
    public void sessionRules() throws Exception
    {
        Client c = new Client(58632);
        // Op 10 before login gets 353.
        assertEquals(353, c.status(10, new byte[0]));
        byte[] bad = Client.frame(10, new byte[0]);
        // A bit flipped in the trailing CRC gets 351, in a reply that carries the same op.
        bad[bad.length - 1] ^= 1;
        c.send(bad);
        assertEquals(351, Client.status(c.reply(10)));
        // Protocol 3.5 gets 347, while 3.4 here and 3.2 in EventClientTest are accepted.
        assertEquals(347, Client.status(c.call(50, Client.data(4, new long[] {0, 4, 1, 2, 3, 1, 3, 5, 1}))));
        byte[] login = c.login(4);
        assertEquals(350, Client.status(login));
        // The login reply carries protocol 3.4 at 40 and 41.
        assertEquals(3, login[40]);
        assertEquals(4, login[41]);
        // An unknown op gets 348, and op 133 gets 371.
        assertEquals(348, c.status(999, new byte[0]));
        assertEquals(371, c.status(133, new byte[0]));
        // Alive has no reply: the next frame answers QueryMode
        c.send(Client.frame(53, new byte[0]));
        c.send(Client.frame(60, new byte[0]));
        assertEquals(60, Client.op(c.read()));
        // a frame that comes in two reads is answered once it is whole
        byte[] query = Client.frame(60, new byte[0]);
        // Only 20 of the 40 header bytes, then a half-second pause before the rest is sent.
        c.out.write(query, 0, 20);
        c.out.flush();
        Thread.sleep(500);
        c.out.write(query, 20, query.length - 20);
        assertEquals(60, Client.op(c.read()));
        assertEquals(350, c.status(51, new byte[0]));
        c.close();
    }

    @Test
    public void controllerList() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        // Op 10 gives the controller count at 48; op 5 returns 48 bytes per controller, SN1 first.
        assertEquals(2, Tool.getInt(c.call(10, new byte[0]), 48, 4));
        byte[] all = c.call(5, new byte[0]);
        assertEquals(44 + 2 * 48, all.length);
        assertEquals(SN1, Tool.getInt(all, 44, 4));
        assertEquals(SN2, Tool.getInt(all, 44 + 48, 4));
        c.close();
    }

    @Test
    public void locksAndPasswords() throws Exception
    {
        Client a = new Client(58632), b = new Client(58632);
        a.login(4);
        b.login(4);
        // Lock (54) gets 349 for an unknown device and 345 for a wrong password.
        assertEquals(349, Client.status(a.password(54, 999, "pass1")));
        assertEquals(345, Client.status(a.password(54, SN1, "wrong")));
        assertEquals(350, Client.status(a.password(54, SN1, "pass1")));
        byte[] locked = b.password(54, SN1, "pass1");
        assertEquals(344, Client.status(locked));
        assertArrayEquals(new byte[] {127, 0, 0, 1}, Tool.getByte(locked, 44, 4));
        // Unlock (55) by a session that does not hold the lock gets 361.
        assertEquals(361, b.status(55, Client.data(4, new long[] {0, SN1, 4})));
        // ForceLock (58) with the right password takes the lock, op 59 tells the old holder, and
        // that holder can no longer unlock; the new holder unlocks once, and a second unlock gets
        // 360.
        assertEquals(345, Client.status(b.password(58, SN1, "guest")));
        assertEquals(350, Client.status(b.password(58, SN1, "pass1")));
        assertEquals(SN1, Tool.getInt(a.reply(59), 40, 4));
        assertEquals(361, a.status(55, Client.data(4, new long[] {0, SN1, 4})));
        assertEquals(350, b.status(55, Client.data(4, new long[] {0, SN1, 4})));
        assertEquals(360, b.status(55, Client.data(4, new long[] {0, SN1, 4})));
        // A lock on SN2 with guest gets 350; after it, op 57 with zero data and op 3 with command
        // code 99 get 365, while code 1 passes.
        assertEquals(350, Client.status(a.password(54, SN2, "guest")));
        assertEquals(365, a.status(57, Client.data(24, new long[0])));
        assertEquals(365, a.status(3, passThrough(SN2, 99)));
        assertEquals(350, a.status(3, passThrough(SN2, 1)));
        // Authenticate (72) takes only SN2's own password and returns its id at 40.
        assertEquals(345, Client.status(b.password(72, SN2, "pass1")));
        assertEquals(SN2, Tool.getInt(b.password(72, SN2, "pass2"), 40, 4));
        a.close();
        b.close();
    }

    @Test
    public void locksEndWithTheSession() throws Exception
    {
        Client a = new Client(58632), b = new Client(58632);
        a.login(4);
        b.login(4);
        a.password(54, SN1, "pass1");
        a.password(54, SN2, "pass2");
        // Closing a session releases its locks; the second's pause gives the agent time to see the
        // socket close.
        a.close();
        Thread.sleep(1000);
        assertEquals(350, Client.status(b.password(54, SN1, "pass1")));
        assertEquals(350, Client.status(b.password(54, SN2, "pass2")));
        // Unlocking leaves both controllers free for the tests that follow.
        b.status(55, Client.data(4, new long[] {0, SN1, 4}));
        b.status(55, Client.data(4, new long[] {0, SN2, 4}));
        b.close();
    }

    // a controller command relayed by op 3 or 4: device id, then the command from byte 8
    static byte[] passThrough(int serial, int code)
    {
        // The device id at 0, 1 at byte 9, the code as two bytes at 10, 0x12345678 at 12; 20 bytes
        // in all.
        return Client.data(20, new long[] {0, serial, 4, 9, 1, 1, 10, code, 2, 12, 0x12345678, 4});
    }

    @Test
    public void passThroughAndDataUpdate() throws Exception
    {
        Client gui = new Client(58632), c = new Client(58632);
        gui.login(4);
        c.login(3);
        // Op 4 gets 349 for an unknown device, op 3 with code 99 gets 360 before authentication,
        // and op 4 with code 7 echoes the command's 12 bytes from byte 8.
        assertEquals(349, c.status(4, passThrough(999, 99)));
        assertEquals(360, c.status(3, passThrough(SN2, 99)));
        byte[] echo = c.call(4, passThrough(SN2, 7));
        assertEquals(350, Client.status(echo));
        assertArrayEquals(Tool.getByte(passThrough(SN2, 7), 8, 12), Tool.getByte(echo, 40, 12));
        c.password(72, SN2, "pass2");
        assertEquals(350, c.status(3, passThrough(SN2, 99)));
        // a configuration change is told to GUI and monitor clients
        byte[] update = gui.reply(114);
        assertEquals(SN2, Tool.getInt(update, 40, 4));
        assertEquals(2, update[44]);
        gui.close();
        c.close();
    }

    /**
     * The length in lenSize bytes at 0 and the string's bytes at at, in a buffer of size bytes;
     * text(1, "root", 1, 8) is 4, r, o, o, t, then three zeros.
     */
    static byte[] text(int lenSize, String s, int at, int size)
    {
        byte[] d = new byte[size];
        Tool.setValue(d, s.length(), 0, lenSize);
        System.arraycopy(s.getBytes(), 0, d, at, s.length());
        return d;
    }

    // the host directory view 118: path length, type (1 folders, 2 files), path
    static byte[] dirView(String dir, int type)
    {
        // For dirView("dirview", 1): the two-byte length 7 at 0, type 1 at 2, a zero at 3 and the
        // path from 4, 11 bytes in all.
        byte[] d = text(2, dir, 4, 4 + dir.length());
        d[2] = (byte)type;
        return d;
    }

    @Test
    public void agentConfiguration() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        // Op 99 with port 58633 gets 370.
        assertEquals(370, c.status(99, Client.data(2, new long[] {0, 58633, 2})));
        // Op 104 checks the agent password, which is root; op 105 then sets a new one, stored as
        // AGENT_PASSWD.
        assertEquals(345, c.status(104, text(1, "wrong", 1, 8)));
        assertEquals(350, c.status(104, text(1, "root", 1, 8)));
        assertEquals(350, c.status(105, text(1, "secret", 1, 8)));
        assertEquals("secret", AgentProperty.getValue(AgentProperty.AGENT_PASSWD));
        assertEquals(350, c.status(101, Client.data(8, new long[] {0, 0, 4, 4, 20, 2})));
        assertEquals(350, c.status(101, Client.data(8, new long[] {0, SN2, 4, 4, 7, 2})));
        assertEquals(350, c.status(100, Client.data(8, new long[] {0, 0x0300FFEF, 4, 4, 58639, 2})));
        byte[] config = c.call(102, new byte[0]);
        assertEquals(58632, Tool.getInt(config, 42, 2));
        assertArrayEquals(new byte[] {(byte)239, (byte)255, 0, 3}, Tool.getByte(config, 44, 4));
        assertEquals(58639, Tool.getInt(config, 48, 2));
        assertEquals(20, Tool.getInt(config, 50, 2));
        assertEquals(SN2, Tool.getInt(config, 60, 4));
        assertEquals(7, Tool.getInt(config, 64, 2));
        assertEquals(350, c.status(98, Client.data(1, new long[] {0, 1, 1})));
        assertEquals("true", AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE));
        assertEquals(350, c.status(103, Client.data(12, new long[] {0, 0, 1, 2, 58632, 2, 4, 0x0100FFEF, 4, 8, 58631, 2, 10, 10, 2})));
        assertEquals("false", AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE));
        assertEquals("239.255.0.1", AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
        assertEquals("10", AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
        c.close();
        // the proxy key: the client's IPv4 address as a little-endian number, encrypted with (n, e)
        Client p = new Client(58632);
        p.login(4);
        // BigInteger.toByteArray is big-endian, so it is reversed; the key's length goes in byte 0
        // and the key from byte 4.
        byte[] key = Tool.reverse(BigInteger.valueOf(0x0100007FL).modPow(RSA.e, RSA.n).toByteArray());
        byte[] d = new byte[4 + key.length];
        d[0] = (byte)key.length;
        System.arraycopy(key, 0, d, 4, key.length);
        byte[] wrong = (byte[])d.clone();
        wrong[4] ^= 1;
        // One flipped key bit gets 345; the right key gets 350, after which op 105 works without
        // op 104 and puts the password back to root.
        assertEquals(345, p.status(117, wrong));
        assertEquals(350, p.status(117, d));
        assertEquals(350, p.status(105, text(1, "root", 1, 8)));
        p.close();
    }

    @Test
    public void filesUnderDat() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        // Write (57): the name in bytes 0..15, the length 5 at 16, the data from 24; 29 bytes.
        byte[] write = Client.data(29, new long[] {16, 5, 4});
        System.arraycopy("notes.txt".getBytes(), 0, write, 0, 9);
        System.arraycopy("hello".getBytes(), 0, write, 24, 5);
        // Writing needs authentication and gets 346 before op 72.
        assertEquals(346, c.status(57, write));
        c.password(72, SN1, "pass1");
        assertEquals(350, c.status(57, write));
        // Read (56) takes the first 20 bytes: name and length; the reply has the length at 40 and
        // the data from 52.
        byte[] read = c.call(56, Tool.getByte(write, 0, 20));
        assertEquals(5, Tool.getInt(read, 40, 4));
        assertEquals("hello", new String(read, 52, 5));
        assertEquals(5, new File("dat", "notes.txt").length());
        // The name becomes motes.txt, which does not exist: 358.
        write[0] = 'm';
        assertEquals(358, c.status(56, Tool.getByte(write, 0, 20)));
        // names stay inside dat/
        System.arraycopy("../out.txt\0".getBytes(), 0, write, 0, 11);
        new File("out.txt").delete();
        // The NUL ends the name after ../out.txt; writing and reading outside dat both get 358,
        // and nothing is created.
        assertEquals(358, c.status(57, write));
        assertEquals(false, new File("out.txt").exists());
        System.arraycopy("../stub.txt".getBytes(), 0, write, 0, 11);
        assertEquals(358, c.status(56, Tool.getByte(write, 0, 20)));
        // a frame longer than the agent's 4124-byte read buffer
        byte[] big = Client.data(24 + 6000, new long[] {16, 6000, 4});
        System.arraycopy("big.dat".getBytes(), 0, big, 0, 7);
        for(int i = 0; i < 6000; i++)
            big[24 + i] = (byte)i;
        // 6000 bytes of 0..255 repeating are written and read back whole.
        assertEquals(350, c.status(57, big));
        assertArrayEquals(Tool.getByte(big, 24, 6000), Tool.getByte(c.call(56, Tool.getByte(big, 0, 20)), 52, 6000));
        c.close();
    }

    @Test
    public void hostDevicesAndDirectories() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        byte[] list = c.call(129, new byte[0]);
        // Three host devices, one 4-byte entry each from 44, in the order of the stub's device
        // lines.
        assertEquals(3, Tool.getInt(list, 40, 2));
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0}, Tool.getByte(list, 44, 12));
        // Op 130 with 1 in byte 0 returns the DVD drive: type 5 at 40 and the vendor, padded to 8
        // bytes, at 48; 9 gets 357.
        byte[] dvd = c.call(130, Client.data(4, new long[] {0, 1, 1}));
        assertEquals(5, dvd[40]);
        assertEquals("PIONEER", new String(dvd, 48, 8).trim());
        assertEquals(357, c.status(130, Client.data(4, new long[] {0, 9, 1})));
        // Two subfolders, one with a non-ASCII name, and a file.
        new File("dirview/sub").mkdirs();
        new File("dirview/caf\u00e9").mkdirs();
        AgentRun.write(new File("dirview", "file"), "x", false);
        // Listing needs authentication: 346 before op 72.
        assertEquals(346, c.status(118, dirView("dirview", 1)));
        c.password(72, SN1, "pass1");
        byte[] dirs = c.call(118, dirView("dirview", 1));
        // Type 1 lists only the two folders, type 3 counts all three entries, and a missing folder
        // gets 357.
        assertEquals(2, Tool.getInt(dirs, 40, 4));
        // each name: its length in bytes, then the name
        HashSet names = new HashSet();
        // Steps over each 2-byte length and its name, stopping before the 4 CRC bytes.
        for(int at = 44; at < dirs.length - 4; at += 2 + Tool.getInt(dirs, at, 2))
            names.add(new String(dirs, at + 2, Tool.getInt(dirs, at, 2)));
        // A set, because the names are not checked in order.
        assertEquals(new HashSet(Arrays.asList(new String[] {"sub", "caf\u00e9"})), names);
        assertEquals(3, Tool.getInt(c.call(118, dirView("dirview", 3)), 40, 4));
        assertEquals(357, c.status(118, dirView("nowhere", 1)));
        c.close();
    }

    @Test
    public void sameProtocolOverTLS() throws Exception
    {
        // Trusts only the root certificate shipped beside ControllerMgr and connects to the TLS
        // port 58630; the same frames then work as over TCP.
        KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
        roots.load(null, null);
        roots.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(
            ControllerMgr.class.getResourceAsStream("rootca.pem")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(roots);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        Client c = new Client(ctx.getSocketFactory().createSocket("127.0.0.1", 58630));
        assertEquals(350, Client.status(c.login(4)));
        assertEquals(2, Tool.getInt(c.call(10, new byte[0]), 48, 4));
        c.close();
    }
}

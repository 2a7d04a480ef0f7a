package newagent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.CRC32;

import tool.Tool;

// A management client of the agent's protocol: 40-byte header (magic FA AE, op, output and
// input sizes), the data, and the CRC32 of all that in the last 4 bytes.
class Client
{
    Socket so;
    DataInputStream in;
    OutputStream out;
    Vector pending = new Vector();   // frames read while waiting for another op

    Client(int port) throws IOException
    {
        // Always loopback: the agent under test runs in this JVM.
        this(new Socket("127.0.0.1", port));
    }

    // a client of an agent that is still starting: tries for 10 s
    static Client connect(int port) throws Exception
    {
        // 51 attempts 200 ms apart, about 10 s in all; the last ConnectException is rethrown.
        for(int i = 0; ; i++)
        {
            try
            {
                return new Client(port);
            }
            catch(java.net.ConnectException e)
            {
                if(i == 50)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    Client(Socket so) throws IOException
    {
        this.so = so;
        // A reply that never comes fails after 40 s instead of hanging the test.
        so.setSoTimeout(40000);
        in = new DataInputStream(so.getInputStream());
        out = so.getOutputStream();
    }

    static byte[] frame(int op, byte[] data)
    {
        // 40-byte header, the data, then the 4-byte CRC; empty data gives a 44-byte frame.
        byte[] m = new byte[44 + data.length];
        Tool.setValue(m, 0xAEFA, 0, 2);
        Tool.setValue(m, 40, 2, 2);
        Tool.setValue(m, op, 4, 2);
        // In replies, offset 16 carries the status instead (see status).
        Tool.setValue(m, 4000, 16, 4);
        // next() reads the frame length back from this field.
        Tool.setValue(m, data.length, 20, 4);
        System.arraycopy(data, 0, m, 40, data.length);
        CRC32 crc = new CRC32();
        // The CRC covers everything except its own last 4 bytes.
        crc.update(m, 0, m.length - 4);
        Tool.setValue(m, crc.getValue(), m.length - 4, 4);
        return m;
    }

    // data of the given length with the values at their offsets (offset, value, length, ...)
    static byte[] data(int len, long[] fields)
    {
        byte[] d = new byte[len];
        // Triples of offset, value, length; {0, serial, 4} puts the serial in bytes 0-3.
        for(int i = 0; i < fields.length; i += 3)
            Tool.setValue(d, fields[i + 1], (int)fields[i], (int)fields[i + 2]);
        return d;
    }

    void send(byte[] frame) throws IOException
    {
        out.write(frame);
        out.flush();
    }

    byte[] read() throws IOException
    {
        // Frames put aside by reply() come out first, in arrival order.
        if(pending.size() > 0)
            return (byte[])pending.remove(0);
        return next();
    }

    byte[] next() throws IOException
    {
        byte[] head = new byte[40];
        in.readFully(head);
        // Total length is 44 plus the data length at offset 20; readFully throws EOFException if
        // the socket closes mid-frame.
        byte[] m = new byte[44 + Tool.getInt(head, 20, 4)];
        System.arraycopy(head, 0, m, 0, 40);
        in.readFully(m, 40, m.length - 40);
        return m;
    }

    // the next frame of this op; others stay pending
    byte[] reply(int op) throws IOException
    {
        // Pending frames are searched first; unsolicited frames such as notifications wait there
        // until asked for.
        for(int i = 0; i < pending.size(); i++)
            if(op(((byte[])pending.elementAt(i))) == op)
                return (byte[])pending.remove(i);
        for(;;)
        {
            byte[] m = next();
            if(op(m) == op)
                return m;
            pending.addElement(m);
        }
    }

    byte[] call(int op, byte[] data) throws IOException
    {
        send(frame(op, data));
        return reply(op);
    }

    int status(int op, byte[] data) throws IOException
    {
        return status(call(op, data));
    }

    byte[] login(int clientID) throws IOException
    {
        return login(clientID, 4);
    }

    // clientID 3 notification, 4 GUI, 5 event monitor, 7 VDS; protocol 3.minor
    byte[] login(int clientID, int minor) throws IOException
    {
        // Byte 0 client id, byte 2 major version 3, byte 3 the minor version.
        return call(50, data(4, new long[] {0, clientID, 1, 2, 3, 1, 3, minor, 1}));
    }

    // Lock 54, ForceLock 58 and Authenticate 72: device id, password index, password
    byte[] password(int op, int serial, String pwd) throws IOException
    {
        // Serial in bytes 0-3, password length at byte 8, the password from byte 12; bytes 4-7
        // stay 0.
        byte[] d = data(12 + pwd.length(), new long[] {0, serial, 4, 8, pwd.length(), 1});
        System.arraycopy(pwd.getBytes(), 0, d, 12, pwd.length());
        return call(op, d);
    }

    static int op(byte[] m)
    {
        return Tool.getInt(m, 4, 2);
    }

    static int status(byte[] m)
    {
        return Tool.getInt(m, 16, 2);
    }

    void close() throws IOException
    {
        so.close();
    }
}

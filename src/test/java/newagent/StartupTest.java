package newagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// Start-up and event polling into log/<serial>.log, through Agent.main.
public class StartupTest
{
    /**
     * Relative to the working directory, like the agent's own log folder.
     */
    static File log = new File("log", AgentRun.SN1 + ".log");

    @BeforeClass
    public static void start() throws Exception
    {
        // Prepared, not started, so that the old log is in place before Agent.main loads it.
        AgentRun.prepare(AgentRun.STUB, "AGENT_DEFAULTEVTPULLTIME=2\n");
        oldLog(log);
        Agent.main(new String[0]);
    }

    // the log as an earlier run left it: records 0 to 2 of 2002, record 1 corrupt
    static void oldLog(File f) throws Exception
    {
        Event old = new Event();
        old.setTime(0, 1009843200L, 0, 1f);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        for(int i = 0; i < 3; i++)
        {
            old.setIndex(i);
            byte[] rec = old.toSaveBytes();
            // The CRC covers bytes 0 to 155 and is stored in bytes 156 to 159 of the 160-byte
            // record.
            setCRC(rec);
            // The bit is flipped after the CRC is set, so record 1 fails its check at load.
            if(i == 1)
                rec[30] ^= 1;
            out.write(rec);
        }
        out.close();
    }

    static void setCRC(byte[] rec)
    {
        CRC32 crc = new CRC32();
        crc.update(rec, 0, 156);
        Tool.setValue(rec, crc.getValue(), 156, 4);
    }

    @Test
    public void controllersFoundOpenedAndNamed()
    {
        assertEquals(2, Agent.numOfController);
        assertEquals(AgentRun.SN1, Agent.controller[0]);
        assertEquals(AgentRun.SN2, Agent.controller[1]);
        assertTrue(Agent.handler[0] >= 0 && Agent.handler[1] >= 0);
        assertEquals("RAID-A", Agent.evtMgr[0].controllerName);
        assertEquals("EonStor-A16F", Agent.evtMgr[0].modelName);
        assertEquals("RAID-B", Agent.evtMgr[1].controllerName);
        assertEquals("EonStor-A12U", Agent.evtMgr[1].modelName);
    }

    @Test
    public void eventsPulledIntoTheLogAndTheCorruptRecordDropped() throws Exception
    {
        String[] texts = records(4);
        // Slot 1 holds old record 2, which had no text; the new events follow as indexes 3 and 4.
        assertEquals("", texts[1]);
        assertEquals("Power supply 1 OK", texts[2]);
        assertEquals("Drive failure on channel 0", texts[3]);
        // a line added while the agent runs is pulled within the pull period
        AgentRun.write(AgentRun.stub, "event 1234567 2 Fan 1 stopped\n", true);
        assertEquals("Fan 1 stopped", records(5)[4]);
        // GetEvent from the dropped index, and from the one after it, returns every later event
        Client c = new Client(58632);
        c.login(5);
        for(int from = 1; from <= 2; from++)
        {
            byte[] events = c.call(9, EventClientTest.getEvent(AgentRun.SN1, from));
            // 44 + 8 bytes of header and four 152-byte events (indexes 2 to 5), whether asked from
            // 1 or from 2.
            assertEquals(44 + 8 + 4 * 152, events.length);
            // The last event's text starts 24 + 12 bytes into it; "Fan 1 stopped" is 13 bytes.
            assertEquals("Fan 1 stopped", new String(events, 48 + 3 * 152 + 24 + 12, 13));
        }
        // the log cut short behind the agent's back: GetEvent still answers, with the record left
        RandomAccessFile cut = new RandomAccessFile(log, "rw");
        // Keeps two records: indexes 0 and 2.
        cut.setLength(2 * 160);
        cut.close();
        // Only index 2 is left to send: one 152-byte event.
        assertEquals(44 + 8 + 152, c.call(9, EventClientTest.getEvent(AgentRun.SN1, 2)).length);
        c.close();
    }

    // the texts of the log's records once it holds n of them, each with a good CRC and its index (1 dropped)
    static String[] records(int n) throws Exception
    {
        // Waits up to 100 × 200 ms = 20 s for n records.
        for(int i = 0; i < 100 && log.length() != n * 160; i++)
            Thread.sleep(200);
        assertEquals(n * 160, log.length());
        RandomAccessFile in = new RandomAccessFile(log, "r");
        String[] texts = new String[n];
        for(int i = 0; i < n; i++)
        {
            byte[] rec = new byte[160];
            in.readFully(rec);
            byte[] check = (byte[])rec.clone();
            setCRC(check);
            assertEquals(Tool.getLong(check, 156, 4), Tool.getLong(rec, 156, 4));
            // Slot 0 holds index 0; slot i after it holds i + 1, as index 1 was dropped.
            assertEquals(i == 0 ? 0 : i + 1, Tool.getLong(rec, 152, 4));
            // The text's length is the byte at 24 + 8; the text follows at 24 + 12.
            texts[i] = new String(rec, 24 + 12, rec[24 + 8]);
        }
        in.close();
        return texts;
    }
}

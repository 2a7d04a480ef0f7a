/*
 * Runs the agent on the stub with a pull period of 1 and tests the event ops through Client:
 * registering for a controller, the op 52 notice when an event appended to the stub is pulled,
 * reading events from an index, acknowledgement, and clearing a controller's log. Start-up waits
 * until both event managers have pulled the stub's starting events. All tests then share that one
 * agent, its log folder and the stub file, and some of them append to the stub.
 */
package newagent;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import tool.Tool;

// The event ops of registered clients.
public class EventClientTest
{
    static final int SN1 = AgentRun.SN1, SN2 = AgentRun.SN2;

    @BeforeClass
    public static void start() throws Exception
    {
        AgentRun.start(AgentRun.STUB, "AGENT_DEFAULTEVTPULLTIME=1\n");
        // Waits at most 5 s (50 × 100 ms) for two SN1 events and one SN2 event; on timeout the
        // loop just ends and the tests fail on their own asserts.
        for(int i = 0; i < 50 && (Agent.evtMgr[0].agentIndex < 2 || Agent.evtMgr[1].agentIndex < 1); i++)
            Thread.sleep(100);
    }

    static byte[] device(int serial)
    {
        // A four-byte device id alone, the body of ops 8, 11, 71 and 55.
        return Client.data(4, new long[] {0, serial, 4});
    }

    // GetEvent 9: device id and the first index wanted
    static byte[] getEvent(int serial, int index)
    {
        return Client.data(8, new long[] {0, serial, 4, 4, index, 4});
    }

    @Test
    public void registeredClientIsNotifiedAndGetsTheNewEvent() throws Exception
    {
        Client c = new Client(58632);
        c.login(5);
        // Register (op 8) answers with the device id and its current event index, expected as 2
        // after the stub's two SN1 events.
        byte[] reg = c.call(8, device(SN1));
        assertEquals(SN1, Tool.getInt(reg, 40, 4));
        assertEquals(2, Tool.getInt(reg, 44, 4));
        // Appending to the stub makes the agent pull a new event; reply(52) waits for its notice
        // and keeps any other frames pending.
        AgentRun.write(AgentRun.stub, "event 1234567 3 Enclosure over temperature\n", true);
        byte[] note = c.reply(52);
        assertEquals(SN1, Tool.getInt(note, 40, 4));
        assertEquals(3, Tool.getInt(note, 44, 4));
        byte[] events = c.call(9, getEvent(SN1, 2));
        // Asking from index 2 gets only the new third event: 44 frame bytes, an 8-byte header and
        // one 152-byte record.
        assertEquals(44 + 8 + 152, events.length);
        assertEquals(2, Tool.getInt(events, 44, 4));
        // The record's second byte holds the stub line's level field, 3.
        assertEquals(3, events[48 + 1]);
        // The event text starts 36 bytes (24 + 12) into the record.
        assertEquals("Enclosure over temperature", new String(events, 48 + 24 + 12, 26));
        // Device id 999 is unknown and gets 349.
        assertEquals(349, c.status(9, getEvent(999, 0)));
        c.close();
    }

    @Test
    public void olderClientsGetShortEvents() throws Exception
    {
        Client c = new Client(58632);
        // A client of protocol 3.2 gets 60-byte records: op 71 gives the event count at 44, and
        // the body after the 8-byte header divides by it, so two events make 52 + 120 bytes.
        c.login(5, 2);
        byte[] events = c.call(9, getEvent(SN1, 0));
        assertEquals(60, (events.length - 44 - 8) / Tool.getInt(c.call(71, device(SN1)), 44, 4));
        assertEquals("Power supply 1 OK", new String(events, 48 + 24 + 12, 17));
        c.close();
    }

    @Test
    public void registerAllAndUnregister() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        // 0xFFFFFFFF selects every controller: one 24-byte entry each, with SN2's id at 40 + 24.
        byte[] all = c.call(8, device(0xFFFFFFFF));
        assertEquals(44 + 2 * 24, all.length);
        assertEquals(SN2, Tool.getInt(all, 40 + 24, 4));
        // Unregister (op 11) returns two 4-byte ids for all, or just the id for a single device.
        assertEquals(44 + 2 * 4, c.call(11, device(0xFFFFFFFF)).length);
        assertEquals(SN1, Tool.getInt(c.call(11, device(SN1)), 40, 4));
        // Op 63 returns 12 bytes per controller with SN2's second; op 64 returns 350 and SN2's id
        // at 44.
        byte[] fresh = c.call(63, new byte[0]);
        assertEquals(44 + 2 * 12, fresh.length);
        assertEquals(SN2, Tool.getInt(fresh, 40 + 12, 4));
        byte[] gone = c.call(64, new byte[0]);
        assertEquals(350, Client.status(gone));
        assertEquals(44 + 2 * 4, gone.length);
        assertEquals(SN2, Tool.getInt(gone, 44, 4));
        c.close();
    }

    @Test
    public void notificationAck() throws Exception
    {
        Client gui = new Client(58632), npc = new Client(58632);
        gui.login(4);
        npc.login(3);
        long index = Tool.getInt(npc.call(71, device(SN1)), 44, 4);
        byte[] ack = Client.data(8, new long[] {0, SN1, 4, 4, index, 4});
        // Acknowledge (op 62) is refused to the GUI session with 352; the notification session
        // gets its index back, and any other index, one above or one below, gets 357.
        assertEquals(352, gui.status(62, ack));
        assertEquals(index, Tool.getInt(npc.call(62, ack), 44, 4));
        Tool.setValue(ack, index + 1, 4, 4);
        assertEquals(357, npc.status(62, ack));
        Tool.setValue(ack, index - 1, 4, 4);
        assertEquals(357, npc.status(62, ack));
        gui.close();
        npc.close();
    }

    @Test
    public void clearLogAfterPassword() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        byte[] clear = Client.data(8, new long[] {0, SN2, 4});
        // Before authentication the clear (op 73) gets 346, and an unknown device gets 349.
        assertEquals(346, c.status(73, clear));
        assertEquals(349, c.status(73, device(999)));
        c.password(72, SN2, "pass2");
        // up to the current index: the log is emptied, and new events are still pulled, logged and notified
        File log = new File("log", SN2 + ".log");
        // The registration gives the notice that reply(52) waits for below.
        c.call(8, device(SN2));
        Tool.setValue(clear, Agent.evtMgr[1].agentIndex, 4, 4);
        assertEquals(350, c.status(73, clear));
        assertEquals(0, log.length());
        AgentRun.write(AgentRun.stub, "event 7654321 2 Fan 2 stopped\n", true);
        assertEquals(SN2, Tool.getInt(c.reply(52), 40, 4));
        // 160 bytes, one logged event: only the new one, since the log was emptied.
        assertEquals(160, log.length());
        assertEquals("Fan 2 stopped", new String(c.call(9, getEvent(SN2, 0)), 48 + 24 + 12, 13));
        // With index 0 the clear takes the new event as well, so reading from 0 returns only the
        // 8-byte header.
        Tool.setValue(clear, 0, 4, 4);
        assertEquals(350, c.status(73, clear));
        assertEquals(44 + 8, c.call(9, getEvent(SN2, 0)).length);
        c.close();
    }

    @Test
    public void controllerWithoutEventManager() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        c.password(72, SN2, "pass2");
        EvtMgr evtMgr = Agent.evtMgr[1];
        Agent.evtMgr[1] = null;   // as a failed re-open leaves it
        try
        {
            // Each of ops 71, 73, 8 and 101 answers 362 while the manager is null; op 104 logs in
            // with the agent password root so that op 101 reaches that check.
            assertEquals(362, c.status(71, device(SN2)));
            assertEquals(362, c.status(73, Client.data(8, new long[] {0, SN2, 4})));
            assertEquals(362, c.status(8, device(SN2)));
            c.status(104, ProtocolTest.text(1, "root", 1, 8));
            assertEquals(362, c.status(101, Client.data(8, new long[] {0, SN2, 4, 4, 7, 2})));
        }
        finally
        {
            // Restoring it in finally keeps the shared agent usable by the other tests even when
            // an assert fails.
            Agent.evtMgr[1] = evtMgr;
        }
        c.close();
    }

    @Test
    public void clearWhileEventsArePulledKeepsThoseFromItsIndex() throws Exception
    {
        Client c = new Client(58632);
        c.login(4);
        c.password(72, SN2, "pass2");
        EvtMgr m = Agent.evtMgr[1];
        long first = m.agentIndex;
        StringBuffer burst = new StringBuffer();
        for(int i = 0; i < 300; i++)
            burst.append("event 7654321 1 Burst " + i + "\n");
        AgentRun.write(AgentRun.stub, burst.toString(), true);
        // Waits at most 10 s (2000 × 5 ms) until at least 30 of the 300 burst events are pulled.
        for(int i = 0; i < 2000 && m.agentIndex < first + 30; i++)
            Thread.sleep(5);
        // the last 20 pulled are not written yet when the clear comes
        long from = m.agentIndex - 20;
        assertEquals(350, c.status(73, Client.data(8, new long[] {0, SN2, 4, 4, from, 4})));
        File log = new File("log", SN2 + ".log");
        // The log should hold every event from index from onward, 160 bytes each; with first 3 and
        // from 20 that is (3 + 300 − 20) × 160 = 45,280 bytes. The wait is at most 30 s.
        for(int i = 0; i < 150 && log.length() < (first + 300 - from) * 160; i++)
            Thread.sleep(200);
        // The extra half second lets any write beyond the expected size land before the exact
        // check.
        Thread.sleep(500);
        assertEquals((first + 300 - from) * 160, log.length());
        c.close();
    }
}

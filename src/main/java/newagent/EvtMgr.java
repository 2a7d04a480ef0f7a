/*
 * Polls one controller for events on a background thread, gives each accepted event a running
 * agent index, caches it in memory and appends it to a per-controller log of fixed 160-byte
 * CRC-checked records. run builds a 12-byte pull request for server.NdPassThrough, decodes each
 * reply into an Event and passes it to addNewEvent. Once the controller has nothing newer, run
 * flushes the cache through writeEvents, which also forwards records to syslog when one is
 * configured and notifies the server. passEvents serves index ranges from the cache or, for older
 * indexes, from the log, and clearLog drops logged records below an index. The constructor
 * restores the counters from an existing log through readEvents.
 */
package newagent;

import QuadeFen.InputCdataStream;
import QuadeFen.OutputCdataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

public class EvtMgr extends Thread
{

    /**
     * Builds the log path from LOGPATH and the serial number, so serial 5 gives "log", a
     * separator, then "5.log". The counters set here are then replaced by readEvents when a log
     * exists. pullPeriod is the number of seconds run waits between pulls once nothing newer
     * arrives.
     */
    public EvtMgr(ControllerMgr server, int pullPeriod, int majpro, int minpro, int serialNum)
    {
        chkTime = 0;
        countInLog = 0L;
        controlIndex = 0L;
        agentIndex = 0L;
        agentLogIndex = 0L;
        agentSIndex = 0L;
        lastEvt = null;
        needNotify = false;
        crc = new CRC32();
        oms = null;
        ims = null;
        evtList = Collections.synchronizedList(new ArrayList());
        savedPos = 0;
        this.pullPeriod = pullPeriod;
        this.majpro = majpro;
        this.minpro = minpro;
        this.serialNum = serialNum;
        this.server = server;
        logFile = LOGPATH + File.separator + Integer.toString(serialNum) + ".log";
        readEvents();
    }

    /**
     * Accepts an event only if it is newer than lastEvt, then gives it the next agent index and
     * caches it without writing it to disk. countInLog counts only records already written, so
     * while it is zero every event passes and lastEvt is not read.
     */
    private synchronized boolean addNewEvent(Event event)
    {
        // With lastEvt at 1000 s and controller index 7, an event at 998 s with index 8 passes
        // because the gap of 2 is under 3. One at 996 s is refused.
        if(countInLog == 0L || lastEvt.getTimeInSeconds() < event.getTimeInSeconds() || Math.abs(lastEvt.getTimeInSeconds() - event.getTimeInSeconds()) < 3L && lastEvt.controlIndex < event.controlIndex)
        {
            event.index = agentIndex;
            agentIndex++;
            evtList.add(event);
            lastEvt = event;
            System.out.println(event);
            System.out.println(serialNum + ":" + "add new event,size:" + evtList.size() + ",index:" + event.index);
            // A zero wait makes run pull again at once, so a backlog on the controller drains
            // without pauses.
            chkTime = 0;
            needNotify = true;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Rewrites the log, keeping only records whose checksum matches, so readEvents can rely on the
     * first and last records and on the count derived from the length. The surviving content is
     * held in memory before the file is overwritten.
     */
    private void checkLogFile()
    {
        BufferedInputStream in = null;
        FileOutputStream out = null;
        if(((new File(logFile)).length() > 0L))
            try
            {
                in = new BufferedInputStream(new FileInputStream(logFile));
                byte buf[] = new byte[EVTSAVESIZE];
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                int c;
                // Reading stops at the first read that returns fewer than EVTSAVESIZE bytes, so a
                // trailing partial record is left out.
                while((c = in.read(buf)) == EVTSAVESIZE)
                {
                    if(isValidEvent(buf))
                        bs.write(buf);
                }
                in.close();
                bs.flush();
                // Opened only after the input is closed, because opening it truncates the same
                // file.
                out = new FileOutputStream(logFile);
                out.write(bs.toByteArray());
                out.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                try
                {
                    if(in != null)
                        in.close();
                    if(out != null)
                        out.close();
                }
                catch(IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
            }
    }

    /**
     * Drops log records whose index is below sIndex by copying the rest to a temporary file that
     * then takes the log's name. An sIndex of 0 deletes the whole log and restarts numbering at 0.
     * In both cases the cache is emptied and sIndex becomes the oldest index served.
     */
    public synchronized void clearLog(long sIndex)
    {
        // events pulled but not yet written go to the log first
        writeEvents();
        if(sIndex == 0L)
        {
            countInLog = 0L;
            agentIndex = 0L;
            (new File(logFile)).delete();
        } else
        {
            RandomAccessFile log = null;
            BufferedOutputStream temp = null;
            try
            {
                long controlIndex = 0L;
                log = new RandomAccessFile(logFile, "r");
                temp = new BufferedOutputStream(new FileOutputStream(logFile + "tmp"));
                // Gives the position of the record with index sIndex, or of the first larger one.
                // With indexes 10 to 19 and sIndex 14 it is 4, so record 3 is read but not copied,
                // records 4 to 9 are copied, and countInLog drops from 10 to 6.
                long posInLog = searchEventLogByIndex(sIndex, log);
                for(long i = posInLog > 0L ? posInLog - 1L : 0L; i < countInLog; i++)
                {
                    log.seek(i * EVTSAVESIZE);
                    byte buffer[] = new byte[EVTSAVESIZE];
                    int c;
                    if((c = log.read(buffer)) != EVTSAVESIZE)
                        throw new EOFException();
                    if(i == posInLog - 1L)
                    {
                        Event event = new Event(buffer);
                        controlIndex = event.controlIndex;
                    } else
                    {
                        temp.write(buffer);
                    }
                }

                log.close();
                temp.close();
                (new File(logFile)).delete();
                (new File(logFile + "tmp")).renameTo(new File(logFile));
                countInLog -= posInLog;
            }
            catch(Exception exception)
            {
                // On failure the temporary file is removed and the log and countInLog stay as they
                // were. The steps after this block still clear the cache and move agentLogIndex.
                exception.printStackTrace();
                try
                {
                    if(log != null)
                        log.close();
                    if(temp != null)
                        temp.close();
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                (new File(logFile + "tmp")).delete();
            }
        }
        // The writeEvents call above has already put the cache on disk, so passEvents serves from
        // the log until new events arrive.
        evtList.clear();
        savedPos = 0;
        agentLogIndex = sIndex;
    }

    /**
     * Recomputes CRC32 over the first CHECKOFFSET bytes and compares it with the 4-byte value
     * setCRC stored at CHECKOFFSET. The shared crc object is reset first.
     */
    private boolean isValidEvent(byte buf[])
    {
        long stored = Tool.getLong(buf, CHECKOFFSET, 4);
        boolean valid = true;
        crc.reset();
        crc.update(buf, 0, CHECKOFFSET);
        long chk = crc.getValue();
        if(chk != stored)
            valid = false;
        return valid;
    }

    /**
     * Returns up to count events starting at agent index sIndex, each encoded to agentEvtLen bytes
     * and placed one after another, and reports the start actually used in ix.index. An empty
     * array means nothing matched.
     */
    public synchronized byte[] passEvents(long sIndex, int count, Index ix, int reqProMaj, int reqProMin)
    {
        ArrayList evts = new ArrayList();
        RandomAccessFile log = null;
        // If no event was ever stored, nothing is returned. A start of zero, or one already
        // cleared, moves to the oldest logged index. A start past the newest index also returns
        // nothing.
        if(agentIndex == 0L)
            count = 0;
        else
        if(sIndex == 0L || sIndex < agentLogIndex)
            sIndex = agentLogIndex;
        else
        if(sIndex + 1L > agentIndex)
            count = 0;
        ix.index = sIndex;
        int agentEvtLen = AGENTEVTLEN;
        if(reqProMin < 3)
            agentEvtLen = 60;
        // keep the reply within 4044 bytes
        int limitCount = 4044 / agentEvtLen;
        // At most 26 events of 152 bytes fit in the 4044-byte limit, or 67 events of 60 bytes.
        count = ((count <= limitCount) ? count : limitCount);
        // Indexes older than the first cached entry exist only in the log, and so does everything
        // when the cache is empty. A log read ends at countInLog and does not continue into cached
        // entries that are not yet written.
        if(count > 0)
            if(evtList.size() == 0 || sIndex < ((Event)evtList.get(0)).index)
                try
                {
                    log = new RandomAccessFile(logFile, "r");
                    long posInLog = 0L;
                    if(sIndex == agentLogIndex)
                        posInLog = 0L;
                    else
                        posInLog = searchEventLogByIndex(sIndex, log);
                    log.seek(posInLog * EVTSAVESIZE);
                    int i = 0;
                    for(; (i + posInLog < countInLog) & count > 0; count--, i++)
                    {
                        byte buffer[] = new byte[EVTSAVESIZE];
                        int c;
                        if((c = log.read(buffer)) != EVTSAVESIZE)
                            throw new EOFException("Only Read:" + c + " bytes");
                        Event event = new Event(buffer);
                        evts.add(event);
                    }

                    log.close();
                }
                catch(Exception exception)
                {
                    // Events read before the failure stay in evts and are still returned.
                    exception.printStackTrace();
                    try
                    {
                        if(log != null)
                            log.close();
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                }
            else
            {
                int i = 0;
                int startPos = 0;
                // If sIndex is not in the cache, no events are returned; the log is not searched
                // instead.
                if((startPos = searchElementPosByIndex(sIndex)) != -1)
                {
                    ix.index = sIndex;
                    for(; i < count && (i + startPos) < evtList.size(); i++)
                        evts.add(evtList.get(i + startPos));

                }
            }
        byte rc[] = new byte[evts.size() * agentEvtLen];
        for(int j = 0; j < evts.size(); j++)
            System.arraycopy(((Event)evts.get(j)).toBytes(agentEvtLen), 0, rc, j * agentEvtLen, agentEvtLen);

        return rc;
    }

    /**
     * Discards damaged records first. The first record's index becomes agentLogIndex, the file
     * length gives countInLog, and the last record becomes lastEvt, whose index plus one is the
     * next agent index. Without a log it only creates the directory.
     */
    public void readEvents()
    {
        RandomAccessFile logfilein = null;
        try
        {
            if(!(new File(logFile)).exists())
                (new File((new File(logFile)).getParent())).mkdirs();
            else
            {
                checkLogFile();
                File file = new File(logFile);
                logfilein = new RandomAccessFile(file, "r");
                byte buffer[] = new byte[EVTSAVESIZE];
                // An empty log, including one emptied by checkLogFile, leaves the counters
                // untouched.
                if(file.length() == 0L)
                {
                    logfilein.close();
                    return;
                }
                logfilein.read(buffer);
                Event event = new Event(buffer);
                agentLogIndex = event.index;
                // A 3200-byte log holds 20 records, and the last one starts at byte 3040. If its
                // index is 57, the next accepted event gets 58.
                countInLog = file.length() / EVTSAVESIZE;
                logfilein.seek((countInLog - 1L) * EVTSAVESIZE);
                logfilein.read(buffer);
                lastEvt = new Event(buffer);
                System.out.println(serialNum + ":" + "Event size in log:" + countInLog);
                agentIndex = lastEvt.index + 1L;
                agentSIndex = agentIndex;
                System.out.println("last Event:" + lastEvt);
                logfilein.close();
            }
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            try
            {
                if(logfilein != null)
                    logfilein.close();
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
        }
    }

    /**
     * Each pass asks for the controller index after the last one accepted. A controller failure or
     * an IO error sends a CONTROLLER_DOWN notice to the server and ends the thread. An interrupt
     * ends it without any notice.
     */
    public void run()
    {
        // The source field starts at 63 and falls back to 0. retry allows one extra 65535 reply
        // before that fallback.
        int evtSource = 63;
        int retry = 1;
        boolean needWrite = false;
        int rsp[] = new int[1];
        try
        {
            do
            {
                if(Thread.interrupted())
                    return;
                // chkTime is in seconds: zero while catching up, and pullPeriod once the
                // controller has nothing newer.
                Thread.sleep(chkTime * 1000);
                ByteArrayOutputStream bs = new ByteArrayOutputStream(12);
                oms = new OutputCdataStream(bs);
                oms.writeCChar(majpro);
                oms.writeCChar(minpro);
                oms.writeCInt(129);
                oms.writeCChar(evtSource);
                oms.writeCChar(0);
                oms.writeCInt(0);
                oms.writeCLong(controlIndex);
                byte in[] = new byte[12];
                System.arraycopy(bs.toByteArray(), 0, in, 0, in.length);
                System.out.println(serialNum + ":" + "pulling event");
                byte out[] = server.NdPassThrough(in, 160, serialNum, rsp, 0);
                if(out == null)
                {
                    // A -30 code waits 4 seconds and repeats the same request. Any other missing
                    // reply stops the thread.
                    if(rsp[0] == -30)
                    {
                        Thread.sleep(4000L);
                    } else
                    {
                        System.out.println(serialNum + ":" + "pulling event failed:" + serialNum);
                        System.out.println("EvtMgr:" + serialNum + " stop and nofity");
                        byte no[] = new byte[8];
                        no[0] = Code.CONTROLLER_DOWN;
                        server.notifyDataUpdate(no, serialNum);
                        return;
                    }
                } else
                if(Tool.getInt(out, 4, 2) == 65535 && evtSource == 63)
                {
                    // With source 63, the first 65535 in the two bytes at offset 4 uses up retry
                    // and the second switches to source 0. One more 65535 with source 0 stops the
                    // thread.
                    if(retry > 0)
                        retry--;
                    else
                        evtSource = 0;
                } else
                if(Tool.getInt(out, 4, 2) == 65535 && evtSource == 0)
                {
                    System.out.println(serialNum + ":" + "pulling event failed:" + serialNum);
                    System.out.println("EvtMgr:" + serialNum + " stop and nofity");
                    byte no[] = new byte[8];
                    no[0] = Code.CONTROLLER_DOWN;
                    server.notifyDataUpdate(no, serialNum);
                    return;
                } else
                {
                    // Fields are read in reply order: protocol bytes, 6 skipped bytes, source,
                    // severity, 2 skipped bytes, then the controller index.
                    ims = new InputCdataStream(new ByteArrayInputStream(out));
                    Event event = new Event();
                    event.setProtocol((byte)ims.readCChar(), (byte)ims.readCChar());
                    ims.skip(2L);
                    ims.skip(4L);
                    event.setSource((short)ims.readCChar());
                    event.setSeverity((byte)ims.readCChar());
                    ims.skip(2L);
                    long back = controlIndex;
                    controlIndex = ims.readCLongL();
                    // Only a nonzero index that is not below the one requested counts as new.
                    // Anything else means the controller has nothing newer.
                    if(controlIndex >= back && controlIndex != 0L)
                    {
                        event.setControllIndex(controlIndex);
                        controlIndex++;
                        ims.skip(8L);
                        // initTime, timeZone and period come from setTimeInfor and
                        // setClockTickPeriod, so those should be called before events are pulled.
                        event.setTime(ims.readJLong(), initTime, timeZone, period);
                        byte buf[] = new byte[EVTLEN];
                        // The reply's bytes from offset 32 to its end become the event data, and
                        // the unused tail of the EVTLEN buffer stays zero.
                        System.arraycopy(out, 32, buf, 0, out.length - 32);
                        event.setEventData(buf);
                        if(addNewEvent(event))
                            needWrite = true;
                    } else
                    {
                        // Restoring the requested index makes the next pull, after the pause, ask
                        // for the same event again.
                        controlIndex = back;
                        chkTime = pullPeriod;
                        if(needWrite)
                            writeEvents();
                        needWrite = false;
                    }
                }
            } while(true);
        }
        catch(InterruptedException interruptedexception)
        {
            System.out.println(serialNum + ":" + "EvtMgr Stop by Interrupt, size:" + evtList.size());
        }
        catch(IOException ioexception)
        {
            System.out.println(serialNum + ":" + "EvtMgr Stop by IO Error, size:" + evtList.size());
            byte no[] = new byte[8];
            no[0] = Code.CONTROLLER_DOWN;
            server.notifyDataUpdate(no, serialNum);
        }
    }

    /**
     * Scans the cache in order and returns the list position holding agent index s, or -1 if it is
     * not cached.
     */
    private int searchElementPosByIndex(long s)
    {
        int rc = -1;
        for(int i = 0; i < evtList.size(); i++)
        {
            Event event = (Event)evtList.get(i);
            if(event.index == s)
                return i;
        }

        return rc;
    }

    /**
     * Needs record indexes to ascend in file order. It returns the position of sIndex, or else of
     * the first larger index; with indexes 10 to 19 and sIndex 25 it returns 10, which equals
     * countInLog.
     */
    private long searchEventLogByIndex(long sIndex, RandomAccessFile log)
    {
        long low = 0L;
        long high = countInLog;
        while(low < high)
        {
            long mid = (low + high) / 2L;
            byte buffer[] = new byte[EVTSAVESIZE];
            try
            {
                log.seek(mid * EVTSAVESIZE);
                int c;
                if((c = log.read(buffer)) != EVTSAVESIZE)
                    throw new EOFException();
                Event event = new Event(buffer);
                long diff = sIndex - event.index;
                if(diff < 0L)
                    high = mid;
                else
                if(diff > 0L)
                    low = mid + 1L;
                else
                    return mid;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                // A record that cannot be read is treated as too large, so the search continues in
                // the lower half.
                high = mid;
            }
        }

        return low;
    }

    /**
     * Writes the CRC32 of the first CHECKOFFSET bytes into the record's last 4 bytes, which is the
     * value isValidEvent checks when the log is reloaded.
     */
    private void setCRC(byte buf[])
    {
        crc.reset();
        crc.update(buf, 0, CHECKOFFSET);
        Tool.setValue(buf, crc.getValue(), CHECKOFFSET, 4);
    }

    public void setClockTickPeriod(float period)
    {
        this.period = period;
    }

    public void setTimeInfor(long init, int zone)
    {
        initTime = init;
        timeZone = zone;
    }

    public String toString()
    {
        return "Controller(ID:" + serialNum + ")";
    }

    /**
     * Appends every cached event from savedPos onward and advances both counters per record, so
     * after a failed write the remaining events are written by the next call. It then trims an
     * oversized cache and tells the server the next agent index if events were added.
     */
    private synchronized void writeEvents()
    {
        RandomAccessFile out = null;
	try
        {
		// The syslog text starts with the serial number in upper-case hex, so serial 255 gives
		// "(SN:FF) ". The key that follows is the configured value plus one zero byte.
		byte[] evtHeader = ("(SN:" + Integer.toHexString(serialNum).toUpperCase() + ") ").getBytes();
    		byte[] logKey = AgentProperty.getValue(AgentProperty.AGENT_EVTREG_KEY).getBytes();
    		byte[] evtKey = new byte[logKey.length+1];
		         	      evtKey[evtKey.length-1]=0;
        	  System.arraycopy(logKey,0,evtKey,0,logKey.length);
            out = new RandomAccessFile(logFile, "rw");
            // Seeking to countInLog times EVTSAVESIZE, rather than to the file end, overwrites any
            // record whose write did not complete.
            out.seek(EVTSAVESIZE * countInLog);
            while(savedPos < evtList.size()) 
            {
                byte data[] = ((Event)evtList.get(savedPos)).toSaveBytes();
                setCRC(data);
                out.write(data);
//              **************** syslog ****************
		if( server.agent.syslog != null )
              	{
				// The message type is severity minus one, with 1 and 2 swapped: severity 3 gives
				// 1, severity 2 gives 2, and severity 1 gives 0.
				int myMsgType = ( (Event) evtList.get( savedPos ) ).getSeverity()-1;
				if(myMsgType==1) myMsgType=2;
				else if (myMsgType==2) myMsgType=1;
			// Byte 32 holds the text length and byte 34 its offset from position 0x18.
			int DSL = data[32];
			int DSO = data[34];
			int evtLength = evtHeader.length + DSL + 1; // the 1 is for the terminating zero byte
			byte[] rear = null;
			// The high bit of byte 27 selects the Secondary suffix, which also reserves one more
			// byte.
			if( ( data[27] & 0x80 ) > 0 ) { rear = " (Secondary)".getBytes(); evtLength++; }
			else rear = " (Primary)".getBytes();

			evtLength += rear.length;
			byte[] evt = new byte[ evtLength ];
					evt[ evtLength-1 ] = 0;
			System.arraycopy( evtHeader, 0, evt, 0, evtHeader.length );
			System.arraycopy( data, 0x18+DSO, evt, evtHeader.length, DSL );

			System.arraycopy( rear, 0, evt, evtHeader.length + DSL, rear.length );
			server.agent.syslog.Writelog( evtKey, (short)myMsgType, 1, (short)0, (short)0, evt );
		    	evt = null;evtLength = 0;
              	}
//		**************** syslog ****************
                countInLog++;
                savedPos++;
            }
            
            evtHeader = null; evtKey = null;
            out.close();
            // Every cached entry is on disk once the loop ends, so clearing the cache loses
            // nothing.
            if(evtList.size() > CACHESIZE)
            {
                System.out.println(serialNum + ":" + "cache over size, clean it");
                evtList.clear();
                savedPos = 0;
            }
            System.out.println(serialNum + ": write events");
            if(needNotify)
            {
                server.notifyNewEvent(agentIndex, serialNum);
                needNotify = false;
            }
            
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            try
            {
                if(out != null)
                    out.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
    }

    static final int AGENTEVTLEN = 152; //Agent Event Storage Length
    static final int CACHESIZE = 100;
    /**
     * The last 4 bytes of each 160-byte record hold its CRC32.
     */
    static final int CHECKOFFSET = 156;
    static final int EVTLEN = 128;
    /**
     * Record n starts at byte n times 160.
     */
    static final int EVTSAVESIZE = 160;
    static final String LOGPATH = "log";
    int majpro;
    int minpro;
    public String controllerName;
    public String modelName;
    public int serialNum;
    int pullPeriod;
    long initTime;
    int timeZone;
    float period;
    int chkTime;
    String logFile;
    /**
     * Number of records in the log, which is also the position of the next append.
     */
    long countInLog;
    /**
     * Controller index that the next pull asks for.
     */
    long controlIndex;
    /**
     * Agent index the next accepted event receives.
     */
    long agentIndex;
    /**
     * Agent index of the first log record, the oldest that passEvents serves.
     */
    long agentLogIndex;
    long agentSIndex;
    /**
     * Last accepted event; null until an event is accepted or loaded.
     */
    Event lastEvt;
    CRC32 crc;
    ControllerMgr server;
    OutputCdataStream oms;
    InputCdataStream ims;
    boolean needNotify;
    List evtList;
    /**
     * Cache position of the first event not yet written.
     */
    int savedPos;
}

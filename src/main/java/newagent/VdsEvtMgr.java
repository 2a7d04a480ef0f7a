/*
 * Keeps a record of agent-generated events both in an in-memory list and in the file vds/evt.log,
 * which holds fixed 160-byte records. Each record ends with a CRC32 of its first 156 bytes. The
 * constructor calls readEvents, which first discards bad records through checkLogFile and then
 * restores the first logged index, the record count, the last event and the next index to assign.
 * notifyProcess hands each batch of raw events to a background thread. That thread, holding this
 * manager's lock, converts the raw events, appends them to the file and tells the server the new
 * next index. passEvents serves events from a start index, taking them from the list when the
 * index is still cached and from the file otherwise.
 */
package newagent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

public class VdsEvtMgr
{
  /**
   * EVTLEN is the raw payload size kept per event, AGENTEVTLEN the size of each event returned by
   * passEvents, CHECKOFFSET the offset of the CRC, and EVTSAVESIZE the file record size, equal to
   * CHECKOFFSET plus 4.
   */
  static final int EVTLEN = 128;

  static final int AGENTEVTLEN = 152;

  static final int CHECKOFFSET = 156;

  static final int EVTSAVESIZE = 160;

  static final String LOGPATH = "vds";

  CRC32 crc = new CRC32();

  /**
   * Number of records in the file; the next write goes at byte countInLog * EVTSAVESIZE.
   */
  long countInLog;

  long controlIndex;

  /**
   * The next index to assign; agentLogIndex is the index of the first file record, and agentSIndex
   * is set once at startup to the restored agentIndex.
   */
  long agentIndex;

  long agentLogIndex;

  long agentSIndex;

  /**
   * savedPos counts how many leading entries of this list are already written to the file.
   */
  private List evtList = Collections.synchronizedList(new ArrayList());

  int chkTime = 0;

  Event lastEvt = null;

  String logFile;

  ControllerMgr server;

  int savedPos = 0;

  final static int CACHESIZE = 100;

  public VdsEvtMgr(ControllerMgr server)
  {
    this.server = server;
    logFile = LOGPATH + File.separator + "evt.log";
    readEvents();
  }

  /**
   * Raw events are stamped with the current local time and given consecutive indexes starting at
   * agentIndex; the same value is also set as the controller index.
   */
  public void addEvents(ArrayList data)
  {
    for (int i = 0; i < data.size(); i++)
    {
      byte[] evtbyte = (byte[]) data.get(i);
      int type = Tool.getInt(evtbyte, 0, 8);
      int evts = Tool.getInt(evtbyte, 8, 4);
      // type 11 / event 7 is not recorded
      if (type == 11 && evts == 7)
      {
        continue;
      }

      Calendar cal = Calendar.getInstance();

      Event evt = new Event();
      evt.setProtocol((byte) 0, (byte) 0);

      evt.setSource((short) 0);
      evt.setSeverity((byte) 0);
      evt.setControllIndex(agentIndex);
      evt.year = (short) cal.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
      evt.month = (byte) (cal.get(Calendar.MONTH) + 1);
      evt.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
      evt.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
      evt.minute = (byte) cal.get(Calendar.MINUTE);
      evt.second = (byte) cal.get(Calendar.SECOND);

      byte[] buf = new byte[EVTLEN];
      // The raw bytes are zero-padded to 128; a raw event longer than EVTLEN makes arraycopy throw
      // IndexOutOfBoundsException.
      System.arraycopy(evtbyte, 0, buf, 0, evtbyte.length);
      evt.setEventData(buf);
      evt.index = agentIndex;
      agentIndex++;
      evtList.add(evt);
      System.out.println("Add new Event:" + evt);
      lastEvt = evt;
    }
  }

  /**
   * Reads whole 160-byte records until a read returns fewer bytes and keeps only those that pass
   * the CRC check. The file is then overwritten with the kept records, so bad records and any
   * trailing partial record are removed.
   */
  private void checkLogFile()
  {

    if (new File(logFile).length() > 0)
    {
      BufferedInputStream in = null;
      FileOutputStream out = null;
      try
      {
        in = new BufferedInputStream(new FileInputStream(
            logFile));
        byte[] buf = new byte[EVTSAVESIZE];
        int c;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        while ((c = in.read(buf)) == EVTSAVESIZE)
        {
          if (isValidEvent(buf))
          {
            bs.write(buf);
          }
        }
        in.close();
        bs.flush();
        out = new FileOutputStream(logFile);
        out.write(bs.toByteArray());
        out.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        try
        {
          if (in != null)
          {
            in.close();
          }
          if (out != null)
          {
            out.close();
          }
        }
        catch (IOException e1)
        {
          e1.printStackTrace();
        }
      }
    }

  }

  /**
   * Compares the CRC32 of bytes 0 to 155 with the 4-byte value at 156; the crc field is shared
   * with setCRC, so the reset before update matters.
   */
  private boolean isValidEvent(byte[] buf)
  {
    long rr = Tool.getLong(buf, CHECKOFFSET, 4);
    boolean rc = true;
    crc.reset();
    crc.update(buf, 0, CHECKOFFSET);
    long chk = crc.getValue();
    if (chk != rr)
    {
      rc = false;
    }
    return rc;

  }

  /**
   * Returns at once, and the work happens in a new thread; concurrent batches are serialized on
   * this manager's monitor, but their order is not fixed.
   */
  public void notifyProcess(ArrayList data)
  {
    NotifyProcess np = new NotifyProcess(this, data);
    np.start();

  }

  static class NotifyProcess extends Thread
  {
    ArrayList data;

    private final VdsEvtMgr owner;

    public NotifyProcess(final VdsEvtMgr owner, ArrayList data)
    {
      this.owner = owner;
      this.data = data;

    }

    public void run()
    {
      try
      {
        if (data.size() > 0)
        {
          // Locking on the owner makes adding, writing and notifying atomic with respect to
          // passEvents, which is synchronized on the same object.
          synchronized (owner)
          {
            owner.addEvents(data);
            owner.writeEvents();
            owner.server.notifyNewEvent(owner.agentIndex);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println("VdsEvtMgr Stop, size:" + owner.evtList.size());
      }
    }
  }

  /**
   * With no events ever (agentIndex 0), or a start at or beyond agentIndex, the result is empty. A
   * start of 0 or below agentLogIndex is moved up to agentLogIndex. count is capped at 4044/152 =
   * 26; for example, agentLogIndex 100 and a request for (0, 40) start at 100 and return at most
   * 26 events. ix.index receives the start actually used.
   */
  public synchronized byte[] passEvents(long sIndex, int count, Index ix)
  {
    ArrayList evts = new ArrayList();
    if (agentIndex == 0)
    {
      count = 0;
    }
    else if ((sIndex == 0) || (sIndex < agentLogIndex))
    {
      sIndex = agentLogIndex;
    }
    else if (sIndex + 1 > agentIndex)
    {
      count = 0;
    }
    ix.index = sIndex;
    int GETEVENTLIMITCOUNT = 4044 / AGENTEVTLEN;
    count = count > GETEVENTLIMITCOUNT ? GETEVENTLIMITCOUNT : count;
    synchronized (evtList)
    {
      if (count > 0)
      {
        // The list is used only when it is non-empty and the start is at or after its first cached
        // index; if that index is not found, the result is empty.
        if ((evtList.size() != 0) && (sIndex >= ((Event) evtList.get(0)).index))
        {
          int startPos = 0;
          if ((startPos = searchElementPosByIndex(sIndex)) != -1)
          {
            ix.index = sIndex;
            int i = 0;
            for (i = 0; i < count && i + startPos < evtList.size(); i++)
            {
              evts.add(evtList.get(i + startPos));

            }
          }
        }
        else
        {
          RandomAccessFile log = null;
          try
          {
            log = new RandomAccessFile(logFile, "r");
            long posInLog = 0;
            // posInLog is a record number, not a byte offset; the first logged index is always
            // record 0, so no search is needed.
            if (sIndex == agentLogIndex)
            {
              posInLog = 0;
            }
            else
            {
              posInLog = searchEventLogByIndex(sIndex, log);
            }
            log.seek(posInLog * EVTSAVESIZE);
            int i = 0;
            // Stops at the last file record or after count records; if a read fails partway, the
            // events read so far are still returned.
            for (; (i + posInLog < countInLog) & (count > 0); count--, i++)
            {
              byte[] buffer = new byte[EVTSAVESIZE];
              int c;
              if ((c = log.read(buffer)) != EVTSAVESIZE)
              {
                throw new EOFException("Only Read:" + c + " bytes");
              }
              Event evt = new Event(buffer);
              evts.add(evt);
            }
            log.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            try
            {
              if (log != null)
              {
                log.close();
              }
            }
            catch (IOException e1)
            {
              e1.printStackTrace();
            }
          }

        }
      }
    }
    // Each event is serialized to 152 bytes and the results are concatenated, so the array holds
    // 152 * n bytes, with n at most 26.
    byte[] rc = new byte[evts.size() * AGENTEVTLEN];
    for (int j = 0; j < evts.size(); j++)
    {
      System.arraycopy((((Event) evts.get(j))).toBytes(AGENTEVTLEN), 0, rc,
          AGENTEVTLEN * j, AGENTEVTLEN);
    }
    return rc;
  }

  /**
   * A missing file only creates the parent directory, and an empty file after cleanup returns
   * early; both leave every counter at zero. Otherwise, for example, a 3200-byte file has 20
   * records, and the last one is read at offset 19 * 160 = 3040.
   */
  public void readEvents()
  {
    RandomAccessFile logfilein = null;
    try
    {
      if (!new File(logFile).exists())
      {
        new File(new File(logFile).getParent()).mkdirs();
        return;
      }
      checkLogFile();
      File f = new File(logFile);
      logfilein = new RandomAccessFile(f, "r");
      if (f.length() == 0)
      {
        logfilein.close();
        return;
      }
      byte[] buffer = new byte[EVTSAVESIZE];
      logfilein.read(buffer);
      Event evt = new Event(buffer);
      agentLogIndex = evt.index;
      countInLog = f.length() / EVTSAVESIZE;
      logfilein.seek((countInLog - 1) * EVTSAVESIZE);
      logfilein.read(buffer);
      lastEvt = new Event(buffer);
      System.out.println("Vds Event size in log:" + countInLog);
      agentIndex = lastEvt.index + 1;
      agentSIndex = agentIndex;
      System.out.println("last Event:" + lastEvt);
      logfilein.close();
    }
    catch (IOException e)
    {

      e.printStackTrace();
      try
      {
        if (logfilein != null)
        {
          logfilein.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }

  }

  /**
   * Linear scan that returns the position of the first cached event with index s, or -1.
   */
  private int searchElementPosByIndex(long s)
  {
    int rc = -1;
    for (int i = 0; i < evtList.size(); i++)
    {
      Event eve = (Event) evtList.get(i);
      if (eve.index == s)
      {
        rc = i;
        break;
      }
    }
    return rc;
  }

  /**
   * Binary search over record numbers that relies on ascending indexes in the file. It returns the
   * position of an exact match or otherwise the first record with a higher index; for example,
   * indexes 100 to 119 and sIndex 105 give 5. A failed read is treated like a too-high index and
   * narrows the search to the lower half.
   */
  private long searchEventLogByIndex(long sIndex, RandomAccessFile log)
  {
    long low = 0;
    long high = countInLog;
    while (low < high)
    {
      long mid = (low + high) >> 1;
      byte[] buffer = new byte[EVTSAVESIZE];
      try
      {
        log.seek(mid * EVTSAVESIZE);
        int c;
        if ((c = log.read(buffer)) != EVTSAVESIZE)
        {
          throw new EOFException();
        }
        Event evt = new Event(buffer);
        long diff = sIndex - evt.index;
        if (diff < 0)
        {
          high = mid;
        }
        else if (diff > 0)
        {
          low = mid + 1;
        }
        else
        {
          return mid;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        high = mid;
      }
    }
    return low;
  }

  /**
   * Writes the CRC32 of bytes 0 to 155 into bytes 156 to 159, so buf must hold at least
   * EVTSAVESIZE bytes.
   */
  private void setCRC(byte[] buf)
  {
    crc.reset();
    crc.update(buf, 0, CHECKOFFSET);
    Tool.setValue(buf, crc.getValue(), CHECKOFFSET, 4);

  }

  /**
   * Appends each list entry from savedPos onward at countInLog * 160 and advances both counters
   * per record, so records written before a failure stay counted. Once the list exceeds CACHESIZE
   * it is cleared and savedPos reset, and older indexes are then served from the file.
   */
  private void writeEvents()
  {
    RandomAccessFile out = null;
    try
    {
      out = new RandomAccessFile(logFile, "rw");
      out.seek(countInLog * EVTSAVESIZE);
      while (savedPos < evtList.size())
      {
        byte[] data = ((Event) evtList.get(savedPos)).toSaveBytes();
        setCRC(data);
        out.write(data);
        countInLog++;
        savedPos++;

      }
      out.close();

      if (evtList.size() > CACHESIZE)
      {

        System.out.println("Vds log cache over size, clean it");
        evtList.clear();
        savedPos = 0;
      }
      System.out.println("Vds write events");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try
      {
        if (out != null)
        {
          out.close();
        }
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
    }

  }

}

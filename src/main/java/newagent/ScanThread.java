/*
 * Rescans the controllers on its own thread, started by the constructor, once every period
 * milliseconds. On each pass, while holding the lock of the current Agent.nrc, it closes the open
 * handles and terminates that NRC, then builds and initializes a fresh NRC. It then reads
 * controller serials into localcontroller, opens a handle for each one, and publishes the new NRC
 * as Agent.nrc. After that it logs the old and new arrays and merges the scan into Agent's shared
 * static controller, handler and evtMgr arrays through remap. stop interrupts the thread, and the
 * loop ends on the resulting InterruptedException.
 */
package newagent;

import QuadeFen.NRC;

import java.io.IOException;

public class ScanThread implements Runnable
{
  /**
   * Sized to Agent.MAXCOUNTOFCONTROLLER; only the first localnumOfController entries of these
   * arrays are valid after a scan.
   */
  int[] localhandler = new int[Agent.MAXCOUNTOFCONTROLLER];

  int[] localcontroller = new int[Agent.MAXCOUNTOFCONTROLLER];

  int localnumOfController;

  NRC nrc;

  Thread scan;

  Agent agent;

  int period = 30000;

  public ScanThread(Agent agent)
  {
    this.agent = agent;
    scan = new Thread(this);
    scan.start();
    // This field is set after the thread starts; run does not read it before assigning a new NRC
    // to it.
    nrc = Agent.nrc;
  }

  /**
   * Entries below 0 mark slots with no open handle; closed handles are not reset to -1 here.
   */
  public void closeAllHandler(NRC nrc)
  {
    for (int i = 0; i < Agent.numOfController; i++)
    {
      if (Agent.handler[i] >= 0)
      {

        System.out.println(Agent.handler[i] + ":close handler:"
            + nrc.NrcCloseComm(Agent.handler[i]));
      }
    }
  }

  public void compare()
  {
    System.out
        .println("---------------------------------------------------------------------");
    System.out.println("Old Controller:"
        + printArray(Agent.controller, Agent.numOfController));
    System.out.println("Old Controller handler:"
        + printArray(Agent.handler, Agent.numOfController));
    System.out.println("Scan Controller:"
        + printArray(localcontroller, localnumOfController));
    System.out.println("Scan Controller handler:"
        + printArray(localhandler, localnumOfController));
    System.out
        .println("---------------------------------------------------------------------");
  }

  /**
   * On IOException the handle is closed, the EvtMgr is dropped and the handler is set to -1, so a
   * later remap finds this slot needing a new EvtMgr.
   */
  public void initEvtMgr(int index)
  {
    try
    {
      System.out.println("EvtMgr reinit:" + Agent.controller[index]);
      agent.conMgr.initEvtMgr(Agent.evtMgr[index], Agent.controller[index],
          Agent.handler[index]);
    }
    catch (IOException e)
    {
      Agent.nrc.NrcCloseComm(Agent.handler[index]);
      Agent.evtMgr[index] = null;
      Agent.handler[index] = -1;
      System.out.println("EvtMgr init failed");
      e.printStackTrace();
    }
  }

  public void openAllHandler(NRC nrc)
  {
    for (int i = 0; i < localnumOfController; i++)
    {
      // Each scanned serial is opened with the same fixed arguments, and the result is stored at
      // the matching index.
      localhandler[i] = nrc.NrcOpenComm(1, localcontroller[i], 0);

    }
  }

  /**
   * For example, the array {3,7} with len 2 prints as [3, 7, ]; entries past len are ignored.
   */
  public String printArray(int[] array, int len)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("[");
    for (int i = 0; i < len; i++)
    {
      buf.append(array[i] + ", ");
    }
    buf.append("]");
    return buf.toString();
  }

  /**
   * Each scanned serial is looked up by getControllerIndexBySn. An unknown serial is appended at
   * numOfController with a new EvtMgr, and this method never removes a slot. A known slot whose
   * handler is -1 gets the new handle plus a fresh EvtMgr after the old one is interrupted. Any
   * other known slot only takes the new handle and keeps its EvtMgr, which covers slots whose
   * handles were just closed, because closeAllHandler leaves their values unchanged.
   */
  public void remap()
  {
    for (int i = 0; i < localnumOfController; i++)
    {
      int sn = localcontroller[i];
      int index = agent.conMgr.getControllerIndexBySn(sn);
      if (index == -1)
      {
        index = Agent.numOfController;
        Agent.numOfController++;
        Agent.handler[index] = localhandler[i];
        Agent.controller[index] = localcontroller[i];
        // Integer.parseInt throws NumberFormatException for a non-numeric pull-time property; run
        // catches only InterruptedException, so such an exception ends the scan thread.
        Agent.evtMgr[index] = new EvtMgr(agent.conMgr, Integer
            .parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
            0, 2, Agent.controller[index]);

        initEvtMgr(index);

      }
      else
      {

        if (Agent.handler[index] == -1)
        {

          Agent.handler[index] = localhandler[i];
          if (Agent.evtMgr[index] != null)
          {
            Agent.evtMgr[index].interrupt();
          }
          Agent.evtMgr[index] = new EvtMgr(agent.conMgr, Integer
              .parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
              0, 2, Agent.controller[index]);

          initEvtMgr(index);

        }
        else
          Agent.handler[index] = localhandler[i];

      }
    }

  }

  public void run()
  {
    try
    {
      while (!Thread.currentThread().isInterrupted())
        {
          // Sleeping comes first, so the first rescan happens one period after construction, and
          // an interrupt during the sleep ends the loop.
          Thread.sleep(period);
          // The lock is taken on the NRC object current at this moment; once Agent.nrc is replaced
          // below, the next pass locks the new object.
          synchronized (Agent.nrc)
          {
            closeAllHandler(Agent.nrc);
            Agent.nrc.cls = false;
            Agent.nrc.NrcTerminate();
            nrc = new NRC();
            nrc.NrcInitialize();
            localnumOfController = nrc.NrcGetInfo(localcontroller,
                localcontroller.length);
            openAllHandler(nrc);
            Agent.nrc = null;
            Agent.nrc = nrc;
            compare();
            remap();
          }
        }
    }
    catch (InterruptedException ie)
    {

    }
    System.out.println("Scan Thread stop");
  }

  public void stop()
  {
    scan.interrupt();
  }
}

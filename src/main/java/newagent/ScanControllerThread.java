/*
 * Runs a daemon thread that, every poll interval, walks the controllers listed in Agent's static
 * arrays and reopens communication for any whose handle is negative. After a successful reopen it
 * stops the old event manager, builds a new one and registers it through the agent's connection
 * manager. If that registration fails, the slot is reset so a later pass retries it.
 */
package newagent;

import java.io.IOException;

public class ScanControllerThread implements Runnable
{
  Agent agent = null;

  Thread scan = null;

  /**
   * Pause between scans, in milliseconds.
   */
  int pollTime = 30000;

  /**
   * The thread starts at the end of the constructor, after agent is set, and is a daemon so it
   * does not keep the JVM alive.
   */
  public ScanControllerThread(Agent agent)
  {
    this.agent = agent;
    scan = new Thread(this);
    scan.setDaemon(true);
    scan.start();
  }

  public void interrupt()
  {
    if (scan != null)
    {
      scan.interrupt();
    }
  }

  public void run()
  {
    try
    {
      while (true)
      {
        for (int controllerIndex = 0; controllerIndex < Agent.controller.length; controllerIndex++)
        {
          // A negative handle marks a lost connection; the same index in controller, handler and
          // evtMgr refers to one controller.
          if (Agent.handler[controllerIndex] < 0)
          {
            // connection failed, try to re-connect
            int serialNum = Agent.controller[controllerIndex];
            System.out.println("try to re-connect controller " + serialNum);
            Agent.handler[controllerIndex] = Agent.nrc.NrcOpenComm(1,
                serialNum, 0);
            if (Agent.handler[controllerIndex] >= 0)
            {
              // re-connect success
              System.out
                  .println("re-connect controller successed " + serialNum);
              if (Agent.evtMgr[controllerIndex] != null)
              {
                System.out.println("interrupt old event manager " + serialNum);
                Agent.evtMgr[controllerIndex].interrupt();
              }
              Agent.evtMgr[controllerIndex] = new EvtMgr(agent.conMgr, Integer
                  .parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)),
                  0, 2, Agent.controller[controllerIndex]);
              try
              {
                System.out.println("try to init new event manager "
                    + serialNum);
                agent.conMgr.initEvtMgr(Agent.evtMgr[controllerIndex],
                    Agent.controller[controllerIndex],
                    Agent.handler[controllerIndex]);
                System.out.println("init new event manager successed "
                    + serialNum);
              }
              catch (IOException e)
              {
                System.out.println("init new event manager failed "
                    + serialNum);
                // Closing the handle and restoring -1 sends this controller back to the retry path
                // on the next pass.
                Agent.nrc.NrcCloseComm(Agent.handler[controllerIndex]);
                Agent.evtMgr[controllerIndex] = null;
                Agent.handler[controllerIndex] = -1;
                e.printStackTrace();
              }
            }
          }
        }
        // An interrupt during this sleep ends run quietly through the empty catch.
        Thread.sleep(pollTime);
      }
    }
    catch (InterruptedException e)
    {
    }

  }
}

/*
 * Thread that polls a file named ".1" every 6 seconds. When the file's first line is "kill
 * yourself" in any case, it deletes the file, has agent.conMgr notify a reset, stop all event
 * managers and close all connections, then calls agent.exit.
 */
package newagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CheckService extends Thread
{

    Agent agent;

    public CheckService(Agent agent)
    {
        this.agent = agent;
    }

    // polls the file ".1" for a shutdown request
    public void run(){
        try {
            File f = new File(".1");
            // Removes a request left over from an earlier run, so the agent is not stopped right
            // after it starts.
            f.delete();
        }catch(Exception e){}
        System.out.println("Start check service");
        while(true){
            try {
                // A missing or empty file throws here; the exception is swallowed and polling
                // simply goes on.
                BufferedReader br = new BufferedReader(new FileReader(".1"));
                String s = br.readLine();
                br.close();
                if(s.equalsIgnoreCase("kill yourself")) {
                    new File(".1").delete();
                    agent.conMgr.notifyReset(1);
                    agent.conMgr.stopAllEvtMgr();
                    agent.conMgr.closeAllConnection();
                    agent.exit();
                }
            }catch(Exception e){}
            try {
                Thread.currentThread().sleep(6000);
            }catch(Exception e){
                if(e instanceof InterruptedException || Thread.currentThread().interrupted()){
                    System.out.println("Stop check service");
                    return;
                }
            }
        }
    }
}

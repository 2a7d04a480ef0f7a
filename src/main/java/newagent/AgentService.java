/*
 * Starts the agent as a child javaw process from NewAgent.jar and copies its merged output and
 * error stream to this process's output until the stream ends.
 */
package newagent;

import java.io.InputStream;

public class AgentService{
public static void main(String[] args)
	{
		Process proc = null;
	try{	
		proc = new ProcessBuilder(new String[]{"javaw", "-cp", "NewAgent.jar", "newagent.Agent"}).redirectErrorStream(true).start();

		InputStream in = proc.getInputStream();
		byte[] b = new byte[512];
		int n;
		
		// read returns -1 once the child closes its output, usually when it exits, which ends the
		// loop before destroy.
		while((n = in.read(b, 0, 512)) >= 0)
		{
			System.out.write(b, 0, n);
		}
		proc.destroy();
		}catch(Exception e){e.printStackTrace(); if(proc != null) proc.destroy();}
	}

}

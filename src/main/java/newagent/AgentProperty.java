/*
 * Keeps the agent configuration in the static name/value table values and persists it to
 * cfg/agent.ini through java.util.Properties. The constructor writes the defaults when the file is
 * new or lacks the expected header. Otherwise it loads the file and copies the loaded entries into
 * the table. The static getValue and setValue methods read and change rows by the index constants.
 * finish writes the current table back to disk. Because values is static, every instance and
 * caller shares one table.
 */
package newagent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class AgentProperty extends Properties
{
	final String fileName = "cfg" + File.separator + "agent.ini";
	String header = "Agent Configuration Table";
    BufferedInputStream in;
	/**
	 * Each constant is a row index into values, so the order of the rows must match these numbers.
	 */
	static int AGENT_DEFAULTPORT = 0;
	static int AGENT_AUTOLISTENPORT = 1;
	static int AGENT_AUTOLISTENIP = 2;
	static int AGENT_SSLENABLE = 3;
	static int AGENT_DEFAULTEVTPULLTIME = 4;
	static int AGENT_PASSWD = 5;
	static int ENABLE_LOG = 6;
	static int AGENT_SSL_DEFAULTPORT = 7;
	static int AGENT_UDP_LISTEN_DEFAULTPORT = 8;
	static int AGENT_UDP_SEND_DEFAULTPORT = 9;
	static int AGENT_EVTREG_KEY = 10;
	/**
	 * Column 0 is the property key and column 1 the current value, which starts as the default.
	 */
	static String [][] values = {
								{"AGENT_DEFAULTPORT" , "58632"},
								{"AGENT_AUTOLISTENPORT" , "58631"},
								{"AGENT_AUTOLISTENIP" , "224.224.224.224"},
								{"AGENT_SSLENABLE" , "false"},
								{"AGENT_DEFAULTEVTPULLTIME" , "10"},
								{"AGENT_PASSWD" , "root"},
								{"ENABLE_LOG" , "false"},
								{"AGENT_SSL_DEFAULTPORT" , "58630"},
								{"AGENT_UDP_LISTEN_DEFAULTPORT" , "58640"},
								{"AGENT_UDP_SEND_DEFAULTPORT" , "58641"},
								{"AGENT_EVTREG_KEY" , "RAID Agent Log"}
								};
    
    public AgentProperty()
    {
		File f = new File(fileName);
		String parent = f.getParent();
		// The parent is "cfg", resolved relative to the working directory, and is created if it is
		// absent.
		if(! new File(parent).exists()) new File(parent).mkdirs();
		
        try
        {
			// createNewFile is true only when the file did not exist, so isHeaderOk runs only on
			// an existing file. For example, an existing file whose first line is "#Other" is
			// overwritten with the table's values, and its entries are lost.
			if(f.createNewFile() || !isHeaderOk(f))
			{
               createFile(f);
			}
			else
			{
                in = new BufferedInputStream(new FileInputStream(
                                fileName));
				this.load(in);                              
                restore();
                in.close();
			}
        }
        catch(IOException e){e.printStackTrace();}       
    }

    public void createFile(File f)
    {
        FileOutputStream out;
        try
		{
            out = new FileOutputStream(f);
            // The table is copied into the properties first, so the file also contains any changes
            // made through setValue.
            for(int i=0;i<values.length;i++)
                setProperty(values[i][0], values[i][1]);
            this.store(out, header);
            out.close();
        }
        catch(IOException e){e.printStackTrace();}        
    }
    
    public void finish()
    {
        createFile(new File(fileName));    
    }
	
	public static String getValue(int i)
	{
		// An index outside 0–10 throws ArrayIndexOutOfBoundsException.
		return values[i][1];
	}

	public boolean isHeaderOk(File f)
	{
		boolean rc = false;
		try
		{
			BufferedReader read = new BufferedReader(new FileReader(f));
			String line = read.readLine();
			if(line!=null)
			{
				// Properties.store writes the header as a "#" comment on the first line, which
				// this check compares against.
				if(line.equals("#"+header))rc = true;
			}
			read.close();	
		}
		catch(Exception e){e.printStackTrace();}
		return rc;
	}
    public void restore()
    {
        for(int i=0;i<values.length;i++)
		{
			// Keys missing from the file keep their current table value.
			if(this.getProperty(values[i][0]) != null)
				values[i][1] = this.getProperty(values[i][0]);
		}
	}
	/**
	 * The setValue overloads change only the in-memory table; the file is updated when finish is
	 * called.
	 */
	public static void setValue(int i, String v)
	{
		values[i][1] = v;
	}
	
	public static void setValue(int i, boolean v)
	{
		values[i][1] = String.valueOf(v);
	}

    public static void setValue(int i, int v)
    {
        values[i][1] = String.valueOf(v);
    }
}

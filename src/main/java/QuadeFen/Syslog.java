package QuadeFen;

public class Syslog
{

	static{
		System.loadLibrary("IFTSYSLOG");
	}
	public native int Writelog(byte[] defServer,	//Log server address
		                           	  short defPort,			// log udp port
		                          	  int msgLength, 			//event message buffer size
		                           	  short facility, 			//The facility
		                           	  short severity, 			//Severity Type
		                           	  byte[] eventMessageBuffer 
		                            );
	;
	
}

/*
 * Declares synchronized native calls into the library named by dllName, which loadlibrary loads
 * before any of them is used. NrcOpenComm returns a handle that NrcCloseComm takes. The
 * device-info calls fill caller-supplied parallel arrays.
 */
package QuadeFen;

public class NRC
{
	public boolean cls= true;
    private static String dllName = new String("IFTNRC");
    public synchronized native int NrcInitialize();
	public synchronized native int NrcTerminate();
    public synchronized native String NrcVersion();
	public synchronized native int NrcOpenComm(int cpu, int speed, int width);
	public synchronized native int NrcCloseComm(int handle);
	/**
	 * max is passed alongside the array, presumably as its usable length.
	 */
	public synchronized native int NrcGetInfo(int[] controller, int max);
	public synchronized native int NrcPassThru(int lid, byte[] cmd, 
	            int cmd_len, byte[] data, int data_len, int timeout);
	public synchronized native int NrcGetAllDeviceNo();
	public synchronized native int NrcGetAllDeviceInfo(
    int[] Lid,
    int[] ArrayNum,
    int[] LunNum,
    int[] ChID,
    byte[][] SerialNum);


                 
	            
    /**
     * Unlike the other loaders here, this one prints the link error's stack trace before returning
     * false.
     */
    static public boolean loadlibrary()
    {
    	try{
           System.loadLibrary(dllName);
           return true;
    	}catch(UnsatisfiedLinkError x)
    	{
    		x.printStackTrace();
    		return false;
    	}
    }
}

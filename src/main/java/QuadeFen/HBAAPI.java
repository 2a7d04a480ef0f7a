/*
 * Declares synchronized native calls into the library named by dllName, which loadlibrary loads.
 * Until that load succeeds, any native call here throws UnsatisfiedLinkError. OpenHBA returns an
 * int handle that the other per-adapter calls and CloseHBA take.
 */
package QuadeFen;

public class HBAAPI
{
	public boolean cls= true;
    /**
     * System.loadLibrary maps this base name to the platform file name, such as a .dll or lib*.so.
     */
    private static String dllName = new String("IFTHBAAPI");
    /**
     * Every native method locks this instance, so calls through one object are serialized, but
     * separate instances do not share the lock.
     */
    public synchronized native int Initialize();
	public synchronized native int Terminate();
        public synchronized native String Version();
	public synchronized native int GetNumberOfAdapters();
	public synchronized native int CloseHBA(int handle);
	public synchronized native int GetNumberOfPorts(int handle);
	public synchronized native int OpenHBA(int index);
	public synchronized native String[] GetHBAAttr(int handle,byte[] NodeWWN);
	public synchronized native String[] GetPortsAttr(int handle,int portindex,byte[] 
	                                                NodeWWN,byte[] PortWWN,
		                                            byte[] PortSupportedFc4Types,byte[] PortActiveFc4Types,
		                                            byte[] FabricName);	            
    /**
     * Returns false instead of propagating the link error, so callers can check whether the
     * library is available.
     */
    static public boolean loadlibrary()
    {
    	try{
           System.loadLibrary(dllName);
           return true;
    	}catch(UnsatisfiedLinkError x)
    	{
    		return false;
    	}
    }
}

// Stand-in for PureTLS's (Claymore Systems) SSLException: an IOException.
package COM.claymoresystems.ptls;

import java.io.IOException;

public class SSLException extends IOException
{
    public SSLException(String msg)
    {
        super(msg);
    }
}

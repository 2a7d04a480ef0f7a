// Stand-in for PureTLS's (Claymore Systems) SSLPolicyInt: whether a client must show a certificate.
package COM.claymoresystems.sslg;

public class SSLPolicyInt
{
    boolean clientAuth = false;

    public void requireClientAuth(boolean b)
    {
        clientAuth = b;
    }

    public boolean clientAuthRequired()
    {
        return clientAuth;
    }
}

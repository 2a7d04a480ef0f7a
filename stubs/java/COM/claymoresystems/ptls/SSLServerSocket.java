// Stand-in for PureTLS's (Claymore Systems) SSLServerSocket, handing the TLS on to the
// JDK's javax.net.ssl: a plain server socket whose accepted sockets are layered with a
// server-mode SSLSocket. The handshake happens on the first read, so a client that fails
// it ends only its own connection, never the accept loop.
package COM.claymoresystems.ptls;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLServerSocket extends ServerSocket
{
    SSLContext ctx;
    SSLSocketFactory factory;

    public SSLServerSocket(SSLContext ctx, int port) throws IOException
    {
        super(port);
        this.ctx = ctx;
        factory = ctx.socketFactory();
    }

    public Socket accept() throws IOException
    {
        Socket so = super.accept();
        SSLSocket ssl = (SSLSocket)factory.createSocket(so, so.getInetAddress().getHostAddress(), so.getPort(), true);
        ssl.setUseClientMode(false);
        // the policy may be set after the socket was made
        ssl.setNeedClientAuth(ctx.policy.clientAuthRequired());
        return ssl;
    }
}

/*
 * Opens a socket to a destination host, either directly or through a TLS tunnel server that is
 * asked with an HTTP CONNECT request to relay to the destination. The constructor only stores the
 * addresses and session token, and createTunnel builds the socket and sends the request. The
 * connected socket is left in the public field for the caller, and any reply from the tunnel
 * server stays unread in its input stream.
 */
package ch.ethz.ssh2;

import ch.ethz.ssh2.log.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class JTunnelClient
{
	private static final Logger log = Logger.getLogger(JTunnelClient.class);
	static final int HTTPS_PORT = 443;
	
	String tunnelServer;
	int tunnelPort = HTTPS_PORT;
	String destinationHost;
	int destinationPort;
	String session;
	public Socket socket;
	
	public JTunnelClient(String tunnelserver, int tunnelport, String session, String desthost, int destport)
	{
		this.tunnelServer=tunnelserver;
		this.tunnelPort=tunnelport;
		this.destinationHost=desthost;
		this.destinationPort=destport;
		this.session=session;
	}
	
	public void createTunnel() throws IOException
	{
		// A null or empty tunnel server means no tunnel: a plain socket goes straight to the
		// destination and no handshake is sent.
		if(this.tunnelServer==null || this.tunnelServer.length()<=0)
			{
			socket = new Socket(destinationHost, destinationPort);
			return;
			}
		
		SSLSocketFactory  sf =  getAllAcceptingSSLSocketFactory();
		socket = sf.createSocket(tunnelServer, tunnelPort);
		if (socket instanceof SSLSocket)
		{
			SSLSocket sslSocket = (SSLSocket) socket;
			SSLParameters params = sslSocket.getSSLParameters();
			// Endpoint identification set to HTTPS makes the TLS handshake check the server
			// certificate's name against tunnelServer.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
		}
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		
		System.out.println("Doing tunnel handshake..");
		String s;
		StringBuffer buf = new StringBuffer();
		buf.append("CONNECT ");
		// For example, host db.example and port 22 give the request line "CONNECT db.example:22
		// HTTP/1.0".
		buf.append(destinationHost).append(':').append(destinationPort);
		buf.append(" HTTP/1.0\r\n");
		buf.append("X-SSLVPN-PROTOCOL: 2.0\r\n");
		buf.append("X-SSLVPN-SERVICE: SSHV2\r\n");
		buf.append("Proxy-Authorization: ").append(session).append("\r\n");
		buf.append("User-Agent: SonicWALL Secure SSHv2 Client\r\n");
		buf.append("Content-Length: 0\r\n");
		buf.append("Pragma: no-cache\r\n");
		// This blank line ends the header block, and Content-Length 0 says no body follows.
		buf.append("\r\n");
		s = buf.toString();
		// The session token is masked before the request is logged
		if (log.isDebugEnabled())
		log.debug(s.replace("Proxy-Authorization: " + session + "\r\n", "Proxy-Authorization: ***\r\n"));
		bw.write(s);
		// The buffered writer may hold the request until it is flushed.
		bw.flush();
		System.out.println("\nTunnel Handshake is done...");
		
	}
	
	protected SSLSocketFactory getAllAcceptingSSLSocketFactory() {
		SSLContext ctx;
		
		SSLSocketFactory factory = null;
		
		try {
			ctx = SSLContext.getInstance("SSL");
			// Passing null key and trust managers makes the context use the platform defaults. If
			// any step fails, the stack trace is printed and null is returned.
			ctx.init(null, null, new SecureRandom());
			factory = ctx.getSocketFactory();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return factory;
	}

}

package ch.ethz.ssh2;

import ch.ethz.ssh2.auth.AuthenticationManager;
import ch.ethz.ssh2.channel.ChannelManager;
import ch.ethz.ssh2.crypto.CryptoWishList;
import ch.ethz.ssh2.crypto.PEMDecoder;
import ch.ethz.ssh2.transport.ClientKexManager;
import ch.ethz.ssh2.transport.ClientServerHello;
import ch.ethz.ssh2.transport.ClientTransportManager;
import ch.ethz.ssh2.transport.TransportConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;

/**
 * An SSH-2 connection to hostname:port that runs over the socket of a JTunnelClient: through the
 * gateway's tunnel, or straight to the host when there is no tunnel server. It takes the place of
 * the library's Connection.
 */
public class Connection
{
	JTunnelClient tunnel;

	CryptoWishList cryptoWishList = new CryptoWishList();
	SecureRandom rnd = new SecureRandom();
	ClientTransportManager tm;
	AuthenticationManager am;
	ChannelManager cm;

	public Connection(String tunnelserver, int tunnelport, String hostname, int port, String session)
	{
		tunnel = new JTunnelClient(tunnelserver, tunnelport, session, hostname, port);
	}

	public synchronized void setServerHostKeyAlgorithms(String[] algos)
	{
		cryptoWishList.serverHostKeyAlgorithms = algos;
	}

	public synchronized void connect(ServerHostKeyVerifier verifier) throws IOException
	{
		tunnel.createTunnel();
		final Socket socket = tunnel.socket;
		try
		{
			// Only a tunnel server answers the CONNECT; a direct socket speaks SSH at once.
			if (tunnel.tunnelServer != null && tunnel.tunnelServer.length() > 0)
				readTunnelReply(socket.getInputStream());
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}

		tm = new ClientTransportManager()
		{
			public void connect(String host, int port, String softwareversion, CryptoWishList cwl,
					ServerHostKeyVerifier verifier, DHGexParameters dhgex, int connectTimeout, SecureRandom rnd)
					throws IOException
			{
				ClientServerHello csh = ClientServerHello.clientHello(softwareversion, socket.getInputStream(),
						socket.getOutputStream());
				TransportConnection tc = new TransportConnection(socket.getInputStream(), socket.getOutputStream(), rnd);
				ClientKexManager km = new ClientKexManager(this, csh, cwl, host, port, verifier, rnd);
				init(tc, km);
				km.initiateKEX(cwl, dhgex, null, null);
				startReceiver();
			}

			public void close(Throwable cause, boolean useDisconnect)
			{
				close(socket, cause, useDisconnect);
			}
		};
		tm.connect(tunnel.destinationHost, tunnel.destinationPort, "Ganymed_" + Version.getSpecification(), cryptoWishList, verifier,
				new DHGexParameters(), 0, rnd);
		// Waits for the first key exchange, in which the verifier has checked the host key.
		tm.getConnectionInfo(1);
		am = new AuthenticationManager(tm);
		cm = new ChannelManager(tm);
	}

	/**
	 * Reads the gateway's answer to the CONNECT: the status line, then the header lines up to the
	 * blank line. Anything but status 200 ends in an HTTPProxyException that carries the status line.
	 */
	void readTunnelReply(InputStream in) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len = ClientServerHello.readLineRN(in, buffer);
		String status = new String(buffer, 0, len, "ISO-8859-1");
		String[] parts = status.split(" ");
		int code = -1;
		try
		{
			code = Integer.parseInt(parts[1]);
		}
		catch (RuntimeException e)
		{
		}
		if (code != 200)
			throw new HTTPProxyException(status, code);
		while (ClientServerHello.readLineRN(in, buffer) != 0)
			;
	}

	public synchronized boolean isAuthMethodAvailable(String user, String method) throws IOException
	{
		for (String m : am.getRemainingMethods(user))
			if (m.equals(method))
				return true;
		return false;
	}

	public synchronized boolean authenticateWithPublicKey(String user, File pemFile, String password) throws IOException
	{
		char[] pem = new String(Files.readAllBytes(pemFile.toPath()), "ISO-8859-1").toCharArray();
		// Decoded here first, so that a wrong passphrase fails before the library, which closes
		// the connection on that failure: the caller can ask for the passphrase and try again.
		PEMDecoder.decode(pem, password);
		return am.authenticatePublicKey(user, pem, password, rnd);
	}

	public synchronized boolean authenticateWithKeyboardInteractive(String user, InteractiveCallback cb) throws IOException
	{
		return am.authenticateInteractive(user, null, cb);
	}

	public synchronized boolean authenticateWithPassword(String user, String password) throws IOException
	{
		return am.authenticatePassword(user, password);
	}

	public synchronized Session openSession() throws IOException
	{
		return new Session(cm, rnd);
	}

	/**
	 * Ends the channels, the transport and the socket; the session's streams then end.
	 */
	public synchronized void close()
	{
		if (cm != null)
			cm.closeAllChannels();
		if (tm != null)
			tm.close(new Throwable("Closed due to user request."), false);
	}
}

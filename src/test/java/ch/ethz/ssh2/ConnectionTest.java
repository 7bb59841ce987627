/*
 * Exercises Connection directly: through a TestServer.Gateway tunnel to a TestServer, against a
 * gateway that refuses, with a host key verifier that rejects, and with public key authentication.
 * Each test builds a Connection from a gateway host and port, an SSH host and port and a token,
 * calls connect with a verifier, and only then authenticates and opens sessions.
 */
package ch.ethz.ssh2;

import static ch.ethz.ssh2.TestServer.readUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ConnectionTest {
    @Test
    void sessionThroughTheGatewayTunnel () throws Exception {
        try (TestServer ssh = new TestServer ();
             TestServer.Gateway gateway = new TestServer.Gateway ("HTTP/1.0 200 OK\r\nServer: test\r\n\r\n", ssh.port)) {
            // The gateway host and port come first and the SSH target second; token-1 is sent to
            // the gateway as Proxy-Authorization.
            Connection conn = new Connection ("localhost", gateway.port, "127.0.0.1", ssh.port, "token-1");
            conn.connect ((host, port, algorithm, key) -> true);
            // The request head must start with the CONNECT line and these headers in exactly this
            // order; from User-Agent on, only how the head ends is checked.
            assertEquals ("CONNECT 127.0.0.1:" + ssh.port + " HTTP/1.0\r\nX-SSLVPN-PROTOCOL: 2.0\r\nX-SSLVPN-SERVICE: SSHV2\r\n"
                + "Proxy-Authorization: token-1\r\n", gateway.requests.substring (0, gateway.requests.indexOf ("User-Agent")));
            assertTrue (gateway.requests.toString ().endsWith ("Pragma: no-cache\r\n\r\n"));

            assertTrue (conn.isAuthMethodAvailable ("tester", "password"));
            // A wrong password returns false and leaves the connection open for a second try.
            assertFalse (conn.authenticateWithPassword ("tester", "wrong"));
            assertTrue (conn.authenticateWithPassword ("tester", "secret"));
            Session session = conn.openSession ();
            // The shell echoes the input and answers the line ended by CR with "you said: hello".
            session.requestPTY ("vt100", 80, 24, 0, 0, null);
            session.startShell ();
            session.getStdin ().write ("hello\r".getBytes ());
            readUntil (session.getStdout (), "you said: hello");

            conn.close ();
            // After close, reading stdout ends in an IOException, whether the stream reports its
            // end or fails outright.
            assertThrows (IOException.class, () -> readUntil (session.getStdout (), "never"));
        }
    }

    @Test
    void refusedTunnelEndsInItsStatus () throws Exception {
        try (TestServer.Gateway gateway = new TestServer.Gateway ("HTTP/1.0 403 Forbidden\r\n\r\n", 0)) {
            // The gateway replies 403, so it does not connect to port 22 at all.
            Connection conn = new Connection ("localhost", gateway.port, "127.0.0.1", 22, "wrong");
            IOException e = assertThrows (IOException.class, () -> conn.connect ((host, port, algorithm, key) -> true));
            // The message must carry the gateway's status line, and it also serves as the
            // assertion's failure text.
            assertTrue (e.getMessage ().contains ("HTTP/1.0 403 Forbidden"), e.getMessage ());
        }
    }

    @Test
    void directConnectionChecksTheHostKey () throws Exception {
        try (TestServer ssh = new TestServer ()) {
            String[] seen = new String[1];
            // A null gateway host makes the connection direct.
            Connection conn = new Connection (null, 443, "127.0.0.1", ssh.port, null);
            // With host key algorithms limited to ssh-rsa, that is the algorithm the verifier is
            // given.
            conn.setServerHostKeyAlgorithms (new String[] {"ssh-rsa"});
            // The verifier records what it was asked and then rejects, which must abort connect
            // with an IOException.
            IOException e = assertThrows (IOException.class, () -> conn.connect ((host, port, algorithm, key) -> {
                seen[0] = host + ":" + port + " " + algorithm;
                return false;
            }));
            assertEquals ("127.0.0.1:" + ssh.port + " ssh-rsa", seen[0]);
        }
    }

    @Test
    void wrongPassphraseLeavesTheConnectionForAnotherTry () throws Exception {
        File key = new File ("target/test-key");
        key.delete ();
        // ssh-keygen writes a PEM RSA key encrypted with the passphrase, and waitFor holds the
        // test until the file is written.
        new ProcessBuilder ("ssh-keygen", "-q", "-m", "PEM", "-t", "rsa", "-N", "passphrase", "-f", key.getPath ())
            .inheritIO ().start ().waitFor ();
        try (TestServer ssh = new TestServer ()) {
            Connection conn = new Connection (null, 0, "127.0.0.1", ssh.port, null);
            conn.connect ((host, port, algorithm, serverKey) -> true);
            assertTrue (conn.isAuthMethodAvailable ("tester", "publickey"));
            // A wrong passphrase throws, and the same connection then authenticates with the right
            // one, since the server accepts any key for tester.
            assertThrows (IOException.class, () -> conn.authenticateWithPublicKey ("tester", key, ""));
            assertTrue (conn.authenticateWithPublicKey ("tester", key, "passphrase"));
        }
    }
}

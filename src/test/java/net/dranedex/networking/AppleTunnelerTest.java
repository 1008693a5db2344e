/*
 * Runs an in-process Apache MINA SSH server on loopback around each test, accepting any public key
 * and any port forwarding. Helpers write a fresh identity, a config.yml that forwards two free
 * local ports to the server's own SSH port, and a known_hosts entry for the server's host key,
 * then call the plugin's onLoad. A local port counts as forwarded when reading from it yields the
 * server's SSH-2.0 banner, which can only arrive through the tunnel. The tests cover forwarding
 * and teardown, failing loads, and reconnection after the server drops its sessions.
 */
package net.dranedex.networking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.AcceptAllPublickeyAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppleTunnelerTest {
    private static final File DATA = new File("plugins/AppleTunneler");
    private final SshServer sshd = SshServer.setUpDefaultServer();
    private final int[] localPorts = new int[2];

    @Before
    public void startServer() throws Exception {
        // Removing leftovers from earlier tests lets loadStops... see onLoad fail on a missing key
        // or known_hosts.
        for (String name : new String[] {"config.yml", ".known_hosts", "Identities/id"})
            new File(DATA, name).delete();
        // Binding port 0 and closing at once picks a port that is free at that moment for each
        // local forward.
        for (int i = 0; i < localPorts.length; i++)
            try (ServerSocket socket = new ServerSocket(0)) {
                localPorts[i] = socket.getLocalPort();
            }
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Accepting every key and forward leaves the client's own key file and known_hosts check
        // to decide success.
        sshd.setPublickeyAuthenticator(AcceptAllPublickeyAuthenticator.INSTANCE);
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // No port is set, so the server binds an ephemeral one, and getPort gives it only after
        // start.
        sshd.start();
    }

    @After
    public void stopServer() throws Exception {
        sshd.stop(true);
    }

    private void writeKey() throws Exception {
        new File(DATA, "Identities").mkdirs();
        // Written with no passphrase.
        KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256).writePrivateKey(DATA + "/Identities/id");
    }

    private void writeConfigAndKnownHosts() throws Exception {
        String target = ":127.0.0.1:" + sshd.getPort();
        Files.writeString(new File(DATA, "config.yml").toPath(), "host: 127.0.0.1\nport: " + sshd.getPort()
                + "\nusername: test\nports:\n  - " + localPorts[0] + target + "\n  - " + localPorts[1] + target);
        String hostKey = PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        // The bracketed host:port form is how known_hosts names a host on a non-default port.
        Files.writeString(new File(DATA, ".known_hosts").toPath(), "[127.0.0.1]:" + sshd.getPort() + " " + hostKey);
    }

    private AppleTunneler load() throws Exception {
        // Both files must exist before onLoad reads them.
        writeKey();
        writeConfigAndKnownHosts();
        AppleTunneler plugin = new AppleTunneler();
        plugin.onLoad();
        return plugin;
    }

    private static boolean forwards(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A tunnel that accepts but never relays makes nextLine time out after 2 s instead of
            // hanging.
            socket.setSoTimeout(2000);
            return new Scanner(socket.getInputStream()).nextLine().startsWith("SSH-2.0");
        } catch (Exception e) {
            // A refused connection, a timeout or a closed stream all count as not forwarded.
            return false;
        }
    }

    @Test
    public void loadForwardsEveryConfiguredPort() throws Exception {
        AppleTunneler plugin = load();
        assertTrue(forwards(localPorts[0]) && forwards(localPorts[1]));
        plugin.onDisable();
        // After onDisable the local listener must be gone.
        assertFalse(forwards(localPorts[0]));
    }

    @Test
    public void loadStopsWithoutKeysOrKnownHostsAndOnlyLogsAFailedConnection() throws Exception {
        // Neither key nor config exists yet.
        assertThrows(RuntimeException.class, new AppleTunneler()::onLoad);
        writeKey();
        assertThrows(RuntimeException.class, new AppleTunneler()::onLoad);
        writeConfigAndKnownHosts();
        sshd.stop(true);
        // All files are present but the server is down, so onLoad must return without throwing.
        new AppleTunneler().onLoad();
    }

    @Test
    public void timerReconnectsADroppedSession() throws Exception {
        load().onEnable();
        for (var session : sshd.getActiveSessions())
            session.close(true).await();
        // Polls up to 50 times at 100 ms, plus each probe's own timeout, for the timer to restore
        // the tunnels.
        for (int i = 0; i < 50 && !forwards(localPorts[0]); i++)
            Thread.sleep(100);
        assertTrue(forwards(localPorts[0]) && forwards(localPorts[1]));
    }
}

/*
 * Keeps an SSH session from the plugin open and re-establishes it when it drops. On load, the
 * config defaults are saved, and every file in the Identities folder plus the known-hosts file is
 * loaded into the shared JSch instance before the first connection is tried. Each connection reads
 * host, port and username from the config, connects, then applies each forwarding spec listed
 * under "ports". On enable, a repeating asynchronous task reconnects the session when it drops,
 * and the session is closed on disable.
 */
package net.dranedex.networking;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class AppleTunneler extends JavaPlugin {
    private Session sshSession;
    private final JSch jsch = new JSch();

    private synchronized void createNewConnection() throws JSchException {
        // The old session is closed before it is replaced, so its socket and forwards do not
        // linger.
        if(sshSession!=null)
            sshSession.disconnect();
        sshSession = jsch.getSession(getUsername(), getHost(), getPort());
        // Waits at most 2000 ms for the connection.
        sshSession.connect(2000);
        getLogger().info("Ssh connection started successfully!");
        // Forwards are added only after connect, because they need a connected session.
        loadRemoteToLocalPortForwarding();
    }

    private void connectionFailedLog(JSchException exception) {
        getLogger().severe("==========================");
        getLogger().severe("failed to start a connection");
        exception.printStackTrace();
        getLogger().severe("==========================");
    }

    private void loadIds() throws JSchException {
        File idsDir = new File(getDataFolder(), "Identities");

        // mkdir returns true only when the folder did not exist yet.
        if(idsDir.mkdir())
            getLogger().info("created Identities folder.");

        File[] ids = idsDir.listFiles();
        // listFiles gives null when the path is not a readable folder, so both cases stop loading.
        if(ids==null||ids.length==0) {
            getLogger().warning("no Identities files found, please put them in " + idsDir.getPath());
            throw new RuntimeException("no Identities files found");
        }
        for (File id : ids)
            jsch.addIdentity(id.getPath());
        getLogger().info("Ids were loaded!");
    }


    private void loadRemoteToLocalPortForwarding() throws JSchException {
        for (String port : getConfig().getStringList("ports")) {
            // Each string is passed as-is to JSch as a local forwarding spec.
            sshSession.setPortForwardingL(port);
            getLogger().info(port);
        }
        getLogger().info("ports has been set!");
    }

    private void loadKnownHostFile() throws FileNotFoundException, JSchException {
        File knownHostFile = new File(getDataFolder(), ".known_hosts");
        if(knownHostFile.isDirectory())
            knownHostFile.delete();
        if (!knownHostFile.exists()) {
            getLogger().severe("FILE at path: " + knownHostFile.getAbsolutePath() + " Does not exists");
            throw new RuntimeException("Known host file does not exists in plugin folder");
        }
        jsch.setKnownHosts(new FileInputStream(knownHostFile));
        getLogger().info("host file was loaded!");
    }


    @Override
    public void onLoad() {
        saveDefaultConfig();
        try {
            loadIds();
            loadKnownHostFile();
        } catch (JSchException | FileNotFoundException e) {
            // Missing keys or a missing known-hosts file make loading fail, while a failed
            // connection below is only logged and retried by the task started in onEnable.
            throw new RuntimeException(e);
        }
        try {
            createNewConnection();
        } catch (JSchException e) {
            connectionFailedLog(e);
        }
    }

    @Override
    public void onEnable() {
        // checks every second and reconnects when the session has dropped
        new BukkitRunnable() {
            private boolean isConnecting = false;
            @Override
            public void run() {
                // The flag makes the task skip its runs while a reconnect from an earlier run is
                // still in progress.
                if(isConnecting)
                    return;
                if(!sshSession.isConnected()) {
                    isConnecting = true;
                    try {
                        createNewConnection();
                    } catch (JSchException e) {
                        connectionFailedLog(e);
                    }
                    isConnecting = false;
                }
            }
        }.runTaskTimerAsynchronously(this, 0, 20);
        getLogger().info("reconnecting task was registered successfully");
    }

    @Override
    public synchronized void onDisable() {
        if(sshSession!=null)
            sshSession.disconnect();
    }

    private int getPort() {
        return getConfig().getInt("port");
    }
    private String getUsername() {
        return getConfig().getString("username");
    }
    private String getHost() {
        return getConfig().getString("host");
    }
}

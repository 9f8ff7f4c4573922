package com.zalritra.chat.xmpp;

import android.content.Context;

import com.zalritra.bean.OPSettingInfo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.net.InetAddress;

/**
 * The app's one connection to the chat (XMPP) server. Host, port and XMPP domain are settings
 * (OPSettingInfo); the driver signs in anonymously and is known in rooms by nickname.
 */
public class XMPP {

    private static XMPPTCPConnection connection;

    public static XMPPConnection getConnection() {
        return connection;
    }

    /** Connects and signs in, unless already signed in; throws when the server cannot be reached. */
    static synchronized void connect(Context context) throws Exception {
        if (connection != null && connection.isAuthenticated()) {
            return;
        }
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(OPSettingInfo.getXmppDomain(context))
                .setPort(OPSettingInfo.getXmppPort(context))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .performSaslAnonymousAuthentication();
        // Without a host setting the server is found from the domain (DNS), as XMPP clients do.
        String host = OPSettingInfo.getXmppHost(context);
        if (!host.isEmpty()) {
            config.setHostAddress(InetAddress.getByName(host));
        }
        XMPPTCPConnection newConnection = new XMPPTCPConnection(config.build());
        newConnection.connect().login();
        connection = newConnection;
    }

    /** The domain of the server's group chat rooms. */
    static String conferenceDomain() {
        return "conference." + connection.getXMPPServiceDomain();
    }
}

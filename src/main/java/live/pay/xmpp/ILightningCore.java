/*
 * Declares the XMPP operations the app uses: preparing and connecting a connection, logging in,
 * joining, leaving and posting to multi-user chat rooms by name, disconnecting, and registering
 * accounts. LightningCore sets up the connection in init and creates its room manager in login.
 * Its callers therefore need init before any other call, and login before the room methods.
 */
package live.pay.xmpp;

import android.content.Context;

import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.json.JSONException;
import org.jxmpp.stringprep.XmppStringprepException;

public interface ILightningCore {

    void init(Context context) throws IOException, InterruptedException, XMPPException, SmackException;

    void login(CharSequence username, String password) throws InterruptedException, XMPPException, SmackException, IOException, JSONException;

    /**
     * NullPointerException is unchecked, so callers are not forced to catch it. In LightningCore
     * this returns null until init has run.
     */
    AbstractXMPPConnection getConnection() throws NullPointerException;

    void joinTheChatRoom(String roomName, String nickname, MessageListener messageListener, PresenceListener presenceListener) throws XmppStringprepException, XMPPException.XMPPErrorException, MultiUserChatException.NotAMucServiceException, MultiUserChatException.MucAlreadyJoinedException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException;

    void quitRoom(String roomName) throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException;

    void sendChatGroupMessage(String roomName, String message) throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException;

    void disconnect();

    void createAccount(String account, String pwd) throws XmppStringprepException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException;

}

/*
 * Wraps one Smack XMPPTCPConnection for chat. init builds a connection that requires TLS, to a
 * fixed domain on port 5222, connects it and turns on automatic reconnection at a fixed
 * three-second delay. login authenticates, announces the user as available and only then creates
 * the MultiUserChatManager that the room methods use. Rooms are addressed as
 * name@conference.<service domain>. Calls must follow that order: the connection is null before
 * init and the chat manager is null before login.
 */
package live.pay.xmpp;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class LightningCore implements ILightningCore {

    /**
     * Used only to configure the connection; room addresses are built from the domain the server
     * reports.
     */
    private String domain = "im.example";
    private AbstractXMPPConnection connection;
    private CharSequence userName;
    /**
     * Assigned in login and null until then, so room methods called earlier fail with
     * NullPointerException.
     */
    private MultiUserChatManager multiUserChatManager;

    @Override
    public void init(Context context) throws IOException, InterruptedException, XMPPException, SmackException {

        //androidSmack的初始化
        // Runs before any connection object is built.
        AndroidSmackInitializer.initialize(context);
        //设置域名和端口，5222是连接openfire的默认端口
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder().setXmppDomain(domain).setPort(5222);

        //登录后不自动发送在线状态，连接必须加密
        builder.setSendPresence(false)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setResource("android");
        // Because presence is not sent automatically, login announces the user itself through
        // setPresence right after authenticating.
        XMPPTCPConnectionConfiguration configuration = builder.build();
        connection = new XMPPTCPConnection(configuration);

        //连接监听器
        connection.addConnectionListener(new ConnectionListener() {
            // Every callback in this listener is empty, so this class does not react to connects,
            // logins, closes or errors.
            @Override
            public void connected(XMPPConnection connection) {

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {

            }

            @Override
            public void connectionClosed() {

            }

            @Override
            public void connectionClosedOnError(Exception e) {

            }
        });
        //开始连接
        connection.connect();
        //断线重连
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(getConnection());
        //隔三秒开始重连
        reconnectionManager.setFixedDelay(3);
        // Reached only if connect succeeded; a failed connect throws out of init before
        // reconnection is set up.
        reconnectionManager.enableAutomaticReconnection();
    }

    /**
     * @param name     用户名
     * @param password 密码
     * @throws InterruptedException,XMPPException ,SmackException ,IOException ,JSONException
     */
    @Override
    public void login(CharSequence name, String password) throws InterruptedException, XMPPException, SmackException, IOException, JSONException {
        //登陆
        getConnection().login(name, password);
        //状态设为在线
        setPresence(Presence.Type.available, "在线");

        // Created only after authentication, so joining, leaving and sending in rooms always go
        // through a logged-in connection.
        multiUserChatManager = MultiUserChatManager.getInstanceFor(getConnection());
    }

    @Override
    public AbstractXMPPConnection getConnection() throws NullPointerException {
        // Returns null before init; the declared NullPointerException is never thrown by this line
        // itself.
        return connection;
    }

    private MultiUserChatManager getMultiUserChatManager() throws NullPointerException {
        return multiUserChatManager;
    }

    /**
     * 修改当前在线状态
     *
     * @param type
     */
    private void setPresence(Presence.Type type, String state) {
        Presence presence = new Presence(type);
        presence.setStatus(state);
        // Send failures are printed and swallowed, so login still returns normally if the presence
        // stanza cannot be sent.
        try {
            getConnection().sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void joinTheChatRoom(String roomName, String nickName, MessageListener messageListener, PresenceListener participantListener) throws XmppStringprepException, XMPPException.XMPPErrorException, MultiUserChatException.NotAMucServiceException, MultiUserChatException.MucAlreadyJoinedException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException {
        EntityBareJid mucJid = JidCreate.entityBareFrom(roomName + "@conference." + getConnection().getXMPPServiceDomain());
        MultiUserChat chat = getMultiUserChatManager().getMultiUserChat(mucJid);
        // 进入房间
        MucEnterConfiguration.Builder mucEnterConfigurationBuilder = chat.getEnterConfigurationBuilder(Resourcepart.from(nickName));
        mucEnterConfigurationBuilder.requestMaxCharsHistory(99);// 最多获取99个字符的历史消息
        MucEnterConfiguration mucEnterConfiguration = mucEnterConfigurationBuilder.build();
        // createOrJoin returns a handle only when this call created the room, and returns null
        // when it joined an existing one.
        MultiUserChat.MucCreateConfigFormHandle created = chat.createOrJoin(mucEnterConfiguration);
        chat.addMessageListener(messageListener);
        chat.addParticipantListener(participantListener);
        // Only the user who has just created the room configures it; the server refuses anyone else.
        if (created == null) return;

        // 进房间初始化配置
        Form answerForm = chat.getConfigurationForm().createAnswerForm();
        answerForm.setAnswer("muc#roomconfig_roomowners", new ArrayList());//房主
        answerForm.setAnswer("muc#roomconfig_publicroom", true);// 房间公开
        answerForm.setAnswer("muc#roomconfig_persistentroom", true);// 房间永久保留
        answerForm.setAnswer("muc#roomconfig_membersonly", false);// 打开房间
        answerForm.setAnswer("muc#roomconfig_allowinvites", true);// 允许持有者邀请其他人
        answerForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);// 进入房间不需要密码

        answerForm.setAnswer("muc#roomconfig_enablelogging", true);// 记录聊天内容
        answerForm.setAnswer("x-muc#roomconfig_reservednick", false);// 不限制仅注册的昵称登录
        answerForm.setAnswer("x-muc#roomconfig_canchangenick", true);//允许使用者修改昵称
        answerForm.setAnswer("x-muc#roomconfig_registration", false);// 不允许用户注册房间
        // Under the multi-user chat standard, a newly created room stays locked to other occupants
        // until its owner submits this configuration.
        chat.sendConfigurationForm(answerForm);
    }


    @Override
    public void quitRoom(String roomName) throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException {
        // Reads the field directly, which is the same object getConnection returns.
        EntityBareJid mucJid = JidCreate.entityBareFrom(roomName + "@conference." + connection.getXMPPServiceDomain());
        // The manager returns its MultiUserChat for this address, so leave acts on the room joined
        // earlier under the same name.
        MultiUserChat chat = getMultiUserChatManager().getMultiUserChat(mucJid);
        // 退出房间
        chat.leave();
    }

    @Override
    public void sendChatGroupMessage(String roomName, String message) throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException {
        EntityBareJid mucJid = JidCreate.entityBareFrom(roomName + "@conference." + getConnection().getXMPPServiceDomain());
        MultiUserChatManager mManager = getMultiUserChatManager();
        // Any failure, including a null manager before login, is printed and rethrown as
        // NotConnectedException, so callers cannot tell the causes apart.
        try {
            MultiUserChat chat = mManager.getMultiUserChat(mucJid);
            Message newMessage = new Message();
            newMessage.setBody(message);
            newMessage.setType(Message.Type.groupchat);
            chat.sendMessage(newMessage);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SmackException.NotConnectedException();
        }
    }

    @Override
    public void disconnect() {
        // Throws NullPointerException if init never ran.
        getConnection().disconnect();
    }

    @Override
    public void createAccount(String account, String pwd) throws XmppStringprepException, XMPPException.XMPPErrorException, SmackException.NotConnectedException, InterruptedException, SmackException.NoResponseException {
        AccountManager accountManager = AccountManager.getInstance(getConnection());
        accountManager.createAccount(Localpart.from(account), pwd);
    }


}

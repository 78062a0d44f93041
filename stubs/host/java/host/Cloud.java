// Host stand-in: the device side of the cloud server. Points the app at a CloudServer, lets the
// device trust the server's certificate, and delivers the server's SMS as the telephony stack does
// (an SMS_RECEIVED broadcast with a real SMS-DELIVER PDU).
package host;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norlenia.ubackup.activity.BaseActivity;
import com.norlenia.ubackup.util.SharedPreferencesHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Cloud {
    /** The number the server's text messages come from. */
    public static final String SMS_SENDER = "1069000001";

    /** Starts a server on a free port and points the app at it (pref "server_base_url"). Stop it after the test. */
    public static CloudServer start() {
        CloudServer server = CloudServer.start();
        SharedPreferencesHelper.setSharedString("server_base_url", server.url());
        server.setSmsSink((phone, text) -> receiveSms(SMS_SENDER, text));
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(CloudServer.certificates());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /**
     * The state a password login leaves (the user is created when missing): prefs user_id,
     * sessionId (a live session on the server), user_name (the phone), pocket_reader_nick_name,
     * upload_backup_switch, pocket_reader_headicon_url, and (when the user has an avatar) the
     * avatar copied to header_icon_<phone>.png in the cache folder with pocket_reader_headicon.
     */
    public static CloudServer.User logIn(CloudServer server, String phone, String password) {
        CloudServer.User user = server.user(phone);
        if (user == null) {
            user = server.addUser(phone, password);
        }
        SharedPreferencesHelper.setSharedString("user_id", user.id);
        SharedPreferencesHelper.setSharedString("sessionId", server.newSession(phone));
        SharedPreferencesHelper.setSharedString("user_name", phone);
        SharedPreferencesHelper.setSharedString("pocket_reader_nick_name", user.nickName);
        SharedPreferencesHelper.setSharedBoolean("upload_backup_switch", true);
        String iconPath = BaseActivity.createHeaderIconPath(phone);
        SharedPreferencesHelper.setSharedString("pocket_reader_headicon_url", server.avatarUrl(user));
        if (user.avatar != null) {
            try {
                Files.copy(user.avatar.toPath(), new File(iconPath).toPath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            SharedPreferencesHelper.setSharedString("pocket_reader_headicon", iconPath);
        }
        return user;
    }

    /** A text message arriving on the device: broadcast on the main looper (runs at the next idle). */
    public static void receiveSms(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu(from, text)});
        intent.putExtra("format", "3gpp");
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text of at most 70 characters). */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81); // national number
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        Calendar now = Calendar.getInstance();
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            pdu.write((value % 10) << 4 | value / 10);
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(data.length);
        pdu.write(data, 0, data.length);
        return pdu.toByteArray();
    }
}

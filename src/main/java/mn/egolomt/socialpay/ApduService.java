package mn.egolomt.socialpay;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.valdenix.hcesdk.api.CDCVMResult;
import com.valdenix.hcesdk.api.CVMType;
import com.valdenix.hcesdk.api.CVMVerifyingEntity;
import com.valdenix.hcesdk.api.service.HceApiService;
import com.valdenix.hcesdk.exception.ApduProcessingException;
import com.valdenix.hcesdk.exception.DBNotInitialisedException;
import com.valdenix.hcesdk.exception.NoActiveCardException;
import com.valdenix.hcesdk.exception.NoMoreTokenException;

import java.sql.SQLException;

public class ApduService extends HostApduService {
    /*
     * Status word 6984 returned when no response could be produced
     */
    public static final byte[] SW1SW2_6984 = {(byte) 0x69, (byte) 0x84};


    @Override
    public void onCreate() {
        super.onCreate();

    }

    /*
     * This method will be called when a card reader sends a command APDU to the device HCE applet.
     * Returns the SDK's response, or status word 6984 if processing failed.
     * */
    @Override

    public byte[] processCommandApdu(byte[] bytes, Bundle bundle) {
        byte[] value = null;

        // The cardholder counts as verified only when the device has a screen lock and is unlocked.
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        CDCVMResult state = new CDCVMResult(keyguard.isDeviceSecure() && !keyguard.isKeyguardLocked(),
                CVMType.PASSCODE, CVMVerifyingEntity.MOBILE_APPLICATION);

        try {
            value = HceApiService.getInstance().processApdu(bytes, state);
        } catch (DBNotInitialisedException e) {
            Log.d("DB_ERR", "DB is not initialised");
        } catch (ApduProcessingException e) {
            Log.d("APDU_ERR", "APDU Processing Exception");
        } catch (SQLException e) {
            Log.d("SQL_ERR", "SQL Exception");
        } catch (NoActiveCardException e) {
            Log.d("NO_CARD_ERR", "No active card exception");
            sendNotif(3);
        } catch (NoMoreTokenException e) {
            Log.d("NO_TOKEN_ERR", "No more token exception");
            sendNotif(2);
        }
        if (value != null) {
            // Only the answer to GET PROCESSING OPTIONS completes the transaction.
            if (bytes[1] == (byte) 0xA8) {
                sendNotif(1);
            }
            return value;
        }
        return SW1SW2_6984;
    }

    /*
     * This method will be called when a the card reader finished reading from the device.
     * The argument is reason code for the de-activation
     * */
    @Override
    public void onDeactivated(int reason) {
        HceApiService.getInstance().deactivate(reason);
    }

    /*
     * This method will be called when a the card is processed successful or failed
     * */
    private void sendNotif(int state) {
        NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
        // Oreo notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "HCE NOTIFICATION";
            String channelName = "HCE NEW CHANNEL";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights( true );
            notificationChannel.enableVibration( true );
            notificationChannel.setLightColor( Color.RED );
            notificationManager.createNotificationChannel( notificationChannel );
        }

        Notification.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "HCE NOTIFICATION";
            switch (state) {
                case 1:
                    notificationBuilder = new Notification.Builder( this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.white_round)
                            .setContentTitle("NFC")
                            .setContentText("NFC Гүйлгээ амжилттай хийгдлээ")
                            .setAutoCancel( true );
                    break;
                case 2:
                    notificationBuilder = new Notification.Builder( this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon( R.mipmap.white_round)
                            .setContentTitle("NFC")
                            .setContentText("Таны идэвхтэй токен дууссан байна. Картын дэлгэрэнгүй рүү орж токен дахин авна уу.")
                            .setAutoCancel(true);
                    break;
                case 3:
                    notificationBuilder = new Notification.Builder( this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.white_round)
                            .setContentTitle("NFC")
                            .setContentText("Та NFC картаа идэвхжүүлнэ үү.")
                            .setAutoCancel( true );
                    break;
            }
        }
        if (notificationBuilder != null) {
            notificationManager.notify(1, notificationBuilder.build());
        }
    }
}

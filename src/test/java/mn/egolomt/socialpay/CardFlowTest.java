/*
 * Drives the card wallet end to end on Robolectric. HceModule methods are called as JavaScript
 * would call them, through Modules.call and RecordingPromise, and the ApduService is fed reader
 * commands. The SDK's OTP, replenish, upload and download tasks run against a local MppServer.
 * Each test gets a fresh MppServer in start() and closes it in stop(), which also clears the two
 * SDK singleton settings that one test changes. Most tests call provision() first; pay() then
 * spends one key per call, and run() waits for a task and idles the main looper before its
 * callback results are read.
 */
package mn.egolomt.socialpay;

import static mn.egolomt.socialpay.Modules.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import b.CardDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdenix.hcesdk.api.IssuerTransaction;
import com.valdenix.hcesdk.api.OtpData;
import com.valdenix.hcesdk.api.TokenState;
import com.valdenix.hcesdk.api.service.ConfigService;
import com.valdenix.hcesdk.api.service.HceApiService;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.mpp.tasks.OtpTask;
import com.valdenix.hcesdk.mpp.tasks.ReplenishTokenLUKTask;
import com.valdenix.hcesdk.mpp.tasks.TransactionDownloadTask;
import com.valdenix.hcesdk.mpp.tasks.TransactionUploadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import d.Codec;
import mn.egolomt.socialpay.stubs.MppServer;

/** The card wallet through HceModule, payments through ApduService and the MPP tasks. */
@RunWith(RobolectricTestRunner.class)
public class CardFlowTest {
    static final String PAN = "4000001234567899";
    MppServer mpp;
    HceModule hce;
    ApduService reader;

    @Before
    public void start() throws Exception {
        // A new server per test, so its key counters, uploads and notifications start empty; it
        // binds the mpp.url address, so stop() must close it before the next test can bind again.
        mpp = new MppServer(Keys.getSynKey());
        // Looked up by name as the JavaScript bridge would; an unknown name gives null here and
        // fails only at the first call.
        hce = (HceModule) Modules.find("HceModule");
        // setupService creates the service and runs onCreate, as the system would before a
        // reader's first command.
        reader = Robolectric.setupService(ApduService.class);
    }

    @After
    public void stop() {
        mpp.close();
        // The SDK services are singletons that outlive a test, so the settings made in
        // indirectModeAndMissingAnswersGoThroughTheCallback are undone here even when that test
        // fails.
        HceApiService.getInstance().setMppCallback(null);
        ConfigService.getInstance().setSimulateHostNoResponse(false);
    }

    /**
     * Resolves "SUCCESS" or "FAILED", or gives "rejected " and a code: initHce yields the device's
     * SDK properties, the server's back end encrypts a card for them with the given number of
     * keys, and provisionNewCard receives that ciphertext.
     */
    String provision(int keys) {
        String properties = (String) call(hce::initHce);
        return (String) call(p -> hce.provisionNewCard(mpp.encryptCard(properties, PAN, keys), PAN, p));
    }

    String tokenID() throws Exception {
        // Reads the SDK's default token, so tests call it only after provision().
        return HceApiService.getInstance().getDefaultToken().getTokenID();
    }

    /** A reader's payment: the response to GET PROCESSING OPTIONS, in hex. */
    String pay(String amount) {
        // The two selects must come first: without them the GPO is answered 6984, as
        // suspendedCardAndUnknownCommandsGet6984 shows.
        reader.processCommandApdu(Codec.decode("00A404000E325041592E5359532E444446303100"), null);
        reader.processCommandApdu(Codec.decode("00A4040007A000000003101000"), null);
        // pdolData is 56 hex digits, 28 bytes (0x1C), and with the two bytes before it 30 bytes
        // (0x1E), matching the 831C and 1E in the command; amount must stay 12 digits for both
        // lengths to hold.
        String pdolData = "36000000" + amount + "000000000000" + "0496" + "0496" + "261217" + "00" + "1A2B3C4D";
        String gpo = Codec.encode(reader.processCommandApdu(Codec.decode("80A80000" + "1E" + "831C" + pdolData + "00"), null));
        // Ends the exchange as a lost NFC link would (0 is
        // HostApduService.DEACTIVATION_LINK_LOSS), so the next pay() starts over with the selects.
        reader.onDeactivated(0);
        return gpo;
    }

    String notificationText() {
        NotificationManager manager = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws when nothing was posted, which is why the select-only check uses isEmpty
        // instead.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    static <T> T run(AsyncTask<Void, Void, T> task) throws Exception {
        // get() waits for doInBackground's result, but onPostExecute, which calls the
        // StatusCallback, is posted to the main looper; idling it makes the recorded results
        // visible to the asserts.
        T result = task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * The failure message is dropped and the string "failure" stored, so a list mixes success data
     * and that marker in call order.
     */
    static <S> StatusCallback<S, String> record(List<Object> results) {
        return new StatusCallback<S, String>() {
            @Override public void success(S data) { results.add(data); }
            @Override public void failure(String data) { results.add("failure"); }
        };
    }

    @Test
    public void checkHceAvailabilityAnswersWhatThePackageManagerSays() {
        // Robolectric's package manager reports no host card emulation feature until the test sets
        // it.
        assertEquals(false, call(hce::checkHceAvailability));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        assertEquals(true, call(hce::checkHceAvailability));
    }

    @Test
    public void walletProvisionsReplenishesAndSuspends() throws Exception {
        // Three keys in, three active tokens out; counts are resolved as strings.
        assertEquals("SUCCESS", provision(3));
        assertEquals("3", call(hce::getActiveTokens));
        String secret = (String) call(hce::getLukSecret);
        assertFalse(secret.isEmpty());
        RecordingPromise replenished = new RecordingPromise();
        // keyList unwraps the DEK from the LUK secret and sends 7 keys under it, so the count goes
        // from 3 to 10 and the secret then resolves empty.
        hce.replenishTokenLuk(mpp.keyList(secret, tokenID(), 7), replenished);
        assertEquals("SUCCESS", replenished.resolved);
        assertEquals("10", call(hce::getActiveTokens));
        assertEquals("", call(hce::getLukSecret));
        // The same promise is reused, so the FAILED check also shows the earlier SUCCESS was
        // overwritten; non-JSON and a key entry with no fields both resolve FAILED, not a
        // rejection.
        hce.replenishTokenLuk("not json", replenished);
        assertEquals("FAILED", replenished.resolved);
        hce.replenishTokenLuk("{\"tokenKey\":[{}]}", replenished = new RecordingPromise());
        assertEquals("FAILED", replenished.resolved);

        // Suspending turns hasNfcCard false and stores SUSPENDED in CardDatabase; activateToken
        // restores both.
        assertEquals(true, call(hce::deactivateToken));
        assertEquals(false, call(hce::hasNfcCard));
        assertEquals(TokenState.SUSPENDED, CardDatabase.getInstance().getCardData(tokenID()).getTokenState());
        assertEquals(true, call(hce::activateToken));
        assertEquals(true, call(hce::hasNfcCard));
    }

    @Test
    public void tokenThatDoesNotDecryptFails() throws Exception {
        call(hce::initHce);
        // A Base64 value that encryptCard did not produce: provisioning resolves FAILED and leaves
        // no card, so the getters reject with NO_CARD.
        assertEquals("FAILED", call(p -> hce.provisionNewCard("bm90IGEgY2FyZA==", PAN, p)));
        assertEquals(false, call(hce::hasNfcCard));
        assertEquals("rejected NO_CARD", call(hce::getLukSecret));
        assertEquals("rejected NO_CARD", call(hce::getActiveTokens));
        RecordingPromise replenished = new RecordingPromise();
        // With no card, an empty key list resolves FAILED rather than rejecting.
        hce.replenishTokenLuk("{\"tokenKey\":[]}", replenished);
        assertEquals("FAILED", replenished.resolved);
    }

    @Test
    public void paymentsSpendOneKeyEachUntilNoneIsLeft() throws Exception {
        provision(2);
        // A select alone is not a payment and posts no notification.
        reader.processCommandApdu(Codec.decode("00A404000E325041592E5359532E444446303100"), null);
        NotificationManager manager = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        KeyguardManager keyguard = (KeyguardManager) reader.getSystemService(Context.KEYGUARD_SERVICE);
        // The first payment runs on a secure, unlocked device and the second with the keyguard
        // locked, which is what turns the value after 9F6C02 from 0080 into 0000.
        shadowOf(keyguard).setIsDeviceSecure(true);
        String first = pay("000000001500");
        shadowOf(keyguard).setKeyguardLocked(true);
        String second = pay("000000002500");
        assertTrue(first, first.startsWith("77") && first.endsWith("9000"));
        assertTrue(first.contains("9F2701809F2608"));
        // Everything from the 9F2608 tag on must differ between the two payments, since each
        // spends a different key.
        assertNotEquals(first.substring(first.indexOf("9F2608")), second.substring(second.indexOf("9F2608")));
        assertTrue(first.contains("9F6C020080"));
        assertTrue(second.contains("9F6C020000"));
        // Two keys, two payments: none left, both kept in the history, and the success text shown.
        assertEquals("0", call(hce::getActiveTokens));
        assertEquals(2, CardDatabase.getInstance().getTransactionHistory().size());
        assertEquals("NFC Гүйлгээ амжилттай хийгдлээ", notificationText());

        // With no keys left the payment gets 6984 and the notification switches to the text saying
        // the active tokens are used up.
        assertEquals("6984", pay("000000001000"));
        assertTrue(notificationText().startsWith("Таны идэвхтэй токен дууссан"));
    }

    @Test
    public void suspendedCardAndUnknownCommandsGet6984() {
        provision(2);
        // Commands not preceded by the selects in pay() get 6984.
        assertEquals("6984", Codec.encode(reader.processCommandApdu(Codec.decode("00B2010C00"), null)));
        assertEquals("6984", Codec.encode(reader.processCommandApdu(Codec.decode("80A800000483020000"), null)));
        call(hce::deactivateToken);
        // A suspended card refuses the payment and asks by notification for the card to be
        // activated; the count staying at 2 shows that a refused payment spends no key.
        assertEquals("6984", pay("000000001000"));
        assertEquals("Та NFC картаа идэвхжүүлнэ үү.", notificationText());
        assertEquals("2", call(hce::getActiveTokens));
    }

    @Test
    public void otpRetriesExpiredLoginsThenGivesUp() throws Exception {
        // The server answers the next 2 secure messages with 81 and drops the session; the task
        // logs in again and succeeds on its third try.
        mpp.expireLogins = 2;
        OtpData otp = run(new OtpTask("E-1", "SMS", record(new ArrayList<>())));
        assertEquals("E-1", otp.getEnrollID());
        assertEquals("6", otp.getIdvLength());

        // With 10 expiries the task gives up: the counter ends at 6, so it made 4 attempts (10 −
        // 6) before reporting failure and returning null.
        mpp.expireLogins = 10;
        List<Object> results = new ArrayList<>();
        assertNull(run(new OtpTask("E-2", "SMS", record(results))));
        assertEquals("failure", results.get(0));
        assertEquals(6, mpp.expireLogins);
    }

    @Test
    public void replenishStoresKeysAndNotifiesTheMpp() throws Exception {
        provision(3);
        List<Object> results = new ArrayList<>();
        List<String> notified = new ArrayList<>();
        // Records token ID plus new state for each status change the SDK reports.
        HceApiService.getInstance().setCardStatusNotifier((id, oldState, newState) -> notified.add(id + newState));
        // The task returns the number of keys added, 7, taking 3 to 10, and reports ACTIVE for the
        // token.
        assertEquals(Integer.valueOf(7), run(new ReplenishTokenLUKTask(tokenID(), record(results))));
        assertEquals("10", call(hce::getActiveTokens));
        assertEquals(7, results.get(0));
        assertEquals(tokenID() + "ACTIVE", notified.get(0));
        // The replenish notification can reach the server after run() returns, so the test polls
        // for its status.
        waitFor(mpp.notifications, "00");

        // One payment spends a key, 10 to 9, before a refused replenish that must leave the count
        // there and notify status 99.
        pay("000000001000");
        mpp.refuseReplenish = true;
        assertNull(run(new ReplenishTokenLUKTask(tokenID(), record(results))));
        assertEquals("failure", results.get(1));
        waitFor(mpp.notifications, "99");
        assertEquals("9", call(hce::getActiveTokens));
        // A null token ID also returns null, and the fresh list shows exactly one callback for it.
        assertNull(run(new ReplenishTokenLUKTask(null, record(results = new ArrayList<>()))));
        assertEquals(1, results.size());
    }

    @Test
    public void uploadedPaymentComesBackWithTheMaskedPan() throws Exception {
        provision(2);
        pay("000000004200");
        List<Object> results = new ArrayList<>();
        // One payment is uploaded; the server keeps the message, and the local history is empty
        // afterwards.
        assertEquals(Integer.valueOf(1), run(new TransactionUploadTask(record(results))));
        assertEquals("000000004200", mpp.uploads.get(0).get("amount").getAsString());
        assertTrue(CardDatabase.getInstance().getTransactionHistory().isEmpty());
        IssuerTransaction transaction = run(new TransactionDownloadTask(tokenID(), record(results)));
        assertEquals("000000004200", transaction.getTransAmount());
        // encryptCard masks the PAN as its first six and last four digits: 4000001234567899 gives
        // 400000******7899.
        assertEquals("400000******7899", transaction.getMaskedRealPan());
    }

    @Test
    public void indirectModeAndMissingAnswersGoThroughTheCallback() throws Exception {
        // With a callback set, the SDK hands each MPP request to it as JSON instead of the HTTP
        // server; echoing the request with respCode 00 lets the OTP task read its own enrolID
        // back.
        HceApiService.getInstance().setMppCallback(request -> {
            JsonObject otp = JsonParser.parseString(request).getAsJsonObject();
            otp.addProperty("respCode", "00");
            return otp.toString();
        });
        assertEquals("E-3", run(new OtpTask("E-3", "SMS", record(new ArrayList<>()))).getEnrollID());
        // A 05 answer fails the task with null.
        HceApiService.getInstance().setMppCallback(request -> "{\"respCode\":\"05\"}");
        assertNull(run(new OtpTask("E-4", "SMS", record(new ArrayList<>()))));

        HceApiService.getInstance().setMppCallback(null);
        // No callback and a simulated silent host also fail with null; stop() resets both
        // settings.
        ConfigService.getInstance().setSimulateHostNoResponse(true);
        assertNull(run(new OtpTask("E-5", "SMS", record(new ArrayList<>()))));
    }

    static void waitFor(List<String> list, String value) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, about 5 seconds, then fails with the list's
        // contents in the message.
        for (int i = 0; i < 100 && !list.contains(value); i++) {
            Thread.sleep(50);
        }
        assertTrue(list + " lacks " + value, list.contains(value));
    }
}

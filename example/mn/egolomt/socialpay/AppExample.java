/*
 * Drives the app end to end in one JUnit method. It launches MainActivity, looks up the HCE and
 * OCR native modules by name, and calls their methods the way JavaScript would, printing every
 * result. The HCE calls run inside a try-with-resources MppServer, and their order matters:
 * initHce's result feeds provisionNewCard, and getLukSecret's result plus the default token ID
 * feed replenishTokenLuk. The SDK's background tasks then run through run(), and the OCR calls
 * follow once the MppServer is closed.
 */
package mn.egolomt.socialpay;

import static mn.egolomt.socialpay.Modules.call;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.react.ReactRootView;
import com.valdenix.hcesdk.api.service.HceApiService;
import com.valdenix.hcesdk.callback.StatusCallback;
import com.valdenix.hcesdk.mpp.tasks.OtpTask;
import com.valdenix.hcesdk.mpp.tasks.ReplenishTokenLUKTask;
import com.valdenix.hcesdk.mpp.tasks.TransactionDownloadTask;
import com.valdenix.hcesdk.mpp.tasks.TransactionUploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import d.Codec;
import dev.cyvalor.rnocr.OcrModule;
import mn.egolomt.socialpay.stubs.MppServer;

/**
 * Starts the app under Robolectric and plays JavaScript's part: the modules by name, their
 * methods as JavaScript calls them, the issuer back end and the MPP played by the stand-in.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppExample {
    /**
     * The same PAN goes both into mpp.encryptCard and into provisionNewCard, so the card the
     * module stores matches the number it is told about.
     */
    static final String PAN = "4000001234567899";

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its start-up lifecycle, so the React root view and
        // any dialog exist by the next line.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the first child of the content view and casts it; a ClassCastException here means
        // the activity's content is not a ReactRootView.
        ReactRootView root = (ReactRootView) ((android.view.ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity " + app.get().getLifecycle().getCurrentState() + ", root view for "
                + root.getJSModuleName() + ", UI manager type " + root.getUIManagerType() + " (not Fabric), night mode "
                + (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO ? "NO" : "other")
                + ", splash shown " + ShadowDialog.getLatestDialog().isShowing());

        HceModule hce = (HceModule) Modules.find("HceModule");
        OcrModule ocr = (OcrModule) Modules.find("Ocr");
        System.out.println("found modules " + hce.getName() + ", " + ocr.getName());
        // MppServer is closed when this block ends, which comes before the OCR calls.
        try (MppServer mpp = new MppServer(Keys.getSynKey())) {
            print("checkHceAvailability", call(hce::checkHceAvailability));
            print("getAndroidID", call(hce::getAndroidID));
            String properties = (String) print("initHce", call(hce::initHce));
            // The Base64 properties string from initHce is encrypted together with the PAN by
            // mpp.encryptCard, and the result is what provisionNewCard receives.
            print("provisionNewCard", call(p -> hce.provisionNewCard(mpp.encryptCard(properties, PAN, 3), PAN, p)));
            print("getActiveTokens", call(hce::getActiveTokens));
            String secret = (String) print("getLukSecret", call(hce::getLukSecret));
            // Read straight from the SDK rather than through the module. It needs a default card,
            // otherwise getDefaultToken throws NoCardException.
            String tokenID = HceApiService.getInstance().getDefaultToken().getTokenID();
            RecordingPromise replenished = new RecordingPromise();
            // Uses an explicit RecordingPromise instead of call, and its resolved field is read
            // right after this call returns.
            hce.replenishTokenLuk(mpp.keyList(secret, tokenID, 4), replenished);
            print("replenishTokenLuk", replenished.resolved);
            print("getActiveTokens", call(hce::getActiveTokens));
            print("hasNfcCard", call(hce::hasNfcCard));
            print("deactivateToken", call(hce::deactivateToken));
            print("hasNfcCard", call(hce::hasNfcCard));
            // Runs before the reader commands, because HceApiService.processApdu refuses a default
            // card that is not ACTIVE.
            print("activateToken", call(hce::activateToken));

            // setupService creates the service and runs its onCreate before any command is sent to
            // it.
            ApduService reader = Robolectric.setupService(ApduService.class);
            for (String apdu : new String[]{"00A404000E325041592E5359532E444446303100", "00A4040007A000000003101000",
                    "80A800001E831C36000000000000001500000000000000049604962612170012345678" + "00"}) {
                // Each command is hex-decoded, answered with a null second argument, and its
                // answer re-encoded to hex. Only the first 8 hex digits, the 4 header bytes, label
                // the printed line.
                print("reader " + apdu.substring(0, 8), Codec.encode(reader.processCommandApdu(Codec.decode(apdu), null)));
            }
            print("getActiveTokens", call(hce::getActiveTokens));

            print("OtpTask", run(new OtpTask("ENROL-1", "SMS", printer("OtpTask"))).getIdvLength() + " digits");
            print("ReplenishTokenLUKTask", run(new ReplenishTokenLUKTask(tokenID, printer("ReplenishTokenLUKTask"))));
            print("getActiveTokens", call(hce::getActiveTokens));
            print("TransactionUploadTask", run(new TransactionUploadTask(printer("TransactionUploadTask"))));
            print("TransactionDownloadTask", run(new TransactionDownloadTask(tokenID, printer("TransactionDownloadTask")))
                    .getMaskedRealPan());
        }

        // Resolved against the working directory, so the run must start where src/test/data
        // exists.
        String image = Paths.get("src/test/data/card.png").toAbsolutePath().toString();
        print("Ocr.ping", ocr.ping());
        print("Ocr.detectFromPath", call(p -> ocr.detectFromPath(image, p)));
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(image)));
        print("Ocr.detectFromBase64", call(p -> ocr.detectFromBase64(base64, p)));
        // A path that does not exist, so the module's failure outcome gets printed too.
        print("Ocr.detectFromPath missing", call(p -> ocr.detectFromPath("/no/such.png", p)));
        app.close();
    }

    /**
     * Returns its argument unchanged, so a result can be logged and reused in one expression.
     */
    static Object print(String what, Object result) {
        System.out.println(what + " -> " + result);
        return result;
    }

    /**
     * get() blocks until the task's background result is ready. Idling the main looper then runs
     * work posted to it, such as the task's callbacks, before run returns.
     */
    static <T> T run(AsyncTask<Void, Void, T> task) throws Exception {
        T result = task.execute().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Both outcomes print with the task's name as a prefix, so callback output lines up with the
     * value run returns.
     */
    static <S> StatusCallback<S, String> printer(String task) {
        return new StatusCallback<S, String>() {
            @Override public void success(S data) { print(task + " success", data); }
            @Override public void failure(String data) { print(task + " failure", data); }
        };
    }
}

/*
 * Calls the Ocr module, found through the Application's packages, on a test image by path and by
 * Base64, and checks the outcome as JavaScript would read it. Native graphics mode lets
 * Robolectric decode the real pixels.
 */
package mn.egolomt.socialpay;

import static mn.egolomt.socialpay.Modules.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import dev.cyvalor.rnocr.OcrModule;

/** The "Ocr" module as JavaScript calls it, on an image of the words CARD 4242 (360x90). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
    /**
     * Resolved against the working directory, so the tests must run from the module folder.
     */
    static final String IMAGE = Paths.get("src/test/data/card.png").toAbsolutePath().toString();

    /**
     * The first detected line must carry the text and a box of eight integers, read as four x,y
     * points: even indexes within the 360 width, odd ones within the 90 height.
     */
    static void assertFindsTheWords(Object result) {
        ReadableMap line = ((ReadableArray) result).getMap(0);
        assertEquals("CARD 4242", line.getString("text"));
        ReadableArray box = line.getArray("box");
        assertEquals(8, box.size());
        for (int i = 0; i < 8; i++) {
            assertTrue(box.getInt(i) >= 0 && box.getInt(i) <= (i % 2 == 0 ? 360 : 90));
        }
    }

    @Test
    public void pingAndDetectFindTheWordsInThePixels() throws Exception {
        OcrModule ocr = (OcrModule) Modules.find("Ocr");
        assertTrue(ocr.ping().startsWith("pong"));
        assertFindsTheWords(call(p -> ocr.detectFromPath("file://" + IMAGE, p)));
        String base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(IMAGE)));
        assertFindsTheWords(call(p -> ocr.detectFromBase64(base64, p)));
    }

    @Test
    public void missingOrUndecodableImagesRejectWithCode1() {
        OcrModule ocr = (OcrModule) Modules.find("Ocr");
        // A path with no file and Base64 that is not an image both reject with code 1.
        assertEquals("rejected 1", call(p -> ocr.detectFromPath("/no/such/image.png", p)));
        assertEquals("rejected 1", call(p -> ocr.detectFromBase64("AAAA", p)));
    }
}

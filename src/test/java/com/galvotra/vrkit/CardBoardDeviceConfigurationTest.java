/*
 * Exercises CardBoardDeviceConfiguration, the shared singleton that holds a viewer's lens
 * parameters. The tests cover decoding a base64 payload, saving it under the Cardboard folder,
 * reading it back, and passing it to the player when playback starts. Before each test, the setup
 * records which of the folder and files are missing. Afterwards only those are deleted, and the
 * configuration is reloaded so that its state does not carry into the next test.
 */
package com.galvotra.vrkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.pelvetro.vr__363_view__video.demo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The viewer's parameters under /sdcard/Cardboard/, the host's own path here; the test removes what it made. */
@RunWith(RobolectricTestRunner.class)
public class CardBoardDeviceConfigurationTest {
    private static final File DIR = new File("/sdcard/Cardboard");
    private static final File SAVED = new File(DIR, "galvotra_device_params");
    private static final File CURRENT = new File(DIR, "current_device_params");
    private final List<File> made = new ArrayList<>();
    private final CardBoardDeviceConfiguration configuration = CardBoardDeviceConfiguration.getInstance();

    @Before
    public void makeTheCardboardFolder() {
        for (File file : new File[] {DIR.getParentFile(), DIR, SAVED, CURRENT}) {
            if (!file.exists()) {
                // Inserting at the front reverses the order, so the list ends up as current,
                // saved, Cardboard, then its parent, and each folder is emptied before it is
                // deleted.
                made.add(0, file);
            }
        }
        // The existence checks run before this, so a folder created here counts as made.
        DIR.mkdirs();
    }

    @After
    public void removeWhatWasMade() {
        for (File file : made) {
            file.delete();
        }
        // Reloads from what is left on disk, so the singleton does not keep this test's params.
        configuration.updateFromLocalFile();
    }

    private static byte[] viewer(float screenToLens, float interLens) {
        return CardBoardDevice.DeviceParams.newBuilder().setScreenToLensDistance(screenToLens).setInterLensDistance(interLens).build().toByteArray();
    }

    @Test
    public void aViewersPayloadIsSavedReadBackAndSentToThePlayerOnStart() throws Exception {
        byte[] payload = viewer(0.039f, 0.06f);
        // The URL-safe alphabet without padding must decode; further down, the standard alphabet
        // with padding must decode too.
        configuration.updateFromBase64Uri(Base64.getUrlEncoder().withoutPadding().encodeToString(payload));
        assertEquals(0.06f, configuration.getDeviceParams().getInterLensDistance(), 0f);
        byte[] saved = Files.readAllBytes(SAVED.toPath());
        // The saved file must start with seven zero bytes and hold the payload from byte 8 on;
        // byte 7 is not checked.
        assertArrayEquals(new byte[7], Arrays.copyOf(saved, 7));
        assertArrayEquals(payload, Arrays.copyOfRange(saved, 8, saved.length));

        // Runs only when no current_device_params existed before the test. With the saved file
        // gone, reading falls back to that file and gives 0.064, and the payload is then saved
        // again.
        if (made.contains(CURRENT)) {
            SAVED.delete();
            try (FileOutputStream current = new FileOutputStream(CURRENT)) {
                current.write(new byte[7]);
                CardBoardDevice.DeviceParams.parseFrom(viewer(0.039f, 0.064f)).writeDelimitedTo(current);
            }
            configuration.updateFromLocalFile();
            assertEquals(0.064f, configuration.getDeviceParams().getInterLensDistance(), 0f);
            configuration.updateFromBase64Uri(Base64.getEncoder().encodeToString(payload));
        }
        configuration.updateFromLocalFile();
        assertEquals(0.039f, configuration.getDeviceParams().getScreenToLensDistance(), 0f);

        // Builds the demo activity and lets its main looper run. It then fakes the page's started
        // message and checks that the player's WebView was sent the two lens distances from the
        // saved params.
        demo activity = Robolectric.buildActivity(demo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        VRPlayerSupportFragment player = (VRPlayerSupportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vrplayer_fragment);
        player.receiveMessage("started", "null");
        WebView webView = player.getView().findViewById(R.id.webView);
        assertEquals(Page.messages("stereoSeparation", "0.06", "stereoFocalLength", "0.039"), Page.sent(webView));
    }

    @Test
    public void aPayloadThatDoesNotDecodeLeavesNoParams() {
        configuration.updateFromBase64Uri(Base64.getEncoder().encodeToString(viewer(0.042f, 0.06f)));
        // A payload that fails to decode leaves no params at all, not the ones from the good
        // payload before it.
        configuration.updateFromBase64Uri("not*base64");
        assertNull(configuration.getDeviceParams());
    }
}

/*
 * Runs the speech service through init, voice listing, one full Speak and CleanUp, then runs a web
 * texture through load, frame capture, hash, copy, data read, touch, a user-agent request and
 * destroy. Results are printed to standard output as each step finishes. Both halves share one
 * activity, set on UnityPlayer before either starts. The closing loop prints every message sent to
 * Unity during the run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.obreto.dislectek_tts.TTSService;
import com.obreto.dislectek_tts.TTSUnityDelegate;
import com.unity3d.player.UnityPlayer;
import com.zenmetra.webview.ZenmetraWebTexture;
import com.zenmetra.webview.ZenmetraWebUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: plays Unity's part for both plug-ins on a Robolectric device and prints what Unity
 * would get back. Input comes from -Dtext, -Dsplit (index or regex), -Dhtml or -Durl, -Dcolour.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        String text = System.getProperty("text", "Hello there. How are you? Goodbye!");
        // Any split value other than "regex", including none at all, selects the index splitter.
        boolean useIndexSplit = !"regex".equals(System.getProperty("split", "index"));
        // When no URL is given, the HTML text is loaded instead, which defaults to empty.
        String url = System.getProperty("url");
        String html = System.getProperty("html", "");
        String colour = System.getProperty("colour", "255,255,255");

        Activity activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;

        // The device's part: two installed voices, and an engine that starts.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-voice", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-us-voice", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        TTSService tts = new TTSService();
        tts.Init(activity, new TTSUnityDelegate() {
            public void OnInit() { System.out.println("OnInit"); }
            public void OnError() { System.out.println("OnError"); }
        }, useIndexSplit);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is fired by hand with SUCCESS, so the service reports OnInit and can
        // list its voices.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        System.out.println("voices: " + tts.AvailableVoiceCount());
        for (int i = 0; i < tts.AvailableVoiceCount(); i++) {
            System.out.println("voice " + i + ": " + tts.GetVoiceNameAtIndex(i));
        }
        tts.Speak(text);
        // Idling lets each sentence finish and the next be spoken, so the list holds every
        // sentence.
        shadowOf(Looper.getMainLooper()).idle();
        for (String sentence : engine.getSpokenTextList()) {
            System.out.println("spoken: " + sentence);
        }
        System.out.println("IsSpeaking: " + tts.IsSpeaking());
        tts.CleanUp();

        // The view and the bitmap are both 64x48, so GetData yields 64*48*4 = 12288 bytes.
        ZenmetraWebTexture texture = new ZenmetraWebTexture("guid-1", 0, 0, 64, 48, 64, 48, 1, colour);
        if (url != null) {
            texture.LoadURL(url);
        } else {
            texture.LoadHtml(html);
        }
        // Up to ten rounds of idling and capturing, stopping early once freshBitmap is set; a
        // frame of only the background colour leaves contentHasLoaded false.
        for (int i = 0; i < 10 && !texture.freshBitmap; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            texture.CopyWebpage();
        }
        System.out.println("content seen: " + texture.contentHasLoaded);
        texture.calculateHash("WebManager");
        texture.copybitmap();
        System.out.println("bitmapCopied: " + texture.bitmapCopied + ", framesCopied: " + texture.framesCopied);
        byte[] data = texture.GetData();
        // Masking with 0xff prints each byte as 0 to 255 instead of a signed value.
        System.out.println("GetData: " + data.length + " bytes, first pixel's bytes " + (data[0] & 0xff) + ","
                + (data[1] & 0xff) + "," + (data[2] & 0xff) + "," + (data[3] & 0xff));
        texture.touch(0.5f, 0.5f);
        ZenmetraWebUtils.RequestUserAgent("WebManager", "OnUserAgent");
        texture.destroy();

        // Every message sent to Unity is printed here, including the hash from calculateHash and
        // the user agent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}

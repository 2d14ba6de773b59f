package com.example.flysdktest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dratafen.dalmeliaOculus.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;

/** Unity's speech calls on FlySdkManager, with the app launched and the speech SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlySdkManagerTest {

    private static final String[] WORDS = { "iflytek.stand-in.words", "iflytek.stand-in.words.zh_cn", "iflytek.stand-in.words.en_us",
            "iflytek.stand-in.translation" };
    @Before
    public void launchAndInit() {
        FlySdkManager.Init(AppHost.launch().get(), "stand-in");
    }

    @After
    public void tearDown() {
        FlySdkManager.StopRecognize();
        FlySdkManager.StopAudio();
        FlySdkManager.SetCombineSpeed(50);
        FlySdkManager.SetTranslateStatus(0);
        FlySdkManager.SetRecognizeLanguage(0);
        for (String key : WORDS) {
            System.clearProperty(key);
        }
        TCPAsyncTask.getAsyncTask().close();
    }

    @Test
    public void composeWritesWavThatUnityTimesPlaysAndStops() throws Exception {
        FlySdkManager.StartCompose("hello world");
        // Unity gets the length 3.0 for "hello world", the same value GetAudioTime returns, and
        // the file starts with the RIFF tag of a WAV file.
        assertEquals("root.onSpeechSuccess(3.0)", unity("onSpeechSuccess"));
        byte[] riff = new byte[4];
        try (FileInputStream in = new FileInputStream(new File(FlySdkManager.GetWavPath()))) {
            assertEquals(4, in.read(riff));
        }
        assertEquals("RIFF", new String(riff, UTF_8));
        assertEquals("3.0", FlySdkManager.GetAudioTime());

        FlySdkManager.PlayVoice();
        // The player is read from the private static field audio; under the media player shadow
        // its duration is 2500 ms, not the reported 3.0 s.
        MediaPlayer player = ReflectionHelpers.getStaticField(FlySdkManager.class, "audio");
        assertTrue(player.isPlaying());
        assertEquals(2500, player.getDuration());
        FlySdkManager.StopAudio();
        // StopAudio releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void dictationSendsWordsInChosenLanguageOrTheirTranslation() {
        System.setProperty("iflytek.stand-in.words.zh_cn", "你好 世界");
        System.setProperty("iflytek.stand-in.words.en_us", "hello robot");
        // In language 0 the zh_cn words arrive with the blank removed, "你好 世界" becoming "你好世界"; in
        // language 1 the en_us words keep theirs.
        assertEquals("root.onSpeechRecognizeSuccess(你好世界)", dictate());

        FlySdkManager.SetRecognizeLanguage(1);
        assertEquals("root.onSpeechRecognizeSuccess(hello robot)", dictate());

        FlySdkManager.SetRecognizeLanguage(0);
        // With translation on, the translation property is sent in place of the recognised words.
        FlySdkManager.SetTranslateStatus(1);
        System.setProperty("iflytek.stand-in.translation", "hello world");
        assertEquals("root.onSpeechRecognizeSuccess(hello world)", dictate());
    }

    @Test
    public void combineSpeedChangesLengthOfSpeech() {
        // Speed 100 shortens the speech from 3.0 to 2.0 s; the file is 1250 * 32 + 44 = 40044
        // bytes, 44 being the WAV header.
        FlySdkManager.SetCombineSpeed(100);
        FlySdkManager.StartCompose("hello world");
        assertEquals("root.onSpeechSuccess(2.0)", unity("onSpeechSuccess"));
        assertEquals(1250 * 32 + 44, new File(FlySdkManager.GetWavPath()).length());
    }

    @Test
    public void emptyTextAndSilenceReportErrors() {
        FlySdkManager.StartCompose("");
        // Empty text yields error 20009, and dictation with no word properties set yields 10118.
        assertEquals("root.onSpeechError(20009)", unity("onSpeechError"));
        assertEquals("root.onSpeechRecognizeError(10118)", dictate());
    }

    /** Unity's RecognizeVoice, the speaker's turn (volume reaches Unity), then StopRecognize. */
    private String dictate() {
        // Cleared so the waits below see only this round's messages.
        AppHost.unityMessages().clear();
        FlySdkManager.RecognizeVoice();
        // The volume callback shows recognition is listening before it is stopped.
        assertNotNull(unity("OnVolumeChanged"));
        FlySdkManager.StopRecognize();
        // Both the success and the error message contain onSpeechRecognize, so either one is
        // returned.
        return unity("onSpeechRecognize");
    }

    private String unity(String method) {
        // Waits up to 5 s for a message containing root. and the method name; returns null on
        // timeout.
        return AppHost.awaitUnity("root." + method, 5000);
    }
}

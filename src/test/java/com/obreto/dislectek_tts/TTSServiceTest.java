package com.obreto.dislectek_tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {
	
	private final List<String> m_calls = new ArrayList<String>();
	private final TTSService m_service = new TTSService();
	
	private TextToSpeech start(boolean useIndexSplit) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		m_service.Init(activity, new TTSUnityDelegate() {
			public void OnInit() { m_calls.add("OnInit"); }
			public void OnError() { m_calls.add("OnError"); }
		}, useIndexSplit);
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}
	
	private ShadowTextToSpeech init(boolean useIndexSplit, int status) {
		ShadowTextToSpeech engine = shadowOf(start(useIndexSplit));
		engine.getOnInitListener().onInit(status);
		return engine;
	}
	
	@Test
	public void engineReadyCallsOnInit() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		assertEquals(Arrays.asList("OnInit"), m_calls);
		assertFalse(engine.isShutdown());
	}
	
	@Test
	public void engineFailureCleansUpThenCallsOnError() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.ERROR);
		assertEquals(Arrays.asList("OnError"), m_calls);
		assertTrue(engine.isShutdown());
	}
	
	@Test
	public void speakWithIndexSplitSpeaksEverySentenceInTurn() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		m_service.Speak("One. Two! Three?\nFour; Five");
		assertTrue(m_service.IsSpeaking());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("One", " Two", " Three", "Four", " Five"), engine.getSpokenTextList());
		assertFalse(m_service.IsSpeaking());
	}
	
	@Test
	public void speakWithRegexSplitSpeaksEverySentenceInTurn() {
		ShadowTextToSpeech engine = init(false, TextToSpeech.SUCCESS);
		m_service.Speak("Wait... What? Yes.");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Wait", " What", " Yes"), engine.getSpokenTextList());
		assertFalse(m_service.IsSpeaking());
	}
	
	@Test
	public void indexSplitDropsEmptyPiecesBetweenAdjacentDelimiters() {
		assertArrayEquals(new String[]{"a", "b", "c"}, new StringSplitter().SplitByIndexOf("a.b!!c", '.', '!'));
	}
	
	@Test
	public void cleanUpShutsTheEngineDown() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		m_service.CleanUp();
		assertTrue(engine.isShutdown());
	}
}

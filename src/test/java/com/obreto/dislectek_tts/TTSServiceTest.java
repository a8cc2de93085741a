/*
 * Robolectric tests that drive TTSService against the shadowed TextToSpeech engine through a
 * delegate that records its callbacks. Each test first calls start, and usually init as well,
 * because the engine only exists after Init and only reports readiness when its init listener is
 * fired by hand. Speech then moves forward either by idling the main looper or by raising onDone
 * on the progress listener directly. Each test checks the spoken-text list and IsSpeaking against
 * the sentences that the splitter produces.
 */
package com.obreto.dislectek_tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TTSServiceTest {
	
	/**
	 * Records the delegate callbacks in order, so tests can assert exactly which ones fired and
	 * how many times.
	 */
	private final List<String> m_calls = new ArrayList<String>();
	private final TTSService m_service = new TTSService();
	
	/**
	 * Returns the engine that Init created, taken as the most recent TextToSpeech instance; its
	 * init listener has not fired yet, so a test can set up the engine before readiness.
	 */
	private TextToSpeech start(boolean useIndexSplit) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		m_service.Init(activity, new TTSUnityDelegate() {
			public void OnInit() { m_calls.add("OnInit"); }
			public void OnError() { m_calls.add("OnError"); }
		}, useIndexSplit);
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}
	
	/**
	 * Fires the engine's init listener with the given status, which is what makes the service call
	 * OnInit or OnError.
	 */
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
		// Splitting on . ! ? newline and ; gives "One", " Two", " Three", "Four", " Five": each
		// delimiter is dropped, any following space is kept, and "Four" has no leading space
		// because the newline was the delimiter. IsSpeaking is true before the looper idles;
		// idling lets each sentence finish so the next one is spoken.
		m_service.Speak("One. Two! Three?\nFour; Five");
		assertTrue(m_service.IsSpeaking());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("One", " Two", " Three", "Four", " Five"), engine.getSpokenTextList());
		assertFalse(m_service.IsSpeaking());
	}
	
	@Test
	public void speakWithRegexSplitSpeaksEverySentenceInTurn() {
		ShadowTextToSpeech engine = init(false, TextToSpeech.SUCCESS);
		// The run of three dots yields no empty pieces, and the final "." leaves no empty piece at
		// the end.
		m_service.Speak("Wait... What? Yes.");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Wait", " What", " Yes"), engine.getSpokenTextList());
		assertFalse(m_service.IsSpeaking());
	}
	
	@Test
	public void indexSplitDropsEmptyPiecesBetweenAdjacentDelimiters() {
		// The "!!" pair would leave an empty piece between its two delimiters; that piece is
		// dropped, so the result is a, b, c.
		assertArrayEquals(new String[]{"a", "b", "c"}, new StringSplitter().SplitByIndexOf("a.b!!c", '.', '!'));
	}
	
	@Test
	public void cleanUpShutsTheEngineDown() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		m_service.CleanUp();
		assertTrue(engine.isShutdown());
	}
	
	private static Voice voice(String name) {
		// Test voices differ only by name: UK locale, normal quality and latency, no network
		// needed, no features.
		return new Voice(name, Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
	}
	
	/**
	 * Reports the current utterance as done, as the engine would after speaking a line, which
	 * makes the service speak its next sentence without idling the looper.
	 */
	private void engineFinishesLine(ShadowTextToSpeech engine) {
		engine.getUtteranceProgressListener().onDone("test_id");
	}
	
	@Test
	public void voicesAreListedAndSetByIndex() {
		// Voices are added before init so the engine lists them when the service asks; their order
		// is not fixed, so names are compared as a set.
		ShadowTextToSpeech.addVoice(voice("first"));
		ShadowTextToSpeech.addVoice(voice("second"));
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		assertEquals(2, m_service.AvailableVoiceCount());
		assertEquals(new HashSet<String>(Arrays.asList("first", "second")),
				new HashSet<String>(Arrays.asList(m_service.GetVoiceNameAtIndex(0), m_service.GetVoiceNameAtIndex(1))));
		
		m_service.SetTTSVoice(1);
		assertEquals(m_service.GetVoiceNameAtIndex(1), engine.getCurrentVoice().getName());
		assertEquals(1, m_service.GetCurrentVoiceID());
		
		// Index 2 is out of range for two voices: the voice and the current ID stay at 1, and the
		// name lookup returns "".
		m_service.SetTTSVoice(2);
		assertEquals(m_service.GetVoiceNameAtIndex(1), engine.getCurrentVoice().getName());
		assertEquals(1, m_service.GetCurrentVoiceID());
		assertEquals("", m_service.GetVoiceNameAtIndex(2));
	}
	
	@Test
	public void enginesDefaultVoiceIsFoundByValue() {
		ShadowTextToSpeech.addVoice(voice("first"));
		ShadowTextToSpeech.addVoice(voice("second"));
		// The engine's current voice is set before init, using a new Voice object, so the service
		// must match it by value against its list; the second listed voice gives ID 1.
		TextToSpeech tts = start(true);
		String secondListed = tts.getVoices().toArray(new Voice[0])[1].getName();
		tts.setVoice(voice(secondListed));
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(1, m_service.GetCurrentVoiceID());
	}
	
	@Test
	public void resumeSpeaksTheInterruptedSentenceAgainThenTheRest() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		m_service.Speak("One. Two. Three");
		// Speak has already spoken "One"; pausing stops speech, and resuming speaks "One" again
		// from its start.
		m_service.PauseSpeech();
		assertFalse(m_service.IsSpeaking());
		m_service.ResumeSpeech();
		assertEquals(Arrays.asList("One", "One"), engine.getSpokenTextList());
		// The first done finishes the repeated "One" and speaks " Two", the second speaks "
		// Three", and the third finds nothing left, so IsSpeaking turns false.
		engineFinishesLine(engine);
		engineFinishesLine(engine);
		engineFinishesLine(engine);
		assertEquals(Arrays.asList("One", "One", " Two", " Three"), engine.getSpokenTextList());
		assertFalse(m_service.IsSpeaking());
	}
	
	@Test
	public void skippingMovesBetweenSentencesAndToTheEnd() {
		ShadowTextToSpeech engine = init(true, TextToSpeech.SUCCESS);
		// With empty text, skipping to the end and resuming leave nothing speaking.
		m_service.Speak("");
		m_service.SkipToEnd();
		m_service.ResumeSpeech();
		assertFalse(m_service.IsSpeaking());
		
		m_service.Speak("One. Two. Three");
		// Skipping forward speaks " Two", skipping back speaks "One" again, and that line's done
		// then speaks " Two", giving One, Two, One, Two.
		m_service.SkipToNextSentence();
		assertEquals(" Two", engine.getLastSpokenText());
		m_service.SkipToPreviousSentence();
		assertEquals("One", engine.getLastSpokenText());
		engineFinishesLine(engine);
		assertEquals(Arrays.asList("One", " Two", "One", " Two"), engine.getSpokenTextList());
		m_service.SkipToEnd();
		assertFalse(m_service.IsSpeaking());
		m_service.SkipToPreviousSentence();
		assertEquals(" Two", engine.getLastSpokenText());
	}
}

/*
 * Reads text aloud one part at a time through the Android TextToSpeech engine. Init builds the
 * engine, whose asynchronous onInit caches the voices and reports through the delegate. Speak
 * splits the text into m_currentText and starts the first part; the progress listener's onDone
 * starts each next part, so playback runs as a chain of callbacks. m_currentSpeechIdx holds the
 * index after the part last started, and pause, resume and skip move it before speaking.
 */
package com.obreto.dislectek_tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Set;

public class TTSService {
	private static String regex = "(\\b(\\.{3,})|\\b[\\.\\?\\!\\n])";
	private TextToSpeech m_textToSpeech = null;
	private boolean m_ttsIsReady = false;
	private TTSUnityDelegate m_unityDelegate = null;
	private int m_currentVoiceID = 0;
	private Voice[] m_voices = new Voice[0];
	
	private String[] m_currentText = new String[0];
	private int m_currentSpeechIdx = 0;
	private boolean m_isSpeaking = false;
	private StringSplitter m_stringSplitter = new StringSplitter();
	private boolean m_useIndexSplit = false;
	
	/**
	 * Only the first call, or the first after CleanUp, builds the engine and stores the delegate;
	 * m_useIndexSplit is updated on every call.
	 */
	public void Init(Context context, TTSUnityDelegate unityDelegate, boolean useIndexSplit) {
		m_useIndexSplit = useIndexSplit;
		
		if(m_textToSpeech == null) {
			m_unityDelegate = unityDelegate;
			m_textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							FindCurrentVoiceID();
						}
						
						m_ttsIsReady = true;
						m_unityDelegate.OnInit();
					} else {
						// The failed engine is shut down and nulled before OnError, so a later
						// Init can build a new one.
						CleanUp();
						m_unityDelegate.OnError();
					}
				}
			});
			
			m_textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				
				@Override
				public void onStart(String utteranceId) {
				}
				
				@Override
				public void onError(String utteranceId) {
					
				}
				
				@Override
				public void onDone(String utteranceId) {
					// Each finished part starts the next, and the chain ends when speakLine runs
					// past the last part.
					speakNextLine();
				}
			});
		
		}
	}
	
	public synchronized void Speak(String textToSpeak){
		if(m_useIndexSplit){
			m_currentText = m_stringSplitter.SplitByIndexOf(textToSpeak, new char[]{'.', '!','?', ';', '\n'});
		} else {
			m_currentText = m_stringSplitter.SplitByRegex(textToSpeak, regex);
		}
		m_currentSpeechIdx = 0;
		m_isSpeaking = true;
		
		speakNextLine();
	}
	
	public void SetTTSVoice(int voiceID){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && m_textToSpeech != null && voiceID < m_voices.length){
			m_textToSpeech.setVoice(m_voices[voiceID]);
			m_currentVoiceID = voiceID;
		}
	}
	
	private void speakLine(int index) {
		// An index past the end, which covers every index into an empty array, ends playback.
		if(index >= m_currentText.length){
			// nothing left to speak
			m_isSpeaking = false;
			return;
		}
		
		String textToSpeak = m_currentText[index];
		m_isSpeaking = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Speak_API_21_Plus(textToSpeak);
		} else {
			Speak_API_20_Minus(textToSpeak);
		}
	}
	
	private synchronized void speakNextLine() {
		// The part at the old index is spoken and the index then moves one past it; for example,
		// with three parts, speaking part 2 leaves the index at 3, and the clamp keeps it at 3 on
		// later calls.
		speakLine(m_currentSpeechIdx++);
		if(m_currentSpeechIdx >= m_currentText.length){
			m_currentSpeechIdx = m_currentText.length;
		}
	}
	
	private synchronized void speakPreviousLine() {
		// Steps back past the line now playing, or from the line that speech stopped at, to the one
		// before it.
		m_currentSpeechIdx -= m_isSpeaking ? 2 : 1;
		if(m_currentSpeechIdx < 0){
			m_currentSpeechIdx = 0;
		}
		speakNextLine();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void Speak_API_21_Plus(String textToSpeak){
		if(m_textToSpeech != null) {
			// QUEUE_FLUSH drops anything still queued, so only one part plays at a time.
			m_textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, "test_id");
		}
	}
	
	private void Speak_API_20_Minus(String textToSpeak){
		if(m_textToSpeech != null) {
			m_textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void FindCurrentVoiceID(){
		if(m_textToSpeech != null) {
			Voice v = m_textToSpeech.getVoice();
			Set<Voice> set = m_textToSpeech.getVoices();
			// The order of this array fixes the IDs used by SetTTSVoice and GetVoiceNameAtIndex;
			// if the engine's voice is not found, m_currentVoiceID keeps its old value.
			m_voices = set.toArray(new Voice[0]);
			for(int i = 0; i < m_voices.length; i++){
				// The engine hands out new Voice objects on every call, so they are matched by value.
				if(m_voices[i].equals(v)){
					m_currentVoiceID = i;
					return;
				}
			}
		}
	}
	
	public boolean IsSpeaking(){
		return m_isSpeaking;
	}
	
	public synchronized void PauseSpeech(){
		if(m_textToSpeech != null) {
			m_textToSpeech.stop(); // only way to pause
			// Steps back to the interrupted line, so resuming speaks it again from its start.
			if(m_isSpeaking) {
				// For example, with part 1 playing the index is 2; pausing sets it to 1, and
				// ResumeSpeech speaks part 1.
				m_currentSpeechIdx--;
			}
		}
		m_isSpeaking = false;
	}
	
	public void ResumeSpeech(){
		if(m_textToSpeech != null) {
			speakNextLine();
		}
	}
	
	public void CleanUp(){
		if(m_textToSpeech != null) {
			m_textToSpeech.shutdown();
			m_textToSpeech = null;
		}
	}
	
	public int GetCurrentVoiceID(){
		return m_currentVoiceID;
	}
	
	public int AvailableVoiceCount(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return m_voices.length;
		}
		return 0;
	}
	
	public String GetVoiceNameAtIndex(int index){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && index < m_voices.length){
			return m_voices[index].getName();
		}
		
		return "";
	}
	
	public synchronized void SkipToEnd(){
		if(m_textToSpeech != null) {
			// Points at the last part without speaking it, so ResumeSpeech plays only that part;
			// with three parts the index becomes 2, and with none it stays 0.
			m_currentSpeechIdx = Math.max(m_currentText.length-1, 0);
			if(m_textToSpeech.isSpeaking()) {
				m_textToSpeech.stop();
			}
			m_isSpeaking = false;
		}
	}
	
	public void SkipToNextSentence(){
		if(m_textToSpeech == null) {
			return;
		}
		if(m_textToSpeech.isSpeaking()) {
			m_textToSpeech.stop();
		}
		
		// The index already points past the playing part, so speaking the next one skips ahead.
		speakNextLine();
	}
	
	public void SkipToPreviousSentence(){
		if(m_textToSpeech == null) {
			return;
		}
		if(m_textToSpeech.isSpeaking()) {
			m_textToSpeech.stop();
		}
		speakPreviousLine();
	}
}

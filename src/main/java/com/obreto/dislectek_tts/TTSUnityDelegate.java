/*
 * Callbacks that report whether the speech engine started or failed.
 */
package com.obreto.dislectek_tts;

public interface TTSUnityDelegate {
	void OnInit();
	void OnError();
}

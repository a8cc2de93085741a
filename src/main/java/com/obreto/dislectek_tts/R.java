package com.obreto.dislectek_tts;

public final class R {
	private R(){}
}

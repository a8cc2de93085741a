/*
 * Splits text into parts at any of several delimiter characters, or at matches of a regular
 * expression, and returns the parts without the delimiters.
 */
package com.obreto.dislectek_tts;

import java.util.ArrayList;

public class StringSplitter {
	
	private ArrayList<String> m_temp_split_list = new ArrayList<String>();
	
	public StringSplitter(){
		m_temp_split_list = new ArrayList<String>();
	}
	
	public String[] SplitByIndexOf(String text_to_split, char...delimiters){
		m_temp_split_list.clear();
		
		int min = 0;
		int max = -1;
		int loc = 0;
		do {
			min = -1;
			// find the min location
			for(char c : delimiters){
				loc = text_to_split.indexOf(c, max+1);
				if(min == -1 || (loc >= 0 && loc < min)){
					min = loc;
				}
			}
			
			// A gap between two delimiters holds text, and adjacent delimiters give no part; for
			// example, "Hi. Yo!" split on '.' and '!' yields "Hi" and " Yo".
			if(min > max+1) {
				m_temp_split_list.add(text_to_split.substring(max+1, min));
			} else if(min < 0 && max+1 < text_to_split.length()) {
				// keep the text after the last delimiter
				m_temp_split_list.add(text_to_split.substring(max+1));
			}
			max = min;
			
		} while(min >= 0);
		
		return m_temp_split_list.toArray(new String[]{});
	}
	
	public String[] SplitByRegex(String text_to_split, String regex){
		return text_to_split.split(regex);
	}
}

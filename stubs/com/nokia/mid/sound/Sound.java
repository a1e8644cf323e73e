/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is not
 * rebuilt. It keeps the tune's data and whether it plays, and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.playing = false;
	}

	public void play(int loops) {
		this.playing = this.data != null;
	}

	public void stop() {
		this.playing = false;
	}

	public void release() {
		this.data = null;
		this.playing = false;
	}
}

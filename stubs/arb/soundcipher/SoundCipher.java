// Stands in for the SoundCipher library, which no registry serves, on the JDK's MIDI synthesizer.
package arb.soundcipher;

import java.util.concurrent.*;

import javax.sound.midi.*;

import processing.core.PApplet;

public class SoundCipher {

	MidiChannel channel;

	public SoundCipher(PApplet parent) {
		try {
			Synthesizer synth = MidiSystem.getSynthesizer();
			synth.open();
			channel = synth.getChannels()[0];
		} catch (Exception e) {
			System.err.println("SoundCipher: no MIDI synthesizer, so no sound: " + e);
		}
	}

	// Plays the pitches together at velocity dynamic and releases them after duration seconds.
	public void playChord(float[] pitches, float dynamic, float duration) {
		if (channel == null) {
			return;
		}
		for (float pitch : pitches) {
			channel.noteOn(Math.round(pitch), Math.round(dynamic));
		}
		CompletableFuture.delayedExecutor((long) (duration * 1000), TimeUnit.MILLISECONDS).execute(() -> {
			for (float pitch : pitches) {
				channel.noteOff(Math.round(pitch));
			}
		});
	}
}

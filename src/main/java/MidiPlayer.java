/*
 * Wraps one MMAPI Player built from a classpath resource. Callers construct it, call configure to
 * realize, prefetch and set looping, then use setVolume, play and stop, and finally close. Each
 * method catches every Exception, so if the resource or type fails, player stays null and each
 * later call ends quietly in its own catch.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {

	Player player;

	public MidiPlayer( String name, String type ) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), type);
		} catch (Exception e) {
		}
	}

	public final void configure(int loopCount) {
		try {
			// Player.setLoopCount throws IllegalStateException once the player is STARTED, so
			// configure has to run before play.
			player.realize();
			player.prefetch();
			player.setLoopCount(loopCount);
		} catch (Exception e) {
		}
	}

	/**
	 * Volume 0..5 maps to the levels 0..100: 0 is silent and 5 full.
	 */
	public final void setVolume(byte volume) {
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 20);
		} catch (Exception e) {
		}
	}

	public final void play() {
		try {
			player.start();
		} catch (Exception e) {
		}
	}

	public final void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public final void close() {
		try {
			player.close();
		} catch (Exception e) {
		}
	}
}

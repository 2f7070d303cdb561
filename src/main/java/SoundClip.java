import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI clip.
 */
public final class SoundClip 
{
	private final byte[] data;

	public SoundClip(byte[] midi) 
	{
		// The array is kept as given. Each getStream call makes a new stream, so every play starts
		// at byte 0.
		this.data = midi;
	}

	public final InputStream getStream() 
	{
		return new ByteArrayInputStream(data);
	}

	/**
	 * Applies the level (0..100) when SoundManager's current player plays this clip; SoundManager
	 * calls it again for each new player.
	 */
	public final void setVolume(int level) 
	{
		Player player = SoundManager.curPlayer;
		// Only the clip being played takes the level. For any other clip the call does nothing and
		// the level is not stored.
		if (player == null || SoundManager.curMidi < 0 || SoundManager.curMidi >= SoundManager.sndClips.length
				|| SoundManager.sndClips[SoundManager.curMidi] != this) 
		{
			return;
		}
		try 
		{
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) 
			{
				control.setLevel(level);
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

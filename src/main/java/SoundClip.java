import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI clip and its volume level (0..100).
 */
public final class SoundClip 
{
	private final byte[] data;
	private int volume = 100;

	public SoundClip(byte[] midi) 
	{
		this.data = midi;
	}

	public final InputStream getStream() 
	{
		return new ByteArrayInputStream(data);
	}

	/**
	 * Stores the level and applies it at once when SoundManager's current player plays this clip.
	 */
	public final void setVolume(int level) 
	{
		this.volume = level;
		Player player = SoundManager.curPlayer;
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
				control.setLevel(volume);
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
}

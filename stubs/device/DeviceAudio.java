package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.torraria.bishop.service.MusicPlayerService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's part in playback, which Robolectric doesn't play: binding the playback
 * service (bindService hands back the binder of a running MusicPlayerService), and decoding the audio
 * (MediaPlayer learns a data source's duration from its WAV header, read from the URL or file).
 */
public class DeviceAudio {

	public static MusicPlayerService install(Application app) {
		ShadowMediaPlayer.setMediaInfoProvider(DeviceAudio::mediaInfo);
		MusicPlayerService service = Robolectric.setupService(MusicPlayerService.class);
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class),
				service.onBind(null));
		return service;
	}

	// the duration of a PCM WAV data source; null (the device can't play it) for anything else
	static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String src = ReflectionHelpers.getField(source, "dataSource");
		try (InputStream in = src.startsWith("http") ? new URL(src).openStream() : new FileInputStream(src)) {
			ByteBuffer b = ByteBuffer.wrap(in.readNBytes(4096)).order(ByteOrder.LITTLE_ENDIAN);
			if (b.limit() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) { // RIFF, WAVE
				return null;
			}
			int byteRate = 0;
			for (int p = 12; p + 8 <= b.limit(); p += 8 + b.getInt(p + 4)) {
				if (b.getInt(p) == 0x20746d66 && p + 20 <= b.limit()) { // fmt
					byteRate = b.getInt(p + 16);
				} else if (b.getInt(p) == 0x61746164 && byteRate > 0) { // data
					return new ShadowMediaPlayer.MediaInfo((int) ((b.getInt(p + 4) & 0xffffffffL) * 1000 / byteRate), 0);
				}
			}
		} catch (Exception e) {
			// unreadable
		}
		return null;
	}
}

/*
 * Round-trips a random song file through NapFileUtils: moveFileWithEncrypt replaces the download
 * with an encrypted copy of the same length, and getDecryptedAudioUrl gives a path whose bytes
 * equal the original.
 */
package com.torraria.bishop.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torraria.bishop.AppVariables;

@RunWith(RobolectricTestRunner.class)
public class NapFileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void cachedSongDecryptsToTheDownloadedAudio() throws Exception {
		// more than two 8192-byte chunks, the last one short
		byte[] audio = new byte[2 * 8192 + 1000];
		// The fixed seed 7 gives the same bytes on every run.
		new Random(7).nextBytes(audio);
		File downloaded = folder.newFile("download.tmp");
		Files.write(downloaded.toPath(), audio);
		File cached = new File(folder.getRoot(), "4001.dat");
		// Points the cached-song directory static at the temp folder, which the rule deletes after
		// the test.
		AppVariables.cachedSongSDCardDir = folder.getRoot().getPath();

		NapFileUtils.moveFileWithEncrypt(downloaded, cached);

		assertFalse(downloaded.exists());
		byte[] stored = Files.readAllBytes(cached.toPath());
		assertEquals(audio.length, stored.length);
		// Same length but different bytes, so the stored copy is transformed byte for byte rather
		// than padded or compressed.
		assertFalse(Arrays.equals(audio, stored));

		File played = new File(NapFileUtils.getDecryptedAudioUrl(cached));
		assertArrayEquals(audio, Files.readAllBytes(played.toPath()));
	}
}

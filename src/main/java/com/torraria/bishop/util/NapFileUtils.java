package com.torraria.bishop.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torraria.bishop.AppVariables;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NapFileUtils {
	static final String TAG = "FileUtils";

	public static boolean isLocal(String url) {
		return url != null && !url.startsWith("http://") && !url.startsWith("https://");
	}

	/**
	 * Check the url for an extension (this is pretty basic)
	 * @param url
	 * @return
	 */
	public static String getExtension(String url) {
		String extension = null;
		if (url == null)
			extension = null;
		else {
			// The extension keeps its dot and starts at the last dot anywhere in the string:
			// "a/b.mp3" gives ".mp3" and "a.b/c" gives ".b/c". No dot gives "" and null gives
			// null.
			int dotindex = url.lastIndexOf(".");
			if (dotindex >= 0)
				extension = url.substring(dotindex);
			else
				extension = "";
		}
		return extension;
	}

	/**
	 * Return the filename portion of the passed-in URL - basically everything past the last "/" character.
	 */
	public static String getFilename(String url) {
		String filename = null;
		if (url == null)
			filename = null;
		else {
			int fsindex = url.lastIndexOf("/");
			if (fsindex >= 0)
				filename = url.substring(fsindex + 1);
			else
				filename = null;
		}
		return filename;
	}

	/**
	 * Determine whether the given URI is a media download URI for external (or even internal) media
	 */
	public static boolean isMediaUri(String uri) {
		// Only the audio collection prefixes are matched, and a null uri throws
		// NullPointerException on startsWith.
		return uri.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) ||
				uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
	}

	public static Uri getUri(File file) {
		return Uri.parse("file://" + file.getAbsolutePath());
	}
	
	public static File getFile(Uri uri) {
		File file = null;
		if (uri != null) {
			String filepath = uri.toString();
			if (filepath.startsWith("file://")) {
				filepath = filepath.substring(7);
			}
			// A Uri with any other scheme is used whole as a path string.
			file = new File(filepath);
		}
		return file;
	}

	/**
	 * Returns the directory part of the passed-in file. A directory is returned as is,
	 * a null file gives null.
	 */
	public static File getPathWithoutFilename(File file) {
		File result = null;
		if (file != null) {
			// isDirectory checks the filesystem, so a path that does not exist is split as if it
			// were a file.
			if (file.isDirectory()) {
				// no file to be split off. Return everything
				result = file;
			} else {
				String filename = file.getName();
				String filepath = file.getAbsolutePath();

				// Construct path without file name.
				String pathwithoutname = filepath.substring(0,
						filepath.length() - filename.length());
				if (pathwithoutname.endsWith("/")) {
					pathwithoutname = pathwithoutname.substring(0, pathwithoutname.length() - 1);
				}
				result = new File(pathwithoutname);
			}
		}
		return result;
	}

	public static File getFile(String curdir, String file) {
		String separator = "/";
		// Skipping the separator avoids a double slash: "/sd/" and "x" give "/sd/x", as do "/sd"
		// and "x".
		if (curdir.endsWith("/")) {
			separator = "";
		}
		File clickedFile = new File(curdir + separator + file);
		return clickedFile;
	}

	public static File getFile(File curdir, String file) {
		return getFile(curdir.getAbsolutePath(), file);
	}

	/*
	 * Transfer a file from one location to another
	 */
	@SuppressWarnings("unused")
	public static void moveFile(File oldLocation, File newLocation)
					throws IOException {
		if ( oldLocation.exists( )) {
			BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
			BufferedOutputStream writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
			// copied is set only after the whole stream is written, so the source is deleted only
			// after a complete copy.
			boolean copied = false;
			try {
				byte[]  buff = new byte[8192];
				int numChars;
				while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
					writer.write( buff, 0, numChars );
				}
				Log.i("", "saved at: " + newLocation.getPath());
				copied = true;
			} catch( IOException ex ) {
				// Any read or write failure is rethrown as a new IOException naming both paths.
				throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
			} finally { 
				try {
					if ( reader != null ) {
						// The writer is closed first so its buffered bytes are flushed to the
						// target before the source may be deleted.
						writer.close();
						reader.close();
					}
					if ( copied ) {
						oldLocation.delete();
					}
				} catch( IOException ex ){
					Log.e(TAG,"Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath()); 
				}
			}
		} else{
			// A missing source fails before any output file is opened.
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		}
	}
	
	/*
	 * Transfer a file from one location to another with Encryption
	 */
	@SuppressWarnings("unused")
	public static void moveFileWithEncrypt(File oldLocation, File newLocation)
					throws IOException {
		if ( oldLocation.exists( )) {
			BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
			BufferedOutputStream writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
			boolean copied = false;
			try {
				byte[]  buff = new byte[8192];
				byte[]  tempbuff;
				int numChars;
				while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
					// the bytes read are encrypted, one block per read
					tempbuff = new byte[numChars];
					System.arraycopy(buff, 0, tempbuff, 0, numChars);
					byte[] encryptedBuff = SecurityUtils.encrypt(tempbuff);
					writer.write( encryptedBuff, 0, encryptedBuff.length);
				}
				Log.i("", "*encrypted and saved at: " + newLocation.getPath());
				Log.i("", "*encrypted file size: " + newLocation.length());
				copied = true;
			} catch( IOException ex ) {
				throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
			} catch ( Exception ex ) {
				throw new IOException("Exception when transferring/encrypting " + oldLocation.getPath() + " to " + newLocation.getPath());
			} finally { 
				try {
					if ( reader != null ) {
						writer.close();
						reader.close();
					}
					if ( copied ) {
						oldLocation.delete();
					}
				} catch( IOException ex ){
					Log.e(TAG,"Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath()); 
				}
			}
		} else{
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		}
	}
	
	/*
	 * Transfer a encrypted file from the cached sdcard to a temp audio file and decrypted it
	 */
	@SuppressWarnings("unused")
	public static String getDecryptedAudioUrl(File encrypted) throws IOException {
		String decryptedAuidoUrl;
		
		if ( encrypted.exists( )) {
			// Every call overwrites the same tempaudio.dat in the song cache directory, so a later
			// call replaces the earlier decrypted output.
			File decryptedAuido = new File(AppVariables.cachedSongSDCardDir, "tempaudio.dat");
			BufferedInputStream  readerInput  = new BufferedInputStream( new FileInputStream(encrypted) );
			BufferedOutputStream writerOutput = new BufferedOutputStream( new FileOutputStream(decryptedAuido, false));
			try {
				byte[]  buff = new byte[8192];
				byte[]  tempbuff;
				int numChars;
				Log.i("", "file size for decryption: " + encrypted.length() );
				while ( (numChars = readerInput.read(  buff, 0, buff.length ) ) != -1) {
					// the bytes read are decrypted, one block per read
					tempbuff = new byte[numChars];
					System.arraycopy(buff, 0, tempbuff, 0, numChars);
					try{
						byte[] decryptedBuff = SecurityUtils.decrypt(tempbuff);
						writerOutput.write( decryptedBuff, 0, decryptedBuff.length);
					} catch ( Exception ex ){
						Log.e("", "decryption error ");
						throw new IOException("decryption error");
					}
				} 
				Log.i("", "decrypted and saved at: " + decryptedAuido.getPath());
				Log.i("", "*decrypted file size: " + decryptedAuido.length());
			} catch( IOException ex ) {
				ex.getStackTrace();
				// IOExceptions, including the one raised for a decrypt failure, are rethrown with
				// only a generic message.
				throw new IOException("IOException");
			} catch ( Exception ex ) {
				ex.getStackTrace();
				throw new IOException("Exception when reading and decrypting " + encrypted.getPath() + " to " + decryptedAuido.getPath());
			} finally { 
				try {
					if ( readerInput != null ) {
						writerOutput.close();
						readerInput.close();
					}
				} catch( IOException ex ){
					Log.e(TAG,"Error closing files when transferring " + encrypted.getPath() + " to " + decryptedAuido.getPath()); 
				}
			}
			// The path is taken after the finally block has closed both streams.
			decryptedAuidoUrl = decryptedAuido.getAbsolutePath();
		} else{
			throw new IOException("File does not exist " + encrypted.getPath());
		}
		return decryptedAuidoUrl;
	}
	
	
	public static Bitmap loadBitmapFromFile(String imageId, boolean withSmallImage) throws IOException, OutOfMemoryError {

		String filePath;
		// For id "42", the small flag selects cachedImageDir/42_sm.jpg, otherwise
		// cachedImageDir/42.jpg.
		if ( withSmallImage )
			filePath = AppVariables.cachedImageDir + "/" + imageId + "_sm.jpg";
		else
			filePath = AppVariables.cachedImageDir + "/" + imageId + ".jpg";

		Bitmap bitmap;
		try {

			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int count;
			// The whole file is buffered in memory in 512-byte steps before decoding.
			while ((count = fis.read(buf)) != -1) {
				fileBytes.write(buf, 0, count);
			}
			fis.close();
			// decodeByteArray returns null for data it cannot decode, and a missing file throws
			// FileNotFoundException, which the catch below also turns into null.
			bitmap = BitmapFactory.decodeByteArray(fileBytes.toByteArray(), 0, fileBytes.toByteArray().length);
			return bitmap;

		} catch ( Exception ex ) {
            ex.printStackTrace();
			bitmap = null;
		}
        return bitmap;
	}

	public static boolean saveImageData(byte[] imgData, String imageId, boolean withSmallImage) throws IOException, OutOfMemoryError {

		boolean saved = false;
		String url;
		if ( withSmallImage )
			url = AppVariables.cachedImageDir + "/" + imageId + "_sm.jpg";
		else
			url = AppVariables.cachedImageDir + "/" + imageId + ".jpg";

		try {
			// The file is replaced if it exists. A missing cache directory raises IOException,
			// which yields false instead of propagating.
			FileOutputStream fps = new FileOutputStream(url);
			fps.write(imgData);
			fps.flush();
			fps.close();
            saved = true;
		} catch (IOException ex) {
            saved = false;
		}
		return saved;
	}

	public static Bitmap cachedImageForId(String imageId, boolean withSmallImage) {

		String url;
		if ( withSmallImage )
			url = AppVariables.cachedImageDir + "/" + imageId + "_sm.jpg";
		else
			url = AppVariables.cachedImageDir + "/" + imageId + ".jpg";

		Bitmap bitmap = null;
		try {

			File f = new File(url);
			// Returns null when the file is absent or cannot be decoded; any exception is
			// swallowed.
			if ( f.exists() )
				bitmap = BitmapFactory.decodeFile(url);
		} catch (Exception e) {
		}
		return bitmap;
	}
	
	public static String cachedSongUrlForId(String trackId) {

		// Songs are cached as <trackId>.dat, and the path is returned only if that file exists,
		// else null.
		String url = AppVariables.cachedSongSDCardDir + "/" + trackId + ".dat";

		String filepath = null;
		try {
			File f = new File(url);
			if ( f.exists() )
				filepath = url;
		} catch (Exception e) {
		}
		return filepath;
	}
	
	public static File cachedSongFileForUrl(String url) {
		File file = null;
		try {
			// The url is used as a plain filesystem path, not parsed as a Uri; null is returned
			// when nothing exists there.
			File f = new File(url);
			if ( f.exists() )
				file = f;
		} catch (Exception e) {
		}
		return file;
	}
	
	/**
	 * A stream wrapper whose skip keeps going until n bytes are skipped or end of stream, instead
	 * of stopping early when the wrapped stream skips nothing.
	 */
	static class FlushedInputStream extends FilterInputStream {
		 
		  public FlushedInputStream(InputStream inputStream) {
		      super(inputStream);
		  }
		 
		  @Override
		  public long skip(long n) throws IOException {
		      long totalBytesSkipped = 0L;
		      while (totalBytesSkipped < n) {
		          long bytesSkipped = in.skip(n - totalBytesSkipped);
		          // A zero skip is ambiguous, so one byte is read to tell a stall from end of
		          // stream. For n=10, skips of 4 then 0 followed by a successful read give 5 so
		          // far, and the loop continues.
		          if (bytesSkipped == 0L) {
		                int bytebufer = read();
		                if (bytebufer < 0) {
		                    break;  // we reached EOF
		                } else {
		                    bytesSkipped = 1; // we read one byte
		                }
		          }
		          totalBytesSkipped += bytesSkipped;
		      }
		      return totalBytesSkipped;
		  }
	}
}

package com.torraria.bishop.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Device.dialog;
import static stubs.Device.started;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torraria.bishop.R;
import com.torraria.bishop.controllers.facebook.Facebook;
import com.torraria.bishop.util.NapFileUtils;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Device;

/*
 * Sharing a song, album or playlist by e-mail, Twitter and Facebook (phone): J31, J32
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	private Application app;
	private String server;

	@Before
	public void setUp() {
		app = Device.start();
		// Shared links are built on this address, so the expected texts use it too.
		server = System.getProperty("bishop.server");
		Device.signIn(LoginActivity.class, "demo", "demo");
	}

	@Test
	public void songAndAlbumAreSharedByEmailAndTwitter() {
		AlbumDetailActivity album = albumPage();
		ListView tracks = album.findViewById(R.id.list_album_deatil);

		// a song's menu, Share > Email: a mail with the server's text and link
		tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, 1, 1);
		// Here 16 is Share > Email, 17 Share > Facebook and 18 Share > Twitter.
		album.onContextItemSelected(new RoboMenuItem(16));
		// The mail goes through a chooser; the mail itself is the chooser's EXTRA_INTENT.
		Intent mail = ((Intent) sent().getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Mail form: "Check out <title> by <artist> on Torraria", a blank line, then the link.
		assertEquals("Check out Song One by The Example Band on Torraria\n\n"
				+ server + "/share?op=playTrack&album=300001&track=400001&countryCode=US", mail.getStringExtra(Intent.EXTRA_TEXT));

		// the album's menu (long press on Play album), Share > Twitter: the browser, with them in the tweet
		album.findViewById(R.id.image_play_album_detail).performLongClick();
		album.onContextItemSelected(new RoboMenuItem(18));
		Intent tweet = sent();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// The tweet joins text and link with one space and carries them in the "status" query
		// parameter.
		assertEquals("Check out First Album by The Example Band on Torraria " + server + "/share?op=playAlbum&album=300001&countryCode=US",
				tweet.getData().getQueryParameter("status"));
	}

	@Test
	public void playingSongIsPostedOnFacebook() throws Exception {
		// the song plays; the player's Facebook button
		AlbumDetailActivity album = albumPage();
		// The cover must be cached before the post screen opens, or the post has no image.
		waitFor(() -> NapFileUtils.cachedImageForId("300001", false) != null);
		((ListView) album.findViewById(R.id.list_album_deatil)).performItemClick(null, 2, 2);
		MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, started(MusicPlayerActivity.class)).setup().get();
		waitFor(() -> player.acService != null);
		player.findViewById(R.id.button_fb).performClick();

		// signed in to Facebook at once, the post shows the song's text, link and cover; the member adds a comment
		FBPostEntryActivity post = Robolectric.buildActivity(FBPostEntryActivity.class, started(FBPostEntryActivity.class)).setup().get();
		String text = "Check out Song Two by The Example Band on Torraria";
		String link = server + "/share?op=playTrack&album=300001&track=400002&countryCode=US";
		assertEquals(text, ((TextView) post.findViewById(R.id.fb_post_entry_text)).getText().toString());
		assertEquals(link, ((TextView) post.findViewById(R.id.fb_post_entry_link_text)).getText().toString());
		assertNotNull(((ImageView) post.findViewById(R.id.fb_post_entry_image)).getDrawable());
		((EditText) post.findViewById(R.id.fb_post_entry_eidt_text)).setText("On repeat all week");
		// Posts from earlier runs stay in the list, so only the one added after this count is
		// checked.
		int before = Facebook.posts.size();
		post.findViewById(R.id.fb_post_entry_button).performClick();

		// Facebook holds the post; after "Shared on Facebook!" the screen asks for a like once
		waitFor(() -> Facebook.posts.size() == before + 1);
		Bundle wall = Facebook.posts.get(before);
		// The member's comment comes first, a blank line, then the song's text.
		assertEquals("On repeat all week\n\n" + text, wall.getString("message"));
		assertEquals(link, wall.getString("link"));
		try (InputStream cover = new URL(wall.getString("picture")).openStream()) {
			assertTrue(wall.getString("picture").contains("/albums/300001/"));
			// A PNG file starts with one byte and then "PNG", so bytes 1 to 3 read "PNG".
			assertEquals("PNG", new String(cover.readNBytes(4), 1, 3));
		}
		waitFor(() -> app.getString(R.string.shared_on_facebook).equals(dialog()));
		// The positive button closes "Shared on Facebook!"; the like question follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> post.findViewById(R.id.fb_like_torraria_layout).getVisibility() == View.VISIBLE);
		post.findViewById(R.id.fb_like_torraria_no_btn).performClick();
		assertTrue(post.isFinishing());
		// Answering no still sets this flag, so the like question is asked only once.
		assertTrue(app.getSharedPreferences("com.torraria.bishop", Context.MODE_PRIVATE).getBoolean("facebook_like_on_torraria", false));
	}

	@Test
	public void torrariaPlaylistIsPostedOnFacebookWithItsPicture() throws Exception {
		// Torraria playlists > Featured, Road Songs' menu, Share > Facebook
		Activity genres = Robolectric.buildActivity(NapPlayListViewActivity.class).setup().get();
		((ListView) genres.findViewById(R.id.list_view_2tabs_list)).performItemClick(null, 0, 0);
		PlayListViewActivity playlists = Robolectric.buildActivity(PlayListViewActivity.class, started(PlayListViewActivity.class)).setup().get();
		ListView list = playlists.findViewById(R.id.basic_list_view_list);
		waitFor(() -> list.getCount() > 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		playlists.onContextItemSelected(new RoboMenuItem(17));

		// the post's picture is the playlist's, as the server serves it
		FBPostEntryActivity post = Robolectric.buildActivity(FBPostEntryActivity.class, started(FBPostEntryActivity.class)).setup().get();
		int before = Facebook.posts.size();
		post.findViewById(R.id.fb_post_entry_button).performClick();
		waitFor(() -> Facebook.posts.size() == before + 1);
		String picture = Facebook.posts.get(before).getString("picture");
		assertTrue(picture, picture.contains("/playlists/700001"));
		try (InputStream art = new URL(picture).openStream()) {
			assertEquals("PNG", new String(art.readNBytes(4), 1, 3));
		}
	}

	// the album page, opened as an album row opens it, once its songs are listed
	private AlbumDetailActivity albumPage() {
		// The intent carries no extras; the album id reaches the page through this constructor.
		Intent intent = new Intent().setClass(app, new AlbumDetailActivity("300001", "", "", "", "").getClass());
		AlbumDetailActivity album = Robolectric.buildActivity(AlbumDetailActivity.class, intent).setup().get();
		// Three rows: one that is not a song, then the two songs.
		waitFor(() -> ((ListView) album.findViewById(R.id.list_album_deatil)).getCount() == 3);
		return album;
	}

	// what the app hands to another app (the mail chooser, the browser), once the server's answer is in
	private Intent sent() {
		// peek leaves the intent in place until the wait is met; get then takes it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Every wait in this file goes through this 100 ms variant.
		Device.waitFor(Duration.ofMillis(100), condition);
	}
}

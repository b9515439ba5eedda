/*
 * Feeds hand-written track-list XML through XMLResponseParser, set up for the track-by-album
 * command, and checks the NapTrack list it answers with. parse mirrors the controller's setup: a
 * namespace-aware SAX parser reading from a string, with the parser as its content handler. The
 * first test checks the field mapping of compact XML; the second checks that whitespace between
 * indented elements neither adds items nor loses a title.
 */
package com.torraria.bishop.controllers;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.torraria.bishop.model.NapTrack;
import com.torraria.bishop.model.NetworkResponse;

@RunWith(RobolectricTestRunner.class)
public class XMLResponseParserTest {

	@Test
	@SuppressWarnings("unchecked")
	public void trackListAnswerBecomesNapTracks() throws Exception {
		// Two tracks with every field, so both the list size and fields of each track can be
		// checked.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tracks>"
				+ "<track><id>4001</id><trackName>Song One</trackName><artistId>2001</artistId><artistName>The Example Band</artistName>"
				+ "<albumId>3001</albumId><albumName>First Album</albumName><duration>03:45</duration><stream>true</stream></track>"
				+ "<track><id>4002</id><trackName>Song Two</trackName><artistId>2001</artistId><artistName>The Example Band</artistName>"
				+ "<albumId>3001</albumId><albumName>First Album</albumName><duration>04:10</duration><stream>false</stream></track>"
				+ "</tracks>";
		NetworkResponse resp = parse(xml);
		// A well-formed list sets the status to 1.
		assertEquals(1, resp.responseStatus);
		ArrayList<NapTrack> tracks = (ArrayList<NapTrack>) resp.response;
		assertEquals(2, tracks.size());
		// Ids stay strings, exactly as written in the XML.
		assertEquals("4001", tracks.get(0).trackId);
		assertEquals("Song One", tracks.get(0).trackTitle);
		assertEquals("The Example Band", tracks.get(0).artistName);
		assertEquals("3001", tracks.get(0).albumId);
		assertEquals("First Album", tracks.get(0).albumTitle);
		// The second track keeps its own duration, so the values of one track do not run into the
		// next.
		assertEquals("04:10", tracks.get(1).duration);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void prettyPrintedAnswerKeepsEachItem() throws Exception {
		// Newlines and indentation put text between elements that the parser must skip.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tracks>\n"
				+ "  <track>\n    <id>4001</id>\n    <trackName>Song One</trackName>\n  </track>\n"
				+ "  <track>\n    <id>4002</id>\n    <trackName>Song Two</trackName>\n  </track>\n"
				+ "</tracks>\n";
		ArrayList<NapTrack> tracks = (ArrayList<NapTrack>) parse(xml).response;
		assertEquals(2, tracks.size());
		assertEquals("Song Two", tracks.get(1).trackTitle);
	}

	// as NetworkController sets the parser up
	private static NetworkResponse parse(String xml) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is on, as in the controller's setup.
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		// The parser is built for the track-by-album command, whose answer is a list of tracks.
		XMLResponseParser parser = new XMLResponseParser(NetworkController.CMD_TRACK_BY_ALBUM);
		reader.setContentHandler(parser);
		reader.parse(new InputSource(new StringReader(xml)));
		// The response is read only after parse has returned, once the whole document has been
		// handled.
		return parser.getResponse();
	}
}

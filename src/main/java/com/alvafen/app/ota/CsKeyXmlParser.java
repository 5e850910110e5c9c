/*
 * Parses a CS-key XML database from a stream into CskeyItem objects for one build id. parse opens
 * a pull parser on the root, and readPskeysEntry walks the children of PSKEY_DATABASE, keeping
 * only PSKEYS groups whose first attribute is a matching BUILD_ID. readPskeyEntries turns each
 * qualifying PSKEY tag into an item, and skip consumes every unwanted subtree so the walk stays at
 * the right depth.
 */
package com.alvafen.app.ota;

import android.util.Xml;

import com.alvafen.app.AviOnApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CsKeyXmlParser {

	/**
	 * Evaluated when the class loads, so the application instance must already exist by then.
	 */
	public final static String CSKEY_XML_FILE = AviOnApplication.getInstance().getFilesDir().getPath() + "/avion/cskey_db.xml";
	private List<CskeyItem> readPskeysEntry(XmlPullParser parser, int buildId) throws IOException, XmlPullParserException {
		List<CskeyItem> entries = new ArrayList<CskeyItem>();

		parser.require(XmlPullParser.START_TAG, null, "PSKEY_DATABASE");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("PSKEYS")) {
				// Only the first attribute is checked, so a BUILD_ID in any other position causes
				// the group to be skipped.
				if (parser.getAttributeName(0).equalsIgnoreCase("BUILD_ID")) {
					// Several matching groups accumulate. For example, buildId 42 collects keys
					// from every PSKEYS tag with BUILD_ID="42", and a non-numeric value throws
					// NumberFormatException.
					if (buildId == Integer.parseInt(parser.getAttributeValue(0))) {
						List<CskeyItem> tempList = readPskeyEntries(parser);
						if (tempList.size() > 0)
							entries.addAll(tempList);
					} else {
						skip(parser);
					}
				} else {
					skip(parser);
				}
			} else {
				skip(parser);
			}
		}

		return entries;
	}

	private List<CskeyItem> readPskeyEntries(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<CskeyItem> entries = new ArrayList<CskeyItem>();

		parser.require(XmlPullParser.START_TAG, null, "PSKEYS");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("PSKEY")) {
				int attrCount = parser.getAttributeCount();
				// A tag needs at least four attributes. Names match case-insensitively, unknown
				// names are ignored, a repeated name keeps its last value, and absent ones stay
				// null or -1.
				if (attrCount >= 4) {
					int id = -1;
					String keyName = null;
					int offset = -1;
					int length = -1;
					for (int i = 0; i < attrCount; i++) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equalsIgnoreCase("NAME")) {
							keyName = parser.getAttributeValue(i);
						} else if (attrName.equalsIgnoreCase("ID")) {
							id = Integer.parseInt(parser.getAttributeValue(i));
						} else if (attrName.equalsIgnoreCase("OFFSET")) {
							offset = Integer.parseInt(parser.getAttributeValue(i));
						} else if (attrName.equalsIgnoreCase("LENGTH")) {
							length = Integer.parseInt(parser.getAttributeValue(i));
						}
					}
					entries.add(new CskeyItem(keyName, id, offset, length));
					// Skipping from the PSKEY start tag consumes it through its matching end tag,
					// so nested content is ignored.
					skip(parser);
				} else {
					skip(parser);
				}
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	/**
	 * Counts depth from the current start tag. For <a><b/></a> starting at a, b's start raises it
	 * to 2, b's end lowers it to 1, and a's end reaches 0 and stops.
	 */
	private void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Namespace processing is off and a null encoding lets the parser detect it. The stream is
	 * closed in the finally block even when parsing throws.
	 */
	public List<CskeyItem> parse(InputStream in, int buildId) throws IOException, XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return readPskeysEntry(parser, buildId);
		} finally {
			in.close();
		}
	}
}

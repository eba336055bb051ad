package com.lanrimex.banghajimp3offline;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** The tags of an audio file, read from its ID3v2 tag. */
public class TrackMetadata {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/** Reads the ID3v2 tag at the start of the stream; null when there is none. */
	static TrackMetadata read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		byte[] header = new byte[10];
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}
		int version = header[3];
		byte[] tag = new byte[syncsafe(header, 6)];
		in.readFully(tag);
		TrackMetadata m = new TrackMetadata();
		int pos = 0;
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, "ISO-8859-1");
			int size = version >= 4 ? syncsafe(tag, pos + 4) : ((tag[pos + 4] & 0xFF) << 24
					| (tag[pos + 5] & 0xFF) << 16 | (tag[pos + 6] & 0xFF) << 8 | (tag[pos + 7] & 0xFF));
			pos += 10;
			if (size <= 0 || pos + size > tag.length) {
				break;
			}
			String text = id.startsWith("T") ? text(tag, pos, size) : "";
			if ("TIT2".equals(id)) {
				m.title = text;
			} else if ("TPE1".equals(id)) {
				m.artist = text;
			} else if ("TALB".equals(id)) {
				m.album = text;
			} else if ("TYER".equals(id) || "TDRC".equals(id)) {
				m.year = text;
			}
			pos += size;
		}
		return m;
	}

	private static int syncsafe(byte[] b, int at) {
		return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
	}

	/** A text frame: an encoding byte, then the text (ISO-8859-1, UTF-16 with BOM, UTF-16BE or UTF-8). */
	private static String text(byte[] b, int at, int size) {
		String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
		int encoding = b[at] & 0xFF;
		Charset charset = Charset.forName(charsets[encoding < charsets.length ? encoding : 0]);
		return new String(b, at + 1, size - 1, charset).replace("\u0000", "").trim();
	}
}

package jp.fenritor.ussy;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/** Writes a small stored (uncompressed) RAR 4 archive of PNG pages, sized as in Books.zip(). */
public final class Rar {
	private Rar() {
	}

	public static File rar(File dir, String name, String... pages) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 }); // marker block
		block(out, 0x73, 0, new byte[6]); // archive header, no flags
		for (int i = 0; i < pages.length; i++) {
			byte[] data = Books.png(40 + i, 60, Color.HSBtoRGB(i / 8f, 1, 1));
			byte[] fileName = pages[i].getBytes("ISO-8859-1");
			ByteArrayOutputStream h = new ByteArrayOutputStream();
			le(h, data.length, 4); // packed size
			le(h, data.length, 4); // unpacked size
			h.write(2); // host OS: Windows
			le(h, crc(data, 0, data.length), 4);
			le(h, 0x21, 4); // DOS time
			h.write(29); // version needed to unpack
			h.write(0x30); // method: store
			le(h, fileName.length, 2);
			le(h, 0x20, 4); // attributes: archive
			h.write(fileName);
			block(out, 0x74, 0x8000, h.toByteArray()); // file header, data follows
			out.write(data);
		}
		block(out, 0x7B, 0x4000, new byte[0]); // end of archive
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(out.toByteArray());
		}
		return file;
	}

	/** A block: CRC16 (low half of CRC32 from the type byte on), type, flags, size, then rest. */
	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws IOException {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(type);
		le(h, flags, 2);
		le(h, 7 + rest.length, 2);
		h.write(rest);
		byte[] header = h.toByteArray();
		le(out, crc(header, 0, header.length) & 0xFFFF, 2);
		out.write(header);
	}

	private static long crc(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return crc.getValue();
	}

	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >> (8 * i)) & 0xFF);
		}
	}
}

package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * STAND-IN feed of the upgrade package on the download host: for the name in the address of the
 * version on offer (upgrade.txt beside content/, or the file the property standin.upgrade names),
 * a zip holding the version's notes (notes.txt) and a stored filler that makes it the offer's
 * `size` bytes, sent in pieces of 64 KB every 50 ms as over a network; 404 for another name.
 */
public class PackageFeed implements ContentHandler.Feed {

	private static final int PIECE = 64 * 1024;

	private final File dir;

	/** dir is the content folder, stubs/standin/server/content. */
	public PackageFeed(File dir) {
		this.dir = dir;
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		File upgrade = new File(System.getProperty("standin.upgrade", new File(dir.getParentFile(), "upgrade.txt").getPath()));
		JSONObject offer = upgrade.isFile() ? new JSONObject(new String(Files.readAllBytes(upgrade.toPath()), StandardCharsets.UTF_8)) : null;
		if (offer == null || req.rest.length() == 0 || !offer.getString("url").endsWith("/" + req.rest)) {
			return null;
		}
		String notes = offer.getString("tip");
		return new ContentHandler.Answer(200, "application/vnd.android.package-archive",
				zip(notes, offer.getInt("size") - zip(notes, 0).length)) {
			@Override
			public void write(OutputStream out) throws IOException {
				for (int at = 0; at < body.length; at += PIECE) {
					out.write(body, at, Math.min(PIECE, body.length - at));
					out.flush();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			}
		};
	}

	/** A zip of the notes and a stored filler of fill zero bytes (its headers' size does not depend on fill). */
	private static byte[] zip(String notes, int fill) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("notes.txt"));
		zip.write(notes.getBytes(StandardCharsets.UTF_8));
		ZipEntry filler = new ZipEntry("filler");
		filler.setMethod(ZipEntry.STORED);
		filler.setSize(fill);
		CRC32 crc = new CRC32();
		crc.update(new byte[fill]);
		filler.setCrc(crc.getValue());
		zip.putNextEntry(filler);
		zip.write(new byte[fill]);
		zip.close();
		return bytes.toByteArray();
	}
}

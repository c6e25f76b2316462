package standin.server;

import java.io.File;
import java.nio.file.Files;

/**
 * STAND-IN feed of plain files of a content host (the ad pictures and article covers that the
 * other feeds name under /Upload/): the file below the feed's folder at the request's path below
 * the feed's path, with the content type of its extension; 404 for a file it does not hold.
 */
public class FilesFeed implements ContentHandler.Feed {

	private final File root;

	/** root is the folder the feed's path stands for, e.g. content/upload. */
	public FilesFeed(File root) {
		this.root = root;
	}

	@Override
	public ContentHandler.Answer answer(ContentHandler.Request req) throws Exception {
		File file = new File(root, req.rest);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			return null;
		}
		String name = file.getName().toLowerCase();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".json") ? "application/json; charset=utf-8" : name.endsWith(".html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		return ContentHandler.Answer.bytes(type, Files.readAllBytes(file.toPath()));
	}
}

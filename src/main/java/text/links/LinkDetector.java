/*
 * Wraps dictionary loading and link finding. The constructor loads patterns from a zip stream and
 * builds a LinkFinder only if the dictionary reports ready, and findLinks returns an empty list
 * whenever it is not ready.
 */
package text.links;

import dictionary.DictionaryLoader;
import dictionary.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

public class LinkDetector{
	public  LinkFinder linkFinder;
	public  DictionaryLoader dictionaryLoader;

	public LinkDetector(ZipInputStream resourceStream) throws IOException {
		if (resourceStream == null) {
			throw new IOException("resource is null");
		}
		dictionaryLoader = new DictionaryLoader();
		dictionaryLoader.loadZip(resourceStream);
		if (dictionaryLoader.isReady()) {
			linkFinder = new LinkFinder(dictionaryLoader.getUrlPatterns(),dictionaryLoader.getNumberPattern(),dictionaryLoader.getPatterns());
		}
	}

	public  List findLinks(String message) {
		// A null or empty text, or one longer than 2048 characters, yields a new empty list
		// without scanning; a text of exactly 2048 characters is still scanned.
		if (message == null || message.length() == 0 || message.length() > 2048) {
			return new ArrayList<Entity>();
		}
		List links = new ArrayList<Entity>();
		if(dictionaryLoader.isReady()) {
			links = linkFinder.findLinks(message);
		}
		links.size();
		return links;
	}

}

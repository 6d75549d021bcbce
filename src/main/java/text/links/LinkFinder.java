/*
 * Finds URL and phone-number spans in text using precompiled patterns. findLinks collects URL
 * matches with clear boundaries, adds phone spans from findPhoneNumbers, then uses SpanFilter to
 * drop entities contained in others. The pattern fields are static, so the static findPhoneNumbers
 * uses the patterns passed to the most recently built instance and needs an instance built first.
 */
package text.links;

import app.segment.SpanFilter;

import dictionary.Entity;
import dictionary.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkFinder{
	public static List urlPatterns;
	public static Pattern candidatePattern;
	public static List phonePatterns;

    public LinkFinder(List<Pattern> urlPatterns,Pattern numberPattern,List<Pattern> phonePatterns){

		this.urlPatterns = urlPatterns;
		this.candidatePattern = numberPattern;

		this.phonePatterns = phonePatterns;
	}


	 /**
	  * Each candidate match is tried against the phone patterns in order, and the first match that
	  * passes isValidSpan wins. The offset is the start of the phone match within the text, not
	  * the candidate's start.
	  */
	 public static List findPhoneNumbers(String text) {
		List<Entity> entities = new ArrayList<Entity>();
		Matcher candidateMatcher = candidatePattern.matcher(text);
		while (candidateMatcher.find()) {
			String candidateNumber = candidateMatcher.group();
			int startOffset = candidateMatcher.start();
			for (Pattern phonePattern : (List<Pattern>) phonePatterns) {
				String extractPhone = null;
				 Matcher phoneMatcher = phonePattern.matcher(candidateNumber);
				if (phoneMatcher.find()) {
					extractPhone = phoneMatcher.group();
				}
				String phoneNumber = extractPhone;
				if (phoneNumber != null) {
					// Example: a candidate at offset 10 whose phone match starts at 2 inside it
					// gives an entity at offset 12.
					Entity entity = new Entity(phoneNumber, "PHONE", startOffset + phoneMatcher.start(), EntityType.REGULAR);
					if (SpanFilter.isValidSpan(entity, text)) {
						entities.add(entity);
						break;
					}
				}
			}
		}

		// Overlapping phone spans are removed here; findLinks later removes only spans contained
		// within others, across both URLs and phones.
		return SpanFilter.removeOverlapping(entities);
    }

	public final List findLinks(String message) {
        List<Entity> links = new ArrayList<Entity>();

		// Each pattern scans the whole message on its own, so different patterns can report nested
		// spans, which removeContained then handles.
		for (Pattern urlPattern : (List<Pattern>) urlPatterns) {
			Matcher m = urlPattern.matcher(message);
			while(m.find()){
				int urlIndex = m.start();
				String url = m.group();
				Entity link = new Entity(url, "URL", urlIndex, EntityType.REGULAR);
				if(SpanFilter.isBoundaryClear(link,message)){
					links.add(link);
				}
			}
		}

		links.addAll(findPhoneNumbers(message));

		List<Entity> filteredLinks = SpanFilter.removeContained(links);

		return filteredLinks;
    }
}

package lexicon;

import java.util.ArrayList;

/**
 * The entries of one lexicon section, in the order the dictionary file lists them.
 */
public class Lexicon extends ArrayList<LexiconEntry> {
}

/*
 * Loads model weights and lookup resources from a zip stream of plain-text sections. Each section
 * is a header line ending in ':' or '=', followed by value lines and closed by an empty line.
 * loadZip gathers value lines and, at the closing blank line, dispatches on the header to the
 * parsers below. These fill the embedding, LSTM, dense and CRF arrays, plus vocabularies, id
 * lists, regex patterns, black/white lexicons and keyed lexicons. After the whole stream is read,
 * words are joined with wordIds and labels with labelIds into lookup maps, and ready is set when
 * either resource set is complete.
 */
package dictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lexicon.Lexicon;
import lexicon.LexiconEntry;

public final class DictionaryLoader {

    /**
     * Set true by loadZip when either the word/label tables or the URL, number and pattern set are
     * loaded. loadZip never sets it back to false.
     */
    public boolean ready = false;
    public boolean parsed = false;
    /**
     * Filled only at the end of loadZip, mapping each Integer label id to its label string;
     * labelToId holds the reverse.
     */
    public Map idToLabel = new HashMap();
    public Map labelToId = new HashMap();
    /**
     * Maps each word to the Integer at the same index in wordIds.
     */
    public Map wordToId = new HashMap();
    public List<String> words = new ArrayList<>();
    public List<String> labels = new ArrayList<>();
    /**
     * Keyed by a section header with its '=' characters removed. Each value is a Lexicon from
     * addKeyedEntries, and a repeated header replaces the earlier lexicon.
     */
    public Map keyedEntries = new HashMap();
    /**
     * These must be loaded whenever word and label sections are, because the join at the end of
     * loadZip reads them by index.
     */
    public List wordIds;
    public List labelIds;
    public List urlPatterns = new ArrayList();
    public Pattern numberPattern = null;
    public List patternList = new ArrayList();
    public List placeKeys = new ArrayList();
    public List placeNoKeys = new ArrayList();
    public List placeNoKeys2 = new ArrayList();
    public List placeAKeys = new ArrayList();


    public float[][] embedding;

    public float[][] fwLstmKernel;
    public float[][] fwLstmRecKernel;
    public float[] fwLstmBias;
    public float[][] bwLstmKernel;

    public float[][] bwLstmRecKernel;
    public float[] bwLstmBias;

    public float[][] fwLstmKernel2;
    public float[][] fwLstmRecKernel2;
    public float[] fwLstmBias2;
    public float[][] bwLstmKernel2;

    public float[][] bwLstmRecKernel2;
    public float[] bwLstmBias2;
    public Lexicon blackList;
    public Lexicon whiteList;

    public float[][] denseKernel;
    public float[] denseBias;
    public float[][] crfTransition;


    /**
     * Delegates to parseVector and is used for the forward LSTM bias sections.
     */
    public static float[] parseFloatVector(List<String> lines) {
        return parseVector(lines);
    }

    public static float[] parseBiasVector(List<String> lines) {
        return parseVector(lines);
    }
    /**
     * Each line is one row of space-separated numbers. The row count comes from the number of
     * lines and the column count from the first line, so a longer later line throws
     * ArrayIndexOutOfBoundsException and a shorter one leaves trailing zeros. An empty list throws
     * at get(0). For example, lines "1 2" and "3 4" give [[1,2],[3,4]].
     */
    public static float[][] parseMatrix(List<String> lines) {
        int column = lines.size();
        int row = lines.get(0).split(" ").length;
        float[][] array = new float[column][row];
        for (int i = 0; i < lines.size(); i++) {
            // Splitting on a single space means doubled spaces produce empty tokens, which
            // BigDecimal rejects with NumberFormatException.
            String[] words = lines.get(i).split(" ");
            for (int j = 0; j < words.length; j++) {
                // BigDecimal parses the decimal text, including exponent forms such as 1.5E-3,
                // before narrowing to float.
                BigDecimal decimal = new BigDecimal(words[j]);
                array[i][j] = decimal.floatValue();
            }
        }
        return array;
    }

    /**
     * Takes one number per line. For example, ["0.5","-2"] gives {0.5f, -2.0f}, and an empty list
     * gives an empty array.
     */
    public static float[] parseVector(List<String> lines) {
        float[] array = new float[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            BigDecimal decimal = new BigDecimal(line);
            array[i] = decimal.floatValue();
        }
        return array;
    }

    /**
     * A line without a tab becomes an entry with an empty value. A tab line with exactly two
     * fields uses the second field as the value, and tab lines with any other field count are
     * skipped. In both kept cases the target is the key minus its last character, so "abc\tx"
     * gives key "abc", target "ab" and value "x". A one-character line gets an empty target.
     */
    public static Lexicon parseEntries(List<String> lines) {
        Lexicon entries = new Lexicon();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!line.contains("\t")) {
                String target = line.substring(0, line.length() - 1);
                entries.add(new LexiconEntry(line, target, "", true));
            } else {
                String[] splitWords = line.split("\t");
                if (splitWords.length == 2) {
                    String key = splitWords[0];
                    String value = splitWords[1];
                    String target = key.substring(0, key.length() - 1);
                    entries.add(new LexiconEntry(
                            key, target, value, true));
                }
            }
        }
        return entries;
    }
 
    /**
     * Every line becomes one entry whose target is the line minus its last character and whose
     * value is the section key. The finished lexicon is stored under the key and replaces any
     * earlier one.
     */
    public final void addKeyedEntries(List<String> lines, String key) {
        Lexicon entries = new Lexicon();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String target = line.substring(0, line.length() - 1);
            entries.add(new LexiconEntry(line, target, key, true));
        }
        keyedEntries.put(key, entries);
    }

    /**
     * The zip entries are read in order with one running key and values list. A section not closed
     * by a blank line before an entry ends therefore carries into the next entry, and a final
     * section with no trailing blank line is never dispatched.
     */
    public final void loadZip(ZipInputStream zipInputStream) throws IOException {
        ZipEntry entry;
        String key = "";
        List values = new ArrayList();
        while ((entry = zipInputStream.getNextEntry()) != null) {
            // ZipInputStream reports end of stream at the end of the current entry, so readLine
            // stops there and the outer loop moves to the next entry.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // an empty line closes the current section
                if (line.length() == 0) {
                    // Headers are matched exactly and case-sensitively, including the trailing
                    // colon. Values under an unmatched header are discarded.
                    if (key.equals("embedding:")) {
                        embedding = parseMatrix(values);
                    } else if (key.equals("fw_lstm_kernel:")) {
                        fwLstmKernel = parseLstmMatrix(values);
                    } else if (key.equals("fw_lstm_reckernel:")) {
                        fwLstmRecKernel = parseLstmMatrix(values);
                    } else if (key.equals("fw_lstm_bias:")) {
                        fwLstmBias = parseFloatVector(values);
                    } else if (key.equals("bw_lstm_kernel:")) {
                        // Backward kernels go through parseLstmRecMatrix; it and parseLstmMatrix
                        // both delegate to parseMatrix, so the result is the same.
                        bwLstmKernel = parseLstmRecMatrix(values);
                    } else if (key.equals("bw_lstm_Reckernel:")) {
                        bwLstmRecKernel = parseLstmRecMatrix(values);
                    } else if (key.equals("bw_lstm_bias:")) {
                        bwLstmBias = parseBiasVector(values);
                    } else if (key.equals("fw_lstm_kernel2:")) {
                        fwLstmKernel2 = parseLstmMatrix(values);
                    } else if (key.equals("fw_lstm_reckernel2:")) {
                        fwLstmRecKernel2 = parseLstmMatrix(values);
                    } else if (key.equals("fw_lstm_bias2:")) {
                        fwLstmBias2 = parseFloatVector(values);
                    } else if (key.equals("bw_lstm_kernel2:")) {
                        bwLstmKernel2 = parseLstmRecMatrix(values);
                    } else if (key.equals("bw_lstm_Reckernel2:")) {
                        bwLstmRecKernel2 = parseLstmRecMatrix(values);
                    } else if (key.equals("bw_lstm_bias2:")) {
                        bwLstmBias2 = parseBiasVector(values);
                    } else if (key.equals("dense_kernel:")) {
                        denseKernel = parseMatrix(values);
                    } else if (key.equals("dense_bias:")) {
                        denseBias = parseVector(values);
                    } else if (key.equals("crf_transition:")) {
                        crfTransition = parseMatrix(values);
                    } else if (key.equals("black:")) {
                        blackList = parseEntries(values);
                    } else if (key.equals("white:")) {
                        whiteList = parseEntries(values);
                    } else if (key.endsWith("=")) {
                        addKeyedEntries(values, key.replace("=", ""));
                    } else if (key.equals("label:")) {
                        labels = values;
                    } else if(key.equals("labelId:")) {
                        parseLabelIds(values);
                    } else if (key.equals("word:")) {
                        words = values;
                    } else if (key.equals("wordId:")) {
                        parseWordIds(values);
                    } else if (key.equals("urlPattern:")) {
                        parseUrlPatterns(values);
                    } else if (key.equals("numberPattern:")) {
                        // Only the first line is compiled, and any further lines are ignored.
                        if (!values.isEmpty()) {
                            numberPattern = Pattern.compile((String) values.get(0));
                        }
                    } else if (key.equals("patternList:")) {
                        parsePatterns(values);
                    } else if(key.equals("placeKeys:")) {
                        placeKeys = values;
                    } else if(key.equals("placeNoKeys:")) {
                        placeNoKeys = values;
                    } else if(key.equals("placeNoKeys2:")) {
                        placeNoKeys2 = values;
                    } else if(key.equals("placeAKeys:")) {
                        placeAKeys = values;
                    }
                    // Reset after every section, whether its header matched or not.
                    values = new ArrayList();
                    key = "";
                } else if (line.endsWith(":") || line.endsWith("=")) {
                    // A line that is only ':' or '=' counts as data. Any longer line ending in
                    // either becomes the key, even inside an unclosed section; the earlier values
                    // then go to the new header. A data line such as "foo:" is therefore read as a
                    // header.
                    if (line.length() != 1) {
                        key = line;
                    } else {
                        values.add(line);
                    }
                } else {
                    values.add(line);
                }
            }
        }
        // Joins by index: word i maps to wordIds[i] and label i to labelIds[i]. Shorter id lists
        // make get throw IndexOutOfBoundsException. For example, words [a,b] with wordIds [7,9]
        // give a→7 and b→9.
        if (!this.words.isEmpty() && !this.labels.isEmpty()) {
            for (int i = 0; i < this.words.size(); i++) {
                this.wordToId.put(this.words.get(i), this.wordIds.get(i));
            }
            for (int i = 0; i < this.labels.size(); i++) {
                this.idToLabel.put(this.labelIds.get(i), this.labels.get(i));
                this.labelToId.put(this.labels.get(i), this.labelIds.get(i));
            }
            this.ready = true;
        }

        // The URL, number and pattern set alone is also enough to mark the loader ready.
        if(!this.urlPatterns.isEmpty() && this.numberPattern != null && !this.patternList.isEmpty()) {
            this.ready = true;
        }
    }


    public final boolean isReady() {
        return ready;
    }

    public final List getUrlPatterns() {
        return urlPatterns;
    }

    public final float[][] parseLstmMatrix(List<String> lines) {
        return parseMatrix(lines);
    }

    public final Pattern getNumberPattern() {
        return numberPattern;
    }

    public final float[][] parseLstmRecMatrix(List<String> lines) {
        return parseMatrix(lines);
    }

    public final List getPatterns() {
        return patternList;
    }

    /**
     * Each line must be a plain decimal integer, or Integer.parseInt throws NumberFormatException.
     */
    public final void parseLabelIds(List<String> lines) {
        List labels = new ArrayList();
        for (int i=0; i<lines.size(); i++) {
            String values = String.valueOf(lines.get(i));
            Integer id = Integer.parseInt(values);
            labels.add(id);
        }
        this.labelIds = labels;
    }

    public final void parseWordIds(List<String> lines) {
        List words = new ArrayList();
        for (int i=0; i<lines.size(); i++) {
            String values = String.valueOf(lines.get(i));
            Integer id = Integer.parseInt(values);
            words.add(id);
        }
        this.wordIds = words;
    }

    /**
     * Patterns are appended rather than replaced, so repeated sections accumulate. They are
     * compiled case-insensitively, and an invalid regex throws PatternSyntaxException.
     */
    public final void parseUrlPatterns(List<String> lines) {
        if(lines.isEmpty()) {
            return;
        }
        for(String line : lines) {
            urlPatterns.add(Pattern.compile(line, Pattern.CASE_INSENSITIVE));
        }
    }

    /**
     * Works like parseUrlPatterns but is case-sensitive, appending each compiled pattern to
     * patternList.
     */
    public final void parsePatterns(List<String> lines) {
        if(lines.isEmpty()) {
            return;
        }
        for(String line : lines) {
            patternList.add(Pattern.compile(line));
        }
    }
}

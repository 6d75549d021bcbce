/*
 * Keeps dictionary words and every proper prefix of them in one HashMap from text to TrieNode, so
 * a lookup is a single map get rather than a tree walk. insert adds any missing prefixes as
 * non-word entries before it stores the word, and size counts only word entries.
 */
package app.drariro.trie;

import java.util.HashMap;
import java.util.Map;

/**
 * 词典
 */
public final class WordTrie {
    public Map nodes;
    public int size;

    public WordTrie() {
        this.nodes = new HashMap();
        this.size = 0;
    }

    /**
     * 在词典中查找词语。
     * @param word
     * @return 返回null，表示指定的词不存在；返回TrieNode对象，表示词典中找到了该词
     */
    public final TrieNode findNode(String word) {
        if (word == null || word.isEmpty()) {
            return null;
        } else {
            return (TrieNode) nodes.get(word);
        }
    }

    /**
     * 增加一条词条目
     */
    public final void insert(TrieNode node) {
        // A null word throws NullPointerException at word.length(), and an empty word skips the
        // loop and is stored under the empty key. Inserting a word that is already marked as a
        // word changes nothing.
        TrieNode existing = findNode(node.getWord());
        if (existing == null) {
            // 新词
            String word = node.getWord();
            String parent = null;
            // For "abc" the loop creates "a" with parent null and "ab" with parent "a"; prefixes
            // that already exist keep their own parent.
            for (int i = 0; i < word.length() - 1; i++) {
                String subWord = word.substring(0, i + 1);
                // 从树根到子一直到其本身，只要不存在，就新增加一个非单词节点，如果存在就不变
                TrieNode prefixNode = (TrieNode) nodes.get(subWord);
                if (prefixNode == null) {
                    TrieNode trieNode = new TrieNode();
                    trieNode.setIsWord(false);
                    trieNode.setWord(subWord);
                    trieNode.setParent(parent);
                    nodes.put(subWord, trieNode);
                }

                if (subWord.length() > 0) {
                    parent = subWord;
                }
            }

            // 最后插入单词
            size++;
            nodes.put(node.getWord(), node);
        } else if (!existing.isWord()) {
            // 字根
            existing.setCategory(node.getCategory());
            existing.setIsWord(true);
            size++;
            nodes.put(node.getWord(), existing);
        }
    }
}

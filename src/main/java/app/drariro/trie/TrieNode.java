/*
 * Holds one dictionary entry that WordTrie keeps in a flat map keyed by its text. An entry has its
 * text, the text of its parent prefix, an optional category, and a flag saying whether it is a
 * whole word or only an intermediate prefix. The no-argument constructor leaves isWord false and
 * every string null, and WordTrie uses it to create prefix entries.
 */
package app.drariro.trie;

/**
 * 词典中树节点
 */
public final class TrieNode {
    public String word;            //当前字

    /**
     * For prefix entries made by WordTrie.insert, this is the text one character shorter, or null
     * for a one-character prefix; it is a key into WordTrie.nodes, not a node reference.
     */
    public String parent;          //父节点

    public boolean isWord;         //是否成,true： 该节点为词根结点，false：该点只是一个节点

    public TrieNode() {
    }

    public TrieNode(String word, String parent, String category, boolean isWord) {
        this.word = word;
        this.parent = parent;
        this.category = category;
        // 此构造方法总是标记为成词
        this.isWord = true;
    }

    public String category;

    public final String getWord() {
        return word;
    }

    public final void setWord(String word) {
        this.word = word;
    }

    public final void setIsWord(boolean isWord) {
        this.isWord = isWord;
    }

    public final void setParent(String parent) {
        this.parent = parent;
    }

    public final boolean isWord() {
        return isWord;
    }

    public final String getCategory() {
        return category;

    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("当前：").append(word);
        builder.append("--")
                .append("父节点：").append(parent);

        builder.append("--")
                .append("实体类别：").append(category);


        builder.append("--")
                .append("是否成词：").append(isWord);
        return builder.toString();
    }
}

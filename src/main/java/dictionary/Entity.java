/*
 * Holds one recognized text span: its text, a category, its start offset, and the EntityType that
 * found it. The end offset is derived as start plus text length. Equality and hashing use only
 * category, text and start, so the same span found by two methods counts as one entity in sets and
 * maps.
 */
package dictionary;

import java.util.Objects;

public class Entity {

    public String text;
    public String category;
    public int start;
    public EntityType type;


    public Entity(String text, String category, int start, EntityType type) {
        this.text = text;
        this.category = category;
        this.start = start;
        this.type = type;
    }

    /**
     * The end is exclusive: text "abc" at start 5 ends at 8.
     */
    public int getEnd() {
        return this.start + this.text.length();
    }


    public String getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return this.text.length();
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Entity)) {
            return false; // null判断可以不要，用instance of 检查类型，如果instanceof 前面的参数是 null，那么，结果直接返回false
        }
        Entity other = (Entity) o;
        // Throws NullPointerException if the other entity's category or text is null. A null field
        // on this side makes the comparison false instead.
        return other.getCategory().equals(category)
                && other.getText().equals(text)
                && other.getStart() == start;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, leaving type out so equal entities share a
        // hash.
        return Objects.hash(category, text, start);
    }

    @Override
    public String toString() {
        return "[" +
                "实体:" + this.text + ", " +
                "实体类别:" + this.category + ", " +
                "位置:" + this.start + "---" + this.getEnd() + ", " +
                "识别方法:" + this.type + "]";
    }

}

/*
 * A tree keyed by path segments, where each node may hold a value for the exact path ending there
 * and a separate wildcard value for anything below it. insert builds the chain of child nodes for
 * a segment list, find walks it treating "*" and all-digit "#" children as patterns, and remove
 * detaches a matched subtree. The methods share only the tree itself, so a path must be inserted
 * before find or remove can see it.
 */
package app.remote;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

public class PathNode {
    public String segment;
    public ArrayList<PathNode> children;
    public PathNode parent;
    /**
     * value belongs to the path ending at this node; wildcardValue is what find returns for deeper
     * paths that stop matching here.
     */
    public Object value, wildcardValue;

    public PathNode(){
        
    }

    public PathNode(String segment, PathNode parent){
        this.segment = segment;
        this.parent = parent;
    }

    /**
     * Creates missing children along the way and overwrites any value already stored for the same
     * segment list.
     */
    public void insert(Collection<String> segments, Object value){
        var node = this;
        for(String s : segments){
            // A "**" segment ends the walk: the value becomes the current node's wildcard and any
            // later segments are ignored, so [a, **, b] behaves like [a, **].
            if("**".equals(s)){
                node.wildcardValue = value;
                return;
            }
            if(node.children == null)
                node.children = new ArrayList<PathNode>();
            PathNode _node = null;
            // Children are compared by exact text here, so "*" and "#" are stored as literal
            // segments; their pattern meaning applies only in find and remove.
            for(PathNode n : node.children){
                if(TextUtils.equals(n.segment, s)){
                    _node = n;  break;
                }
            }
            if(_node == null){
                var _parent = node;
                node = new PathNode(s, node);
                _parent.children.add(node);
            }
            else
                node = _node;
        }
        node.value = value;
    }

    public boolean remove(Collection<String> segments){
        var node = this;
        for (String segment : segments) {
            if (node.children == null)
                return false;
            PathNode _node = null;
            // An exact segment match is preferred over any "*" or "#" sibling.
            for (PathNode n : node.children)
                if (TextUtils.equals(segment, n.segment)) {
                    _node = n;
                    break;
                }
            if (_node == null)
            label:
            for (PathNode n : node.children) {
                // Otherwise children are tried in insertion order and the first "*", exact or "#"
                // match wins, with no backtracking.
                if (TextUtils.equals("*", n.segment)
                        || TextUtils.equals(segment, n.segment)) {
                    _node = n;
                    break;
                }
                else if(TextUtils.equals("#", n.segment)){
                    for(int i = segment.length() - 1; i >= 0; i --)
                        if(segment.charAt(i) < '0' || segment.charAt(i) > '9')
                            continue label;
                    _node = n;
                    break;
                }
            }
            if (_node == null)
                return false;
            else
                node = _node;
        }

        // Detaches the matched node together with its whole subtree, while emptied ancestors stay
        // in the tree; with no segments the walk ends on the root, which has no parent, so nothing
        // is removed.
        if(node.parent != null) {
            node.parent.children.remove(node);
            return true;
        }
        else
            return false;
    }

    //segments left without a match fall back to the "**" value
    public Object find(Collection<String> segments) {
        // Example: after insert([d, a, **], X) and insert([d, #], Y), find([d, a, b, c]) stops at
        // a, which has no children, and returns X; find([d, 42]) returns Y; find([d, a]) returns
        // a's own value, which is null.
        var node = this;
        for(String segment : segments){
            if(node.children == null)
                return node.wildcardValue != null ? node.wildcardValue : node.value;
            PathNode _node = null;
            label:
            for(PathNode n : node.children)
                if(TextUtils.equals("*", n.segment)
                        || TextUtils.equals(segment, n.segment)) {
                    _node = n;  break;
                }
                else if(TextUtils.equals("#", n.segment)){
                    // Scans from the last character and moves to the next sibling on any
                    // non-digit, so "42" matches "#" but "4a" does not; an empty segment has no
                    // characters and so matches.
                    for(int i = segment.length() - 1; i >= 0; i --)
                        if(segment.charAt(i) < '0' || segment.charAt(i) > '9')
                            continue label;
                    _node = n;
                    break;
                }
            if(_node == null)
                return node.wildcardValue != null ? node.wildcardValue : node.value;
            else
                node = _node;
        }

        // When every segment matches, only the final node's own value is returned, even if it is
        // null and that node has a wildcard value.
        return node.value;
    }
}

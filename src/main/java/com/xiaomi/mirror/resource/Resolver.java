/*
 * Stores entries in a tree keyed by path segments, with one node per segment and the root's token
 * unset. add walks or creates children by exact token and puts the entry on the last node, or on a
 * node's wildcard slot when it meets '**'. resolve and delete walk the same tree, but also let a
 * child token '*' match any segment and '#' match an all-digit segment. They take the first
 * matching child in list order, with no backtracking.
 */
package com.xiaomi.mirror.resource;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

public class Resolver<E> {
    public static final String TAG = "Resolver";

    public static final String LOCALHOST = "localhost";

    public String mToken;

    public Resolver<E> mParent;

    public E mEntry;
    public E mWildcardEntry;
    public ArrayList<Resolver<E>> mChildren;

    public Resolver() {
    }

    public Resolver(String token, Resolver<E> parent) {
        mToken = token;
        mParent = parent;
    }

    public void add(Collection<String> paths, E entry) {
        Resolver<E> current = this;
        for (String path : paths) {
            // '**' stores the entry as this node's wildcard and ignores any segments after it. For
            // example, [a, **, b] sets the wildcard of node a.
            if ("**".equals(path)) {
                // Wildcard
                current.mWildcardEntry = entry;
                return;
            } else {
                if (current.mChildren == null) {
                    current.mChildren = new ArrayList<>();
                }
                boolean find = false;
                for (Resolver<E> resolver : current.mChildren) {
                    // Reusing a child with an equal token keeps one node per token, so adding the
                    // same path twice replaces the entry.
                    if (TextUtils.equals(resolver.mToken, path)) {
                        find = true;
                        current = resolver;
                        break;
                    }
                }
                if (!find) {
                    Resolver<E> resolver = new Resolver<>(path, current);
                    current.mChildren.add(resolver);
                    current = resolver;
                }
            }
        }
        current.mEntry = entry;
    }

    public boolean delete(Collection<String> paths) {
        Resolver<E> current = this;
        for (String path : paths) {
            if (current.mChildren == null) {
                return false;
            }
            boolean find = false;
            for (Resolver<E> resolver : current.mChildren) {
                if (TextUtils.equals("*", resolver.mToken)
                        || TextUtils.equals(path, resolver.mToken)) {
                    find = true;
                } else if (TextUtils.equals("#", resolver.mToken)) {
                    find = true;
                    // Scans every character for a digit. An empty segment has nothing to reject,
                    // so '#' matches it too.
                    for (int i = path.length() - 1; i >= 0; --i) {
                        char c = path.charAt(i);
                        if (c < '0' || c > '9') {
                            find = false;
                            break;
                        }
                    }
                }
                if (find) {
                    current = resolver;
                    break;
                }
            }
            if (!find) {
                return false;
            }
        }
        // Removes the whole subtree under the matched node. The root has no parent, so a path that
        // ends on the root returns false.
        if (current.mParent != null) {
            current.mParent.mChildren.remove(current);
            return true;
        } else {
            return false;
        }
    }

    public E resolve(Collection<String> paths) {
        Resolver<E> current = this;
        // The wildcard entry only applies when some path segments are left unmatched.
        boolean unmatched = false;
        for (String path : paths) {
            boolean find = false;
            // Reaching a leaf with segments still left counts as a partial match.
            if (current.mChildren == null) {
                unmatched = true;
                break;
            }
            for (Resolver<E> resolver : current.mChildren) {
                if (TextUtils.equals("*", resolver.mToken)
                        || TextUtils.equals(path, resolver.mToken)) {
                    find = true;
                } else if (TextUtils.equals("#", resolver.mToken)) {
                    find = true;
                    for (int i = path.length() - 1; i >= 0; --i) {
                        char c = path.charAt(i);
                        if (c < '0' || c > '9') {
                            find = false;
                            break;
                        }
                    }
                }
                if (find) {
                    current = resolver;
                    break;
                }
            }
            if (!find) {
                unmatched = true;
                break;
            }
        }
        return unmatched && current.mWildcardEntry != null ? current.mWildcardEntry : current.mEntry;
    }
}

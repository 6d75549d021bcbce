/*
 * Keeps two independent lookup tables of QueryResult values, one keyed by name and one by
 * authority; putting into one never updates the other, and a key that was never put returns null.
 */
package app.remote;

import java.util.HashMap;

public class EntryRegistry {
    public HashMap byAuthority = new HashMap<String, QueryResult>();
    public HashMap byName = new HashMap<String, QueryResult>();

    public QueryResult getByName(String name){
        return (QueryResult) byName.get(name);
    }

    public QueryResult getByAuthority(String authority){
        return (QueryResult) byAuthority.get(authority);
    }

    public void putByName(String name, QueryResult entry){
        byName.put(name, entry);
    }

    public void putByAuthority(String authority, QueryResult entry){
        byAuthority.put(authority, entry);
    }
}

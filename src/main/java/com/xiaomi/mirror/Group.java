/*
 * A set of terminals that can be listed and changed, plus its group info.
 */
package com.xiaomi.mirror;

import java.util.List;

public interface Group {
    List<Terminal> getTerminals();
    void addTerminal(Terminal terminal);
    void removeTerminal(Terminal terminal);
    GroupInfo getGroupInfo();
}

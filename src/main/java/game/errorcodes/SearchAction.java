/*
 * Search actions tied to the ints 1 to 4, exposed through the public code field or getCode.
 * allActions returns a new array in declaration order on each call.
 */
package game.errorcodes;

public enum SearchAction {
    SEARCH_POI(1),
    SEARCH_ROUTE(2),
    START_NAVI(3),
    UNNKOW(4);

    public final int code;
    SearchAction(int code) {
        this.code =  code;
    }

    public final int getCode() {
        return this.code;
    }

    public static SearchAction[] allActions() {
        return new SearchAction[]{
                SearchAction.SEARCH_POI,
                SearchAction.SEARCH_ROUTE,
                SearchAction.START_NAVI,
                SearchAction.UNNKOW
        };
    }
}

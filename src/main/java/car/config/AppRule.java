package car.config;

/**
 * The display, navigation and sub-screen modes that AppRuleTable keeps for one package.
 */
public class AppRule {
    public final int displayMode;
    public final int navigationMode;
    public final int subScreenMode;

    public AppRule(int displayMode, int navigationMode, int subScreenMode) {
        this.displayMode = displayMode;
        this.navigationMode = navigationMode;
        this.subScreenMode = subScreenMode;
    }
}

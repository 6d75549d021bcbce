// Stand-in for the OS vendor UI library's animation handle of one view (miuix.animation.IFolme).
package miuix.animation;

public interface IFolme {
    IStateStyle state();

    ITouchStyle touch();

    IHoverStyle hover();

    IVisibleStyle visible();
}

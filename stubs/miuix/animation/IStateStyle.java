// Stand-in for the OS vendor UI library's state animation (miuix.animation.IStateStyle).
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IStateStyle {
    IStateStyle setTo(Object state);

    IStateStyle fromTo(Object from, Object to, AnimConfig... configs);
}

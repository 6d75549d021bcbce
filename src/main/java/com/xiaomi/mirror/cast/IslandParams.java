/*
 * Immutable tree of island display parameters. IslandParams wraps one ParamV2, which holds
 * protocol, business, float, timeout and update flags, aodTitle and aodPic, a ParamIsland with big
 * and small area content, an IconTextInfo, and a list of ActionInfo. Each nested class only stores
 * its constructor arguments and has no getters, so its values are fixed when it is built. @Keep
 * stops the shrinker from removing or renaming these classes and fields, so names such as param_v2
 * stay as written.
 */
package com.xiaomi.mirror.cast;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class IslandParams {

    /**
     * Sole content of the wrapper, set once in the constructor; it may be null.
     */
    private final ParamV2 param_v2;

    @Keep
    public static class ParamV2 {
        private final int protocol;
        private final String business;
        private final Boolean enableFloat;
        private Integer timeout;
        private final String aodTitle;
        private final String aodPic;
        private Boolean updatable;
        private final IslandParams.ParamIsland param_island;
        private final IslandParams.IconTextInfo iconTextInfo;
        private final List<ActionInfo> actions;

        /**
         * Boxed parameters such as timeout and updatable may be null, while protocol must be given
         * as an int.
         */
        public ParamV2(int protocol, String business, Boolean enableFloat, Integer timeout,
                       String aodTitle, String aodPic, Boolean updatable,ParamIsland param_island,
                       IconTextInfo iconTextInfo, List<ActionInfo> actions) {
            this.protocol = protocol;
            this.business = business;
            this.enableFloat = enableFloat;
            // islandFirstFloat always receives the same value as enableFloat, so both fields carry
            // one flag.
            this.islandFirstFloat = enableFloat;
            this.timeout = timeout;
            this.aodTitle = aodTitle;
            this.aodPic = aodPic;
            this.updatable = updatable;
            this.param_island = param_island;
            this.iconTextInfo = iconTextInfo;
            this.actions = actions;
        }

        /**
         * Declared after the constructor but still assigned in it.
         */
        private final Boolean islandFirstFloat;
    }

    @Keep
    public static class ParamIsland {

        private final int islandProperty;
        private final int expandedTime;
        private final Integer islandTimeout;
        private final BigIslandArea bigIslandArea;
        private final SmallIslandArea smallIslandArea;

        /**
         * islandTimeout is boxed and may be null; islandProperty and expandedTime always hold a
         * number.
         */
        public ParamIsland(int islandProperty, int expandedTime, Integer islandTimeout,
                           BigIslandArea bigIslandArea, SmallIslandArea smallIslandArea) {
            this.islandProperty = islandProperty;
            this.expandedTime = expandedTime;
            this.islandTimeout = islandTimeout;
            this.bigIslandArea = bigIslandArea;
            this.smallIslandArea = smallIslandArea;
        }

    }



    @Keep
    public static class BigIslandArea {
        private final IslandParams.ImageTextInfo imageTextInfoLeft;
        private final IslandParams.ImageTextInfo imageTextInfoRight;

        /**
         * Holds the left and right image-text parts; either may be null.
         */
        public BigIslandArea(ImageTextInfo imageTextInfoLeft, ImageTextInfo imageTextInfoRight) {
            this.imageTextInfoLeft = imageTextInfoLeft;
            this.imageTextInfoRight = imageTextInfoRight;
        }
    }

    @Keep
    public static class SmallIslandArea {

        private final IslandParams.PicInfo picInfo;

        /**
         * The small area carries only a single picture.
         */
        public SmallIslandArea(PicInfo picInfo) {
            this.picInfo = picInfo;
        }
    }

    @Keep
    public static class ImageTextInfo {

        private final int type;
        private final IslandParams.PicInfo picInfo;

        /**
         * Pairs a type code with a PicInfo; the same PicInfo class is reused by SmallIslandArea.
         */
        public ImageTextInfo(int type, PicInfo picInfo) {
            this.type = type;
            this.picInfo = picInfo;
        }
    }

    @Keep
    public static class PicInfo {

        private final int type;
        private final String pic;

        /**
         * Stores a type code with the pic string as given.
         */
        public PicInfo(int type, String pic) {
            this.type =type;
            this.pic = pic;
        }
    }


    @Keep
    public static class ActionInfo {
        private final String actionTitle;
        private final int type;
        private final String actionIntent;
        private final Integer actionIntentType;

        /**
         * The arguments run title, type, actionIntentType, actionIntent, so the last two are
         * ordered differently from the fields; keep that order when calling. The int
         * actionIntentType is boxed, so this field is never null when built here.
         */
        public ActionInfo(String actionTitle, int type, int actionIntentType, String actionIntent) {
            this.type = type;
            this.actionTitle = actionTitle;
            this.actionIntentType = actionIntentType;
            this.actionIntent = actionIntent;
        }
    }
    @Keep
    public static class IconTextInfo {
        private final String title;
        private final String content;
        private final IslandParams.AnimIconInfo animIconInfo;

        /**
         * Title and content are kept with an optional animated icon.
         */
        public IconTextInfo(String title, String content, AnimIconInfo animIconInfo) {
            this.title = title;
            this.content = content;
            this.animIconInfo = animIconInfo;
        }
    }

    @Keep
    public static class AnimIconInfo {
        private final int type;
        private final String src;
        private final String srcDark;

        /**
         * Separate sources are kept for light and dark themes: src and srcDark.
         */
        public AnimIconInfo(int type, String src, String srcDark) {
            this.type = type;
            this.src = src;
            this.srcDark = srcDark;
        }
    }
    /**
     * The whole tree must be built before this wrapper is made, because no part can be changed
     * afterwards.
     */
    public IslandParams(IslandParams.ParamV2 param_v2) {
        this.param_v2 = param_v2;
    }
}

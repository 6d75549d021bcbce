/*
 * Carries a request to open an app screen: package, target activity, a list of action and MIME
 * type pairs, a session id, the screen size and a go-to-home flag. parse decodes a ShareOpenScreen
 * into an instance from MessageFactory.obtain, and fill writes every field into a caller's
 * builder. The SessionMessage accessors also read and write the session id.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.message.proto.ShareOpenScreenOuterClass;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ShareOpenScreenMessage implements SessionMessage, Recyclable {

    public static class Action {
        public String action;
        public String mimeType;

        @Override
        public String toString() {
            return "Action{" +
                    "action='" + action + '\'' +
                    ", mimeType='" + mimeType + '\'' +
                    '}';
        }
    }

    public String packageName;
    public String targetActivity;
    public ArrayList<Action> actions;
    public long sessionId;
    /**
     * Screen width and height are private and set only by parse; fill writes whatever values they
     * hold.
     */
    private int screenWidth;
    private int screenHeight;
    public boolean goToHomePage;

    public static ShareOpenScreenMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        ShareOpenScreenOuterClass.ShareOpenScreen shareOpenScreen = ShareOpenScreenOuterClass.ShareOpenScreen.parseFrom(buffer);
        ShareOpenScreenMessage message = MessageFactory.obtain(ShareOpenScreenMessage.class);
        message.packageName = shareOpenScreen.getPackageName();
        message.targetActivity = shareOpenScreen.getTargetActivity();
        // A fresh list for each parse keeps actions from an earlier use of the obtained instance
        // out of the result.
        message.actions = new ArrayList<>();
        for (ShareOpenScreenOuterClass.ShareOpenScreen.Action action : shareOpenScreen.getActionsList()) {
            Action parsedAction = new Action();
            parsedAction.action = action.getAction();
            parsedAction.mimeType = action.getMimeType();
            message.actions.add(parsedAction);
        }
        message.sessionId = shareOpenScreen.getSessionId();
        message.screenWidth = shareOpenScreen.getScreenWidth();
        message.screenHeight = shareOpenScreen.getScreenHeight();
        message.goToHomePage = shareOpenScreen.getGoToHomePage();
        return message;
    }

    /**
     * Needs non-null packageName, targetActivity and actions, and non-null strings in each Action,
     * because protobuf setters reject null; unlike the search response fill, nothing here skips
     * null fields.
     */
    public void fill(ShareOpenScreenOuterClass.ShareOpenScreen.Builder builder) {
        builder.setPackageName(packageName);
        builder.setTargetActivity(targetActivity);
        for (Action action : actions) {
            ShareOpenScreenOuterClass.ShareOpenScreen.Action.Builder actionBuilder = ShareOpenScreenOuterClass.ShareOpenScreen.Action.newBuilder();
            actionBuilder.setAction(action.action);
            actionBuilder.setMimeType(action.mimeType);
            // addActions takes the builder and builds it, and a new builder for each action keeps
            // the entries separate.
            builder.addActions(actionBuilder);
        }
        builder.setSessionId(sessionId);
        builder.setScreenWidth(screenWidth);
        builder.setScreenHeight(screenHeight);
        builder.setGoToHomePage(goToHomePage);
    }

    @Override
    public int getClassType() {
        return 86;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void onRecycle() {

    }

    @NonNull
    @Override
    public String toString() {
        return "ShareOpenScreenMessage{" +
                "packageName='" + packageName + '\'' +
                ", targetActivity='" + targetActivity + '\'' +
                ", actions=" + actions +
                ", sessionId=" + sessionId +
                ", screenWidth=" + screenWidth +
                ", screenHeight=" + screenHeight +
                ", goToHomePage=" + goToHomePage +
                '}';
    }
}

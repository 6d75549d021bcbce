/*
 * Takes a snapshot of an Android media session's metadata and playback state as a message, and
 * converts it to and from the MirrorMediaSession.MediaSessionMessage protobuf.
 * generateMediaSessionMsg reads a MediaController into a pooled instance, and fill serialises it,
 * sending the icon as JPEG bytes. On the receiving side, parse rebuilds a MediaDescription and
 * PlaybackState, mapping proto states back to Android constants. isSameInfo compares the fields
 * the peer displays, and isSameMusic compares track identity; onRecycle clears every field before
 * the pool reuses the instance.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.message.proto.MirrorMediaSession;

import java.nio.ByteBuffer;

import app.mirror.util.ImageUtils;

public class MediaSessionMessage implements SessionMessage, Recyclable {
    public long sessionId;
    public PlaybackState playbackState;
    public MediaDescription description;
    public String mArtist;
    public long duration;
    public String packageName;

    public MediaSessionMessage() {
    }

    /**
     * Copies references, so the MediaDescription and PlaybackState objects are shared with
     * msgMedia rather than duplicated.
     */
    public MediaSessionMessage(MediaSessionMessage msgMedia) {
        this.sessionId = msgMedia.sessionId;
        this.packageName = msgMedia.packageName;
        this.description = msgMedia.description;
        this.playbackState = msgMedia.playbackState;
        this.duration = msgMedia.duration;
    }

    /**
     * Used only by toString; for a null description it returns a readable marker instead of
     * throwing.
     */
    private String descMediaDescription(MediaDescription description) {
        if (description == null) {
            return "Null";
        }
        return "{"
                + "title:" + description.getTitle()
                + ", sub:" + description.getSubtitle()
                + ", id:" + description.getMediaId()
                + ", bitmap:" + description.getIconBitmap()
                + ", uri:" + description.getMediaUri()
                + ", "
                + "}";
    }

    /**
     * The controller must be non-null. When it has no metadata, the artist, description and
     * duration fields are not set here.
     */
    public static MediaSessionMessage generateMediaSessionMsg(MediaController controller) {
        MediaSessionMessage mediaSessionMessage = MessageFactory.obtain(MediaSessionMessage.class);
        final MediaMetadata metadata = controller.getMetadata();
        if (metadata != null) {
            mediaSessionMessage.mArtist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            // Every read from metadata happens before AudioUtils.freeMediaMetadata is given the
            // same object.
            mediaSessionMessage.description = AudioUtils.getMediaDescriptionFree(metadata);
            mediaSessionMessage.duration = metadata.getLong(android.media.MediaMetadata.METADATA_KEY_DURATION);
            AudioUtils.freeMediaMetadata(metadata, true);
        }
        mediaSessionMessage.playbackState = controller.getPlaybackState();
        mediaSessionMessage.packageName = controller.getPackageName();
        return mediaSessionMessage;
    }

    /**
     * Maps each listed proto state to the Android PlaybackState constant with the same meaning;
     * any other value, including an unrecognised one, becomes STATE_NONE.
     */
    private static int getAndroidState(MirrorMediaSession.State state) {
        switch (state) {
            case STATE_PLAYING:
                return PlaybackState.STATE_PLAYING;
            case STATE_PAUSED:
                return PlaybackState.STATE_PAUSED;
            case STATE_STOPPED:
                return PlaybackState.STATE_STOPPED;
            case STATE_BUFFERING:
                return PlaybackState.STATE_BUFFERING;
            case STATE_ERROR:
                return PlaybackState.STATE_ERROR;
            case STATE_FAST_FORWARDING:
                return PlaybackState.STATE_FAST_FORWARDING;
            case STATE_REWINDING:
                return PlaybackState.STATE_REWINDING;
            case STATE_CONNECTING:
                return PlaybackState.STATE_CONNECTING;
            case STATE_SKIPPING_TO_NEXT:
                return PlaybackState.STATE_SKIPPING_TO_NEXT;
            case STATE_SKIPPING_TO_PREVIOUS:
                return PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
            case STATE_SKIPPING_TO_QUEUE_ITEM:
                return PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM;
            default:
                return PlaybackState.STATE_NONE;
        }
    }

    /**
     * Returns false when either side has no description, no icon, or a recycled icon.
     * Bitmap.sameAs compares dimensions, configuration and pixel data, and any exception it throws
     * is also treated as a difference.
     */
    private boolean isSameIconBitmap(MediaSessionMessage msgMedia) {
        if (msgMedia == null || msgMedia.description == null || msgMedia.description.getIconBitmap() == null || this.description == null || this.description.getIconBitmap() == null)
            return false;

        Bitmap srcMap = this.description.getIconBitmap();
        Bitmap desMap = msgMedia.description.getIconBitmap();
        if (srcMap.isRecycled() || desMap.isRecycled()) {
            return false;
        }
        try {
            return srcMap.sameAs(desMap);
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Always returns a fresh object, not a pooled one. Empty URI strings from the proto become
     * null URIs instead of being passed to Uri.parse.
     */
    @SuppressLint("WrongConstant")
    public static MediaSessionMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        MirrorMediaSession.MediaSessionMessage mediaSessionMsg = MirrorMediaSession.MediaSessionMessage.parseFrom(buffer);
        MediaSessionMessage msgMedia = new MediaSessionMessage();
        msgMedia.sessionId = mediaSessionMsg.getSessionId();
        MirrorMediaSession.MediaDescription description = mediaSessionMsg.getMediaDescription();
        MirrorMediaSession.PlaybackState state = mediaSessionMsg.getState();
        msgMedia.duration = mediaSessionMsg.getDuration();
        msgMedia.packageName = mediaSessionMsg.getPackageName();
        msgMedia.mArtist = mediaSessionMsg.getArtist();
        MediaDescription.Builder builder = new MediaDescription.Builder()
                .setMediaId(description.getMMediaId())
                .setMediaUri((description.getMMediaUri().isEmpty() ? null : Uri.parse(description.getMMediaUri())))
                .setTitle(description.getMTitle())
                .setSubtitle(description.getMSubtitle())
                .setDescription(description.getMDescription())
                .setIconBitmap(ImageUtils.decodeBytes(description.getMIcon()))
                .setIconUri((description.getMIconUri().isEmpty() ? null : Uri.parse(description.getMIconUri())));
        msgMedia.description = builder.build();
        // Only state, position, speed and actions are carried over; the three-argument setState
        // also records the receiver's current elapsed realtime as the update time.
        msgMedia.playbackState = new PlaybackState.Builder()
                .setState(MediaSessionMessage.getAndroidState(state.getState()), state.getPosition(), state.getSpeed())
                .setActions(state.getActions()).build();
        return msgMedia;
    }

    /**
     * Writes only the non-null parts of the description, since protobuf setters reject null, and
     * encodes the icon as JPEG at quality 90 through ImageUtils.toJpegBytes.
     */
    public void fill(MirrorMediaSession.MediaSessionMessage.Builder builder) {
        builder.setSessionId(sessionId);
        if (mArtist != null)
            builder.setArtist(mArtist);
        if (description != null) {
            MirrorMediaSession.MediaDescription.Builder descriptionBuilder = MirrorMediaSession.MediaDescription.newBuilder();
            if (description.getMediaId() != null) {
                descriptionBuilder.setMMediaId(description.getMediaId());
            }
            if (description.getMediaUri() != null) {
                descriptionBuilder.setMMediaUri(description.getMediaUri().toString());
            }
            if (description.getTitle() != null) {
                descriptionBuilder.setMTitle(description.getTitle().toString());
            }
            if (description.getSubtitle() != null) {
                descriptionBuilder.setMSubtitle(description.getSubtitle().toString());
            }
            if (description.getDescription() != null) {
                descriptionBuilder.setMDescription(description.getDescription().toString());
            }
            if (description.getIconBitmap() != null) {
                descriptionBuilder.setMIcon(ImageUtils.toJpegBytes(description.getIconBitmap(), 90));
            }
            if (description.getMediaUri() != null) {
                descriptionBuilder.setMMediaUri(description.getMediaUri().toString());
            }
            if (description.getIconUri() != null) {
                descriptionBuilder.setMIconUri(description.getIconUri().toString());
            }
            builder.setMediaDescription(descriptionBuilder.build());
        }
        // State.forNumber turns the Android state integer straight into the proto enum, so this
        // relies on the proto enum numbers matching Android's PlaybackState constants.
        if (playbackState != null) {
            builder.setState(MirrorMediaSession.PlaybackState.newBuilder()
                    .setState(MirrorMediaSession.State.forNumber(playbackState.getState()))
                    .setPosition(playbackState.getPosition())
                    .setSpeed(playbackState.getPlaybackSpeed())
                    .setActions(playbackState.getActions())
                    .build());
        }
        builder.setDuration(duration);
        builder.setPackageName(packageName);
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * State, actions and speed must match exactly, positions may differ by up to 1000 ms, and
     * title, subtitle, icon pixels and artist must match. For example, positions 61000 and 60200
     * differ by 800 and pass, while 61000 and 59900 differ by 1100 and fail. Two null descriptions
     * count as equal and skip the text, icon and artist checks.
     */
    public boolean isSameInfo(MediaSessionMessage msgMedia) {
        if (msgMedia == null || this.playbackState == null || msgMedia.playbackState == null) {
            return false;
        }
        if (this.playbackState.getState() != msgMedia.playbackState.getState()) {
            return false;
        }
        if (this.playbackState.getActions() != msgMedia.playbackState.getActions()) {
            return false;
        }
        if (this.playbackState.getPlaybackSpeed() != msgMedia.playbackState.getPlaybackSpeed()) {
            return false;
        }
        // positions within one second of each other count as the same
        long positionOffset = this.playbackState.getPosition() - msgMedia.playbackState.getPosition();
        if (Math.abs(positionOffset) > 1000) {
            return false;
        }

        if (this.description == null && msgMedia.description == null) {
            return true;
        } else if (!(this.description != null && msgMedia.description != null)) {
            return false;
        }
        if (!TextUtils.equals(this.description.getTitle(), msgMedia.description.getTitle()))
            return false;

        if (!TextUtils.equals(this.description.getSubtitle(), msgMedia.description.getSubtitle()))
            return false;

        // Because isSameIconBitmap returns false when either icon is absent, two descriptions
        // without icons do not compare equal at this step.
        if (!isSameIconBitmap(msgMedia))
            return false;

        if (!TextUtils.equals(mArtist, msgMedia.mArtist))
            return false;
        return true;
    }

    /**
     * Tests for the same track rather than the same moment of playback: duration, sessionId and
     * package must match, then the media IDs are compared. Two null descriptions count as the same
     * track; exactly one null description counts as different.
     */
    public boolean isSameMusic(MediaSessionMessage msg) {
        if (msg == null) {
            return false;
        }
        if (this.duration != msg.duration) {
            return false;
        }
        if (this.sessionId != msg.sessionId) {
            return false;
        }
        if (!TextUtils.equals(packageName, msg.packageName)) {
            return false;
        }
        if (this.description == null && msg.description == null) {
            return true;
        } else if (this.description != null && msg.description != null) {
            return TextUtils.equals(this.description.getMediaId(), msg.description.getMediaId());
        }
        return false;
    }

    @Override
    public void onRecycle() {
        setSessionId(0);
        playbackState = null;
        description = null;
        packageName = null;
        mArtist = null;
        duration = 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaSessionMessage{" +
                "sessionId=" + sessionId +
                ", desc=" + descMediaDescription(description) +
                ", state=" + playbackState +
                ", duration=" + duration +
                ", pn=" + packageName;
    }

}

/*
 * Converts trust messages between their protobuf envelope and plain Java message objects, with one
 * nested subclass per payload kind. Incoming bytes go through parse, which reads the envelope and
 * switches on its integer type. It hands the matching payload to that subclass's static from
 * factory, then copies the envelope's session id onto the result. Outgoing messages go the other
 * way: each subclass's fill first calls the base fill to write the session id, then writes its own
 * type constant and payload into the caller's builder. The TYPE_ constants must therefore agree
 * between parse and every fill for a message to survive a round trip.
 */
package com.xiaomi.mirror.message;

import com.google.protobuf.InvalidProtocolBufferException;
import androidx.annotation.NonNull;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.proto.TrustOuterClass;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.stream.Collectors;

import trust2.AuthMethod;
import trust2.AuthStatus;
import trust2.PasswordStatus;

/**
 * Base of the trust message hierarchy. It holds only the session id and the shared parse and fill
 * logic, while the nested subclasses carry the payload fields. isAction and isEvent classify an
 * instance by its concrete subclass, not by any stored type value.
 */
public class TrustMessage implements SessionMessage {
    private static final String TAG = "TrustMessage";
    /**
     * These are the wire type numbers. parse maps each value to one subclass, and each subclass's
     * fill writes back the same value, so a BindEventMessage is sent with type 3 and parsed again
     * through BindEventMessage.from.
     */
    public static final int TYPE_STATUS_ACTION = 0;
    public static final int TYPE_STATUS_EVENT = 1;
    public static final int TYPE_BIND_ACTION = 2;
    public static final int TYPE_BIND_EVENT = 3;
    public static final int TYPE_AUTH_ACTION = 4;
    public static final int TYPE_AUTH_EVENT = 5;
    public static final int TYPE_VERIFY_ACTION = 6;
    public static final int TYPE_VERIFY_EVENT = 7;
    public static final int TYPE_PASSWORD_ACTION = 8;
    public static final int TYPE_PASSWORD_EVENT = 9;
    public static final int TYPE_MISC = 10;

    /**
     * Copied from the envelope in parse and written back by the base fill; a message built by hand
     * keeps 0 until setSessionId or a direct assignment changes it.
     */
    public long sessionId;

    /**
     * Builds a trust2 AuthMethod from the protobuf one by copying method and strength;
     * StatusEventMessage.from uses it to convert each entry of the auth methods list.
     */
    public static AuthMethod authMethodFromMsg(TrustOuterClass.AuthMethod method) {
        AuthMethod result = new AuthMethod();

        result.method = method.getMethod();
        result.strength = method.getStrength();

        return result;
    }

    /**
     * Inverse of authMethodFromMsg, used by StatusEventMessage.fill; it copies only method and
     * strength into the protobuf message.
     */
    public static TrustOuterClass.AuthMethod authMethodToMsg(AuthMethod method) {
        return TrustOuterClass.AuthMethod
                .newBuilder()
                .setMethod(method.method)
                .setStrength(method.strength)
                .build();
    }

    /**
     * Decodes one trust envelope and returns the matching subclass, or null when the type is not
     * one of the eleven known values, so callers must null-check the result. Malformed bytes
     * surface as InvalidProtocolBufferException rather than as a null.
     */
    public static TrustMessage parse(ByteBuffer buffer) throws InvalidProtocolBufferException {
        // parseFrom reads the buffer's remaining bytes as a single Trust message, so the buffer
        // should hold one envelope and nothing else.
        TrustOuterClass.Trust trust = TrustOuterClass.Trust.parseFrom(buffer);


        TrustMessage msg;
        // Only the payload that matches the type is read; for example, type 6 calls
        // getVerifyAction and no other payload getter.
        switch (trust.getType()) {
            case TYPE_STATUS_ACTION:
                msg = StatusActionMessage.from(trust.getStatusAction());
                break;
            case TYPE_STATUS_EVENT:
                msg = StatusEventMessage.from(trust.getStatusEvent());
                break;
            case TYPE_BIND_ACTION:
                msg = BindActionMessage.from(trust.getBindAction());
                break;
            case TYPE_BIND_EVENT:
                msg = BindEventMessage.from(trust.getBindEvent());
                break;
            case TYPE_AUTH_ACTION:
                msg = AuthActionMessage.from(trust.getAuthAction());
                break;
            case TYPE_AUTH_EVENT:
                msg = AuthEventMessage.from(trust.getAuthEvent());
                break;
            case TYPE_VERIFY_ACTION:
                msg = VerifyActionMessage.from(trust.getVerifyAction());
                break;
            case TYPE_VERIFY_EVENT:
                msg = VerifyEventMessage.from(trust.getVerifyEvent());
                break;
            case TYPE_PASSWORD_ACTION:
                msg = PasswordActionMessage.from(trust.getPasswordAction());
                break;
            case TYPE_PASSWORD_EVENT:
                msg = PasswordEventMessage.from(trust.getPasswordEvent());
                break;
            case TYPE_MISC:
                msg = MiscMessage.from(trust.getMisc());
                break;
            // Unknown types are logged and return before the session id step below, so msg is
            // never dereferenced while unassigned.
            default:
                MirrorLogger.info3(TAG, "unknown trust msg type: " + trust.getType());
                return null;
        }

        // The session id is set here rather than in each from factory, so the subclasses'
        // factories never read or set it.
        msg.sessionId = trust.getSessionId();
        return msg;
    }

    /**
     * Writes only the session id and sets neither type nor payload. Subclasses override this, call
     * it first, and then add their type and payload.
     */
    public void fill(TrustOuterClass.Trust.Builder builder) {
        builder.setSessionId(sessionId);
    }

    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * True only for the five action subclasses; MiscMessage returns false here and from isEvent as
     * well, so it counts as neither.
     */
    public boolean isAction() {
        return this instanceof StatusActionMessage ||
                this instanceof BindActionMessage ||
                this instanceof AuthActionMessage ||
                this instanceof VerifyActionMessage ||
                this instanceof PasswordActionMessage
                ;

    }
    /**
     * Mirror of isAction for the five event subclasses.
     */
    public boolean isEvent() {
        return this instanceof StatusEventMessage ||
                this instanceof BindEventMessage ||
                this instanceof AuthEventMessage ||
                this instanceof VerifyEventMessage ||
                this instanceof PasswordEventMessage
                ;

    }



    /**
     * Assigns the same field that parse writes and the base fill reads.
     */
    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Status query payload: two feature id lists, an event mode and a list of auth method ids, all
     * carried as plain integers.
     */
    public static class StatusActionMessage extends TrustMessage {
        public static final int EVENT_MODE_NONE = 0;
        public static final int EVENT_MODE_AUTH_SETTING_FIRST = 1;

        /**
         * passwordFeatures and authFeatures start null, unlike authMethods. Code that builds this
         * message by hand must therefore assign both before fill, which passes them straight to
         * the protobuf addAll calls.
         */
        public ArrayList<Integer> passwordFeatures;
        public ArrayList<Integer> authFeatures;
        public int eventMode = EVENT_MODE_NONE;
        /**
         * Starts as an empty list, so fill sends no methods when it is never assigned.
         */
        public ArrayList<Integer> authMethods = new ArrayList<>();

        /**
         * Copies each repeated field into a new ArrayList, so the message owns mutable lists
         * independent of the parsed protobuf object.
         */
        public static StatusActionMessage from(TrustOuterClass.StatusAction action) {
            StatusActionMessage msg = new StatusActionMessage();

            msg.authFeatures = new ArrayList<>(action.getAuthFeaturesList());
            msg.passwordFeatures = new ArrayList<>(action.getPasswordFeaturesList());
            msg.eventMode = action.getEventMode();
            msg.authMethods = new ArrayList<>(action.getAuthMethodsList());

            return msg;
        }

        /**
         * Rebuilds the StatusAction payload from the current field values and tags the envelope as
         * TYPE_STATUS_ACTION.
         */
        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.StatusAction action = TrustOuterClass.StatusAction
                    .newBuilder()
                    .addAllAuthFeatures(authFeatures)
                    .addAllPasswordFeatures(passwordFeatures)
                    .setEventMode(eventMode)
                    .addAllAuthMethods(authMethods)
                    .build();

            builder.setType(TYPE_STATUS_ACTION)
                    .setStatusAction(action);
        }

        /**
         * Prints the session id alongside every payload field, as the toString of each subclass
         * here does.
         */
        @Override
        public String toString() {
            return "TrustStatusActionMessage{" +
                    "sessionId=" + sessionId +
                    ", passwordFeatures=" + passwordFeatures +
                    ", authFeatures=" + authFeatures +
                    ", eventMode=" + eventMode +
                    ", authMethods=" + authMethods +
                    '}';
        }
    }

    /**
     * Status reply payload combining an auth section, a password section and the two keyguard
     * statuses; code carries the result, and CODE_AUTH_SETTING_ONLY is one named value.
     */
    public static class StatusEventMessage extends TrustMessage {
        public static final int CODE_AUTH_SETTING_ONLY = -2_000;

        public int code;
        public ArrayList<Integer> authFeatures;
        /**
         * Part of the auth section lives in this AuthStatus object: support version, bind status,
         * both risks and methods. Features, enable status, unbind support and compatibility sit in
         * separate fields. from splits the protobuf AuthStatus this way and fill joins it back.
         */
        public AuthStatus authStatus;
        public int authEnableStatus;
        public int supportUnbind;
        public int authCompatibility;

        /**
         * The password section is split the same way: PasswordStatus holds support version, method
         * and length, while features and compatibility stay as separate fields.
         */
        public ArrayList<Integer> passwordFeatures;
        public PasswordStatus passwordStatus;
        public int passwordCompatibility;
        public int localKeyguardStatus;
        public int remoteKeyguardStatus;

        /**
         * Fills every field from the event. Nested sections the sender left unset read back as
         * protobuf default instances, giving zeros and empty lists rather than null.
         */
        public static StatusEventMessage from(TrustOuterClass.StatusEvent statusEvent) {
            StatusEventMessage msg = new StatusEventMessage();

            msg.code = statusEvent.getCode();

            TrustOuterClass.AuthStatus authStatus = statusEvent.getAuth();
            msg.authFeatures = new ArrayList<>(authStatus.getFeaturesList());
            AuthStatus auth = new AuthStatus();
            auth.supportVersion = authStatus.getSupportVersion();
            auth.bindStatus = authStatus.getBindStatus();
            auth.localRisk = authStatus.getLocalRisk();
            auth.remoteRisk = authStatus.getRemoteRisk();
            // Each protobuf AuthMethod is converted through authMethodFromMsg and collected into
            // an ArrayList that keeps the sender's order.
            auth.methods = authStatus.getMethodsList()
                    .stream()
                    .map(TrustMessage::authMethodFromMsg)
                    .collect(Collectors.toCollection(ArrayList::new));
            msg.authStatus = auth;
            msg.authEnableStatus = authStatus.getEnableStatus();
            msg.supportUnbind = authStatus.getSupportUnbind();
            msg.authCompatibility = authStatus.getCompatibility();

            // Features and compatibility go to flat fields, and the rest goes into a new
            // PasswordStatus.
            TrustOuterClass.PasswordStatus passwordStatus = statusEvent.getPassword();
            msg.passwordFeatures = new ArrayList<>(passwordStatus.getFeaturesList());
            PasswordStatus pstatus = new PasswordStatus();
            pstatus.supportVersion = passwordStatus.getSupportVersion();
            pstatus.method = passwordStatus.getMethod();
            pstatus.length = passwordStatus.getLength();
            msg.passwordStatus = pstatus;
            msg.passwordCompatibility = passwordStatus.getCompatibility();

            msg.localKeyguardStatus = statusEvent.getLocalKeyguardStatus();
            msg.remoteKeyguardStatus = statusEvent.getRemoteKeyguardStatus();

            return msg;
        }

        /**
         * Requires authStatus, passwordStatus, authStatus.methods and both feature lists to be
         * non-null, because each is dereferenced or passed to addAll; a message produced by from
         * always meets this.
         */
        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            // Reassembles the auth section from the AuthStatus object and the flat auth fields,
            // converting methods back through authMethodToMsg.
            TrustOuterClass.AuthStatus authStatus = TrustOuterClass.AuthStatus
                    .newBuilder()
                    .addAllFeatures(authFeatures)
                    .setSupportVersion(this.authStatus.supportVersion)
                    .setEnableStatus(authEnableStatus)
                    .setBindStatus(this.authStatus.bindStatus)
                    .setLocalRisk(this.authStatus.localRisk)
                    .setRemoteRisk(this.authStatus.remoteRisk)
                    .addAllMethods(this.authStatus.methods
                            .stream()
                            .map(TrustMessage::authMethodToMsg)
                            .collect(Collectors.toList()))
                    .setSupportUnbind(supportUnbind)
                    .setCompatibility(authCompatibility)
                    .build();

            // Rebuilds the password section from the PasswordStatus object plus passwordFeatures
            // and passwordCompatibility.
            TrustOuterClass.PasswordStatus passwordStatus = TrustOuterClass.PasswordStatus
                    .newBuilder()
                    .addAllFeatures(passwordFeatures)
                    .setSupportVersion(this.passwordStatus.supportVersion)
                    .setCompatibility(passwordCompatibility)
                    .setMethod(this.passwordStatus.method)
                    .setLength(this.passwordStatus.length)
                    .build();

            TrustOuterClass.StatusEvent statusEvent = TrustOuterClass.StatusEvent
                    .newBuilder()
                    .setCode(code)
                    .setAuth(authStatus)
                    .setPassword(passwordStatus)
                    .setLocalKeyguardStatus(localKeyguardStatus)
                    .setRemoteKeyguardStatus(remoteKeyguardStatus)
                    .build();

            // Both sections and the keyguard statuses go out in one StatusEvent under
            // TYPE_STATUS_EVENT.
            builder.setType(TYPE_STATUS_EVENT)
                    .setStatusEvent(statusEvent);
        }

        @Override
        public String toString() {
            return "TrustStatusEventMessage{" +
                    "sessionId=" + sessionId +
                    ", code=" + code +
                    ", authFeatures=" + authFeatures +
                    ", authStatus=" + authStatus +
                    ", authEnableStatus=" + authEnableStatus +
                    ", supportUnbind=" + supportUnbind +
                    ", authCompatibility=" + authCompatibility +
                    ", passwordFeatures=" + passwordFeatures +
                    ", passwordStatus=" + passwordStatus +
                    ", passwordCompatibility=" + passwordCompatibility +
                    ", localKeyguardStatus=" + localKeyguardStatus +
                    ", remoteKeyguardStatus=" + remoteKeyguardStatus +
                    '}';
        }
    }

    /**
     * Bind request payload: unbind and cancel flags, a feature id, a reason (the REASON_ constants
     * name the values 0 to 2), and the unlockUi and notCheckSetting flags. from and fill copy each
     * of these field for field.
     */
    public static class BindActionMessage extends TrustMessage {
        public static final int REASON_DEFAULT = 0;
        public static final int REASON_REBIND_EXPIRED = 1;
        public static final int REASON_REBIND_ERROR = 2;

        public boolean unbind;
        public boolean cancel;
        public int feature;
        public int reason;
        public boolean unlockUi;
        public boolean notCheckSetting;

        public static BindActionMessage from(TrustOuterClass.BindAction bindAction) {
            BindActionMessage msg = new BindActionMessage();

            msg.unbind = bindAction.getUnbind();
            msg.cancel = bindAction.getCancel();
            msg.feature = bindAction.getFeature();
            msg.reason = bindAction.getReason();
            msg.unlockUi = bindAction.getUnlockUi();
            msg.notCheckSetting = bindAction.getNotCheckSetting();

            return msg;
        }

        /**
         * Sets all six bind fields and TYPE_BIND_ACTION after the base fill has written the
         * session id.
         */
        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.BindAction bindAction = TrustOuterClass.BindAction
                    .newBuilder()
                    .setUnbind(unbind)
                    .setCancel(cancel)
                    .setFeature(feature)
                    .setReason(reason)
                    .setUnlockUi(unlockUi)
                    .setNotCheckSetting(notCheckSetting)
                    .build();

            builder.setType(TYPE_BIND_ACTION)
                    .setBindAction(bindAction);
        }

        @Override
        public String toString() {
            return "TrustBindActionMessage{" +
                    "sessionId=" + sessionId +
                    ", unbind=" + unbind +
                    ", cancel=" + cancel +
                    ", feature=" + feature +
                    ", reason=" + reason +
                    ", unlockUi=" + unlockUi +
                    ", notCheckSetting=" + notCheckSetting +
                    '}';
        }
    }

    /**
     * Bind result carrying the unbind flag, a feature id and a result code, of which CODE_DISABLED
     * is the one named value.
     */
    public static class BindEventMessage extends TrustMessage {
        public static final int CODE_DISABLED = -2_000;

        public boolean unbind;
        public int code;
        public int feature;

        public static BindEventMessage from(TrustOuterClass.BindEvent bindEvent) {
            BindEventMessage msg = new BindEventMessage();

            msg.unbind = bindEvent.getUnbind();
            msg.code = bindEvent.getCode();
            msg.feature = bindEvent.getFeature();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.BindEvent bindEvent = TrustOuterClass.BindEvent
                    .newBuilder()
                    .setUnbind(unbind)
                    .setCode(code)
                    .setFeature(feature)
                    .build();

            builder.setType(TYPE_BIND_EVENT)
                    .setBindEvent(bindEvent);
        }

        @Override
        public String toString() {
            return "TrustBindEventMessage{" +
                    "sessionId=" + sessionId +
                    ", unbind=" + unbind +
                    ", code=" + code +
                    ", feature=" + feature +
                    '}';
        }
    }

    /**
     * Auth request payload; from, fill and copyFrom all handle the same seven payload fields.
     */
    public static class AuthActionMessage extends TrustMessage {
        public int feature;
        public boolean cancel;
        public int method;
        public int min_strength;
        public boolean unlockUi;
        public boolean notCheckSetting;
        /**
         * Starts as an empty string rather than null, so fill can pass it to setExtras on a
         * message built by hand, since protobuf setters reject null.
         */
        public String extras = "";

        /**
         * Copies the seven payload fields but not sessionId, so the copy starts with session id 0
         * until the caller sets it. extras is shared as the same String object, which is
         * immutable.
         */
        public static AuthActionMessage copyFrom(@NonNull AuthActionMessage msg) {
            AuthActionMessage result = new AuthActionMessage();

            result.feature = msg.feature;
            result.cancel = msg.cancel;
            result.method = msg.method;
            result.min_strength = msg.min_strength;
            result.unlockUi = msg.unlockUi;
            result.notCheckSetting = msg.notCheckSetting;
            result.extras = msg.extras;

            return result;
        }

        public static AuthActionMessage from(TrustOuterClass.AuthAction authAction) {
            AuthActionMessage msg = new AuthActionMessage();

            msg.feature = authAction.getFeature();
            msg.cancel = authAction.getCancel();
            msg.method = authAction.getMethod();
            msg.min_strength = authAction.getMinStrength();
            msg.unlockUi = authAction.getUnlockUi();
            msg.notCheckSetting = authAction.getNotCheckSetting();
            msg.extras = authAction.getExtras();

            return msg;
        }

        /**
         * Writes all seven fields, extras included, and tags the envelope TYPE_AUTH_ACTION.
         */
        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.AuthAction authAction = TrustOuterClass.AuthAction
                    .newBuilder()
                    .setFeature(feature)
                    .setCancel(cancel)
                    .setMethod(method)
                    .setMinStrength(min_strength)
                    .setUnlockUi(unlockUi)
                    .setNotCheckSetting(notCheckSetting)
                    .setExtras(extras)
                    .build();

            builder.setType(TYPE_AUTH_ACTION)
                    .setAuthAction(authAction);
        }

        @Override
        public String toString() {
            return "TrustAuthActionMessage{" +
                    "sessionId=" + sessionId +
                    ", feature=" + feature +
                    ", cancel=" + cancel +
                    ", method=" + method +
                    ", min_strength=" + min_strength +
                    ", unlockUi=" + unlockUi +
                    ", notCheckSetting=" + notCheckSetting +
                    ", extras=" + extras +
                    '}';
        }
    }

    /**
     * Auth result with a feature id and a code; CODE_DISABLED is the named code.
     */
    public static class AuthEventMessage extends TrustMessage {
        public static final int CODE_DISABLED = -2_000;

        public int feature;
        public int code;

        public static AuthEventMessage from(TrustOuterClass.AuthEvent authEvent) {
            AuthEventMessage msg = new AuthEventMessage();

            msg.feature = authEvent.getFeature();
            msg.code = authEvent.getCode();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.AuthEvent authEvent = TrustOuterClass.AuthEvent
                    .newBuilder()
                    .setFeature(feature)
                    .setCode(code)
                    .build();

            builder.setType(TYPE_AUTH_EVENT)
                    .setAuthEvent(authEvent);
        }

        @Override
        public String toString() {
            return "TrustAuthEventMessage{" +
                    "sessionId=" + sessionId +
                    ", feature=" + feature +
                    ", code=" + code +
                    '}';
        }
    }

    /**
     * Verify request payload. risk travels as a raw integer, and the RISK_ constants name the
     * values 1 to 6 without being checked by from or fill.
     */
    public static class VerifyActionMessage extends TrustMessage {
        public static final int RISK_PASSWORD_UPDATED = 1;
        public static final int RISK_AUTH_RECENT_UNUSED = 2;
        public static final int RISK_RECENT_REBOOTED = 3;
        public static final int RISK_HEALTH_ABNORMAL = 4;
        public static final int RISK_LONGTIME_UNUSED = 5;
        public static final int RISK_AUTH_FAILED_FALLBACK = 6;

        public int feature;
        public boolean cancel;
        public boolean unlockUi;
        public boolean notCheckSetting;
        public int risk;

        public static VerifyActionMessage from(TrustOuterClass.VerifyAction verifyAction) {
            VerifyActionMessage msg = new VerifyActionMessage();

            msg.feature = verifyAction.getFeature();
            msg.cancel = verifyAction.getCancel();
            msg.unlockUi = verifyAction.getUnlockUi();
            msg.notCheckSetting = verifyAction.getNotCheckSetting();
            msg.risk = verifyAction.getRisk();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.VerifyAction verifyAction = TrustOuterClass.VerifyAction
                    .newBuilder()
                    .setFeature(feature)
                    .setCancel(cancel)
                    .setUnlockUi(unlockUi)
                    .setNotCheckSetting(notCheckSetting)
                    .setRisk(risk)
                    .build();

            builder.setType(TYPE_VERIFY_ACTION)
                    .setVerifyAction(verifyAction);
        }

        @Override
        public String toString() {
            return "TrustVerifyActionMessage{" +
                    "sessionId=" + sessionId +
                    ", feature=" + feature +
                    ", cancel=" + cancel +
                    ", unlockUi=" + unlockUi +
                    ", notCheckSetting=" + notCheckSetting +
                    ", risk=" + risk +
                    '}';
        }
    }

    /**
     * Verify result shaped like AuthEventMessage, with only a feature id and a code.
     */
    public static class VerifyEventMessage extends TrustMessage {
        public static final int CODE_DISABLED = -2_000;

        public int feature;
        public int code;

        public static VerifyEventMessage from(TrustOuterClass.VerifyEvent verifyEvent) {
            VerifyEventMessage msg = new VerifyEventMessage();

            msg.feature = verifyEvent.getFeature();
            msg.code = verifyEvent.getCode();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.VerifyEvent verifyEvent = TrustOuterClass.VerifyEvent
                    .newBuilder()
                    .setFeature(feature)
                    .setCode(code)
                    .build();

            builder.setType(TYPE_VERIFY_EVENT)
                    .setVerifyEvent(verifyEvent);
        }

        @Override
        public String toString() {
            return "TrustVerifyEventMessage{" +
                    "sessionId=" + sessionId +
                    ", feature=" + feature +
                    ", code=" + code +
                    '}';
        }
    }

    /**
     * Password request payload with a feature id and cancel and unlockUi flags.
     */
    public static class PasswordActionMessage extends TrustMessage {
        public int feature;
        public boolean cancel;
        public boolean unlockUi;

        public static PasswordActionMessage from(TrustOuterClass.PasswordAction passwordAction) {
            PasswordActionMessage msg = new PasswordActionMessage();

            msg.feature = passwordAction.getFeature();
            msg.cancel = passwordAction.getCancel();
            msg.unlockUi = passwordAction.getUnlockUi();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.PasswordAction passwordAction = TrustOuterClass.PasswordAction
                    .newBuilder()
                    .setFeature(feature)
                    .setCancel(cancel)
                    .setUnlockUi(unlockUi)
                    .build();

            builder.setType(TYPE_PASSWORD_ACTION)
                    .setPasswordAction(passwordAction);
        }

        @Override
        public String toString() {
            return "TrustPasswordActionMessage{" +
                    "sessionId=" + sessionId +
                    ", feature=" + feature +
                    ", cancel=" + cancel +
                    ", unlockUi=" + unlockUi +
                    '}';
        }
    }

    /**
     * Password result with a feature id and a code; CODE_DISABLED has the same value as in the
     * other event classes.
     */
    public static class PasswordEventMessage extends TrustMessage {
        public static final int CODE_DISABLED = -2_000;

        public int feature;
        public int code;

        public static PasswordEventMessage from(TrustOuterClass.PasswordEvent passwordEvent) {
            PasswordEventMessage msg = new PasswordEventMessage();

            msg.feature = passwordEvent.getFeature();
            msg.code = passwordEvent.getCode();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.PasswordEvent passwordEvent = TrustOuterClass.PasswordEvent
                    .newBuilder()
                    .setFeature(feature)
                    .setCode(code)
                    .build();

            builder.setType(TYPE_PASSWORD_EVENT)
                    .setPasswordEvent(passwordEvent);
        }

        @Override
        public String toString() {
            return "TrustPasswordEventMessage{" +
                    "sessionId=" + sessionId +
                    ", feature=" + feature +
                    ", code=" + code +
                    '}';
        }
    }

    /**
     * Miscellaneous payload with a single integer type. This field is distinct from the envelope
     * type, which fill always sets to TYPE_MISC, and TYPE_CANCEL_BIND_GUIDE names one value of the
     * inner field.
     */
    public static class MiscMessage extends TrustMessage {
        public static final int TYPE_CANCEL_BIND_GUIDE = 1;

        public int type;

        public static MiscMessage from(TrustOuterClass.Misc misc) {
            MiscMessage msg = new MiscMessage();

            msg.type = misc.getType();

            return msg;
        }

        @Override
        public void fill(TrustOuterClass.Trust.Builder builder) {
            super.fill(builder);

            TrustOuterClass.Misc misc = TrustOuterClass.Misc
                    .newBuilder()
                    .setType(type)
                    .build();

            builder.setType(TYPE_MISC)
                    .setMisc(misc);
        }

        @Override
        public String toString() {
            return "TrustMiscMessage{" +
                    "sessionId=" + sessionId +
                    ", type=" + type +
                    '}';
        }
    }
}

package com.xiaomi.idm.compat.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.bg;
import com.google.protobuf.bt;
import com.xiaomi.idm.api.proto.IDMServiceProto;

import java.io.InputStream;

public final class IPCParam {

    public interface f extends bg {
    }
    public interface x extends bg {
    }
    public interface k extends bg {
    }
    public interface j extends bg {
    }
    public interface al extends bg {
    }
    public interface a_2 extends bg {
    }
    public static final class EventResponse extends
            GeneratedMessageLite<
                    EventResponse, EventResponse.a_2> implements
            n {
        private EventResponse() {
        }
        public static final int EVENTRESPONSE_FIELD_NUMBER = 1;
        private IDMServiceProto.IDMEventResponse eventResponse_;
        public boolean hasEventResponse() {
            return eventResponse_ != null;
        }
        public IDMServiceProto.IDMEventResponse getEventResponse() {
            return eventResponse_ == null ? IDMServiceProto.IDMEventResponse.getDefaultInstance() : eventResponse_;
        }
        private void setEventResponse(IDMServiceProto.IDMEventResponse value) {
            value.getClass();
            eventResponse_ = value;
        }
        @SuppressWarnings("ReferenceEquality")
        private void mergeEventResponse(IDMServiceProto.IDMEventResponse value) {
            value.getClass();
            if (eventResponse_ != null && eventResponse_ != IDMServiceProto.IDMEventResponse.getDefaultInstance()) {
                eventResponse_ =
                        (IDMServiceProto.IDMEventResponse) ((IDMServiceProto.IDMEventResponse.a_2) IDMServiceProto.IDMEventResponse.newBuilder(eventResponse_).b(value)).d();
            } else {
                eventResponse_ = value;
            }
        }
        private void clearEventResponse() {
            eventResponse_ = null;
        }
        public static EventResponse parseFrom(java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static EventResponse parseFrom(java.nio.ByteBuffer data,
                                              com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static EventResponse parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static EventResponse parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static EventResponse parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static EventResponse parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static EventResponse parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static EventResponse parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static EventResponse parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static EventResponse parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static EventResponse parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static EventResponse parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static EventResponse.a_2 newBuilder() {
            return (EventResponse.a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static EventResponse.a_2 newBuilder(EventResponse prototype) {
            return (EventResponse.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }
        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        EventResponse, EventResponse.a_2> implements
                n {
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

            public EventResponse.a_2 setEventResponse(IDMServiceProto.IDMEventResponse value) {
                a();
                ((EventResponse) a).setEventResponse(value);
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new EventResponse();
                }
                case NEW_BUILDER: {
                    return new EventResponse.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "eventResponse_",
                    };
                    String info =
                            "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<EventResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (EventResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.b_2<EventResponse>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final EventResponse DEFAULT_INSTANCE;
        static {
            EventResponse defaultInstance = new EventResponse();
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(
                    EventResponse.class, defaultInstance);
        }

        public static EventResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile bt<EventResponse> PARSER;

        public static bt<EventResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface n extends bg {
    }
    public static final class AcceptInvitation extends
            GeneratedMessageLite<
                    AcceptInvitation, AcceptInvitation.a_2> implements
            IPCParam.b_2 {
        private AcceptInvitation() {
            serviceId_ = "";
            inviteStr_ = "";
        }
        public static final int SERVICEID_FIELD_NUMBER = 1;
        private String serviceId_;
        public String getServiceId() {
            return serviceId_;
        }
        public com.google.protobuf.j
        getServiceIdBytes() {
            return com.google.protobuf.j.a(serviceId_);
        }
        private void setServiceId(
                String value) {
            value.getClass();
            serviceId_ = value;
        }
        private void clearServiceId() {

            serviceId_ = getDefaultInstance().getServiceId();
        }
        private void setServiceIdBytes(
                com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            serviceId_ = value.f();
        }

        public static final int INVITESTR_FIELD_NUMBER = 2;
        private String inviteStr_;
        public String getInviteStr() {
            return inviteStr_;
        }
        public com.google.protobuf.j
        getInviteStrBytes() {
            return com.google.protobuf.j.a(inviteStr_);
        }
        private void setInviteStr(
                String value) {
            value.getClass();
            inviteStr_ = value;
        }
        private void clearInviteStr() {

            inviteStr_ = getDefaultInstance().getInviteStr();
        }
        private void setInviteStrBytes(
                com.google.protobuf.j value) {
            checkByteStringIsUtf8(value);
            inviteStr_ = value.f();
        }

        public static AcceptInvitation parseFrom(java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static AcceptInvitation parseFrom(java.nio.ByteBuffer data,
                                                 com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static AcceptInvitation parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static AcceptInvitation parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static AcceptInvitation parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static AcceptInvitation parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static AcceptInvitation parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static AcceptInvitation parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static AcceptInvitation parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static AcceptInvitation parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static AcceptInvitation parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static AcceptInvitation parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static AcceptInvitation.a_2 newBuilder() {
            return (AcceptInvitation.a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static AcceptInvitation.a_2 newBuilder(AcceptInvitation prototype) {
            return (AcceptInvitation.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }
        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        AcceptInvitation, AcceptInvitation.a_2> implements
                IPCParam.b_2 {
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

            public AcceptInvitation.a_2 setServiceId(String value) {
                a();
                ((AcceptInvitation) a).setServiceId(value);
                return this;
            }

            public AcceptInvitation.a_2 setInviteStr(String value) {
                a();
                ((AcceptInvitation) a).setInviteStr(value);
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new AcceptInvitation();
                }
                case NEW_BUILDER: {
                    return new AcceptInvitation.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "serviceId_",
                            "inviteStr_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002\u0208";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<AcceptInvitation> parser = PARSER;
                    if (parser == null) {
                        synchronized (AcceptInvitation.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.b_2<AcceptInvitation>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final AcceptInvitation DEFAULT_INSTANCE;
        static {
            AcceptInvitation defaultInstance = new AcceptInvitation();
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(
                    AcceptInvitation.class, defaultInstance);
        }

        public static AcceptInvitation getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile bt<AcceptInvitation> PARSER;

        public static bt<AcceptInvitation> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface b_2 extends bg {
    }
    public static final class Event extends
            GeneratedMessageLite<
                    Event, Event.a_2> implements
            m {
        private Event() {
        }
        public static final int IDMSERVICE_FIELD_NUMBER = 1;
        private IDMServiceProto.IDMService idmService_;
        public boolean hasIdmService() {
            return idmService_ != null;
        }
        public IDMServiceProto.IDMService getIdmService() {
            return idmService_ == null ? IDMServiceProto.IDMService.getDefaultInstance() : idmService_;
        }
        private void setIdmService(IDMServiceProto.IDMService value) {
            value.getClass();
            idmService_ = value;
        }
        @SuppressWarnings("ReferenceEquality")
        private void mergeIdmService(IDMServiceProto.IDMService value) {
            value.getClass();
            if (idmService_ != null && idmService_ != IDMServiceProto.IDMService.getDefaultInstance()) {
                idmService_ =
                        (IDMServiceProto.IDMService) ((IDMServiceProto.IDMService.a_2) IDMServiceProto.IDMService.newBuilder(idmService_).b(value)).d();
            } else {
                idmService_ = value;
            }
        }
        private void clearIdmService() {
            idmService_ = null;
        }

        public static final int IDMEVENT_FIELD_NUMBER = 2;
        private IDMServiceProto.IDMEvent idmEvent_;
        public boolean hasIdmEvent() {
            return idmEvent_ != null;
        }
        public IDMServiceProto.IDMEvent getIdmEvent() {
            return idmEvent_ == null ? IDMServiceProto.IDMEvent.getDefaultInstance() : idmEvent_;
        }
        private void setIdmEvent(IDMServiceProto.IDMEvent value) {
            value.getClass();
            idmEvent_ = value;
        }
        @SuppressWarnings("ReferenceEquality")
        private void mergeIdmEvent(IDMServiceProto.IDMEvent value) {
            value.getClass();
            if (idmEvent_ != null && idmEvent_ != IDMServiceProto.IDMEvent.getDefaultInstance()) {
                idmEvent_ =
                        (IDMServiceProto.IDMEvent) ((IDMServiceProto.IDMEvent.a_2) IDMServiceProto.IDMEvent.newBuilder(idmEvent_).b(value)).d();
            } else {
                idmEvent_ = value;
            }
        }
        private void clearIdmEvent() {
            idmEvent_ = null;
        }

        public static Event parseFrom(java.nio.ByteBuffer data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Event parseFrom(java.nio.ByteBuffer data,
                                      com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Event parseFrom(com.google.protobuf.j data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Event parseFrom(
                com.google.protobuf.j data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Event parseFrom(byte[] data)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Event parseFrom(
                byte[] data,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static Event parseFrom(InputStream input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static Event parseFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Event parseDelimitedFrom(InputStream input)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static Event parseDelimitedFrom(
                InputStream input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static Event parseFrom(
                com.google.protobuf.k input)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static Event parseFrom(
                com.google.protobuf.k input,
                com.google.protobuf.x extensionRegistry)
                throws com.google.protobuf.al {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Event.a_2 newBuilder() {
            return (Event.a_2) DEFAULT_INSTANCE.createBuilder();
        }
        public static Event.a_2 newBuilder(Event prototype) {
            return (Event.a_2) DEFAULT_INSTANCE.createBuilder(prototype);
        }
        public static final class a_2 extends
                GeneratedMessageLite.a_2<
                        Event, Event.a_2> implements
                m {
            private a_2() {
                super(DEFAULT_INSTANCE);
            }

            public Event.a_2 setIdmEvent(IDMServiceProto.IDMEvent value) {
                a();
                ((Event) a).setIdmEvent(value);
                return this;
            }
        }
        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        protected final Object dynamicMethod(
                GeneratedMessageLite.f method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new Event();
                }
                case NEW_BUILDER: {
                    return new Event.a_2();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[] {
                            "idmService_",
                            "idmEvent_",
                    };
                    String info =
                            "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\t";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    bt<Event> parser = PARSER;
                    if (parser == null) {
                        synchronized (Event.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new GeneratedMessageLite.b_2<Event>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
                case GET_MEMOIZED_IS_INITIALIZED: {
                    return (byte) 1;
                }
                case SET_MEMOIZED_IS_INITIALIZED: {
                    return null;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final Event DEFAULT_INSTANCE;
        static {
            Event defaultInstance = new Event();
            // New instances are implicitly immutable so no need to make
            // immutable.
            DEFAULT_INSTANCE = defaultInstance;
            GeneratedMessageLite.registerDefaultInstance(
                    Event.class, defaultInstance);
        }

        public static Event getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile bt<Event> PARSER;

        public static bt<Event> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface m extends bg {
    }

}

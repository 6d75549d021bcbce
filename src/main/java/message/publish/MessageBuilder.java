/*
 * Fluent setup contract in which each setter returns the builder, so calls can be chained.
 */
package message.publish;

public interface MessageBuilder {
    MessageBuilder setTopic(String topic);

    MessageBuilder setCallback(Object callback);
}

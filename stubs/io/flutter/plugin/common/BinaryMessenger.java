// Stand-in for the Flutter embedding's BinaryMessenger (the Flutter engine is not served here).
// Messages stay Java objects in this process: a channel registers its handler by name, and what
// the platform side sends goes to the engine's Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler of a MethodChannel or EventChannel. */
    void setMessageHandler(String channel, Object handler);

    /** A message from the platform side to Dart, as a BasicMessageChannel sends it. */
    void send(String channel, Object message);
}

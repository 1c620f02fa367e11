// Stand-in for Flutter's StandardMessageCodec: messages stay objects, so it encodes nothing.
package io.flutter.plugin.common;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {}
}

// Stand-in for the Flutter embedding's BinaryMessenger (not served on a registry): carries method
// calls by channel name, without Flutter's binary codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}

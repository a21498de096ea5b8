// Stand-in for the Signal360 SDK, which can't be had here: an activation sent by the SDK's server.
// The app only passes it through SignalClient callbacks, so it has no members.
package com.signal360.sdk.core.objects;

public class SignalActivation {
}

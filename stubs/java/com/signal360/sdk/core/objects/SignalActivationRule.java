// Stand-in for the Signal360 SDK, which can't be had here: a rule for offline content.
// The app only passes it through SignalClient callbacks, so it has no members.
package com.signal360.sdk.core.objects;

public class SignalActivationRule {
}

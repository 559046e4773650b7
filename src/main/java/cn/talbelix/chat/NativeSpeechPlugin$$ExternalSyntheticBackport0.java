/*
 * Declares an empty final class in the app package, with no fields or methods.
 */
package cn.talbelix.chat;

public final class NativeSpeechPlugin$$ExternalSyntheticBackport0 {
}

package android.net;

// The framework class android.net.Uri, declared for aidl (Debian ships no framework.aidl).
parcelable Uri;

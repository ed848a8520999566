// Stand-in for the cast library's description of the receiver application.
package com.google.android.gms.cast;

public class ApplicationMetadata {
}

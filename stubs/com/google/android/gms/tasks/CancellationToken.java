// Stand-in for Google Play services' CancellationToken; nothing here cancels a request.
package com.google.android.gms.tasks;

public class CancellationToken {
}

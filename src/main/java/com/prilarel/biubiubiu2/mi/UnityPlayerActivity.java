/*
 * Unity activity entry point; inherits all behaviour from UnityPlayerNativeActivity unchanged.
 */
package com.prilarel.biubiubiu2.mi;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}

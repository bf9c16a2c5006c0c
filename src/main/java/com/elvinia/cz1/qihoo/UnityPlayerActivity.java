/*
 * Declares an activity that adds no members, inheriting all behavior from
 * UnityPlayerNativeActivity.
 */
package com.elvinia.cz1.qihoo;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}

// Stand-in for the channel SDK's launch listener (the SDK is not rebuilt here).
package fly.fish.aidl;

public interface CallBackListener {
	void callback(int code, boolean isHasExitBox);
}

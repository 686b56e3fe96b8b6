package io.rong.imlib;

/**
 * Stand-in for the chat SDK's RongIMClient (a hosted chat service, not rebuilt; no registry
 * serves the SDK): only the connect callback and its error code used by the app.
 */
public class RongIMClient {

	public enum ErrorCode {
		TOKEN_INCORRECT
	}

	public static abstract class ConnectCallback {
		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}
}

package io.rong.imkit;

import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

/**
 * Stand-in for the chat SDK's RongIM (a hosted chat service, not rebuilt; no registry serves the
 * SDK). connect accepts any non-empty token the app's server gave and answers on the main thread;
 * startConversation opens the app's own ConversationActivity through the rong:// intent filter in
 * the manifest.
 */
public class RongIM {
	private static final RongIM INSTANCE = new RongIM();

	public static RongIM getInstance() {
		return INSTANCE;
	}

	/** onSuccess with the token itself as the user id, or onError for an empty token. */
	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token != null && !token.isEmpty()) {
					callback.onSuccess(token);
				} else {
					callback.onError(RongIMClient.ErrorCode.TOKEN_INCORRECT);
				}
			}
		});
	}

	/** rong://<package>/conversation/<type>?targetId=<id>&title=<title> */
	public void startConversation(Context context, Conversation.ConversationType type,
			String targetId, String title) {
		Uri uri = new Uri.Builder().scheme("rong").authority(context.getPackageName())
				.path("/conversation/" + type.name().toLowerCase(Locale.US))
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

package io.rong.imlib.model;

/**
 * Stand-in for the chat SDK's Conversation model (a hosted chat service, not rebuilt): only the
 * conversation type the app opens.
 */
public class Conversation {

	public enum ConversationType {
		CHATROOM
	}
}

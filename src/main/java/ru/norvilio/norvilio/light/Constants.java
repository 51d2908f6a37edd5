/*
 * Holds shared string keys, message tags and port numbers, plus package-private identifiers for
 * the notification channel, the foreground-service notification and intents.
 */
package ru.norvilio.norvilio.light;

public class Constants
{
	public static String LOGIN_NAME = "login_name";
	public static String CLOSED_CONNECTION = "close";
	/**
	 * Separate ports are used for the kassa, cook and monitor connections.
	 */
	public static int KASSA_PORT = 9201;
	public static int MON_PORT = 9203;
	public static int COOK_PORT = 9202;
	public static String PING = "ping";
	public static String COOK_ORDER = "cookorder";
	public static String MON_ORDER = "monorder";
	public static String MON_BUY = "monbuyer";
	public static String MON_COOK = "moncook";
	static final String NOTIFICATION_CHANNEL = "ru.norvilio.norvilio.light.Channel";
	static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1112;
	static final String INTENT_CLASS_MAIN_ACTIVITY = "ru.norvilio.norvilio.light.MainActivity";
	static final String INTENT_ACTION_DISCONNECT = "ru.norvilio.norvilio.light.Disconnect";

}

/*
 * Sends one SMS text, then shows a translated success or failure message on the listener's page
 * stack.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSendTask
		implements Runnable
{
	private final String phoneNumber, content;
	private final BrowserMenu listener;

	SmsSendTask(BrowserMenu menu, String phone, String body, BrowserMenu listener)
	{
		this.phoneNumber = phone;
		this.content = body;
		this.listener = listener;
	}

	public final void run()
	{
		boolean result = false;
		MessageConnection conn = null;
		if (phoneNumber == null || phoneNumber.length() <= 0)
			;
		else try
		{
			String url;
			TextMessage msg;

			url = new StringBuffer().append("sms://").append(phoneNumber).toString();
			conn = (MessageConnection) Connector.open(url);
			msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(url);
			msg.setPayloadText(content);
			conn.send(msg);

			// This runs only after send returns, so an exception from open, newMessage or send
			// leaves result false.
			result = true;
		}
		catch (final Exception e)
		{
		}
		finally
		{
			// The connection is closed whether the message went or not.
			if (conn != null)
				try
				{
					conn.close();
				}
				catch (final Exception e)
				{
				}
		}
		// An empty or null number skips sending entirely and still reports failure here.
		if (result)
			listener.pageStack.showMessage(LanguageSettings.translate("qtj_sms_sent_successed"), false);
		else
			listener.pageStack.showMessage(LanguageSettings.translate("qtj_sms_sent_failed"), false);
	}
}

/*
 * Builds a send intent typed as an RFC 822 message for mail apps, lets callers set or append
 * recipients, and launches it without failing when no app can handle it.
 */
package bratania.android.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EmailIntentBuilder extends ActivityIntentBuilder {

	public EmailIntentBuilder(Context context) {
		super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
	}

	/** {@inheritDoc} */
	@Override
	public void launch() {
		// A missing mail app is only logged, not thrown to the caller.
		try {
			super.launch();

		} catch (ActivityNotFoundException e) {
			Log.e("RES_F869B0AB_7.2.0", e.getMessage(), e);
		}
	}

	//-----------------------------------------------------
	//	PUBLIC METHODS
	//-----------------------------------------------------

	@SuppressWarnings("unchecked")
	public <T extends EmailIntentBuilder> T setRecipients(String... recipients) {
		// Replaces any recipients already stored.
		getIntent().putExtra(Intent.EXTRA_EMAIL, recipients);
		return (T)this;
	}

	@SuppressWarnings("unchecked")
	public <T extends EmailIntentBuilder> T addRecipients(String... recipients) {
		// Null or empty input leaves the intent unchanged.
		if (null == recipients || recipients.length == 0)
			return (T)this;

		String[] currentRecipients = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
		if (null != currentRecipients) {
			// Stored recipients come first, then new ones; two stored plus one added gives three,
			// duplicates kept.
			String[] newList = new String[currentRecipients.length + recipients.length];
			System.arraycopy(currentRecipients, 0, newList, 0, currentRecipients.length);
			System.arraycopy(recipients, 0, newList, currentRecipients.length, recipients.length);
			recipients = newList;
		}

		// With none stored, the given array is stored as is.
		return setRecipients(recipients);
	}

}

package bratania.android.intents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Set;

public final class IntentUriHelper {

	/**
	 * Creates a {@link Uri} for your heavily used {@link Intent}s, based on its
	 * component, categories, action and extras.
	 * <p>
	 * For eg, with scheme {@code "res"}:
	 * 
	 * <pre>
	 * intent.putExtra(&quot;key1&quot;, &quot;value1&quot;);
	 * intent.putExtra(&quot;key2&quot;, &quot;value2&quot;);
	 * intent.setAction(&quot;mock-action&quot;);
	 * </pre>
	 * 
	 * The result URI is:
	 * <p>
	 * 
	 * <pre>
	 * res://com.example.app/mock-action?key1=value1&key2=value2
	 * </pre>
	 * 
	 * <p>
	 * NOTE: this method will set the result as the new data for
	 * <b>intent</b>.
	 * <p>
	 * If <b>intent</b> already has data, only the extras are appended to it as
	 * query parameters. If scheme is empty, no scheme is set.
	 * 
	 * @return the input object (to guarantee that it may be used as the builder
	 *         object).
	 */
	public static Intent withDataUri(Context context, Intent intent,
									 String scheme) {
		Uri data = intent.getData();
		if (null == data) {
			Uri.Builder uriBuilder = new Uri.Builder()
					.authority(context.getPackageName());

			if (!TextUtils.isEmpty(scheme)) uriBuilder.scheme(scheme);

			ComponentName componentName = intent.getComponent();
			if (null != componentName) {
				String name = componentName.getClassName();
				if (!TextUtils.isEmpty(name))
					uriBuilder.appendPath(name);
			}

			Set<String> categories = intent.getCategories();
			if (null != categories) {
				String[] array = categories
						.toArray(new String[categories.size()]);
				Arrays.sort(array);
				for (String category : array)
					if (!TextUtils.isEmpty(category))
						uriBuilder.appendPath(category);
			}

			String action = intent.getAction();
			if (!TextUtils.isEmpty(action))
				uriBuilder.appendPath(action);

			data = uriBuilder.build();
		}

		Bundle extras = intent.getExtras();
		if (null != extras && !extras.isEmpty()) {
			String[] keys = extras.keySet().toArray(
					new String[extras.size()]);
			Arrays.sort(keys);
			Uri.Builder uriBuilder = data.buildUpon();
			for (String key : keys)
				uriBuilder.appendQueryParameter(key,
						String.valueOf(extras.get(key)));

			data = uriBuilder.build();
		}

		intent.setData(data);

		return intent;
	}
}

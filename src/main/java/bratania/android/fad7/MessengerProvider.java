package bratania.android.fad7;

import android.os.Messenger;

/**
 * Provides a {@link Messenger} to receive the messages of an object, for example of a
 * {@link MessengerDialogFragment}.
 *
 * @param <T> the type of the objects sending messages.
 */
public interface MessengerProvider<T> {

    /**
     * Gets the messenger which receives the messages of {@code t}.
     *
     * @param t the object sending messages.
     * @return the messenger, or {@code null} if there is none for {@code t}.
     */
    Messenger getMessenger(T t);

}// MessengerProvider

package bratania.android.fad7;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import bratania.android.broadcast.BroadcastHelper;
import bratania.android.fad7.utils.ToolbarFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Supports sending callback to providers instead of implementing models. Each
 * provider may (or not) be notified about the result.<br />
 * <br />
 * Not only for action, but this dialog can also be used for callbacks, for
 * example: <code>ON_CREATE_LISTENER</code>,
 * <code>ON_CONFIGURATION_CHANGED_LISTENER</code>, etc.<br />
 * <br />
 * The callback data is wrapped inside a {@link Message}, so it can be
 * parcelable and put into {@link Bundle}.<br />
 * <br />
 * Note: the {@link #setArguments(Bundle)} method (set arguments) is final. We use
 * arguments for state-changes, so they can be restored every time device
 * configuration changes.
 * 
 */
public class MessengerDialogFragment extends DialogFragment {

    /**
     * Every key and the show tag start with this class name, which keeps them apart from other
     * argument keys.
     */
    private static final String CLASS_NAME = MessengerDialogFragment.class.getName();

    public static final String MESSENGER_PROVIDER_IDS = CLASS_NAME + ".MESSENGER_PROVIDER_IDS";
    public static final String TASK_ID = CLASS_NAME + ".TASK_ID";

    public static final String ICON = CLASS_NAME + ".ICON";
    public static final String TITLE = CLASS_NAME + ".TITLE";
    /**
     * @see Toolbar
     */
    public static final String USE_TOOLBAR_FOR_TITLE = CLASS_NAME + ".USE_TOOLBAR_FOR_TITLE";
    /**
     * @see Toolbar
     */
    public static final String USE_ACTION_BAR_STYLE_FOR_TOOLBAR = CLASS_NAME + ".USE_ACTION_BAR_STYLE_FOR_TOOLBAR";
    /**
     * @see Toolbar
     */
    public static final String TOOLBAR_LAYOUT = CLASS_NAME + ".TOOLBAR_LAYOUT";
    /**
     * @see android.support.v7.widget.Toolbar.OnMenuItemClickListener
     */
    public static final String TOOLBAR_MENU = CLASS_NAME + ".TOOLBAR_MENU";

    public static final String MESSAGE = CLASS_NAME + ".MESSAGE";

    /**
     * Provide a string-array!
     */
    public static final String SINGLE_CHOICE_ITEMS = CLASS_NAME + ".SINGLE_CHOICE_ITEMS";
    public static final String SINGLE_CHOICE_ITEMS_CHECKED_ITEM = CLASS_NAME + ".SINGLE_CHOICE_ITEMS_CHECKED_ITEM";
    public static final String SINGLE_CHOICE_ITEMS_CLICK_LISTENER = CLASS_NAME
            + ".SINGLE_CHOICE_ITEMS_CLICK_LISTENER";
    /**
     * Provide a string-array!
     */
    public static final String ITEMS = CLASS_NAME + ".ITEMS";
    /**
     * Only the latest selected item is stored inside the bundle. If you want to
     * record the whole history, use
     * {@link #ITEMS_CLICK_LISTENER} and handle in
     * {@link DialogInterface.OnClickListener#onClick(DialogInterface, int)}.
     */
    public static final String ITEMS_CLICKED_ITEM_INDEX = CLASS_NAME + ".ITEMS_CLICKED_ITEM_INDEX";
    public static final String ITEMS_CLICK_LISTENER = CLASS_NAME + ".ITEMS_CLICK_LISTENER";
    /**
     * Provide a string-array!
     */
    public static final String MULTI_CHOICE_ITEMS = CLASS_NAME + ".MULTI_CHOICE_ITEMS";
    public static final String MULTI_CHOICE_ITEMS_CHECKED_ITEMS = CLASS_NAME + ".MULTI_CHOICE_ITEMS_CHECKED_ITEMS";
    public static final String MULTI_CHOICE_ITEMS_CLICK_LISTENER = CLASS_NAME + ".MULTI_CHOICE_ITEMS_CLICK_LISTENER";

    public static final String NEGATIVE_BUTTON_TITLE = CLASS_NAME + ".NEGATIVE_BUTTON_TITLE";
    /**
     * In case we do not have Message, we will send <code>-1</code> ({@code int}
     * ).
     */
    public static final String NEGATIVE_BUTTON_CLICK_LISTENER = CLASS_NAME + ".NEGATIVE_BUTTON_CLICK_LISTENER";
    public static final String NEGATIVE_BUTTON_ENABLED = CLASS_NAME + ".NEGATIVE_BUTTON_ENABLED";

    public static final String NEUTRAL_BUTTON_TITLE = CLASS_NAME + ".NEUTRAL_BUTTON_TITLE";
    /**
     * In case we do not have Message, we will send <code>-2</code> ({@code int}
     * ).
     */
    public static final String NEUTRAL_BUTTON_CLICK_LISTENER = CLASS_NAME + ".NEUTRAL_BUTTON_CLICK_LISTENER";
    public static final String NEUTRAL_BUTTON_ENABLED = CLASS_NAME + ".NEUTRAL_BUTTON_ENABLED";

    public static final String POSITIVE_BUTTON_TITLE = CLASS_NAME + ".POSITIVE_BUTTON_TITLE";
    /**
     * In case we do not have Message, we will send <code>-3</code> ({@code int}
     * ).
     */
    public static final String POSITIVE_BUTTON_CLICK_LISTENER = CLASS_NAME + ".POSITIVE_BUTTON_CLICK_LISTENER";
    public static final String POSITIVE_BUTTON_ENABLED = CLASS_NAME + ".POSITIVE_BUTTON_ENABLED";

    public static final String ON_CONFIGURATION_CHANGED_LISTENER = CLASS_NAME + ".ON_CONFIGURATION_CHANGED_LISTENER";
    public static final String ON_ATTACH_LISTENER = CLASS_NAME + ".ON_ATTACH_LISTENER";
    public static final String ON_DETACH_LISTENER = CLASS_NAME + ".ON_DETACH_LISTENER";
    public static final String ON_CREATE_LISTENER = CLASS_NAME + ".ON_CREATE_LISTENER";
    public static final String ON_CREATE_DIALOG_LISTENER = CLASS_NAME + ".ON_CREATE_DIALOG_LISTENER";
    public static final String ON_ACTIVITY_CREATED_LISTENER = CLASS_NAME + ".ON_ACTIVITY_CREATED_LISTENER";
    public static final String ON_START_LISTENER = CLASS_NAME + ".ON_START_LISTENER";
    public static final String ON_RESUME_LISTENER = CLASS_NAME + ".ON_RESUME_LISTENER";
    public static final String ON_PAUSE_LISTENER = CLASS_NAME + ".ON_PAUSE_LISTENER";
    public static final String ON_STOP_LISTENER = CLASS_NAME + ".ON_STOP_LISTENER";
    public static final String ON_DISMISS_LISTENER = CLASS_NAME + ".ON_DISMISS_LISTENER";
    public static final String ON_CANCEL_LISTENER = CLASS_NAME + ".ON_CANCEL_LISTENER";
    public static final String ON_DESTROY_LISTENER = CLASS_NAME + ".ON_DESTROY_LISTENER";
    /**
     * Whether to resize the dialog according to
     * {@link #applyDialogSize(Dialog)}.
     */
    public static final String USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS = CLASS_NAME
            + ".USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS";

    /**
     * Whether the initial states of the buttons are updated.
     */
    public static final String UPDATED_INITIAL_BUTTONS_STATES = CLASS_NAME + ".UPDATED_INITIAL_BUTTONS_STATES";

    public static final String UID = CLASS_NAME + ".UID";

    /**
     * The presence of any of these keys makes onCreateDialog build an AlertDialog. A new content
     * key must be added here, or setting it alone will not switch to the AlertDialog path.
     */
    private static final String[] CONTENT_KEYS = { ICON, MESSAGE, NEGATIVE_BUTTON_CLICK_LISTENER,
            NEGATIVE_BUTTON_ENABLED, NEGATIVE_BUTTON_TITLE, NEUTRAL_BUTTON_CLICK_LISTENER, NEUTRAL_BUTTON_ENABLED,
            NEUTRAL_BUTTON_TITLE, POSITIVE_BUTTON_CLICK_LISTENER, POSITIVE_BUTTON_ENABLED, POSITIVE_BUTTON_TITLE,
            SINGLE_CHOICE_ITEMS, SINGLE_CHOICE_ITEMS_CHECKED_ITEM, SINGLE_CHOICE_ITEMS_CLICK_LISTENER, ITEMS,
            ITEMS_CLICKED_ITEM_INDEX, ITEMS_CLICK_LISTENER, MULTI_CHOICE_ITEMS, MULTI_CHOICE_ITEMS_CHECKED_ITEMS,
            MULTI_CHOICE_ITEMS_CLICK_LISTENER, UPDATED_INITIAL_BUTTONS_STATES, USE_TOOLBAR_FOR_TITLE };

    /**
     * The dialog created in {@link #onCreateDialog(Bundle)}.
     */
    private Dialog dialog;

    /**
     * In case you setup a {@link Toolbar} for the dialog, this {@link Toolbar}
     * is stored inside this variable. Can be: {@code null}.
     */
    private Toolbar toolbar;

    /**
     * The current orientation.
     */
    private int orientation;

    private BroadcastReceiver receiver;

    /**
     * Adds {@link MessengerProvider}s into the specified bundle.
     * 
     * @param args
     *            {@link #setArguments(Bundle) dialog fragment's arguments}.
     * @param providers
     *            the providers to be added.
     */
    public static void addMessengerProviders(Bundle args, MessengerProvider<? extends MessengerDialogFragment>... providers) {
        // The set must be a HashSet, because it is cast, not converted. Keeping it Serializable in
        // the arguments lets the provider list survive fragment re-creation.
        @SuppressWarnings("unchecked")
        HashSet<String> providerIds = (HashSet<String>) args.getSerializable(MESSENGER_PROVIDER_IDS);
        // The first provider creates the set. Adding the same provider twice leaves one entry.
        if (providerIds == null) providerIds = new HashSet<String>();

        for (MessengerProvider<? extends MessengerDialogFragment> provider : providers) {
            // Providers are stored as id strings, not references. An activity is saved as
            // "PARENT_ACTIVITY", and a fragment as "FRAGMENT_TAG:" plus its tag, or "FRAGMENT_ID:"
            // plus its id when it has no tag.
            if (provider instanceof Activity) {
                providerIds.add("PARENT_ACTIVITY");
            } else if (provider instanceof Fragment) {
                String fragmentTag = ((Fragment) provider).getTag();
                if (fragmentTag != null) {
                    providerIds.add("FRAGMENT_TAG:" + fragmentTag);
                } else {
                    int fragmentId = ((Fragment) provider).getId();
                    // A fragment id of 0 cannot be looked up again, so a fragment with neither tag
                    // nor id is rejected.
                    if (fragmentId == 0)
                        throw new IllegalArgumentException("Fragment id == 0");
                    providerIds.add("FRAGMENT_ID:" + fragmentId);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && provider instanceof android.app.Fragment) {
                String fragmentTag = ((android.app.Fragment) provider).getTag();
                if (fragmentTag != null) {
                    providerIds.add("FRAGMENT_TAG:" + fragmentTag);
                } else {
                    int fragmentId = ((android.app.Fragment) provider).getId();
                    if (fragmentId == 0)
                        throw new IllegalArgumentException("Fragment id == 0");
                    providerIds.add("FRAGMENT_ID:" + fragmentId);
                }
            } else {
                // Any other provider type throws before the set is written back to the arguments.
                throw new IllegalArgumentException("MessengerProvider is not supported: " + provider);
            }
        }

        args.putSerializable(MESSENGER_PROVIDER_IDS, providerIds);
    }// addMessengerProviders()

    /**
     * Adds the parent activity's provider. Calling
     * {@link #addMessengerProviders(Bundle, MessengerProvider...)} and passing
     * the parent activity has the same result.
     * 
     * @param args
     *            {@link #setArguments(Bundle) fragment's arguments}.
     */
    public static void addParentActivityProvider(Bundle args) {
        @SuppressWarnings("unchecked")
        HashSet<String> providerIds = (HashSet<String>) args.getSerializable(MESSENGER_PROVIDER_IDS);
        if (providerIds == null) providerIds = new HashSet<String>();

        providerIds.add("PARENT_ACTIVITY");

        args.putSerializable(MESSENGER_PROVIDER_IDS, providerIds);
    }// addParentActivityProvider()

    /**
     * A process-wide counter starting at 0. Values are unique only within one process run, since
     * the counter is not saved.
     */
    protected final static int nextId() {
        return ID_COUNTER.getAndIncrement();
    }

    private final static AtomicInteger ID_COUNTER = new AtomicInteger(0);

    /**
     * {@link MessengerDialogFragment} should always be re-instated by the
     * framework, from <code>Activity.onCreate()</code>, so its fields are
     * important to be backed by fields in the {@link Bundle}.
     */
    public MessengerDialogFragment() {
        // Instances built by this constructor always have non-null arguments, which every getter
        // and setter here relies on.
        setArguments(new Bundle());
    }// MessengerDialogFragment()

    /**
     * Initializes arguments.
     * 
     * @param taskId
     *            the task id.
     * @param providers
     *            {@link MessengerProvider}s. If you want to add the parent
     *            activity as a provider, simply call
     *            {@link #addParentActivityProvider(Bundle)}.
     * 
     * @see #setTaskId(int)
     * @see #setMessengerProviders(MessengerProvider...)
     */
    @SuppressLint("ValidFragment")
    public MessengerDialogFragment(int taskId, MessengerProvider<? extends MessengerDialogFragment>... providers) {
        this();

        setTaskId(taskId);
        setMessengerProviders(providers);
    }// MessengerDialogFragment()

    /**
     * Library's use only!
     */
    @Override
    public final void setArguments(Bundle args) {
        // Final so subclasses cannot bypass the arguments Bundle, which holds all of this dialog's
        // state.
        super.setArguments(args);
    }// setArguments()

    /**
     * This {@link #UID} is really useful for tracking the dialog by tag. The tag
     * of the dialog is: {@link #CLASS_NAME} + colon (":") + {@code UID}.
     * 
     * @return The {@link #UID}, or {@code -1} if {@link #UID} is not found.
     */
    public int getUid() {
        // Returns -1 until ensureUid or show has stored a UID.
        return getArguments().getInt(UID, -1);
    }// getUid()

    /**
     * Puts a new UID in case the UID is not set.
     */
    protected void ensureUid() {
        // An existing UID is kept, so repeated show calls and re-created instances reuse the same
        // tag.
        if (!getArguments().containsKey(UID)) {
            getArguments().putInt(UID, nextId());
        }
    }// ensureUid()

    /**
     * Sets the task id.
     * 
     * @param taskId
     *            the task id.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public final <T extends MessengerDialogFragment> T setTaskId(int taskId) {
        getArguments().putInt(TASK_ID, taskId);
        return (T) this;
    }// setTaskId()

    /**
     * Gets the task id set by {@link #setTaskId(int)}. Default value is
     * {@link Integer#MIN_VALUE}.
     * 
     * @return the task id.
     */
    public int getTaskId() {
        // Integer.MIN_VALUE marks a task id that was never set.
        return getArguments().getInt(TASK_ID, Integer.MIN_VALUE);
    }// getTaskId()

    /**
     * Adds {@link MessengerProvider}s to this dialog's arguments.
     * 
     * @param providers
     *            the providers to be added.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public final <T extends MessengerDialogFragment> T setMessengerProviders(MessengerProvider<? extends MessengerDialogFragment>... providers) {
        addMessengerProviders(getArguments(), providers);
        return (T) this;
    }// setMessengerProviders()

    /**
     * Adds a parent activity provider.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public final <T extends MessengerDialogFragment> T addParentActivity() {
        addParentActivityProvider(getArguments());
        return (T) this;
    }// addParentActivity()

    /**
     * Applies icon for navigation.
     * 
     * @return this object;
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyNavigationIcon() {
        final int iconResId;
        final Drawable iconDrawable;
        // Icons are applied only to an AlertDialog; a plain Dialog keeps no icon.
        if (!(dialog instanceof AlertDialog)) {
            return (T) this;
        }
        // ICON holds 0 for no icon, -1 for the application's own icon, or any other value as a
        // drawable resource id.
        switch (iconResId = getArguments().getInt(ICON, 0)) {
            case 0:
                break;
            case -1:
                // use app icon.
                iconDrawable = getContext().getApplicationInfo().loadIcon(getContext().getPackageManager());
                if (toolbar != null) toolbar.setNavigationIcon(iconDrawable);
                else ((AlertDialog) dialog).setIcon(iconDrawable);
                break;
            default:
                if (toolbar != null) toolbar.setNavigationIcon(iconResId);
                else ((AlertDialog) dialog).setIcon(iconResId);
                break;
        }
        return (T) this;
    }// applyNavigationIcon()

    /**
     * Sets title for the dialog.
     * 
     * @param titleResId
     *            the title resource id, or {@code 0} to remove the title.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setTitle(int titleResId) {
        // 0 removes the key. applyTitle then skips, leaving whatever title is already on a built
        // dialog.
        if (titleResId != 0) getArguments().putInt(TITLE, titleResId);
        else getArguments().remove(TITLE);
        return applyTitle();
    }// setTitle()

    /**
     * Applies the title set in {@link #setTitle(int)} to the dialog.
     * 
     * @return this object.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyTitle() {
        // Before onCreateDialog the dialog field is null, so the setters only store values. The
        // values are applied when the dialog is built.
        if (dialog != null && getArguments().containsKey(TITLE)) {
            Object title = getArguments().get(TITLE);
            // setTitle stores only resource ids, but the TITLE key also accepts a CharSequence or
            // null placed there directly. null is passed on as an empty title.
            if (title == null || title instanceof CharSequence) {
                if (toolbar != null) toolbar.setTitle((CharSequence) title);
                else dialog.setTitle((CharSequence) title);
            } else if (title instanceof Integer) {
                if (toolbar != null) toolbar.setTitle(((Integer) title).intValue());
                else dialog.setTitle(((Integer) title).intValue());
            }
        }
        return (T) this;
    }// applyTitle()

    /**
     * Sets message for the dialog.
     * 
     * @param messageResId
     *            the message resource id, or {@code 0} to remove the message.
     * @return this object.
     * 
     * @see #setMessage(CharSequence)
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setMessage(int messageResId) {
        // 0 removes the key, and applyMessage then leaves an existing dialog message as it is.
        if (messageResId != 0) getArguments().putInt(MESSAGE, messageResId);
        else getArguments().remove(MESSAGE);
        return (T) applyMessage();
    }// setMessage()

    /**
     * Sets message for the dialog.
     * 
     * @param message
     *            a CharSequence. Use {@link #setMessage(int)} for resId.
     * @return this object.
     * 
     * @see #setMessage(int)
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setMessage(CharSequence message) {
        getArguments().putCharSequence(MESSAGE, message);
        return (T) applyMessage();
    }// setMessage()

    /**
     * Applies the message set in {@link #setMessage(int)} to the dialog.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyMessage() {
        if (dialog instanceof AlertDialog && getArguments().containsKey(MESSAGE)) {
            Object message = getArguments().get(MESSAGE);
            // An Integer is resolved as a string resource; any other value must be a CharSequence.
            if (message instanceof Integer) message = getString(((Integer) message).intValue());
            ((AlertDialog) dialog).setMessage((CharSequence) message);
        }
        return (T) this;
    }// applyMessage()

    /**
     * Sets negative button.
     * 
     * @param title
     *            the title resource id.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setNegativeButton(int title) {
        return (T) setNegativeButton(title, null);
    }// setNegativeButton()

    /**
     * Sets negative button.
     * 
     * @param title
     *            the title resource id.
     * @param onClick
     *            customized {@link Message}.
     * @return this object.
     * 
     * @see #show(FragmentManager)
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setNegativeButton(int title, Message onClick) {
        return (T) setNegativeButton(title, true, onClick);
    }// setNegativeButton()

    /**
     * Sets negative button.
     * 
     * @param title
     *            the title resource id.
     * @param enabled
     *            whether to enable the button.
     * @param onClick
     *            customized {@link Message}.
     * @return this object.
     * 
     * @see #show(FragmentManager)
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setNegativeButton(int title, boolean enabled, Message onClick) {
        // A title of 0 removes the button's title, enabled state and listener together.
        if (title != 0) {
            getArguments().putInt(NEGATIVE_BUTTON_TITLE, title);
            getArguments().putBoolean(NEGATIVE_BUTTON_ENABLED, enabled);
            // A null onClick removes any earlier Message, so clicks fall back to the fixed what
            // value.
            if (onClick != null) getArguments().putParcelable(NEGATIVE_BUTTON_CLICK_LISTENER, onClick);
            else getArguments().remove(NEGATIVE_BUTTON_CLICK_LISTENER);

        } else removeKeys(NEGATIVE_BUTTON_TITLE, NEGATIVE_BUTTON_ENABLED, NEGATIVE_BUTTON_CLICK_LISTENER);

        return (T) applyNegativeButton();
    }// setNegativeButton()

    /**
     * Applies the negative button set in {@link #setNegativeButton(int)} to the
     * dialog.
     * 
     * @return this object.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyNegativeButton() {
        if (dialog instanceof AlertDialog && getArguments().containsKey(NEGATIVE_BUTTON_TITLE)) {
            Object title = getArguments().get(NEGATIVE_BUTTON_TITLE);
            if (title instanceof Integer) title = getString(((Integer) title).intValue());
            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence) title,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Whether a custom Message exists is checked on each click, not when
                            // the button is built. Without one, what = -1 is sent for the negative
                            // button.
                            if (getArguments().containsKey(NEGATIVE_BUTTON_CLICK_LISTENER)) sendMessageFromKey(
                                    NEGATIVE_BUTTON_CLICK_LISTENER);
                            else sendMessage(-1);
                        }
                    });
        }
        return (T) this;
    }// applyNegativeButton()

    /**
     * Sets neutral button.
     * 
     * @param title
     *            the title resource id.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setNeutralButton(int title) {
        return (T) setNeutralButton(title, null);
    }// setNeutralButton()

    /**
     * Sets neutral button.
     * 
     * @param title
     *            the title resource id.
     * @param onClick
     *            customized {@link Message}.
     * @return this object.
     * 
     * @see #show(FragmentManager)
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setNeutralButton(int title, Message onClick) {
        return (T) setNeutralButton(title, true, onClick);
    }// setNeutralButton()

    /**
     * Sets neutral button.
     * 
     * @param title
     *            the title resource id.
     * @param enabled
     *            whether to enable the button.
     * @param onClick
     *            customized {@link Message}.
     * @return this object.
     * 
     * @see #show(FragmentManager)
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setNeutralButton(int title, boolean enabled, Message onClick) {
        if (title != 0) {
            getArguments().putInt(NEUTRAL_BUTTON_TITLE, title);
            getArguments().putBoolean(NEUTRAL_BUTTON_ENABLED, enabled);
            if (onClick != null) getArguments().putParcelable(NEUTRAL_BUTTON_CLICK_LISTENER, onClick);
            else getArguments().remove(NEUTRAL_BUTTON_CLICK_LISTENER);
        } else removeKeys(NEUTRAL_BUTTON_TITLE, NEUTRAL_BUTTON_ENABLED, NEUTRAL_BUTTON_CLICK_LISTENER);

        return (T) applyNeutralButton();
    }// setNeutralButton()

    /**
     * Applies the neutral button set in {@link #setNeutralButton(int)} to the
     * dialog.
     * 
     * @return this object.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyNeutralButton() {
        if (dialog instanceof AlertDialog && getArguments().containsKey(NEUTRAL_BUTTON_TITLE)) {
            Object title = getArguments().get(NEUTRAL_BUTTON_TITLE);
            if (title instanceof Integer) title = getString(((Integer) title).intValue());
            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEUTRAL, (CharSequence) title, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a custom Message, what = -2 is sent for the neutral button.
                    if (getArguments().containsKey(NEUTRAL_BUTTON_CLICK_LISTENER)) sendMessageFromKey(
                            NEUTRAL_BUTTON_CLICK_LISTENER);
                    else sendMessage(-2);
                }
            });
        }
        return (T) this;
    }// applyNeutralButton()

    /**
     * Sets positive button.
     * 
     * @param title
     *            the title resource id.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setPositiveButton(int title) {
        return (T) setPositiveButton(title, null);
    }// setPositiveButton()

    /**
     * Sets positive button.
     * 
     * @param title
     *            the title resource id.
     * @param onClick
     *            customized {@link Message}.
     * @return this object.
     * 
     * @see #show(FragmentManager)
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setPositiveButton(int title, Message onClick) {
        return (T) setPositiveButton(title, true, onClick);
    }// setPositiveButton()

    /**
     * Sets positive button.
     * 
     * @param title
     *            the title resource id.
     * @param enabled
     *            whether to enable the button.
     * @param onClick
     *            customized {@link Message}.
     * @return this object.
     * 
     * @see #show(FragmentManager)
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setPositiveButton(int title, boolean enabled, Message onClick) {
        if (title != 0) {
            getArguments().putInt(POSITIVE_BUTTON_TITLE, title);
            getArguments().putBoolean(POSITIVE_BUTTON_ENABLED, enabled);
            if (onClick != null) getArguments().putParcelable(POSITIVE_BUTTON_CLICK_LISTENER, onClick);
            else getArguments().remove(POSITIVE_BUTTON_CLICK_LISTENER);
        } else removeKeys(POSITIVE_BUTTON_TITLE, POSITIVE_BUTTON_ENABLED, POSITIVE_BUTTON_CLICK_LISTENER);

        return (T) applyPositiveButton();
    }// setPositiveButton()

    /**
     * Applies the positive button set in {@link #setPositiveButton(int)} to the
     * dialog.
     * 
     * @return this object.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyPositiveButton() {
        if (dialog instanceof AlertDialog && getArguments().containsKey(POSITIVE_BUTTON_TITLE)) {
            Object title = getArguments().get(POSITIVE_BUTTON_TITLE);
            if (title instanceof Integer) title = getString(((Integer) title).intValue());
            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence) title, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a custom Message, what = -3 is sent for the positive button.
                    if (getArguments().containsKey(POSITIVE_BUTTON_CLICK_LISTENER)) sendMessageFromKey(
                            POSITIVE_BUTTON_CLICK_LISTENER);
                    else sendMessage(-3);
                }
            });
        }
        return (T) this;
    }// applyPositiveButton()

    /**
     * Sets the callback to be notified when the dialog is created
     * ({@link #onCreate(Bundle)}).
     * 
     * @param listener
     *            the {@link Message} you want it to be sent back or
     *            {@code null} to remove setting.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setOnCreateListener(Message listener) {
        if (listener != null) getArguments().putParcelable(ON_CREATE_LISTENER, listener);
        else getArguments().remove(ON_CREATE_LISTENER);
        return (T) this;
    }// setOnCreateListener()

    /**
     * Sets the callback to be notified when the dialog is destroyed
     * ({@link #onDestroy()}).
     * 
     * @param listener
     *            the {@link Message} you want it to be sent back or
     *            {@code null} to remove setting.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T setOnDestroyListener(Message listener) {
        if (listener != null) getArguments().putParcelable(ON_DESTROY_LISTENER, listener);
        else getArguments().remove(ON_DESTROY_LISTENER);
        return (T) this;
    }// setOnDestroyListener()

    /**
     * Shows the dialog.
     * 
     * @param fragmentManager
     *            the support fragment manager.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T show(FragmentManager fragmentManager) {
        ensureUid();
        // The tag has the form CLASS_NAME + ":" + UID, for example CLASS_NAME + ":0" for the first
        // dialog in a process.
        show(fragmentManager, CLASS_NAME + ":" + getUid());
        return (T) this;
    }// show()

    /**
     * Removes multiple keys in the {@link #getArguments()}.
     * 
     * @param keys
     *            the keys removed.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    public <T extends MessengerDialogFragment> T removeKeys(String... keys) {
        final Bundle args = getArguments();
        for (String key : keys) {
            args.remove(key);
        }
        return (T) this;
    }// removeKeys()

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        sendMessageFromKey(ON_ATTACH_LISTENER);
    }// onAttach()

    @Override
    public void onDetach() {
        super.onDetach();

        sendMessageFromKey(ON_DETACH_LISTENER);
    }// onDetach()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the create message is sent, so a provider reacting to it can already
        // rely on broadcasts reaching this dialog.
        registerReceiver();

        sendMessageFromKey(ON_CREATE_LISTENER);
    }// onCreate()

    /**
     * Gets the context used to build the dialog. Default returns
     * {@link #getContext()}. You will override this to return another context for
     * rendering style on this dialog.
     * 
     * @return the context.
     */
    protected Context getActivityContext() {
        return getContext();
    }// getActivityContext()

    /**
     * If you want to use specific theme, override this method.<br />
     * <br />
     * Default simply returns <code>0</code>.
     * 
     * @return the theme.
     */
    protected int getDialogTheme() {
        return 0;
    }// getDialogTheme()

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sent before the dialog exists, so a provider reacting to it can still change the
        // arguments that shape the dialog.
        sendMessageFromKey(ON_CREATE_DIALOG_LISTENER);

        /*
         * Check if we have any keys set for the dialog's content. If not, we
         * will use the super's method to create the dialog.
         */
        boolean contentSet = false;
        for (String key : CONTENT_KEYS) {
            if (getArguments().containsKey(key)) {
                contentSet = true;
                break;
            }// if
        }// for

        // With no content key present, a plain Dialog from the superclass is used and only the
        // title is applied. The AlertDialog-only apply methods would do nothing on it. TITLE is
        // not a content key, so a title alone does not produce an AlertDialog.
        if (!contentSet) {
            dialog = super.onCreateDialog(savedInstanceState);
            applyTitle();
            return dialog;
        }

        final int theme = getDialogTheme();
        final AlertDialog.Builder builder;
        if (theme != 0) builder = new AlertDialog.Builder(getActivityContext(), theme);
        else builder = new AlertDialog.Builder(getActivityContext());

        if (getArguments().getBoolean(USE_TOOLBAR_FOR_TITLE, false)) {
            // Must run before the apply chain below, because createToolbarView sets the toolbar
            // field. Icon and title then go to the toolbar instead of the dialog.
            builder.setCustomTitle(createToolbarView());
        }

        final Object itemsObj;
        if ((itemsObj = getArguments().get(SINGLE_CHOICE_ITEMS)) != null) {
            String[] items = null;
            if (itemsObj instanceof Integer) items = getResources().getStringArray((Integer) itemsObj);
            else items = (String[]) itemsObj;
            // -1 means no item is checked.
            final int checkedItem = getArguments().getInt(SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1);
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is stored in the arguments, so a re-created dialog starts with
                    // the same item checked.
                    getArguments().putInt(SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                    sendMessageFromKey(SINGLE_CHOICE_ITEMS_CLICK_LISTENER, which);
                }
            });
        }

        final Object objItems = getArguments().get(ITEMS);
        if (objItems != null) {
            String[] items = null;
            if (objItems instanceof Integer) items = getResources().getStringArray((Integer) objItems);
            else items = (String[]) objItems;

            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getArguments().putInt(ITEMS_CLICKED_ITEM_INDEX, which);
                    sendMessageFromKey(ITEMS_CLICK_LISTENER, which);
                }
            });
        }

        final Object objMultiChoice = getArguments().get(MULTI_CHOICE_ITEMS);
        if (objMultiChoice != null) {
            final String[] items;
            if (objMultiChoice instanceof Integer) items = getResources().getStringArray((Integer) objMultiChoice);
            else items = (String[]) objMultiChoice;

            // The length is captured so that a missing checked array can be created at the right
            // size on the first click.
            final int itemCount = items.length;
            // May be null, in which case the builder starts with no item checked.
            boolean[] checkedItems = (boolean[]) getArguments().getSerializable(MULTI_CHOICE_ITEMS_CHECKED_ITEMS);

            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The array is re-read from the arguments on every click, created if absent,
                    // updated and stored back. The arguments stay the single source of the checked
                    // state.
                    boolean[] checkedItems = (boolean[]) getArguments().getSerializable(
                            MULTI_CHOICE_ITEMS_CHECKED_ITEMS);
                    if (checkedItems == null) checkedItems = new boolean[itemCount];
                    checkedItems[which] = isChecked;
                    getArguments().putSerializable(MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);

                    Message event = (Message) getArguments().getParcelable(MULTI_CHOICE_ITEMS_CLICK_LISTENER);
                    if (event != null) {
                        event = Message.obtain(event);
                        event.arg1 = which;
                        event.arg2 = isChecked ? 1 : 0;
                        // The event carries arg1 = index and arg2 = 1 for checked or 0 for
                        // unchecked. The full checked array goes in the data bundle under
                        // MULTI_CHOICE_ITEMS_CHECKED_ITEMS.
                        event.getData().putSerializable(MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
                        sendMessage(event);
                    }
                }
            });
        }

        // A view from a subclass's onCreateView becomes the dialog's custom view. The inflater
        // uses the builder's context so the dialog theme applies, and there is no parent
        // container.
        final View view = onCreateView(LayoutInflater.from(builder.getContext()), null, savedInstanceState);
        if (view != null) {
            onViewCreated(view, savedInstanceState);
            builder.setView(view);
        }

        dialog = builder.create();

        // These run on the created but not yet shown AlertDialog. Button listeners attached here
        // read their Message from the arguments at click time.
        applyNavigationIcon().applyTitle().applyMessage().applyNegativeButton().applyNeutralButton()
                .applyPositiveButton();

        if (getArguments().getBoolean(USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false)) {
            applyDialogSize(dialog);
        }

        return dialog;
    }// onCreateDialog()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recorded so onConfigurationChanged can tell a real orientation change from other
        // configuration changes.
        orientation = getResources().getConfiguration().orientation;

        sendMessageFromKey(ON_ACTIVITY_CREATED_LISTENER);
    }// onActivityCreated()

    @Override
    public void onStart() {
        super.onStart();

        sendMessageFromKey(ON_START_LISTENER);

        // Must come after super.onStart, which shows the dialog; the AlertDialog buttons do not
        // exist before that.
        applyInitialButtonStates();
    }// onStart()

    @Override
    public void onResume() {
        super.onResume();

        sendMessageFromKey(ON_RESUME_LISTENER);
    }// onResume()

    @Override
    public void onPause() {
        super.onPause();

        sendMessageFromKey(ON_PAUSE_LISTENER);
    }// onPause()

    @Override
    public void onStop() {
        super.onStop();

        sendMessageFromKey(ON_STOP_LISTENER);
    }// onStop()

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The size is re-applied only when the fixed-size flag is set and the orientation really
        // differs from the one recorded in onActivityCreated.
        if (getArguments().getBoolean(USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false) && newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            Dialog d = getDialog();
            if (d != null) applyDialogSize(d);
        }

        sendMessageFromKey(ON_CONFIGURATION_CHANGED_LISTENER);
    }// onConfigurationChanged()

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        sendMessageFromKey(ON_DISMISS_LISTENER);
    }// onDismiss()

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        sendMessageFromKey(ON_CANCEL_LISTENER);
    }// onCancel()

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy and before the destroy message goes out.
        unregisterReceiver();

        super.onDestroy();

        sendMessageFromKey(ON_DESTROY_LISTENER);
    }// onDestroy()

    /**
     * Handles the back key pressed in the activity that holds this fragment.
     * 
     * @return {@code true} if it was handled. Default returns {@code false}.
     */
    public boolean onBackPressed() {
        return false;
    }// onBackPressed()

    /**
     * Creates a view for toolbar.<br />
     * <br />
     * When overriding this in your subclass, make sure the {@link Toolbar} is
     * set to {@link #toolbar}. The {@link Toolbar} id must be
     * {@link R.id#fad7_f5f48ccd__toolbar}.
     * 
     * @return the toolbar's view.
     * @see Toolbar
     */
    protected View createToolbarView() {
        final boolean useActionBarStyle = getArguments().getBoolean(USE_ACTION_BAR_STYLE_FOR_TOOLBAR, false);
        // Defaults to the library layout. A custom layout must contain a Toolbar with the id
        // fad7_f5f48ccd__toolbar.
        final int layoutResId = getArguments().getInt(TOOLBAR_LAYOUT, R.layout.fad7_f5f48ccd__toolbar);
        final View[] v = ToolbarFactory.createToolbar(getContext(), layoutResId,
                R.id.fad7_f5f48ccd__toolbar, useActionBarStyle);
        // Index 1 of the factory result is used as the Toolbar, and index 0 is the view placed in
        // the dialog's title area.
        toolbar = (Toolbar) v[1];

        /*
         * Set up default options for toolbar.
         */
        int menuResId = getArguments().getInt(TOOLBAR_MENU, 0);
        if (menuResId != 0) {
            toolbar.inflateMenu(menuResId);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Toolbar menu clicks are reported with what = -4 and arg1 = the menu item id.
                    // Returning true marks the click as consumed.
                    sendMessage(-4, item.getItemId());
                    return true;
                }
            });
        }

        return v[0];
    }// createToolbarView()

    /**
     * Applies the initial buttons' states after {@link #show(FragmentManager)}. This
     * method must be called after {@link Dialog#show()} because the buttons in
     * dialog are not initiated until the super's {@code show()} is called.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T applyInitialButtonStates() {
        // Runs once. The flag lives in the arguments, so later onStart calls skip this step,
        // including calls after the fragment is re-created from its saved arguments.
        if (!(dialog instanceof AlertDialog) || getArguments().getBoolean(UPDATED_INITIAL_BUTTONS_STATES, false)) return (T) this;
        final String[] buttonEnabledKeys = { NEGATIVE_BUTTON_ENABLED, NEUTRAL_BUTTON_ENABLED, POSITIVE_BUTTON_ENABLED };
        final int[] buttonIds = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_POSITIVE };
        for (int i = 0; i < buttonEnabledKeys.length; ++i) {
            // Only buttons whose enabled state was set explicitly are touched. getButton returns
            // null for a button that was never added, which is checked before use.
            if (!getArguments().containsKey(buttonEnabledKeys[i])) continue;
            Button btn = ((AlertDialog) dialog).getButton(buttonIds[i]);
            if (btn != null) btn.setEnabled(getArguments().getBoolean(buttonEnabledKeys[i]));
        }// for

        getArguments().putBoolean(UPDATED_INITIAL_BUTTONS_STATES, true);
        return (T) this;
    }// applyInitialButtonStates()

    /**
     * Sends {@link Message} that is stored inside the {@link #getArguments()} with
     * specific key.
     * 
     * @param key
     *            the key contains the {@link Message}.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessageFromKey(String key) {
        return (T) sendMessageFromKey(key, 0);
    }// sendMessageFromKey()

    /**
     * Sends {@link Message} that is stored inside the {@link #getArguments()} with
     * specific key.
     * 
     * @param key
     *            the key contains the {@link Message}.
     * @param arg1
     *            see {@link Message#arg1}.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessageFromKey(String key, int arg1) {
        return (T) sendMessageFromKey(key, arg1, 0);
    }// sendMessageFromKey()

    /**
     * Sends {@link Message} that is stored inside the {@link #getArguments()} with
     * specific key.
     * 
     * @param key
     *            the key contains the {@link Message}.
     * @param arg1
     *            see {@link Message#arg1}.
     * @param arg2
     *            see {@link Message#arg2}.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessageFromKey(String key, int arg1, int arg2) {
        final Message msg = (Message) getArguments().getParcelable(key);
        // No Message stored under the key means there is nothing to send. This is the normal case
        // for any callback that was never set.
        if (msg == null) return (T) this;
        else {
            // The stored template is copied so that arguments never hold a modified Message. The
            // template's own arg1 and arg2 are always overwritten, and are 0 for lifecycle events.
            final Message event = Message.obtain(msg);
            event.arg1 = arg1;
            event.arg2 = arg2;
            return (T) sendMessage(event);
        }
    }// sendMessageFromKey()

    /**
     * Sends a message with specific what.
     * 
     * @param what
     *            see {@link Message#what}.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessage(int what) {
        return (T) sendMessage(what, 0);
    }// sendMessage()

    /**
     * Sends a message with specific what.
     * 
     * @param arg1
     *            see {@link Message#arg1}.
     * @param what
     *            see {@link Message#what}.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessage(int what, int arg1) {
        return (T) sendMessage(what, arg1, 0);
    }// sendMessage()

    /**
     * Sends a message with specific what.
     * 
     * @param arg1
     *            see {@link Message#arg1}.
     * @param arg2
     *            see {@link Message#arg2}.
     * @param what
     *            see {@link Message#what}.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessage(int what, int arg1, int arg2) {
        final Message msg = Message.obtain(null, what);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return (T) sendMessage(msg);
    }// sendMessage()

    /**
     * Sends a message to specific providers set in
     * {@link #setMessengerProviders(MessengerProvider...)}.
     * 
     * @param msg
     *            the Message will be sent to providers.
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T sendMessage(Message msg) {
        final Collection<Messenger> messengers = getMessengers();
        if (messengers != null && !messengers.isEmpty()) {

            // The copy keeps the caller's Message untouched. Setting obj to this dialog lets
            // receivers in the same process tell which dialog sent the event.
            Message event = Message.obtain(msg);
            event.obj = this;

            for (Messenger messenger : messengers) {
                try {
                    // Every messenger gets its own copy, because one Message instance can sit in
                    // only one queue at a time.
                    messenger.send(Message.obtain(event));
                } catch (RemoteException t) {
                    Log.e("FAD7_F5F48CCD_30.1.1", t.getMessage(), t);
                }
            }
        }
        return (T) this;
    }// sendMessage()

    /**
     * Gets message receivers. Default implementation is try to resolve IDs from
     * {@link #MESSENGER_PROVIDER_IDS}.
     * 
     * @return the message receivers, or {@code null} if there are none.
     * 
     * @see #sendMessage(Message)
     * @see #sendMessageFromKey(String)
     * @see #sendMessageFromKey(String, int)
     * @see #sendMessageFromKey(String, int, int)
     */
    @SuppressLint("NewApi")
    protected Collection<Messenger> getMessengers() {
        @SuppressWarnings("unchecked")
        final HashSet<String> messengerProviderIds = (HashSet<String>) getArguments()
                .getSerializable(MESSENGER_PROVIDER_IDS);
        if (messengerProviderIds == null || messengerProviderIds.isEmpty()) return null;

        final ArrayList<Messenger> ret = new ArrayList<Messenger>();

        // The label lets a support fragment that is found as a provider skip straight to the next
        // id, bypassing the android.app.Fragment lookup below.
        fragment_id_loop: for (String id : messengerProviderIds) {
            /*
             * Get parent activity as a messenger provider.
             */
            if ("PARENT_ACTIVITY".equals(id)) {
                // A parent activity that does not implement MessengerProvider is skipped without
                // error.
                if (getActivity() instanceof MessengerProvider<?>) {
                    @SuppressWarnings("unchecked")
                    MessengerProvider<MessengerDialogFragment> provider = //
                    (MessengerProvider<MessengerDialogFragment>) getActivity();
                    ret.add(provider.getMessenger(this));
                }
                continue;
            }

            /*
             * This dialog itself as a messenger provider.
             */
            if ("SELF".equals(id)) {
                // "SELF" adds this dialog only when a subclass implements MessengerProvider.
                if (this instanceof MessengerProvider<?>) {
                    @SuppressWarnings("unchecked")
                    MessengerProvider<MessengerDialogFragment> provider = //
                    (MessengerProvider<MessengerDialogFragment>) this;
                    ret.add(provider.getMessenger(this));
                }
                continue;
            }

            /*
             * Collect the support fragment managers to search in.
             */
            final List<FragmentManager> fsWanted;
            {
                fsWanted = new ArrayList<FragmentManager>();
                final FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) fsWanted.add(fragmentManager);
                final FragmentManager childFragmentManager = getChildFragmentManager();
                // The same manager can be reached by more than one route. Each manager is added at
                // most once, so it is searched only once per id.
                if (childFragmentManager != null && !fsWanted.contains(childFragmentManager)) {
                    fsWanted.add(childFragmentManager);
                }
                if (getActivity() != null) {
                    final FragmentManager activityFragmentManager = getActivity().getSupportFragmentManager();
                    if (activityFragmentManager != null && !fsWanted.contains(activityFragmentManager)) {
                        fsWanted.add(activityFragmentManager);
                    }
                }
            }// block.
            final Integer fragmentId;
            final Object fragmentTagObj;
            {
                /*
                 * What we have are tag or id. So we need to resolve the ID
                 * object ourself.
                 */
                String _tagString = null;
                Integer _intId = null;
                // Ids are expected in the forms written by addMessengerProviders. Any other text
                // apart from "PARENT_ACTIVITY" and "SELF" throws, which aborts the whole send.
                if (id.startsWith("FRAGMENT_TAG:")) _tagString = id.substring("FRAGMENT_TAG:".length());
                else if (id.startsWith("FRAGMENT_ID:")) {
                    _intId = Integer.parseInt(id.substring("FRAGMENT_ID:".length()));
                } else throw new IllegalArgumentException("Invalid messenger provider: " + id);

                fragmentTagObj = _tagString;
                fragmentId = _intId;
            }// block

            /*
             * Now search for the specified fragment and add it to the
             * receivers list. The search stops at the first fragment found.
             */
            for (FragmentManager fragmentManager : fsWanted) {
                Fragment fragment = null;
                if (fragmentTagObj != null) fragment = fragmentManager.findFragmentByTag((String) fragmentTagObj);
                else if (fragmentId != null) fragment = fragmentManager.findFragmentById(fragmentId.intValue());
                else fragment = null;

                // Not found in this manager, so try the next one in the order parent, child, then
                // the activity's support manager.
                if (fragment == null) continue;
                if (fragment instanceof MessengerProvider<?>) {
                    /*
                     * Supports fragment support library.
                     */
                    @SuppressWarnings("unchecked")
                    MessengerProvider<MessengerDialogFragment> provider = //
                    (MessengerProvider<MessengerDialogFragment>) fragment;
                    ret.add(provider.getMessenger(this));
                    continue fragment_id_loop;
                }
                // The first fragment found that is not a MessengerProvider ends the search in the
                // remaining managers. Control then falls through to the android.app.Fragment
                // lookup.
                break;
            }// for: fragment managers.

            /*
             * No provider found among the support fragments: try the
             * android.app.Fragment ones.
             */
            final Messenger messenger = findMessenger(fragmentTagObj != null ? fragmentTagObj : fragmentId);
            if (messenger != null) ret.add(messenger);

        }// for: ids.

        // Returns null rather than an empty list when nothing resolves; sendMessage checks for
        // both.
        return ret.isEmpty() ? null : ret;
    }// getMessengers()

    /**
     * Finds the {@link Messenger} of an {@link android.app.Fragment} that
     * implements {@link MessengerProvider}.
     * 
     * @param idObj
     *            the fragment's tag (a {@link String}) or id (an
     *            {@link Integer}).
     * @return the fragment's {@link Messenger}, or {@code null} if we can't
     *         find one.
     */
    @SuppressLint("NewApi")
    protected Messenger findMessenger(Object idObj) {
        // Before Honeycomb there are no platform fragments to search.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return null;

        final List<android.app.FragmentManager> fmWanted = new ArrayList<android.app.FragmentManager>();

        if (getActivity() != null) {
            android.app.FragmentManager fragmentManager = getActivity().getFragmentManager();
            if (fragmentManager != null && !fmWanted.contains(fragmentManager)) {
                fmWanted.add(fragmentManager);
            }
        }

        for (android.app.FragmentManager fragmentManager : fmWanted) {
            android.app.Fragment fragment = null;
            if (idObj instanceof String) {
                fragment = fragmentManager.findFragmentByTag((String) idObj);
            } else if (idObj instanceof Integer) {
                fragment = fragmentManager.findFragmentById((Integer) idObj);
            } else {
                throw new IllegalArgumentException("Invalid messenger provider: " + idObj);
            }

            if (fragment != null) {
                if (fragment instanceof MessengerProvider<?>) {
                    @SuppressWarnings("unchecked")
                    MessengerProvider<MessengerDialogFragment> provider = //
                    (MessengerProvider<MessengerDialogFragment>) fragment;
                    return provider.getMessenger(this);
                } else {
                    // A fragment found with the id but not implementing MessengerProvider ends the
                    // search with null.
                    return null;
                }
            }
        }

        return null;
    }// findMessenger()

    /**
     * Finishes the parent activity.
     * 
     * @return this object.
     */
    @SuppressWarnings("unchecked")
    protected <T extends MessengerDialogFragment> T finishActivity() {
        // Requires the fragment to be attached, since getActivity is dereferenced directly.
        getActivity().finish();
        return (T) this;
    }// finishActivity()

    /**
     * Override this method to provide a valid intent filter to receive
     * broadcasted {@link Intent}. Return {@code null} if you don't want to
     * receive {@link BroadcastReceiver}.
     * 
     * @return the intent filter, or {@code null} if you don't want to register
     *         any broadcast receiver.
     * @see BroadcastHelper
     */
    protected IntentFilter getReceiverIntentFilter() {
        return null;
    }// getReceiverIntentFilter()

    /**
     * If you set {@link #getReceiverIntentFilter()} and receives a broadcasted
     * {@link Intent}, this method will be called. Simply override this method
     * in your subclass.
     * 
     * @param receiver
     *            the receiver to be received this {@link Intent}.
     * @param context
     *            the context.
     * @param intent
     *            the {@link Intent}.
     * @param category
     *            the first of the {@link Intent}'s categories, or
     *            {@code null}.
     * @param action
     *            the {@link Intent}'s action.
     * @param data
     *            the {@link Intent}'s data.
     */
    protected void onReceiveBroadcast(BroadcastReceiver receiver, Context context, Intent intent, String category,
            String action, Uri data) {
    }// onReceiveBroadcast()

    protected void registerReceiver() {
        final IntentFilter intentFilter = getReceiverIntentFilter();
        if (intentFilter == null) return;

        // Any earlier receiver is removed first, so calling this twice never leaves two receivers
        // registered.
        unregisterReceiver();

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String category = null;
                {
                    final Set<String> categories = intent.getCategories();
                    // Only one category is passed on. With several, which one comes first follows
                    // the set's iteration order.
                    if (categories != null) category = categories.iterator().next();
                }

                onReceiveBroadcast(this, context, intent, category, intent.getAction(), intent.getData());
            }// onReceive()
        };

        // A failed registration is logged and not rethrown, so the dialog still opens, only
        // without broadcasts.
        try {
            BroadcastHelper.registerReceiver(getContext(), receiver, intentFilter);
        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_30.1.1", t.getMessage(), t);
        }
    }// registerReceiver()

    protected void unregisterReceiver() {
        // The field is cleared before unregistering, so a second call does nothing even if this
        // unregister throws.
        final BroadcastReceiver temp = receiver;
        receiver = null;
        if (temp != null) {
            try {
                getContext().unregisterReceiver(temp);
            } catch (Throwable t) {
                Log.e("FAD7_F5F48CCD_30.1.1", t.getMessage(), t);
            }
        }
    }// unregisterReceiver()

    /**
     * Applies {@code dialog}'s window size, according to {@link ScreenSize}.
     * On large and extra large screens, the ratios of the current orientation
     * are used.
     * 
     * @param dialog
     *            the dialog.
     */
    @SuppressWarnings("deprecation")
    public static void applyDialogSize(Dialog dialog) {
        applyWindowSize(dialog.getWindow());
    }// applyDialogSize()

    /**
     * Applies window size, according to {@link ScreenSize}. On large and extra
     * large screens, the ratios of the current orientation are used.
     * 
     * @param window
     *            the window.
     */
    public static void applyWindowSize(Window window) {
        // Only floating windows are resized; a full-screen dialog window keeps its layout.
        if (!window.isFloating()) {
            return;
        }

        final ScreenSize screenSize = ScreenSize.fromContext(window.getContext());
        // Only LARGE and XLARGE screens are resized. Every other size returns without touching the
        // window.
        switch (screenSize) {
            default:
                return;
            case LARGE:
            case XLARGE:
                final DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
                // Only a strictly taller screen counts as portrait, so a square display uses the
                // landscape ratios.
                final boolean portrait = metrics.widthPixels < metrics.heightPixels;
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                // Compound assignment multiplies as float and narrows back to int, so any fraction
                // is dropped. For example, a LARGE portrait screen of 1000 x 1500 px gives a width
                // of 1000 * 0.9 = 900.
                width *= portrait ? screenSize.portraitWidthRatio : screenSize.landscapeWidthRatio;
                // Same narrowing as the width. On the same 1000 x 1500 LARGE portrait screen the
                // height is 1500 * 0.6 = 900, so the window becomes 900 x 900.
                height *= portrait ? screenSize.portraitHeightRatio : screenSize.landscapeHeightRatio;
                window.setLayout(width, height);
                break;
        }// switch
    }// applyWindowSize()

    /**
     * A supported enum for {@link Configuration#screenLayout}.<br />
     * <br />
     * Size ratios: X(WIDTH) x Y(HEIGHT).
     * 
     */
    public static enum ScreenSize {
        /**
         * Width: 1, height: 1.
         */
        SMALL(1, 1, 1, 1),
        /**
         * Width: 1, height: 1.
         */
        NORMAL(1, 1, 1, 1),
        /**
         * Landscape: width 0.6, height 0.9. Portrait: width 0.9, height 0.6.
         */
        LARGE(0.6f, 0.9f, 0.6f, 0.9f),
        /**
         * Landscape: width 0.5, height 0.9. Portrait: width 0.7, height 0.6.
         */
        XLARGE(0.6f, 0.9f, 0.5f, 0.7f),
        /**
         * Width: 1, height: 1.
         */
        UNDEFINED(1, 1, 1, 1);

        /**
         * @param portraitHeightRatio
         *            the height ratio in portrait.
         * @param landscapeHeightRatio
         *            the height ratio in landscape.
         * @param landscapeWidthRatio
         *            the width ratio in landscape.
         * @param portraitWidthRatio
         *            the width ratio in portrait.
         */
        private ScreenSize(float portraitHeightRatio, float landscapeHeightRatio,
                float landscapeWidthRatio, float portraitWidthRatio) {
            // The constructor takes its ratios in the order portrait height, landscape height,
            // landscape width, portrait width, which is not the field order. XLARGE(0.6f, 0.9f,
            // 0.5f, 0.7f) therefore means portrait 0.7 wide by 0.6 high, and landscape 0.5 wide by
            // 0.9 high.
            this.portraitHeightRatio = portraitHeightRatio;
            this.landscapeHeightRatio = landscapeHeightRatio;
            this.landscapeWidthRatio = landscapeWidthRatio;
            this.portraitWidthRatio = portraitWidthRatio;
        }// ScreenSize()

        /**
         * Simple built-in method for getting {@link ScreenSize} from
         * {@link Configuration#screenLayout}.
         * 
         * @param context
         *            any context.
         * @return the screen size.
         */
        public static ScreenSize fromContext(Context context) {
            // The mask isolates the size bits of screenLayout. Any value outside the four known
            // sizes maps to UNDEFINED.
            switch (context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return LARGE;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return NORMAL;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return SMALL;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return XLARGE;
                default:
                    return UNDEFINED;
            }// switch
        }// fromContext()

        /**
         * The height ratio in portrait.
         */
        public final float portraitHeightRatio;
        /**
         * The height ratio in landscape.
         */
        public final float landscapeHeightRatio;
        /**
         * The width ratio in landscape.
         */
        public final float landscapeWidthRatio;
        /**
         * The width ratio in portrait.
         */
        public final float portraitWidthRatio;
    }// ScreenSize

}// MessengerDialogFragment

/*
 * Fragment that hosts a two-step picker in a child container: first a region list, then the
 * channel list for the chosen region. Child fragments report clicks through the Messenger returned
 * by getMessenger. Its handler dispatches on the child's task id and message code, swaps in the
 * channel list, and records the last region in AppPrefs. It also forwards region and channel ids
 * to outside listeners stored as Message templates in the arguments. A back press pops the child
 * back stack before falling back to the base behaviour.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.utils.AppPrefs;

import com.almabper.radioLithuania.R;

import bratania.android.fad7.MessengerDialogFragment;
import bratania.android.fad7.MessengerProvider;

public class RadioChannelManagerFragment extends BaseFragment
        implements MessengerProvider<MessengerDialogFragment> {

    private static final String
            CLASS_NAME = RadioChannelManagerFragment.class.getName();

    public static final String
            RADIO_CHANNEL_ID_EXTRA = CLASS_NAME + ".RADIO_CHANNEL_ID",
            RADIO_REGION_ID_EXTRA = CLASS_NAME + ".RADIO_REGION_ID",
            RADIO_REGION_NAME_EXTRA = CLASS_NAME + ".RADIO_REGION_NAME";

    /**
     * Stores the template message in the arguments, or removes it when null; the arguments must
     * already exist. Returns this, cast to the caller's subtype, for chaining.
     */
    public <T extends RadioChannelManagerFragment> T setChannelClickListener(Message onRadioChannelClickListener) {
        if (onRadioChannelClickListener != null)
            getArguments().putParcelable(CHANNEL_CLICK_LISTENER_KEY, onRadioChannelClickListener);
        else getArguments().remove(CHANNEL_CLICK_LISTENER_KEY);

        return (T) this;
    }//setChannelClickListener()

    public <T extends RadioChannelManagerFragment> T setRegionClickListener(Message onRadioRegionClickListener) {
        if (onRadioRegionClickListener != null)
            getArguments().putParcelable(REGION_CLICK_LISTENER_KEY, onRadioRegionClickListener);
        else getArguments().remove(REGION_CLICK_LISTENER_KEY);

        return (T) this;
    }//setRegionClickListener()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment__radio_channel_manager, container, false);
    }//onCreateView()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The region list is added only on a fresh start with an empty container. After recreation
        // the child manager restores the existing sub fragment, and adding another would put a
        // second region list in the container.
        if (savedInstanceState == null
                && getChildFragmentManager().findFragmentById(R.id.fragment__radio_channel_manager__sub_fragment) == null) {
            final RegionListFragment
                    f = (RegionListFragment) new RegionListFragment()
                    .setRegionClickListener(Message.obtain(null, REGION_ON_CLICK))
                    .setTaskId(TASK_ID__RADIO_REGION_LIST)
                    .setMessengerProviders(new MessengerProvider[]{this});

            getChildFragmentManager().beginTransaction().add(R.id.fragment__radio_channel_manager__sub_fragment, f).commit();
        }//if (savedInstanceState == null)
    }//onActivityCreated()

    @Override
    public Messenger getMessenger(MessengerDialogFragment f) {
        return messenger;
    }//getMessenger()

    @Override
    public boolean onBackPressed() {
        // The remembered region is reset to -1 on every back press, whether or not a child page is
        // popped.
        AppPrefs.setLastWorkingRadioRegionId(getContext(), -1);

        boolean result = false;

        final FragmentManager fm = getChildFragmentManager();
        // A back stack entry exists only after a region click, so popping returns from channels to
        // regions and consumes the press; with an empty stack the base class decides.
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            result = true;
        } else result = super.onBackPressed();

        return result;
    }//onBackPressed()

    /*
     **********************************************************************************
     **********************************************************************************
     * PRIVATE
     **********************************************************************************
     **********************************************************************************
     */

    private static final String
            CHANNEL_CLICK_LISTENER_KEY = CLASS_NAME + ".ON_RADIO_CHANNEL_CLICKED_LISTENER",
            REGION_CLICK_LISTENER_KEY = CLASS_NAME + ".ON_RADIO_REGION_CLICK_LISTENER";

    /**
     * Task ids tag each child fragment so the handler can tell region-list messages from
     * channel-list messages. The click codes below can both be 0 because each is compared only
     * inside its own task's switch.
     */
    private static final int
            TASK_ID__RADIO_CHANNEL_LIST = 1,
            TASK_ID__RADIO_REGION_LIST = 0;

    // Message codes sent back by the sub fragments.
    private static final int
            REGION_ON_CLICK = 0,
            RADIO_CHANNEL_ON_CLICK = 0;

    @SuppressWarnings("HandlerLeak")
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj is taken to be the child fragment that sent the message; its task id selects
            // the branch.
            final MessengerDialogFragment f = (MessengerDialogFragment) msg.obj;
            switch (f.getTaskId()) {
                case TASK_ID__RADIO_REGION_LIST:
                    switch (msg.what) {
                        case REGION_ON_CLICK:
                            final long regionId = msg.getData().getLong(RegionListFragment.EXTRA_REGION_ID);
                            final CharSequence regionName = msg.getData().getCharSequence(RegionListFragment.EXTRA_REGION_NAME);
                            final RadioChannelsFragment
                                    radioChannelsFragment = (RadioChannelsFragment) new RadioChannelsFragment()
                                    .setRegionId(regionId)
                                    .setRegionName(regionName)
                                    .setOnChannelClickedListener(Message.obtain(null, RADIO_CHANNEL_ON_CLICK))
                                    .setTaskId(TASK_ID__RADIO_CHANNEL_LIST)
                                    .setMessengerProviders(new MessengerProvider[]{RadioChannelManagerFragment.this});

                            // Replacing inside a back-stack transaction lets onBackPressed pop
                            // back to the region list.
                            getChildFragmentManager().beginTransaction()
                                    .addToBackStack(null)
                                    .replace(R.id.fragment__radio_channel_manager__sub_fragment, radioChannelsFragment)
                                    .commit();

                            AppPrefs.setLastWorkingRadioRegionId(getContext(), regionId);

                            // Forward result to outside listener if any.
                            final Message outsideClient = (Message) getArguments().getParcelable(REGION_CLICK_LISTENER_KEY);
                            if (outsideClient != null) {
                                final Bundle result = new Bundle();
                                result.putLong(RADIO_REGION_ID_EXTRA, regionId);
                                result.putCharSequence(RADIO_REGION_NAME_EXTRA, regionName);
                                outsideClient.setData(result);
                                RadioChannelManagerFragment.this.sendMessage(Message.obtain(outsideClient));
                            }

                            return;
                    }//switch (msg.what)
                case TASK_ID__RADIO_CHANNEL_LIST:
                    switch (msg.what) {
                        case RADIO_CHANNEL_ON_CLICK:
                            final Message outsideClient = (Message) getArguments().getParcelable(CHANNEL_CLICK_LISTENER_KEY);
                            if (outsideClient != null) {
                                final Bundle result = new Bundle();
                                // Only the channel id is forwarded here; the region id and name
                                // went out earlier with the region click.
                                result.putLong(RADIO_CHANNEL_ID_EXTRA, msg.getData().getLong(RadioChannelsFragment.CHANNEL_ID));
                                outsideClient.setData(result);
                                RadioChannelManagerFragment.this.sendMessage(Message.obtain(outsideClient));
                            }//if

                            return;
                    }//switch (msg.what)
            }//switch (f.getTaskId())
        }//handleMessage()
    });

}//RadioChannelManagerFragment

package app.fragments;

import bratania.android.fad7.MessengerDialogFragment;

public class BaseFragment extends MessengerDialogFragment {

    /**
     * Does nothing by default.
     *
     * @param level the memory trim level.
     */
    public void onTrimMemory(int level) {
    }//onTrimMemory()

    /**
     * Returns the startup flag ({@code true} until the first call) and clears it.
     */
    public synchronized boolean consumeStartupFlag() {
        // The value is true when the key is absent, so only the first call returns true. The
        // finally block stores false after it is read. This needs an arguments bundle.
        try {
            return getArguments().getBoolean(STARTUP_KEY, true);
        } finally {
            getArguments().putBoolean(STARTUP_KEY, false);
        }
    }//consumeStartupFlag()

    private static final String
            CLASS_NAME = BaseFragment.class.getName();

    public static final String
            INDEX_KEY = CLASS_NAME + ".INDEX";

    private static final String
            STARTUP_KEY = CLASS_NAME + ".INTERNAL.STARTUP";

}//BaseFragment

package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Search auto-complete view which wraps its {@link InputConnection} in a proxy and notifies an event listener when
 * certain methods of the connection are called.
 */
public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete {
    private static final String className = SearchViewSearchAutoCompleteEx.class.getName();

    public SearchViewSearchAutoCompleteEx(Context context) {
        super(context);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /** These function names must match with the ones defined in {@link InputConnection}. */
    private static final String[] eventTriggerMethods = new String[]{
            "getSelectedText"
            , "getTextBeforeCursor"
    };

    /** These function names must match with the ones defined in {@link InputConnection}. */
    private static final String[] finishComposingMethods = new String[]{
            "finishComposingText"
    };

    /**
     * This function calls back to {@link #eventListener} when its {@link InputConnection} is requested.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (getEventListener() != null)
            getEventListener().onTextRequested();
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(),
                new Class<?>[]{InputConnection.class},
                new InputConnectionHandler(super.onCreateInputConnection(outAttrs)));
    }

    public void setEventListener(SearchEventListener listener) {
        this.eventListener = listener;
    }

    /** @return the {@link #eventListener} configured. */
    public SearchEventListener getEventListener() {
        return eventListener;
    }

    /** Notified when the input connection is created or one of the watched methods is called on it. */
    public interface SearchEventListener {
        void onTextRequested();

        void onCompositionFinished();
    }

    /** Used for notifying. */
    private SearchEventListener eventListener;

    private class InputConnectionHandler implements InvocationHandler {

        /** The real {@link InputConnection} returned by the super method. */
        private final InputConnection connection;

        public InputConnectionHandler(InputConnection connection) {
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {

            SearchEventListener listener = getEventListener();
            if (listener != null) {
                String name = method.getName();
                boolean requestTextCalled = false;
                for (String eventTriggerMethod : eventTriggerMethods)
                    if (eventTriggerMethod.equals(name)) {
                        listener.onTextRequested();
                        requestTextCalled = true;
                        break;
                    }
                if (!requestTextCalled) {
                    for (String finishComposing : finishComposingMethods)
                        if (finishComposing.equals(name)) {
                            listener.onCompositionFinished();
                            break;
                        }
                }
            }

            return method.invoke(connection, args);
        }
    }

}

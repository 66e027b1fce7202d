package org.galnedor.galnedor;

import android.os.Bundle;

import org.galnedor.galnedor.app.service.RPC;
import org.galnedor.galnedor.std.base.STDFragment;

/** Base of every screen: the host activity (null once the screen is detached), the application and the one RPC. */
public class FragmentScreen extends STDFragment {
    protected MainActivity mContext;
    protected MainApplication mApplication;
    protected RPC mRPC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen must be hosted by MainActivity; any other host fails this cast.
        mContext = (MainActivity) getActivity();
        mApplication = (MainApplication) mContext.getApplication();
        // Copied from the activity, so all screens share one RPC; MainActivity makes it before it
        // adds any screen.
        mRPC = mContext.mRPC;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}

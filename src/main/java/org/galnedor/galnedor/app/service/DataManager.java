package org.galnedor.galnedor.app.service;

import org.galnedor.galnedor.MainActivity;
import org.galnedor.galnedor.app.constant.AppConstant;
import org.galnedor.galnedor.app.model.DataHomeModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;

/**
 * Holds the home data loaded from the server, so the home screen shows what the splash loaded.
 */
public class DataManager {
    private MainActivity mContext;
    private DataHomeModel dataHomeModel;

    public DataManager(MainActivity context, SettingPrefs_ settingPrefs) {
        this.mContext = context;
    }

    /**
     * Always asks the server again, even when data is already held.
     */
    public void getAllData(RPCListener listener) {
        requestDataHome(listener);
    }

    /** Answers with the loaded home data, loading it first when there is none. */
    public void getDataHome(RPCListener listener) {
        // Only a successful load is kept, so after an error the next call asks the server again.
        if (dataHomeModel == null) {
            requestDataHome(listener);
        } else {
            listener.onSuccess(dataHomeModel);
        }
    }

    public void requestDataHome(final RPCListener listener) {
        mContext.mRPC.getListData(AppConstant.URL_GET_DATA_HOME, new RPCListener() {
            @Override
            public void onSuccess(Object result) {
                // Stored before the listener runs, so a getDataHome call made from inside the
                // listener gets this data without a second request.
                dataHomeModel = DataHomeModel.paserDataFromServer((String) result);
                listener.onSuccess(dataHomeModel);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }
}

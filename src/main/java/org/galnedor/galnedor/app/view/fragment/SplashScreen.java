/*
 * Decides at startup whether the book and story sub-menus come from cached preferences or from the
 * server, and parses them into mApplication. It then loads all app data and moves to the login
 * screen. Both lists are fetched again when either cached JSON is empty or the cache is older than
 * a week. Fetches run book first and then story, and only a successful story fetch saves both
 * lists with a new timestamp. Every path calls requestAllData, whose success and error both lead
 * to a delayed switchScreen.
 */
package org.galnedor.galnedor.app.view.fragment;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.galnedor.galnedor.FragmentScreen;
import org.galnedor.galnedor.R;
import org.galnedor.galnedor.app.constant.AppEnum;
import org.galnedor.galnedor.app.model.SubMenuModel;
import org.galnedor.galnedor.app.pref.SettingPrefs_;
import org.galnedor.galnedor.app.service.DataManager;
import org.galnedor.galnedor.app.service.RPCListener;
import org.galnedor.galnedor.std.util.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

@EFragment(R.layout.screen_splash)
public class SplashScreen extends FragmentScreen {
    @Pref
    SettingPrefs_ settingPrefs;
    /**
     * Milliseconds that switchScreen waits before opening the login screen.
     */
    final int DELAY_TIME = 2000;
    @AfterViews
    void setupUI() {
        String strSubMenuBook = settingPrefs.listSubMenuBook().get();
        String strSubMenuStory = settingPrefs.listSubMenuStory().get();
        // An empty cache for either list forces a fetch of both.
        if(strSubMenuBook.isEmpty() || strSubMenuStory.isEmpty()) {
            getListSubMenuBook();
        }
        else if(isLoadSubMenu()) {
            getListSubMenuBook();
        }
        else {
            paserMenu(AppEnum.SUB_MENU_TYPE.BOOK, strSubMenuBook);
            paserMenu(AppEnum.SUB_MENU_TYPE.STORY,strSubMenuStory);
            requestAllData();
        }
    }

    /**
     * Returns false, meaning the cache is fresh, only when a saved time exists and 0 to 7 whole
     * days have passed. Saved 3 days ago gives 3 and keeps the cache; 8 days forces a refetch; a
     * saved time in the future gives a negative count and also forces a refetch.
     */
    boolean isLoadSubMenu() {
        boolean result = true;
        long sTime = settingPrefs.timeLoadSubMenu().get();
        if(sTime > 0) {
            DateTime start = new DateTime(sTime);
            DateTime end = new DateTime(Calendar.getInstance().getTimeInMillis());
            int countDay = Days.daysBetween(start, end).getDays();
            Logger.i("timeLoadSubMenu", "" + countDay);
            if(countDay <= 7 && countDay >= 0) {
                result = false;
            }
        }
        return result;
    }
    //region Get all menu
    void getListSubMenuBook() {
        mRPC.getListSubMenu(AppEnum.SUB_MENU_TYPE.BOOK, new RPCListener() {
            @Override
            public void onError(int code, String error) {
                String strSubMenuBook = settingPrefs.listSubMenuBook().get();
                // With no cached book list, the story fetch is skipped and the sub-menus are left
                // unparsed.
                if(strSubMenuBook.isEmpty()) {
                    requestAllData();
                }
                else {
                    // Falls back to the cached book JSON, which is passed on and parsed whether
                    // or not the story fetch succeeds.
                    getListSubMenuStory(strSubMenuBook);
                }
            }

            @Override
            public void onSuccess(Object object) {
                String data = (String) object;
                getListSubMenuStory(data);
            }
        });
    }

    void getListSubMenuStory(final String dataBook) {
        mRPC.getListSubMenu(AppEnum.SUB_MENU_TYPE.STORY, new RPCListener() {
            @Override
            public void onError(int code, String error) {
                // The book data here is either fresh or the cached fallback. Story uses its cache
                // only when one exists, and nothing new is saved.
                paserMenu(AppEnum.SUB_MENU_TYPE.BOOK, dataBook);
                String strSubMenuStory = settingPrefs.listSubMenuStory().get();
                if(!strSubMenuStory.isEmpty()) {
                    paserMenu(AppEnum.SUB_MENU_TYPE.STORY, strSubMenuStory);
                }
                requestAllData();
            }

            @Override
            public void onSuccess(Object object) {
                String dataStory = (String) object;
                // Both lists and the load time are written only here, after both fetches succeed,
                // which restarts the seven-day window.
                settingPrefs.edit().listSubMenuStory().put(dataStory).listSubMenuBook().put(dataBook).timeLoadSubMenu().put(Calendar.getInstance().getTimeInMillis()).apply();
                paserMenu(AppEnum.SUB_MENU_TYPE.BOOK, dataBook);
                paserMenu(AppEnum.SUB_MENU_TYPE.STORY, dataStory);
                requestAllData();
            }
        });
    }
    //endregion

    //region Handle data
    @UiThread
    void paserMenu(AppEnum.SUB_MENU_TYPE subMenuType, String data) {
        Type collectionType = new TypeToken<List<SubMenuModel>>() {
        }.getType();
        List<SubMenuModel> inpList = new Gson().fromJson(data, collectionType);
        Logger.d("SplashScreen", ""+ inpList.size());
        if(subMenuType == AppEnum.SUB_MENU_TYPE.BOOK) {
            mApplication.setListSubMenuBook(inpList);
        }
        else if(subMenuType == AppEnum.SUB_MENU_TYPE.STORY) {
            mApplication.setListSubMenuStory(inpList);
        }
    }
    //endregion

    //region Data manager
    void requestAllData() {
        // mContext is nulled in onDestroy, so a response that arrives after the fragment is gone
        // stops here.
        if(mContext == null || mApplication == null) return;
        if(mApplication.getDataManager() == null) {
            // The DataManager is created once and kept on mApplication, and StoryScreen reuses the
            // same instance.
            mApplication.setDataManager(new DataManager(mContext, settingPrefs));
        }
        // Success and error both move on, so a failed data load still reaches the login screen.
        mApplication.getDataManager().getAllData(new RPCListener() {
            @Override
            public void onError(int code, String error) {
                switchScreen();
            }

            @Override
            public void onSuccess(Object object) {
                switchScreen();
            }
        });
    }
    //endregion

    //region Switch screen
    @UiThread
    void switchScreen() {
        if (mContext != null) {
            // The Handler is built on the main thread because of @UiThread. mContext is checked
            // again when the delay ends, since onDestroy may have cleared it in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        mContext.clearAllPreviousFragment();
                        mContext.pushFragment(new LoginScreen_(), false, true);
                    }
                }
            }, DELAY_TIME);
        }
    }
    //endregion

    @Override
    public void onBackPress() {
        mContext.finish();
    }

    @Override
    public void onDestroy() {
        // Cleared before super, so pending callbacks and the delayed switch see null and stop.
        mContext = null;
        super.onDestroy();
    }
}
